// Stand-in for the MobTech ShareSDK, which no registry here serves: only the members the app
// calls.
// No account is ever authorised here, so the store holds nothing: every value is null.
package cn.sharesdk.framework;

public class PlatformDb {

    public String get(String key) {
        return null;
    }

    public String getUserName() {
        return null;
    }
}
