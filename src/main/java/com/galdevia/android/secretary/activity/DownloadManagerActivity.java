/*
 * Shows the logged-in user's server-side novel tasks in a list and lets the user view, delete or
 * download each one. onCreate loads the tasks at once, or first opens the login screen and then
 * loads or closes depending on its result. Rows come from taskList, one string map per task with
 * keys such as "taskid", "complete" and "name". getTaskList replaces taskList after each query,
 * deleteTask trims it, and the adapter and detail popup read it by list position. Downloads run
 * through a Download object whose callbacks relabel the button that started them.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Download;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DownloadManagerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Request code matched in onActivityResult to recognise the return from LoginActivity.
	 */
	private final int LOGIN_REQUIRE_CODE = 0;
	private ListView			list;
	private Novel				novel;
	private PopupWindow			popup;

	/**
	 * Replaced wholesale by getTaskList and shortened by deleteTask; every click handler indexes
	 * it with the row position, so it must stay in step with what the list shows.
	 */
	private ArrayList<HashMap<String, String>>	taskList;
	
	
	
	/*
	 * 当前Activity的起始Intent
	 */
	public static Intent newIntent(Context context){
		return new Intent(context, DownloadManagerActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		
		initial();	

		// The task query needs a logged-in user; without one it waits for the login result handled
		// in onActivityResult.
		if(MineApp.user.isLogin())
			getTaskList();
		else{
			Intent intent = LoginActivity.newIntent(this);
			startActivityForResult(intent, LOGIN_REQUIRE_CODE);
		}

	}




	@Override
	protected void createOptionMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh, menu);
	}
	
	@Override
	protected boolean refreshOption() {
		getTaskList();
		return true;
	}


	/*
	 *  获取登陆成功后的回调数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored; returning from login still logged out
		// closes this screen instead of leaving an empty list.
		if(requestCode == LOGIN_REQUIRE_CODE)
			if(MineApp.user.isLogin())
				getTaskList();
			else
				finish();
	}


	
	/*
	 *  长按时删除任务
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		deleteTask(position);
		
		// Returning true consumes the long press, so the item click that opens the detail popup
		// does not also fire.
		return true;
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		displayTaskDetail(position);
	}

	
	
	
	private void initial(){
		
		// Built from the user fields read at this moment, before any login started from onCreate;
		// the user id is passed again to each call on novel.
		novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
		
		
		list = (ListView) findViewById(R.id.downloadmanager_listview_list);
		ToolUtil.initialListView(this, list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		
	}
	
	/**
	 * Used for a successful query with no tasks and after the last task is deleted.
	 */
	private void emptyListView(){		
		String[] emptyMessage = { "没有下载任务。先下载小说在来查看吧！" };
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, emptyMessage));
		// Disabling the list keeps taps on the placeholder row from reaching onItemClick, which
		// would index into taskList.
		list.setEnabled(false);
	}
	
	
	/**
	 * Shows text such as a query error as non-clickable rows, replacing the task adapter.
	 */
	private void showMessage(String[] message){
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, message));
		list.setEnabled(false);
		
	}
	
	private void showListView(){
		// A new adapter is set each time rather than notifying the old one; TaskAdapter reads the
		// taskList field on every call, so it reflects any reassignment.
		list.setAdapter(new TaskAdapter());
		list.setEnabled(true);
	}
	
	
	
	/**
	 * The server deletes the task; the local row is removed only when errorCode is 0. position is
	 * the row index at the time of the click.
	 */
	private void deleteTask(final int position){
		
		DialogUtil.showDialog(this, "删除任务",
				"你确定删除选中的下载任务吗？",
				getString(R.string.dialog_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
							
						novel.deleteTask(
								DownloadManagerActivity.this,
								MineApp.user.getUserId(),
								taskList.get(position).get("taskid"),
								new Module2.ResultListener() {
									
									@Override
									public void onFinish(int errorCode, String message) {
										// 删除成功则更新列表
										if(errorCode == 0){
											Toast.makeText(DownloadManagerActivity.this,
													"任务删除成功。", Toast.LENGTH_SHORT).show();
											// After removing the entry the list is rebuilt,
											// falling back to the placeholder when no tasks
											// remain.
											taskList.remove(position);
											if(taskList.size()>0)
												showListView();
											else
												emptyListView();
										}
										else
											Toast.makeText(DownloadManagerActivity.this,
													"任务删除失败。失败原因:"
													+ message, Toast.LENGTH_SHORT).show();
									}
								});

						// The dialog closes as soon as the request is issued, before onFinish
						// reports the outcome.
						dialog.dismiss();
					}
				});
		
		
	}

	/**
	 * Builds a new popup on each call and keeps it in popup so the shared click listener can
	 * dismiss it.
	 */
	private void displayTaskDetail(final int position){
		final View view = getLayoutInflater().inflate(R.layout.task_item_detail,
				(ViewGroup) findViewById(android.R.id.content),false);
		popup = new PopupWindow(this);
		popup.setContentView(view);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		
		View.OnClickListener click = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.itemdetail_button_delete:
					deleteTask(position);
					break;

				case R.id.itemdetail_button_download:
					// A "complete" value of "1" counts as finished, the same test the list row
					// uses to enable its download button.
					if(taskList.get(position).get("complete").equals("1"))
						downloadFile(position, v);
					else
						Toast.makeText(DownloadManagerActivity.this,
							"任务还未完成还不能下载文件。请稍后再试。", Toast.LENGTH_SHORT).show();
					break;
					
				default:
					break;
				}
				
				// Every button, including close, which has no case of its own, dismisses the popup
				// after its action; delete's confirmation is a separate dialog and stays open.
				popup.dismiss();
			}
		};
		

		view.findViewById(R.id.itemdetail_button_delete).setOnClickListener(click);
		view.findViewById(R.id.itemdetail_button_download).setOnClickListener(click);
		view.findViewById(R.id.itemdetail_button_close).setOnClickListener(click);
		showTextContent(view, R.id.itemdetail_textview_name,
				"书籍名称：" +
				taskList.get(position).get("name"));
		
		showTextContent(view, R.id.itemdetail_textview_author,
				"书籍作者：" +
				taskList.get(position).get("author"));
		
		String percent;		
		// "1" shows as finished and any other value as a percentage, e.g. "45" gives "制作进度：45%".
		if(taskList.get(position).get("complete").equals("1"))
			percent = "完成";
		else
			percent = taskList.get(position).get("complete") + "%";
		
		showTextContent(view, R.id.itemdetail_textview_complete,
				"制作进度：" + percent);
		
		showTextContent(view, R.id.itemdetail_textview_chapnum,
				"制作总章节：" +
				taskList.get(position).get("chapternumber") + "章");
		
		showTextContent(view, R.id.itemdetail_textview_succnum,
				"成功制作：" +
				taskList.get(position).get("successnumber") + "章");
		
		showTextContent(view, R.id.itemdetail_textview_errnum,
				"制作失败:" +
				taskList.get(position).get("errno") + "章");
		
		showTextContent(view, R.id.itemdetail_textview_filesize,
				"文件大小：" +
				taskList.get(position).get("filesize")+ "KB");
		
		showTextContent(view, R.id.itemdetail_textview_createtime,
				"创建时间：" +
				taskList.get(position).get("createtime"));
		
		showTextContent(view, R.id.itemdetail_textview_expired,
				"距离删除：" +
				taskList.get(position).get("extimed") + "小时");
		
		// The list only supplies the window to attach to; the popup is centred with no offset.
		popup.showAtLocation(list, Gravity.CENTER, 0, 0);
	}
	
	
	private void showTextContent(View view, int viewId, String text){
		((TextView)view.findViewById(viewId)).setText(text);
	}
	
	
	/*
	 * 获取用户下载任务列表
	 */
	private void getTaskList(){
		// Resetting to an empty list and showing the adapter clears old rows during a refresh
		// while the query is running.
		taskList = new ArrayList<>();
		showListView();
		
		novel.queryTask(this, MineApp.user.getUserId(), new Module2.ResultListener() {
			
			@Override
			public void onFinish(int errorCode, String message) {
				// The list is taken from novel whether or not the query succeeded; on error the
				// message adapter replaces the task adapter.
				taskList = novel.getTaskList();
				if(errorCode == 0){
					if(taskList==null || taskList.isEmpty())
						emptyListView();
					else
						showListView();
				}
				else {				
					String[] errorMessage = { message };
					showMessage(errorMessage);
				}
				
			}
		});
	}
	

	/*
	 * 下载文件
	 */
	private void downloadFile(int Id, final View view){
		
		// An address that is null or empty stops here with a toast, before the view is disabled.
		final String downloadAddress = novel.getDownloadAddress(MineApp.user.getUserId(), taskList.get(Id).get("taskid"));
		if(downloadAddress==null || downloadAddress.equals("")){
			Toast.makeText(DownloadManagerActivity.this,
					"下载地址为空，不能下载文件。", Toast.LENGTH_SHORT).show();			
			return;
		}
		
		// Both the popup and the row pass their download button here; the label is changed only
		// when the view is a Button, while the enabled state is set on any view.
		final Button button;
		if(view instanceof Button)
			button = (Button)view;
		else
			button = null;
		
		Download download = new Download(downloadAddress);
		download.setListener(new Download.DownloadListener() {
			
			@Override
			public void onResult(boolean success, String message) {
				String hintMessage;
				if(success){
					hintMessage = "文件下载完毕，文件保存路径是：" + message;
					if(button!=null)
						button.setText("完成下载");
				}
				else{
					if(button!=null)
						button.setText("下载");
					// Re-enabling on failure lets the user retry; on success the view stays
					// disabled.
					view.setEnabled(true);
					hintMessage = "文件下载失败。";
				}
					
				Toast.makeText(DownloadManagerActivity.this, hintMessage, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onProgress(int percent) {
				if(button!=null)
					button.setText("下载" + percent + "%");
			}
		});
		
		// The file name takes the form name-作者-author-yyyyMMdd.txt; without an author it becomes
		// name-yyyyMMdd.txt.
		StringBuffer name = new StringBuffer();
		name.append(taskList.get(Id).get("name"));
		
		String author = taskList.get(Id).get("author");
		if(author!=null && !author.equals(""))
			name.append("-作者-" + author);
		
		String date = DateFormat.format("yyyyMMdd", new Date()).toString();	
		if(date!=null && !date.equals(""))
			name.append("-" + date);
			
		name.append(".txt");
		// The target folder is built from two string resources joined by "/".
		download.download(getString(R.string.app_old_name) + "/" + getString(R.string.title_activity_novel),
				name.toString());
		
		// The label and disabled state are set after download() is called; later onProgress and
		// onResult callbacks overwrite the label.
		if(button!=null)
			button.setText("正在下载");
		view.setEnabled(false);

	}
	
	/**
	 * Every method reads the activity's taskList field at call time rather than a copy.
	 */
	private class TaskAdapter extends BaseAdapter {
		
		
		@Override
		public int getCount() {
			return taskList.size();
		}

		@Override
		public Object getItem(int position) {
			return taskList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

			
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			View view = convertView;
			// Recycled rows keep the old position's state, so the enabled flag and click listener
			// below are set again on every call.
			if(view == null)
				view = getLayoutInflater().inflate(R.layout.task_item,
						(ViewGroup) findViewById(android.R.id.content), false);

			TextView text = (TextView) view.findViewById(R.id.taskItem_textview_text);

			String percent;
			if(taskList.get(position).get("complete").equals("1")){
				percent = "下载完成" + " ";
				view.findViewById(R.id.taskItem_button_download).setEnabled(true);
			}
			else{
			    percent = "下载" + 
				taskList.get(position).get("complete") + "%" + " ";
				view.findViewById(R.id.taskItem_button_download).setEnabled(false);
			}
			
			text.setText(percent + taskList.get(position).get("name"));
			
			// Row-level shortcut that downloads without opening the detail popup; the button is
			// enabled only for finished tasks.
			view.findViewById(R.id.taskItem_button_download).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					downloadFile(position, v);
				}
			});

			return view;

		}
	}
	
}
