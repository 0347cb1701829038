// Stand-in for the MobTech ShareSDK, which no registry here serves: only the members the app
// calls.
// There is no client to sign in with: isClientValid() is false, and showUser reports onError to
// the listener.
package cn.sharesdk.framework;

public class Platform {

    // action code for fetching the user's information
    private static final int ACTION_USER_INFOR = 8;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /**
     * Does nothing, while ShareSDK removes the stored authorisation; here the db holds nothing
     * anyway.
     */
    public void removeAccount(boolean removeCookie) {
    }

    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public boolean isClientValid() {
        return false;
    }

    public void showUser(String account) {
        if (listener != null) {
            listener.onError(this, ACTION_USER_INFOR, new Throwable(name + " client is not available"));
        }
    }
}
