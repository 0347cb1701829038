// Stand-in for the MobTech MobSDK, which no registry here serves: only the member the app calls,
// and it does nothing.
package com.mob;

import android.content.Context;

public class MobSDK {

    public static void init(Context context, String appKey, String appSecret) {
    }
}
