/*
 * Chooses which music fragment to show, normal mode or list mode, and which title and media id to
 * pass to it. Three sources are applied in order, each overriding the one before: the display
 * setting, an intent carrying a media id, and saved instance state. createFragment() packs mTitle
 * and mId into the fragment arguments. skipInterface() changes the three fields and pushes a new
 * page, and onSaveInstanceState() persists them, so the page that was last pushed comes back after
 * the activity is recreated.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.MusicListModeFragment;
import com.galdevia.android.secretary.fragment.MusicNormalModeFragment;

/**
 * 音乐界面
 * 按设置 music_list 先显示普通模式或列表模式，下方带播放控制条
 */
public class MusicActivity1 extends BasePlayerActivity1 {

    /**
     * ARG_ID and ARG_TITLE are used both as saved-state keys and as the fragment argument keys, so
     * fragments can read them under the same names.
     */
    private static final String ARG_TYPE = "type";
    public static final String ARG_ID = "id";
    public static final String ARG_TITLE = "title";

    /**
     * Intent extra keys, kept separate from the argument keys above.
     */
    private static final String EXTRA_TITLE = "com.galdevia.android.secretary.musicactivity.title";
    private static final String EXTRA_ID = "com.galdevia.android.secretary.musicactivity.id";

    private ShowType mType;
    private String mTitle;
    private String mId;

    public enum ShowType {
        TYPE_MUSIC_NORMAL_MODE(MusicNormalModeFragment.class.getName()),
        TYPE_MUSIC_LIST_MODE(MusicListModeFragment.class.getName());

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
        // The type is stored under the enum constant's name, so renaming a constant makes older
        // saved state fall back to the type chosen earlier in initial().
        outState.putString(ARG_TYPE, mType.name());
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        // 设置中选择列表模式时先显示列表模式
        boolean setting = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(DisplaySettingsActivity.KEY_MUSIC_LIST, false);

        // The display setting only sets the starting mode; the intent and the saved state below
        // can override it.
        if (setting) {
            mType = ShowType.TYPE_MUSIC_LIST_MODE;
        } else {
            mType = ShowType.TYPE_MUSIC_NORMAL_MODE;
        }

        mTitle = getString(R.string.title_activity_music);
        // An empty id is the default when nothing selects a specific media list.
        mId = "";

        // 带媒体id启动时直接显示该id的列表
        Intent intent = getIntent();
        // A media id in the intent forces list mode even when the setting asks for normal mode,
        // and the title comes from the extra, which is null if the caller did not set one.
        if (intent != null && intent.hasExtra(EXTRA_ID)) {
            mType = ShowType.TYPE_MUSIC_LIST_MODE;
            mId = intent.getStringExtra(EXTRA_ID);
            mTitle = intent.getStringExtra(EXTRA_TITLE);
        }

        // Saved state is applied last, so after recreation it wins over both the setting and the
        // original intent.
        if (savedInstanceState != null) {
            mId = savedInstanceState.getString(ARG_ID);
            mTitle = savedInstanceState.getString(ARG_TITLE);
            ShowType type = null;
            try {
                // Enum.valueOf throws when the saved name is null or unknown; the empty catch then
                // leaves type null, and the mode chosen above is kept.
                type = Enum.valueOf(ShowType.class, savedInstanceState.getString(ARG_TYPE));
            } catch (Exception e) {
            }

            if (type != null) {
                mType = type;
            }
        }

        super.initial(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        // Fallback in case createFragment runs while mType is still unset.
        if (mType == null) {
            mType = ShowType.TYPE_MUSIC_NORMAL_MODE;
        }

        Fragment fragment = createFragment(mType.getName());
        // A null result from the class-name factory is passed on unchanged, and no arguments are
        // attached.
        if (fragment == null) {
            return null;
        }

        // Every new fragment gets the current title and id, so the values set by skipInterface
        // reach the page it pushes.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, mTitle);
        args.putString(ARG_ID, mId);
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
        // The fields are set before addFragmentToStack, and createFragment() builds the fragment
        // from exactly these values.
        mType = type;
        mId = id;
        mTitle = title;

        addFragmentToStack();
    }

    /**
     * 得到Intent
     * @return Intent
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MusicActivity1.class);
    }

    /**
     * 得到直接显示某个媒体id列表的Intent
     * @param title 标题
     * @param mediaId 媒体id
     * @return Intent
     */
    public static Intent newIntent(Context context, String title, String mediaId) {
        // Both extras are set; the presence of EXTRA_ID alone is what switches initial() into list
        // mode.
        Intent intent = new Intent(context, MusicActivity1.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_ID, mediaId);
        return intent;
    }
}
