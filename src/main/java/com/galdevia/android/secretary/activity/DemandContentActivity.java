/*
 * Shows one demand, or an editor for it, in a fragment, with buttons to edit, complete, take
 * offline, delete, audit and bring online. The intent's type picks the fragment, and the edit
 * button swaps in the editor. Server actions go through one Demand object that holds the user's
 * credentials, and every result message is shown as a toast. Delete and offline share
 * executeDelete, which reads the isDelete and isComplete flags. When the loaded "state" is "2" the
 * user is first asked whether the demand was completed. state() hides buttons according to that
 * same field.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.DemandContentFragment;
import com.galdevia.android.secretary.fragment.DemandEditFragment;
import com.galdevia.android.secretary.module.Demand;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.User;
import com.galdevia.android.secretary.tool.DialogUtil;

public class DemandContentActivity extends BaseActivity implements View.OnClickListener {

	private static final String KEY_INFO = "info";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CATEGORY = "category";

	/**
	 * Read-only display; any type other than TYPE_NEW also falls back to this view.
	 */
	public static final int TYPE_SHOW = 0;

	public static final int TYPE_NEW = 1;

	public static Intent newIntent(Context context, String info, int type,
			String category) {
		return new Intent(context, DemandContentActivity.class).putExtra(
				KEY_INFO, info).putExtra(KEY_TYPE, type).putExtra(KEY_CATEGORY,
				category);
	}

	private Demand demand;
	private String info;
	public String category;
	private int type;

	private LinearLayout authorContainer;

	private DemandContentFragment content;

	/**
	 * Sent to deleteInternal to tell whether the demand counts as completed.
	 */
	private boolean isComplete;

	/**
	 * Sent to deleteInternal: true for delete, false for taking offline.
	 */
	private boolean isDelete;

	/**
	 * Login request code. Returning without a login finishes the activity.
	 */
	private int LOGIN_REQUIRE_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_content);
		parseIntent(getIntent());
		initial();
		if (MineApp.user.isLogin()) {
			setUserData();
		}

		// Runs last because it uses authorContainer and demand, both set up earlier.
		switchInterface(type);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Only the editor requests login, so leaving login unauthenticated closes the screen.
		if (requestCode == LOGIN_REQUIRE_CODE) {
			if (MineApp.user.isLogin()) {
				setUserData();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.demand_content_edit:
			switchInterface(DemandContentActivity.TYPE_NEW);
			break;

		case R.id.demand_content_complete:
			completeDemand();
			break;

		case R.id.demand_content_offline:
			offlineDemand();
			break;

		case R.id.demand_content_delete:
			deleteDemand();
			break;

		case R.id.demand_content_audit:
			audit();
			break;

		case R.id.demand_content_online:
			online();
			break;

		}
	}

	private void initial() {
		demand = new Demand(MineApp.user.getUsername(), MineApp.user
				.getUserId(), MineApp.user.getPassword());

		isDelete = false;
		isComplete = false;
		findViewById(R.id.demand_content_edit).setOnClickListener(this);
		findViewById(R.id.demand_content_complete).setOnClickListener(this);
		findViewById(R.id.demand_content_offline).setOnClickListener(this);
		findViewById(R.id.demand_content_delete).setOnClickListener(this);
		findViewById(R.id.demand_content_audit).setOnClickListener(this);
		findViewById(R.id.demand_content_online).setOnClickListener(this);
		authorContainer = (LinearLayout) findViewById(R.id.demand_content_author_container);
		int level = 0;

		try {
			level = Integer.valueOf(MineApp.user.getRank());
		} catch (Exception e) {

		}
		// The author container shows when DemandActivity.currentCategory is "0" or the user is a
		// manager, and only managers also see the audit button. For example, a rank below manager
		// in category "0" shows the container with audit hidden.
		if (((DemandActivity.currentCategory != null && DemandActivity.currentCategory
				.equals("0")) || level >= User.MANAGER_RANK)) {
			authorContainer.setVisibility(View.VISIBLE);

			if (level >= User.MANAGER_RANK) {
				findViewById(R.id.demand_content_audit).setVisibility(
						LinearLayout.VISIBLE);
			} else {
				findViewById(R.id.demand_content_audit).setVisibility(
						LinearLayout.GONE);
			}
		} else {
			authorContainer.setVisibility(View.GONE);
		}

	}

	private void setUserData() {
		demand.setPassword(MineApp.user.getPassword());
		demand.setUsername(MineApp.user.getUsername());
		demand.setUserId(MineApp.user.getUserId());
	}

	private void parseIntent(Intent intent) {
		info = intent.getStringExtra(KEY_INFO);
		category = intent.getStringExtra(KEY_CATEGORY);
		type = intent.getIntExtra(KEY_TYPE, TYPE_SHOW);
	}

	/**
	 * Each call replaces the container's fragment with a new one. TYPE_NEW also hides the author
	 * container and asks for login if needed.
	 */
	public void switchInterface(int type) {

		if (type == TYPE_SHOW) {
			setTitle(R.string.title_activity_demand_content);
			content = new DemandContentFragment();
		} else if (type == TYPE_NEW) {
			setTitle(R.string.title_activity_demand_edit);
			content = new DemandEditFragment();
			authorContainer.setVisibility(View.GONE);
			if (!MineApp.user.isLogin()) {
				startActivityForResult(LoginActivity.newIntent(this),
						LOGIN_REQUIRE_CODE);
			}

		} else {
			setTitle(R.string.title_activity_demand_content);
			content = new DemandContentFragment();
		}

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.demand_content_container, content).commit();
		// commit only schedules the transaction, so getData is called on the new fragment before
		// that transaction runs.
		content.getData(demand, info);
	}

	private void deleteDemand() {
		DialogUtil.showDialog(this, getString(R.string.dialog_title_delete_demand), getString(R.string.dialog_message_delete_demand), getString(R.string.dialog_button_delete_demand), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only for state "2" is the user asked about completion. Outside it, delete always
				// sends isComplete true.
				if (demand.getInfoData() != null && demand.getInfoData().get("state") != null && demand.getInfoData().get("state").equals("2")){
					isDelete = true;
					queryIsComplete();	
				}else{
					isDelete = true;
					isComplete = true;
					executeDelete();
				}	
			}
		});
	}

	private void completeDemand() {
		DialogUtil.showDialog(
				this,
				getString(R.string.dialog_title_complete_demand),
				getString(R.string.dialog_message_complete_demand),
				getString(R.string.dialog_button_complete_demand),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						demand.complete(DemandContentActivity.this, info,
								new Module2.ResultListener() {

									@Override
									public void onFinish(int result,
											String message) {
										Toast.makeText(
												DemandContentActivity.this,
												message, Toast.LENGTH_SHORT)
												.show();
									}
								});
					}
				});
	}

	/**
	 * isDelete keeps the caller's value, and either button sets isComplete before calling
	 * executeDelete. For example, offline on state "2" followed by "not complete" sends isDelete
	 * false and isComplete false.
	 */
	private void queryIsComplete() {
		DialogUtil.showDialog(
				this,
				getString(R.string.dialog_title_query_complete_demand),
				getString(R.string.dialog_message_query_complete_demand),
				getString(R.string.dialog_button_query_complete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isComplete = true;
						executeDelete();
					}
				}, getString(R.string.dialog_button_query_not_complete),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						isComplete = false;
						executeDelete();
					}
				});
	}

	private void offlineDemand() {
		DialogUtil.showDialog(this,
				getString(R.string.dialog_title_offline_demand), getString(R.string.dialog_message_offline_demand), getString(R.string.dialog_button_offline_demand), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (demand.getInfoData() != null && demand.getInfoData().get("state") != null && demand.getInfoData().get("state").equals("2")){
							isDelete = false;
							queryIsComplete();	
						}else{
							isDelete = false;
							// Outside state "2", taking a demand offline always sends false for
							// both flags.
							isComplete = false;
							executeDelete();
						}		
					}
				});
	}

	private void executeDelete() {
		demand.deleteInternal(this, isDelete, info, isComplete,
				new Module2.ResultListener() {

					@Override
					public void onFinish(int result, String message) {
						Toast.makeText(DemandContentActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}

				});
	}

	private void online() {
		demand.online(this, info, new Module2.ResultListener() {

			@Override
			public void onFinish(int result, String message) {
				Toast.makeText(DemandContentActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void audit() {
		// Parallel to content, so choice 0 (pass) sends "1" and choice 1 (not pass) sends "-1".
		final String[] auditValues = { "1", "-1" };
		final String[] content = {
				getString(R.string.demand_pass_audit),
				getString(R.string.demand_not_pass_audit) };
		DialogUtil.showDialog(this,
				getString(R.string.dialog_title_audit_demand), content,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {
						demand.adopt(DemandContentActivity.this, info,
								auditValues[which], new Module2.ResultListener() {

									@Override
									public void onFinish(int result,
											String message) {
										Toast.makeText(
												DemandContentActivity.this,
												message, Toast.LENGTH_SHORT)
												.show();
									}
								});
					}
				});
	}

	/**
	 * Only hides buttons and never shows any again, so earlier visibility from initial or other
	 * calls stays. For example, state "3" hides online, audit and complete, leaving edit, offline
	 * and delete. An unknown state, an empty state or missing info data changes nothing.
	 */
	public void state() {
		if (demand.getInfoData() == null) {

			return;
		}
		String state = demand.getInfoData().get("state");

		if (state == null || state.equals("")) {
			return;
		}
		if (state.equals("-3")) {
			findViewById(R.id.demand_content_complete).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_offline).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_audit).setVisibility(
					LinearLayout.GONE);
		} else if (state.equals("2")) {
			findViewById(R.id.demand_content_online).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_audit).setVisibility(
					LinearLayout.GONE);
		} else if (state.equals("-2")) {
			findViewById(R.id.demand_content_offline).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_complete).setVisibility(
					LinearLayout.GONE);
		} else if (state.equals("3")) {
			findViewById(R.id.demand_content_online).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_audit).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_complete).setVisibility(
					LinearLayout.GONE);

		} else if (state.equals("1")) {
			findViewById(R.id.demand_content_online).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_complete).setVisibility(
					LinearLayout.GONE);
		} else if (state.equals("-1")) {
			findViewById(R.id.demand_content_complete).setVisibility(
					LinearLayout.GONE);
			findViewById(R.id.demand_content_offline).setVisibility(
					LinearLayout.GONE);
		}
	}
}
