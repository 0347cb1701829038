// Stand-in for the MobTech ShareSDK, which no registry here serves: only the members the app
// calls.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
