/*
 * Shows a multiple-choice list of tracks passed in the intent and queues the checked ones for
 * download. getData reads the module and the list, and initial builds the list view. Clicks on
 * rows and on the select-all box keep the button's count and the box in step. Download checks
 * write-storage permission, turns the chosen rows into DownloadList data for the listen or music
 * module, starts DownloadService and closes the screen. addDownloadItem queues a single item
 * without opening this screen.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.list.DataItem;
import com.galdevia.android.secretary.list.DownloadList;
import com.galdevia.android.secretary.service.DownloadService;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**下载列表Activity
 * @see com.galdevia.android.secretary.list.DownloadList
 */
public class DownloadActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
	public static final String MODULE_LISTEN = "listen";
	public static final String MODULE_MUSIC = "music";
	private static final String KEY_LIST = "list";
	private static String KEY_MODULE = "module";

	private CheckBox all;
	private Button download;
	private ListView listview;
	private ArrayList<HashMap<String, String>> list;
	private int[] selected;
	private String module;
	
	/**
	 * The list travels as a serializable extra and is read back with getSerializableExtra in
	 * getData.
	 */
	public static Intent newIntent(Context context,String module,ArrayList<HashMap<String, String>> list){
		Intent intent = new Intent(context,DownloadActivity.class);
		
		intent.putExtra(KEY_MODULE, module);
		intent.putExtra(KEY_LIST, list);
		return intent;
	}
	
	/**向下载列表中添加一项并开启下载服务
	 * @param context 任意Context
	 * @param data 要下载的数据
	 */
	public static void addDownloadItem(Context context,DataItem data){
		// A null item or context adds nothing and starts no service.
		if(data==null||context==null){
			return;
		}
		DownloadList.getInstance().add(data);
		context.startService(DownloadService.newIntent(context));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		
		Intent intent = getIntent();
		// Without an intent there is nothing to show, so the screen closes.
		if(intent==null){
			finish();
			return ;
		}
		getData(intent);
		initial();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.download_checkbox_all:
			// Select-all checks or clears every row; with 5 rows the button shows the download
			// label followed by 5.
			boolean f = all.isChecked();
			int count = list.size();
			if(f){
				for (int i = 0; i < count; i++) {
					listview.setItemChecked(i, true);
				}
				download.setEnabled(true);
				download.setText(getString(R.string.download_button_download) + count);
			}else{
				for (int i = 0; i < count; i++) {
					listview.setItemChecked(i, false);
				}
				download.setEnabled(false);
				download.setText(getString(R.string.download_button_download));
			}
			break;
		case R.id.download_button_download:
			List<String> pList = new ArrayList<String>();
			pList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Without write-storage permission the download runs from the grant callback, and a
			// refusal shows a toast instead.
			if(!ToolUtil.hasPermission(DownloadActivity.this, pList)) {
				ToolUtil.requestPermission(DownloadActivity.this, pList, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
					@Override
					public void execute() {
						download();
					}
				}, new ToolUtil.PermissionExecute() {
					@Override
					public void execute() {
						Toast.makeText(DownloadActivity.this,getString(R.string.permission_deny),Toast.LENGTH_SHORT).show();	
					}
				});
			} else {
				download();
			}

			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Recomputed from the list view's own checked state after each click, so it always
			// matches the screen.
			selected = getListCheckedIds();
			if(selected.length > 0){
				download.setEnabled(true);
				download.setText(getString(R.string.download_button_download)+selected.length);
			}else{
				download.setEnabled(false);
				download.setText(getString(R.string.download_button_download));
			}
			// The select-all box is ticked only when every row is checked.
			if(selected.length == list.size()){
				all.setChecked(true);
			}else{
				all.setChecked(false);
			}
	}
	
	private void initial(){
		all = (CheckBox) findViewById(R.id.download_checkbox_all);
		all.setOnClickListener(this);
		download = (Button) findViewById(R.id.download_button_download);
		download.setOnClickListener(this);
		download.setEnabled(false);
		listview = (ListView) findViewById(R.id.download_listview_list);
		listview.setOnItemClickListener(this);
		if (list.size() > 0) {
			showListView();
		} else {
			ToolUtil.initialListView(this, listview);
			all.setEnabled(false);
		}
	}
	
	private void showListView() {
		String[] items = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			// Each row's label comes from the name, authorName and albumName keys of its map
			// through the download_item format.
			items[i] = getString(R.string.download_item,list.get(i).get("name"),list.get(i).get("authorName"),list.get(i).get("albumName"));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, items);
		listview.setAdapter(adapter);
		listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listview.setEnabled(true);
	}
	
	@SuppressWarnings("unchecked")
	private void getData(Intent intent) {
		if (intent.hasExtra(KEY_MODULE)) {
			module = intent.getStringExtra(KEY_MODULE);
			if(module == null || module.equals("")){
				finish();
				return;
			}
		}
		if (intent.hasExtra(KEY_LIST)) {
			list = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra(KEY_LIST);
		} else {
			list = new ArrayList<HashMap<String, String>>();
		}
	}
	
	private int[] getListCheckedIds() {
		int[] ids;
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Scans every row and returns the checked positions in ascending order; rows 0 and 2
		// checked give {0, 2}.
		for (int i = 0; i < listview.getCount(); i++) {
			if (listview.isItemChecked(i)) {
				list.add(Integer.valueOf(i));
			}
		}
		ids = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			ids[i] = list.get(i).intValue();
		}

		return ids;
	}
	
	private void download(){
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
		// Reads the checked rows again here, since select-all does not update selected.
		selected = getListCheckedIds();
		for (int i : selected) {
			tempList.add(list.get(i));
		}
		// A module other than listen or music queues nothing, but the service still starts and the
		// screen still closes.
		if(module.equals(MODULE_LISTEN)){
			//当前请求模块为"听书"
			DownloadList.getInstance().add(
					DownloadList.generateListenData(tempList));
		}else if(module.equals(MODULE_MUSIC)){
			//当前请求模块为"音乐"
			DownloadList.getInstance().add(
					DownloadList.generateMusicData(tempList));
		}
		
		startService(DownloadService.newIntent(DownloadActivity.this));
		finish();
	}

}
