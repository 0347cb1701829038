/*
 * Lets a media service caller connect only when the package name it reports equals this
 * application's own package name; the uid argument plays no part in the check.
 */
package com.galdevia.android.secretary.media;

import android.content.Context;
import android.text.TextUtils;

/**
 * 检查连接媒体服务的调用者
 * 只允许本应用连接
 */
public class PackageValidator {

    /**
     * 调用者是否可以连接媒体服务
     * @param context 上下文
     * @param callingPackage 调用者包名
     * @param callingUid 调用者uid
     * @return 本应用返回true，其他返回false
     */
    public static boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        return TextUtils.equals(context.getPackageName(), callingPackage);
    }
}
