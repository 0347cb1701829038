// Stand-in for the MobTech ShareSDK, which no registry here serves: only the members the app
// calls.
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
