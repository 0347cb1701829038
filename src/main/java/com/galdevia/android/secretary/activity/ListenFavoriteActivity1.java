/*
 * Hosts a ListenFavoriteFragment under the player bar and passes the intent's love flag to it as
 * the fragment's love argument, which chooses between the favourites list and the listening
 * history.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.fragment.ListenFavoriteFragment;

/**
 * 听吧收藏和收听历史界面，下方带播放控制条
 */
public class ListenFavoriteActivity1 extends BasePlayerActivity1 {

    private static final String EXTRA_LOVE = "com.galdevia.android.secretary.listenfavoriteactivity.love";
    public static final String ARG_LOVE = "love";

    @Override
    protected Fragment createFragment() {
        // love为true时显示收藏，否则显示收听历史
        Fragment fragment = new ListenFavoriteFragment();
        Bundle args = new Bundle();
        // A missing extra reads as false, so an intent not built with newIntent opens the history.
        args.putBoolean(ARG_LOVE, getIntent().getBooleanExtra(EXTRA_LOVE, false));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 得到Intent
     * @param love true:收藏 false:收听历史
     * @return Intent
     */
    public static Intent newIntent(Context context, boolean love) {
        Intent intent = new Intent(context, ListenFavoriteActivity1.class);
        intent.putExtra(EXTRA_LOVE, love);
        return intent;
    }
}
