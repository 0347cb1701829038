// Stand-in for the MobTech ShareSDK, which no registry here serves: only the members the app
// calls.
// The Alipay share callback activity: there is no Alipay share to answer, so it closes at once.
package cn.sharesdk.alipay.utils;

import android.app.Activity;
import android.os.Bundle;

public class AlipayHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
