/*
 * Shows a logged-in user's massage records as a list whose first row is a totals summary and whose
 * later rows are one entry each, loaded asynchronously for a chosen date filter. The filter field
 * is set by the radio group, the period dialog in more() or the custom-range dialog in custom().
 * Each change calls showCounter, whose callback fills recordList and counter and then renders them
 * through showRecord. Row clicks and context-menu actions subtract one from the list position to
 * skip the summary row, then use that index into recordList. No query runs until login succeeds,
 * and a failed login closes the activity.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Anmo;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 按摩记录管理
 */
public class AnmoActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {
	/**
	 * Request codes that onActivityResult matches to tell which started activity has returned.
	 */
	private final int LOGIN_REQUIRE_CODE = 1;
	private final int ANMORECORD_REQUIRE_CODE = 2;
	private final int ANMOPROJECT_REQUIRE_CODE = 3;

	// listview中的记录
	private ArrayList<HashMap<String, String>> recordList;
	/**
	 * Row 0 of this list is the counter summary, so row n shows recordList entry n - 1.
	 */
	private ListView recordListView;

	// 项目
	private ArrayList<HashMap<String, String>> projectList;

	/**
	 * Holds the user's credentials and sends every request. After each callback, its getters
	 * (getProjectList, getCounter, getErrorMessage) give that request's response.
	 */
	private Anmo anmo;

	// 统计数字
	private HashMap<String, String> counter;

	// 过滤记录
	private String filter;

	/**
	 * These only matter while filter is FILTER_CUSTOM; showCounter blanks both for every other
	 * filter. custom() stores them as four digits, a dot, two digits, a dot and two digits.
	 */
	protected String startDate;
	protected String endDate;
	/**
	 * Marks the user-chosen range. showCounter never sends this value to anmo; it sends an empty
	 * filter string plus startDate and endDate instead.
	 */
	protected static final String FILTER_CUSTOM = "custom_filter";
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back.
	 */
	private final String KEY_FILTER = "filter";
	private final String KEY_START_DATE = "startDate";
	private final String KEY_END_DATE = "endDate";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anmo);

		// initial() must run first so that recordListView is assigned before it is registered for
		// the context menu.
		initial();

		registerForContextMenu(recordListView);

		// Without a login, the first query waits for LoginActivity's result; onActivityResult then
		// either loads the credentials and queries, or finishes.
		if (!MineApp.user.isLogin()) {
			startActivityForResult(LoginActivity.newIntent(this),
					LOGIN_REQUIRE_CODE);
		} else {
			// anmo was built in initial() from whatever MineApp.user held then, so the current
			// credentials are copied in before querying.
			setUserData();
			// A fresh start shows today. A restored start reuses the saved filter and range,
			// falling back to today when the saved filter is null or empty.
			if (savedInstanceState == null) {
				filter = "today";
			} else {
				filter = savedInstanceState.getString(KEY_FILTER);
				startDate = savedInstanceState.getString(KEY_START_DATE);
				endDate = savedInstanceState.getString(KEY_END_DATE);
				if (filter == null || filter.equals("")) {
					filter = "today";
				}
			}
			showCounter(filter);
		}
	}

	@Override
	protected void createOptionMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh, menu);
	}

	@Override
	protected boolean refreshOption() {
		// Reruns the current filter. A custom range keeps its dates because startDate and endDate
		// are left as they were.
		showCounter(filter);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login is checked after LoginActivity returns, whatever the result code. On success the
		// credentials are loaded and "today" is queried (the filter field already holds "today"
		// from initial()); otherwise the activity closes.
		if (requestCode == LOGIN_REQUIRE_CODE) {
			if (MineApp.user.isLogin()) {
				setUserData();
				showCounter("today");
			} else {
				finish();
			};
		}
		// A RESULT_OK from the project or record screens means data may have changed, so the
		// current filter is queried again. Any other result leaves the list untouched.
		if (requestCode == ANMOPROJECT_REQUIRE_CODE
				&& resultCode == Activity.RESULT_OK) {
			showCounter(filter);
		}
		if (requestCode == ANMORECORD_REQUIRE_CODE
				&& resultCode == Activity.RESULT_OK) {
			showCounter(filter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.anmo_button_addRecord:
			addRecord();
			break;
		case R.id.anmo_button_addProject:
			addProject();
			break;
		case R.id.anmo_button_viewDays:
			startActivity(AnmoViewDaysActivity.newIntent(this));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the summary row and does nothing. For example, tapping row 3 opens
		// recordList entry 2.
		if (position == 0)
			return;
		recordClick(position - 1);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The "more" button hands over to a dialog that sets the filter and queries on its own, so
		// it returns before the shared showCounter call. Unknown ids return without querying.
		switch (checkedId) {
		case R.id.anmo_radiobutton_today:
			filter = "today";
			break;
		case R.id.anmo_radiobutton_yesterday:
			filter = "yesterday";
			break;
		case R.id.anmo_radiobutton_more:
			more();
			return;
		default:
			return;
		}
		showCounter(filter);
	}

	/*
	 * 以下的是ListView 上下文菜单的方法
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Uses the same header rule as onItemClick: each action gets the list position minus one
		// as its recordList index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// title == 0 标题不用响应
		if (info.position == 0)
			return false;
		
		switch (item.getItemId()) {
		case R.id.anmoListView_menu_detail:
			detail(info.position - 1);
			return true;
		case R.id.anmoListView_menu_edit:
			edit(info.position - 1);
			return true;
		case R.id.anmoListView_menu_add:
			add(info.position - 1);
			return true;
		case R.id.anmoListView_menu_delete:
			delete(info.position - 1);
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The summary row gets no menu items.
		if (((AdapterView.AdapterContextMenuInfo) menuInfo).position == 0)
			return;
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.anmolistview, menu);
		menu.setHeaderTitle(getString(R.string.menu_title_operation));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The filter survives a configuration change, together with the custom startDate and
		// endDate, so a restored custom filter runs with the chosen range.
		outState.putString(KEY_FILTER, filter);
		outState.putString(KEY_START_DATE, startDate);
		outState.putString(KEY_END_DATE, endDate);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring the radio buttons' checked states would fire onCheckedChanged and query
		// "today" over the restored filter, so the listener is off meanwhile.
		RadioGroup type = (RadioGroup) findViewById(R.id.anmo_type);
		type.setOnCheckedChangeListener(null);
		super.onRestoreInstanceState(savedInstanceState);
		type.setOnCheckedChangeListener(this);
	}

	/*
	 * 以下为内部方法
	 */

	// 初始化方法
	private void initial() {
		// Wires the three buttons, the list and the radio group to this activity. It then creates
		// anmo from MineApp.user, whose values may still be blank before login.
		findViewById(R.id.anmo_button_addRecord).setOnClickListener(this);
		findViewById(R.id.anmo_button_addProject).setOnClickListener(this);
		findViewById(R.id.anmo_button_viewDays).setOnClickListener(this);
		recordListView = (ListView) findViewById(R.id.anmo_listview_recordlist);
		recordListView.setOnItemClickListener(this);
		ToolUtil.initialListView(this, recordListView);
		((RadioGroup) findViewById(R.id.anmo_type))
				.setOnCheckedChangeListener(this);

		anmo = new Anmo(MineApp.user.getUsername(), MineApp.user.getUserId(),
				MineApp.user.getPassword());

		recordList = new ArrayList<HashMap<String, String>>();
		projectList = new ArrayList<HashMap<String, String>>();
		counter = new HashMap<String, String>();
		filter = "today";
	}

	/**
	 * Copies the current login credentials into anmo; onCreate and onActivityResult call it after
	 * login is confirmed.
	 */
	private void setUserData() {
		anmo.setUserId(MineApp.user.getUserId());
		anmo.setUsername(MineApp.user.getUsername());
		anmo.setPassword(MineApp.user.getPassword());
	}

	// 显示列表数据
	private void showCounter(String filter) {
		// The callback runs when the request finishes. If checkErrorCode reports a problem, the
		// error message replaces the list. An empty or null result shows the empty-record text
		// both as a toast and in the list. Otherwise the counter is stored and showRecord renders
		// the rows.
		Module2.ResultListener listener = new Module2.ResultListener() {
			@Override
			public void onFinish(int rc, String result) {
				if (!ToolUtil.checkErrorCode(AnmoActivity.this, anmo)) {
					ToolUtil.showErrorListView(AnmoActivity.this,
							recordListView, anmo.getErrorMessage());
					return;
				}

				// 得到数据
				recordList = anmo.getProjectList();
				if (recordList == null || recordList.isEmpty()) {
					Toast.makeText(AnmoActivity.this,
							getString(R.string.anmo_record_empty),
							Toast.LENGTH_SHORT).show();
					ToolUtil.showErrorListView(AnmoActivity.this,
							recordListView,
							getString(R.string.anmo_record_empty));
					return;
				}
				counter = anmo.getCounter();
				showRecord();
			}
		};

		// 非自定义时间段时清空起止日期
		String anmoFilter = "";
		if (!filter.equals(FILTER_CUSTOM)) {
			startDate = "";
			endDate = "";
			anmoFilter = filter;
		}

		anmo.showCounter(this, anmoFilter, startDate, endDate, listener);
		// This runs straight after the request is issued, before the callback can replace the
		// list.
		ToolUtil.connectListView(this, recordListView);
	}

	private void showRecord() {
		// The array is one longer than recordList because slot 0 holds the summary. With 3 records
		// it has 4 slots, and records fill slots 1 to 3.
		String item[] = new String[this.recordList.size() + 1];
		// The totals line needs a non-empty counter; otherwise a generic result label takes row 0.
		if (counter != null && !counter.isEmpty()) {
			item[0] = getString(R.string.anmo_counter_sum, counter.get("title"),
					counter.get("income"), counter.get("servicenumber"),
					counter.get("servicetime"));
		} else {
			item[0] = getString(R.string.anmo_counter_result);
		}

		for (int i = 0; i < recordList.size(); i++) {
			item[i + 1] = getString(R.string.anmo_record_item, recordList.get(i)
					.get("name"), recordList.get(i).get("income"), recordList
					.get(i).get("servicenumber"), recordList.get(i).get(
					"servicetime"));
		}
		ToolUtil.showListView(this, recordListView, item);
	}

	// 详情
	private void detail(int position) {
		// Opens the project screen with the chosen entry's id, name, price, usetime and
		// createtime, without waiting for a result.
		startActivity(AnmoProjectActivity.newIntent(this,
				recordList.get(position).get("id"), recordList.get(position)
						.get("name"), recordList.get(position).get("price"),
				recordList.get(position).get("usetime"), recordList.get(position)
						.get("createtime")));
	}

	private void recordClick(int position) {
		// Uses startActivityForResult so that a RESULT_OK from the record screen triggers a
		// re-query in onActivityResult.
		startActivityForResult(AnmoRecordActivity.newIntent(this, recordList
				.get(position).get("id"), recordList.get(position).get("name")),
				ANMORECORD_REQUIRE_CODE);
	}

	private void more() {
		DialogUtil.showDialog(this, getString(R.string.anmo_radiobutton_more),
				getResources().getStringArray(R.array.dialog_item_anmo_type),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into dialog_item_anmo_type, so that array's order
						// must match these cases. Index 6 opens the custom dialog and returns,
						// because that dialog queries only after its input passes validation. An
						// index not listed keeps the old filter and queries it again.
						switch (which) {
						case 0:
							filter = "thisweek";
							break;
						case 1:
							filter = "lastweek";
							break;
						case 2:
							filter = "thismonth";
							break;
						case 3:
							filter = "lastmonth";
							break;
						case 4:
							filter = "thisyear";
							break;
						case 5:
							filter = "lastyear";
							break;
						case 6:
							custom();
							return;
						case 7:
							filter = "all";
							break;
						default:
							break;
						}
						showCounter(filter);
					}
				});
	}

	// 自定义一个时间段，进行查询
	protected void custom() {
		LayoutInflater li = LayoutInflater.from(this);
		// Inflating against a throwaway LinearLayout with attachToRoot false gives the layout its
		// parameters without attaching it anywhere.
		View view = li.inflate(R.layout.anmo_custom_dialog, new LinearLayout(this),false);
		final EditText start = (EditText) view.findViewById(R.id.start);
		final EditText end = (EditText) view.findViewById(R.id.end);
		DialogUtil.showDialog(this, getString(R.string.dialog_title_anmo_custom),
				getString(R.string.dialog_message_anmo_custom), view,
				getString(R.string.dialog_button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dates must be non-empty and match the pattern, which checks only
						// the shape. A one-digit month fails, while a month value of 13 passes. On
						// failure a toast is shown and the method returns before dismiss.
						String startText = start.getText().toString().trim();
						String endText = end.getText().toString().trim();
						if (startText == null || startText.equals("")) {
							Toast.makeText(AnmoActivity.this, "开始日期不能为空。", Toast.LENGTH_SHORT).show();
							return;
						}
						if (endText == null || endText.equals("")) {
							Toast.makeText(AnmoActivity.this, "结束日期不能为空。", Toast.LENGTH_SHORT).show();
							return;
						}
						if (!startText.matches("[0-9]{4}\\.[0-9]{2}\\.[0-9]{2}")
								|| !endText.matches("[0-9]{4}\\.[0-9]{2}\\.[0-9]{2}")) {
							Toast.makeText(AnmoActivity.this, "输入的日期格式不对，正确的日期格式是xxxx.xx.xx", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// The filter and range are set before showCounter, which keeps the dates
						// only when the filter is FILTER_CUSTOM.
						filter = FILTER_CUSTOM;
						startDate = startText;
						endDate = endText;
						showCounter(filter);
						dialog.dismiss();
					}
				}, getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});;
	}

	// 添加记录
	private void addRecord() {
		// Adding a record starts by fetching the project list; the choice dialog opens only from
		// that request's callback.
		projectList();
	}

	// 添加项目
	private void addProject() {
		// The content view is passed as parent with attachToRoot false, so the layout's parameters
		// resolve but the view stays detached until the dialog holds it.
		View addProjectView = getLayoutInflater().inflate(R.layout.add_project,
				(ViewGroup) findViewById(android.R.id.content), false);
		if (addProjectView == null)
			return;
		final EditText name = (EditText) addProjectView
				.findViewById(R.id.name_dialog);
		final EditText price = (EditText) addProjectView
				.findViewById(R.id.price_dialog);
		final EditText usetime = (EditText) addProjectView
				.findViewById(R.id.usetime_dialog);

		// The dialog is created around the inflated view, and the view's own ok and cancel buttons
		// are wired afterwards to close it.
		final Dialog dialog = DialogUtil.showDialog(this,
				getString(R.string.anmo_button_addProject),
				getString(R.string.dialog_message_addProject), addProjectView);

		Button ok = (Button) addProjectView.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nameText = name.getText().toString();
				String priceText = price.getText().toString();
				String usetimeText = usetime.getText().toString();

				// Name, price and usetime must each be non-empty; no numeric check is done here.
				if (nameText == null || nameText.equals("")) {
					Toast.makeText(AnmoActivity.this,
							getString(R.string.anmo_project_name_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (priceText == null || priceText.equals("")) {
					Toast.makeText(AnmoActivity.this,
							getString(R.string.anmo_project_price_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (usetimeText == null || usetimeText.equals("")) {
					Toast.makeText(AnmoActivity.this,
							getString(R.string.anmo_project_time_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The dialog closes as soon as the request is sent. The list is re-queried only if
				// checkErrorCode accepts the result.
				anmo.addProject(AnmoActivity.this, nameText, priceText,
						usetimeText, new Module2.ResultListener() {
							@Override
							public void onFinish(int rc, String result) {
								if (!ToolUtil.checkErrorCode(AnmoActivity.this,
										anmo))
									return;
								showCounter(filter);
							}
						});
				dialog.dismiss();
			}

		});

		// 取消按钮
		addProjectView.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	private void showAddRecordDialog() {
		// The projects arrive asynchronously, so if this activity is no longer in the foreground
		// no dialog is shown.
		if (!ToolUtil.isActivityForeground(this, this.getClass().getName()))
			return;
		// Slot 0 is the "add project" entry and slot i + 1 is projectList entry i, which is why
		// the click handler indexes with which - 1.
		String item[] = new String[projectList.size() + 1];
		item[0] = getString(R.string.anmo_button_addProject);
		for (int i = 0; i < projectList.size(); i++) {
			item[i + 1] = getString(R.string.anmo_product_item, projectList.get(i)
					.get("name"), projectList.get(i).get("price"), projectList
					.get(i).get("usetime"));
		}

		DialogUtil.showDialog(this, getString(R.string.anmo_button_addRecord),
				item, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, final int which) {
						if (which == 0) {
							addProject();
						} else {
							DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

								@Override
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									// getInstance keeps the current time of day, and set replaces
									// only the date. The picker's monthOfYear is zero-based like
									// Calendar.MONTH, so it passes straight through.
									Calendar c = Calendar.getInstance();
									c.set(year, monthOfYear, dayOfMonth);
									anmo.addRecord(AnmoActivity.this,
											projectList.get(which - 1).get("id"),
											c.getTime(), new Module2.ResultListener() {
												@Override
												public void onFinish(int rc,
														String result) {
													Toast.makeText(
															AnmoActivity.this,
															result,
															Toast.LENGTH_SHORT)
															.show();
													// 添加成功
													if (rc == 0) {
														showCounter(filter);
													}
												}
											});
								}
							};
							// The list dialog closes once the date picker opens. Cancelling the
							// picker adds nothing.
							choiceCreateTime(AnmoActivity.this, listener);
							dialog.dismiss();
						}
					}
				});
	}

	// 显示项目列表
	private void projectList() {
		anmo.projectList(this, new Module2.ResultListener() {
			@Override
			public void onFinish(int rc, String result) {
				// A non-zero rc shows the returned message as a toast, and no project dialog
				// opens.
				if (rc != 0) {
					Toast.makeText(AnmoActivity.this, result, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				projectList = anmo.getProjectList();
				showAddRecordDialog();
			}
		});
	}

	// 滞后添加
	private void add(final int position) {
		// Adds a back-dated record for the project at this index. The picker opens on today's
		// date, and rc 0 triggers a re-query.
		choiceCreateTime(AnmoActivity.this, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar c = Calendar.getInstance();
				c.set(year, monthOfYear, dayOfMonth);
				anmo.addRecord(AnmoActivity.this, recordList.get(position)
						.get("id"), c.getTime(), new Module2.ResultListener() {
					@Override
					public void onFinish(int rc, String result) {
						Toast.makeText(AnmoActivity.this, result,
								Toast.LENGTH_SHORT).show();
						// 添加成功
						if (rc == 0) {
							showCounter(filter);
						}
					}
				});
			}
		});
	}

	// 删除项目
	private void delete(final int position) {
		// Asks for confirmation before deleting. On success it sets RESULT_OK and finishes this
		// activity instead of re-querying the list.
		DialogUtil.showDialog(this, getString(R.string.dialog_title_alert),
				getString(R.string.anmo_delete_project_alert),
				getString(R.string.dialog_button_ok),
				// 点击确定后执行的删除动作
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						anmo.deleteProject(AnmoActivity.this, recordList.get(
								position).get("id"), new Module2.ResultListener() {
							@Override
							public void onFinish(int rc, String result) {
								Toast.makeText(AnmoActivity.this, result,
										Toast.LENGTH_SHORT).show();
								if (rc == 0) {
									setResult(Activity.RESULT_OK);
									finish();
								}
							}

						});
					}
				});
	}

	// 修改项目
	private void edit(final int position) {
		// Reuses the add-project layout, prefilled from the chosen recordList entry. The same
		// entry's id is sent with the edited fields.
		View addProjectView = getLayoutInflater().inflate(R.layout.add_project,
				(ViewGroup) findViewById(android.R.id.content), false);
		final EditText name = (EditText) addProjectView
				.findViewById(R.id.name_dialog);
		final EditText price = (EditText) addProjectView
				.findViewById(R.id.price_dialog);
		final EditText usetime = (EditText) addProjectView
				.findViewById(R.id.usetime_dialog);

		name.setText(recordList.get(position).get("name"));
		price.setText(recordList.get(position).get("price"));
		usetime.setText(recordList.get(position).get("usetime"));

		final Dialog dialog = DialogUtil.showDialog(this,
				getString(R.string.dialog_title_anmo_edit_project),
				getString(R.string.dialog_message_editProject), addProjectView);

		Button ok = (Button) addProjectView.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nameText = name.getText().toString();
				String priceText = price.getText().toString();
				String usetimeText = usetime.getText().toString();

				if (nameText == null || nameText.equals("")) {
					Toast.makeText(AnmoActivity.this,
							getString(R.string.anmo_project_name_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (priceText == null || priceText.equals("")) {
					Toast.makeText(AnmoActivity.this,
							getString(R.string.anmo_project_price_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}

				if (usetimeText == null || usetimeText.equals("")) {
					Toast.makeText(AnmoActivity.this,
							getString(R.string.anmo_project_time_empty),
							Toast.LENGTH_SHORT).show();
					return;
				}

				anmo.editProject(AnmoActivity.this, recordList.get(position)
						.get("id"), nameText, priceText, usetimeText,
						new Module2.ResultListener() {
							@Override
							public void onFinish(int rc, String result) {
								Toast.makeText(AnmoActivity.this, result,
										Toast.LENGTH_SHORT).show();
								if (rc == 0) {
									showCounter(filter);
								}
							}
						});
				// The dialog closes right after the request is sent. The toast shows the server's
				// message, and rc 0 re-queries the current filter.
				dialog.dismiss();
			}
		});

		// 取消按钮
		addProjectView.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
	}

	// 日历
	public static void choiceCreateTime(final Context activity,
			DatePickerDialog.OnDateSetListener callBack) {
		// Static, so any Context can use it. The picker opens on today's year, month and day, and
		// Calendar.MONTH is zero-based as DatePickerDialog expects.
		Calendar c = Calendar.getInstance();
		DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
				callBack, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	
}
