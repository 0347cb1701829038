/*
 * Shows massage statistics one row per day. onCreate builds an Anmo module from MineApp.user and
 * calls showDays, and the menu refresh calls it again. showDays asks the module for its day list
 * and turns each entry into one formatted row.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Anmo;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按天查看按摩统计
 */
public class AnmoViewDaysActivity extends BaseActivity {
	private Anmo anmo;
	private ListView daysListView;

	public static Intent newIntent(Context context) {
		return new Intent(context, AnmoViewDaysActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anmo_view_days);
		setTitle(R.string.anmo_title_view_days);

		daysListView = (ListView) findViewById(R.id.anmo_days_listview);
		ToolUtil.initialListView(this, daysListView);

		anmo = new Anmo(MineApp.user.getUsername(), MineApp.user.getUserId(),
				MineApp.user.getPassword());
		showDays();
	}

	@Override
	protected boolean refreshOption() {
		showDays();
		return true;
	}

	// 显示每天的统计
	private void showDays() {
		// On an error the module's own message fills the list area, and a null or empty day list
		// shows the empty-record text.
		anmo.days(this, new Module2.ResultListener() {
			@Override
			public void onFinish(int rc, String result) {
				if (!ToolUtil.checkErrorCode(AnmoViewDaysActivity.this, anmo)) {
					ToolUtil.showErrorListView(AnmoViewDaysActivity.this,
							daysListView, anmo.getErrorMessage());
					return;
				}
				ArrayList<HashMap<String, String>> days = anmo.getDayList();
				if (days == null || days.isEmpty()) {
					ToolUtil.showErrorListView(AnmoViewDaysActivity.this,
							daysListView, getString(R.string.anmo_record_empty));
					return;
				}
				String item[] = new String[days.size()];
				for (int i = 0; i < days.size(); i++) {
					// Each row is the anmo_day_item template filled, in order, with the day, the
					// income, the number of services and the service time of that entry.
					item[i] = getString(R.string.anmo_day_item,
							days.get(i).get(Anmo.KEY_DAY),
							days.get(i).get(Anmo.KEY_INCOME),
							days.get(i).get(Anmo.KEY_SERVICENUMBER),
							days.get(i).get(Anmo.KEY_SERVICETIME));
				}
				ToolUtil.showListView(AnmoViewDaysActivity.this, daysListView, item);
			}
		});
		ToolUtil.connectListView(this, daysListView);
	}
}
