/*
 * Shows the local download queue held in the DownloadList singleton, switching between running and
 * finished entries with a radio group. A tap deletes an entry after confirmation. While the screen
 * is started, a broadcast receiver takes three download-service actions: progress rewrites the
 * status line, a per-item completion rewrites it and rebuilds the list, and the finish action
 * shows the all-done text. Registration in onStart pairs with unregistration in onStop, so
 * broadcasts sent while stopped are not shown. isRunList picks both the list that is rendered and
 * the one a deletion changes.
 */
package com.galdevia.android.secretary.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.list.DataItem;
import com.galdevia.android.secretary.list.DownloadList;
import com.galdevia.android.secretary.service.DownloadService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.List;

public class DownloadTaskActivity extends BaseActivity implements AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	private DownloadList download;
	private ListView listView;
	private TextView progress;
	
	private boolean isRunList = true; /* 进行中的下载列表，false表示完成的下载列表 */
	
	
	public static Intent newIntent(Context context) {
		
		return new Intent(context, DownloadTaskActivity.class);
	}
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_task);

		initial();
	}

	
	
	
	@Override
	protected void onStart() {
		
		super.onStart();
		
		// 注册广播，更新进度信息。
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galdevia.android.secretary.downloadservice.PROGRESS");
		filter.addAction("com.galdevia.android.secretary.downloadservice.finish");
		filter.addAction("com.galdevia.android.secretary.downloadservice.COMPLETE");
		// Paired with the unregisterReceiver call in onStop; both must stay in these two callbacks
		// so the receiver is never registered twice.
		registerReceiver(ProgressBroadcast, filter);
	
	}
	
	

	@Override
	protected void onStop() {
		
		/* 取消注册的广播 */
		unregisterReceiver(ProgressBroadcast);
		super.onStop();
	}

	/*
	 *  用于显示下载列表进度的广播。
	 */
	private BroadcastReceiver ProgressBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();			
			if(action.equals("com.galdevia.android.secretary.downloadservice.PROGRESS"))
				updateProgress(intent);
			else if(action.equals("com.galdevia.android.secretary.downloadservice.COMPLETE")){
				String name = DownloadService.getExtraName(intent);
				progress.setText(getString(R.string.downloadtask_textview_progress) 
						+ name + getString(R.string.downloadtask_done_done));
				// Rebuilds the list so it reflects the completed item.
				showTaskList();
			}
			else if(action.equals("com.galdevia.android.secretary.downloadservice.finish")){
				progress.setText(R.string.download_complete_all);
			}
	
		}
	};
	
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		deleteTask(position);
	}

	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		switch (checkedId) {
		case R.id.downloadtask_run:  //进行中
			isRunList = true;
			showTaskList();
			break;
		case R.id.downloadtask_done: //完成
			isRunList = false;
			showTaskList();
			break;

		default:
			break;
		}
	}


	/*
	 * 初始化界面
	 */
	private void initial() {

		download = DownloadList.getInstance();

		listView = (ListView) findViewById(R.id.downloadtask_listview_list);
		listView.setOnItemClickListener(this);

		progress = (TextView) findViewById(R.id.downloadtask_textview_progress);
		
		((RadioGroup)findViewById(R.id.downloadtask_tasktype)).
				setOnCheckedChangeListener(this);
		

		// Only the running list's size decides the first view, matching isRunList starting as
		// true.
		if (download.size() <= 0)
			ToolUtil.showErrorListView(this, listView,
					getString(R.string.downloadtask_empty));

		else
			showTaskList();
	}

	/*
	 * 更新列表显示
	 */
	private void showTaskList() {

		download.getList();
		List<DataItem> taskList;
		if(isRunList)
			taskList = download.getList();
		else
			taskList = download.getDoneList();
		// One label per entry; index starts at -1 and is pre-incremented, so the first entry
		// writes slot 0.
		String[] itemList = new String[taskList.size()];
		
		int index = -1;		
		for (DataItem item : taskList) {
			itemList[++index] = "";
			
			if(!isRunList){
				// "done" is stored as a string; Boolean.valueOf is true only for "true" in any
				// case, so any other value, null included, shows as failed.
				boolean flag = Boolean.valueOf(item.get("done"));				
				itemList[index] +=  getString(flag?
						R.string.downloadtask_done_success:R.string.downloadtask_done_fail);
			}
			
			// Novel entries show the album name followed by the formatted count; any other entry
			// shows its name.
			if (item.getType().equals(DataItem.Type.NOVEL.name())) {
				itemList[index] += item.get("albumName");
				itemList[index] += getString(R.string.downloadtask_novel_item,
						item.get("count"));
			} else
				itemList[index] += taskList.get(index).getName();
		}

		ToolUtil.showListView(this, listView, itemList);
	}

	/*
	 * 删除下载
	 */
	private void deleteTask(final int position) {
		
		DialogUtil.showDialog(this, getString(R.string.dialog_title_delete_task),
				getString(R.string.dialog_message_delete_task),
				getString(R.string.dialog_button_delete_task),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The position is taken from the list as shown, so the entry is removed
						// from whichever list is currently displayed.
						if (isRunList)
							download.remove(position);
						else
							download.removeDone(position);
						// Emptiness is checked on the list that was just changed, not always on
						// the running list.
						if ((isRunList ? download.size() : download.sizeDone()) <= 0)
							ToolUtil.showErrorListView(DownloadTaskActivity.this,
									listView,
									getString(R.string.downloadtask_empty));
						else
							showTaskList();

						dialog.dismiss();
					}
				},
				getString(R.string.dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
	}

	
	

	/*
	 * 更新下载进度
	 */
	protected void updateProgress(Intent intent) {

		String name = DownloadService.getExtraName(intent);
		String chapter = DownloadService.getExtraChapter(intent);
		int percent = DownloadService.getExtraPercent(intent);
		// A chapter text, when present, is shown instead of the percentage; with an empty chapter,
		// name "A" and percent 45 give the progress prefix followed by "A45%".
		if (!TextUtils.isEmpty(chapter)) {
			progress.setText(getString(R.string.downloadtask_textview_progress)
					+ name + chapter);
		} else
			progress.setText(getString(R.string.downloadtask_textview_progress)
					+ name + percent + "%");
	}

	

}
