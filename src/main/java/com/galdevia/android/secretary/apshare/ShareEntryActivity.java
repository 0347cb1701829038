/*
 * Alipay share callback screen; all behavior comes from AlipayHandlerActivity.
 */
package com.galdevia.android.secretary.apshare;

import cn.sharesdk.alipay.utils.AlipayHandlerActivity;

public class ShareEntryActivity extends AlipayHandlerActivity {
}
