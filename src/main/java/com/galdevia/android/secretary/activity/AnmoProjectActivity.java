/*
 * Shows the details of one massage project, all of which arrive as intent extras built by
 * newIntent, so the screen makes no network call. onCreate puts the name in the title bar and
 * formats name, price, use time and create time into a single text view.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.galdevia.android.secretary.R;

/**
 * 按摩项目详情
 */
public class AnmoProjectActivity extends BaseActivity {
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_PRICE = "price";
	private static final String EXTRA_USETIME = "usetime";
	private static final String EXTRA_CREATETIME = "createtime";

	/**
	 * Every value is passed as a ready-made string and shown as is; nothing here parses or formats
	 * the price or the times.
	 */
	public static Intent newIntent(Context context, String id, String name,
			String price, String usetime, String createtime) {
		Intent intent = new Intent(context, AnmoProjectActivity.class);
		intent.putExtra(EXTRA_ID, id);
		intent.putExtra(EXTRA_NAME, name);
		intent.putExtra(EXTRA_PRICE, price);
		intent.putExtra(EXTRA_USETIME, usetime);
		intent.putExtra(EXTRA_CREATETIME, createtime);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anmo_project);

		Intent intent = getIntent();
		String name = intent.getStringExtra(EXTRA_NAME);
		// A missing or empty name leaves the activity's default title in place, but the name is
		// still passed into the detail text.
		if (name != null && !name.equals("")) {
			setTitle(name);
		}
		((TextView) findViewById(R.id.anmo_project_textview_detail)).setText(getString(
				R.string.anmo_project_detail, name,
				intent.getStringExtra(EXTRA_PRICE),
				intent.getStringExtra(EXTRA_USETIME),
				intent.getStringExtra(EXTRA_CREATETIME)));
	}

	/**
	 * An empty body adds no items to the menu, so this screen has no refresh action.
	 */
	@Override
	protected void createOptionMenu(Menu menu) {
		// 详情不需要刷新
	}
}
