/*
 * Hosts the listen screens under the player bar that BasePlayerActivity1 provides, and picks which
 * fragment to show from mType. initial sets mType, mId and mTitle in order of priority: first the
 * display setting, then a media id in the intent, which forces list mode, then saved state, which
 * wins. createFragment makes the fragment from the enum's class name and passes title, id and any
 * launch extras as arguments. skipInterface changes these fields and pushes a new fragment.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.ListenListModeFragment;
import com.galdevia.android.secretary.fragment.ListenNormalModeFragment;

/**
 * 听吧界面
 * 按设置 listen_list 先显示普通模式或列表模式，下方带播放控制条
 */
public class ListenActivity1 extends BasePlayerActivity1 {

    /**
     * ARG_ID and ARG_TITLE are used both as saved-state keys and as the argument keys the
     * fragments read.
     */
    private static final String ARG_TYPE = "type";
    public static final String ARG_ID = "id";
    public static final String ARG_TITLE = "title";

    private static final String EXTRA_TITLE = "com.galdevia.android.secretary.listenactivity.title";
    private static final String EXTRA_ID = "com.galdevia.android.secretary.listenactivity.id";
    private static final String EXTRA_INFO = "com.galdevia.android.secretary.listenactivity.info";
    // 列表碎片读取的附加信息参数
    public static final String ARG_EXTRAS_INFO = "listen_extras_info";

    private ShowType mType;
    private String mTitle;
    private String mId;
    // 启动时带来的附加信息（如继续播放的位置），只交给第一个列表界面
    private Bundle mExtras;

    /**
     * Each constant holds the class name of a fragment, and createFragment passes that name on to
     * get the instance.
     */
    public enum ShowType {
        TYPE_LISTEN_NORMAL_MODE(ListenNormalModeFragment.class.getName()),
        TYPE_LISTEN_LIST_MODE(ListenListModeFragment.class.getName());

        private String name;

        ShowType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_ID, mId);
        outState.putString(ARG_TITLE, mTitle);
        outState.putString(ARG_TYPE, mType.name());
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        // 设置中选择列表模式时先显示列表模式
        boolean setting = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(DisplaySettingsActivity.KEY_LISTEN_LIST, false);

        if (setting) {
            mType = ShowType.TYPE_LISTEN_LIST_MODE;
        } else {
            mType = ShowType.TYPE_LISTEN_NORMAL_MODE;
        }

        mTitle = getString(R.string.title_activity_listen);
        mId = "";

        // 带媒体id启动时直接显示该id的列表
        Intent intent = getIntent();
        // A media id in the intent overrides the setting and always opens list mode, with the
        // intent's title and extras.
        if (intent != null && intent.hasExtra(EXTRA_ID)) {
            mType = ShowType.TYPE_LISTEN_LIST_MODE;
            mId = intent.getStringExtra(EXTRA_ID);
            mTitle = intent.getStringExtra(EXTRA_TITLE);
            mExtras = intent.getBundleExtra(EXTRA_INFO);
        }

        if (savedInstanceState != null) {
            mId = savedInstanceState.getString(ARG_ID);
            mTitle = savedInstanceState.getString(ARG_TITLE);
            ShowType type = null;
            try {
                // A missing or unknown type name makes valueOf throw. The exception is ignored and
                // the type chosen above is kept.
                type = Enum.valueOf(ShowType.class, savedInstanceState.getString(ARG_TYPE));
            } catch (Exception e) {
            }

            if (type != null) {
                mType = type;
            }
        }

        // The fields are set before super.initial so they are ready whenever the base class asks
        // createFragment for a fragment.
        super.initial(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        // Falls back to normal mode if createFragment is reached before initial has set a type.
        if (mType == null) {
            mType = ShowType.TYPE_LISTEN_NORMAL_MODE;
        }

        Fragment fragment = createFragment(mType.getName());
        // If no fragment can be made from the class name, null is returned with no arguments
        // attached.
        if (fragment == null) {
            return null;
        }

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, mTitle);
        args.putString(ARG_ID, mId);
        // The extras go only to a fragment made while mExtras is set; skipInterface clears it
        // before any later screen is made.
        if (mExtras != null) {
            args.putBundle(ARG_EXTRAS_INFO, mExtras);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 界面跳转
     * @param type 界面类型
     * @param id 媒体id
     * @param title 标题
     * @param web 相关网站
     */
    public void skipInterface(ShowType type, String id, String title, String web) {
        // The new type, id and title must be set before addFragmentToStack so that the fragment it
        // adds uses them.
        mType = type;
        mId = id;
        mTitle = title;
        mExtras = null;

        addFragmentToStack();
    }

    /**
     * 得到Intent
     * @return Intent
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ListenActivity1.class);
    }

    /**
     * 得到直接显示某个媒体id列表的Intent
     * @param title 标题
     * @param mediaId 媒体id
     * @return Intent
     */
    public static Intent newIntent(Context context, String title, String mediaId) {
        Intent intent = new Intent(context, ListenActivity1.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ID, mediaId);
        return intent;
    }

    /**
     * 得到直接显示某个媒体id列表的Intent
     * @param title 标题
     * @param mediaId 媒体id
     * @param extras 附加信息，作为 listen_extras_info 交给列表界面
     * @return Intent
     */
    public static Intent newIntent(Context context, String title, String mediaId, Bundle extras) {
        // Builds on the title-and-id intent, so the new screen opens in list mode and the extras
        // are carried along with it.
        Intent intent = newIntent(context, title, mediaId);
        intent.putExtra(EXTRA_INFO, extras);
        return intent;
    }
}
