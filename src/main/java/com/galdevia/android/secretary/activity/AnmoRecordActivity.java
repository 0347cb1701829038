/*
 * Lists the service records of one massage project and lets the user add a record for a chosen
 * date. onCreate reads the project id, builds an Anmo module from the signed-in MineApp.user and
 * loads the list through showRecords. The add button opens a date picker, calls anmo.addRecord,
 * and on success sets RESULT_OK and reloads the list. The menu refresh goes through refreshOption
 * back into showRecords.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Anmo;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 某个按摩项目的服务记录，可以为它添加记录；添加过记录时返回RESULT_OK让统计页面刷新
 */
public class AnmoRecordActivity extends BaseActivity implements View.OnClickListener {
	private static final String EXTRA_PROJECT_ID = "projectid";
	private static final String EXTRA_NAME = "name";

	/**
	 * Sent with every records and addRecord request, so it must come from the launching intent.
	 */
	private String projectId;
	private Anmo anmo;
	private ListView recordListView;

	public static Intent newIntent(Context context, String projectId, String name) {
		Intent intent = new Intent(context, AnmoRecordActivity.class);
		intent.putExtra(EXTRA_PROJECT_ID, projectId);
		intent.putExtra(EXTRA_NAME, name);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anmo_record);

		projectId = getIntent().getStringExtra(EXTRA_PROJECT_ID);
		String name = getIntent().getStringExtra(EXTRA_NAME);
		if (name != null && !name.equals("")) {
			setTitle(name);
		}

		findViewById(R.id.anmo_record_button_add).setOnClickListener(this);
		recordListView = (ListView) findViewById(R.id.anmo_record_listview);
		ToolUtil.initialListView(this, recordListView);

		// MineApp.user must already be set when this screen opens, because its name, id and
		// password are read here.
		anmo = new Anmo(MineApp.user.getUsername(), MineApp.user.getUserId(),
				MineApp.user.getPassword());
		showRecords();
	}

	@Override
	protected boolean refreshOption() {
		showRecords();
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.anmo_record_button_add) {
			addRecord();
		}
	}

	// 显示服务记录
	private void showRecords() {
		// The callback checks the module's error state first, then turns each record into one row
		// holding only its create time.
		anmo.records(this, projectId, new Module2.ResultListener() {
			@Override
			public void onFinish(int rc, String result) {
				if (!ToolUtil.checkErrorCode(AnmoRecordActivity.this, anmo)) {
					ToolUtil.showErrorListView(AnmoRecordActivity.this,
							recordListView, anmo.getErrorMessage());
					return;
				}
				ArrayList<HashMap<String, String>> records = anmo.getRecordList();
				// A null or empty list shows the empty-record message in the list area rather than
				// leaving an empty list.
				if (records == null || records.isEmpty()) {
					ToolUtil.showErrorListView(AnmoRecordActivity.this,
							recordListView, getString(R.string.anmo_record_empty));
					return;
				}
				String item[] = new String[records.size()];
				for (int i = 0; i < records.size(); i++) {
					item[i] = records.get(i).get(Anmo.KEY_CREATETIME);
				}
				ToolUtil.showListView(AnmoRecordActivity.this, recordListView, item);
			}
		});
		// Called straight after starting the request, before the callback runs.
		ToolUtil.connectListView(this, recordListView);
	}

	// 选择日期后为这个项目添加记录
	private void addRecord() {
		AnmoActivity.choiceCreateTime(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				// Only the date fields are replaced, so the time of day stays that of the moment
				// the date was picked. DatePicker months start at 0 like Calendar's, so they need
				// no shift.
				c.set(year, monthOfYear, dayOfMonth);
				anmo.addRecord(AnmoRecordActivity.this, projectId, c.getTime(),
						new Module2.ResultListener() {
							@Override
							public void onFinish(int rc, String result) {
								// The server's message is always shown, whether the add worked or
								// not.
								Toast.makeText(AnmoRecordActivity.this, result,
										Toast.LENGTH_SHORT).show();
								// 添加成功
								if (rc == 0) {
									// RESULT_OK is never cleared once set, so the caller refreshes
									// its statistics even if the user adds more records or backs
									// out later.
									setResult(Activity.RESULT_OK);
									showRecords();
								}
							}
						});
			}
		});
	}
}
