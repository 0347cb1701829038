/*
 * Hosts a BindQQFragment as the only content of a BaseFragmentActivity; newIntent builds the
 * explicit intent other screens use to open it.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.fragment.BindQQFragment;

/**
 * 这个活动用于绑定QQ账号
 */
public class BindQQActivity extends BaseFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new BindQQFragment();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, BindQQActivity.class);
    }
}
