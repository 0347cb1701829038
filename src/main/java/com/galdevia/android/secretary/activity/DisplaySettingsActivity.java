/*
 * Display settings screen. createFragment supplies a DisplaySettingsFragment as its content, and
 * newIntent builds the intent that opens it. The KEY_ constants are public strings naming the
 * various lists.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.fragment.DisplaySettingsFragment;

/**显示相关设置的Activity
 * 
 */
public class DisplaySettingsActivity extends BaseFragmentActivity {
	public static final String KEY_NEWS_LIST = "news_list";
	public static final String KEY_FORUM_LIST = "forum_list";
	
	public static final String KEY_LOCAL_CONTENT_LIST = "local_content_list";
	
	public static final String KEY_MUSIC_LIST = "music_list";
	
	public static final String KEY_NOVEL_LIST = "novel_list";
	public static final String KEY_NOVEL_CONTENT_LIST = "novel_content_list";
	
	public static final String KEY_LISTEN_LIST = "listen_list";

	@Override
	protected Fragment createFragment() {
		return new DisplaySettingsFragment();
	}

	/**
	 * Left empty, so this screen adds no option menu items.
	 */
	@Override
	protected void createOptionMenu(Menu menu) {

	}

	public static Intent newIntent(Context context) {
		return new Intent(context,DisplaySettingsActivity.class);
	}

}
