/*
 * Shows a media session queue as a centred popup list over the activity's content view, with close
 * and clear buttons and per-item play and delete. show checks for a non-empty list, stores the
 * TransportControls and builds the popup content and adapter. Item taps call skipToQueueItem with
 * the item's queue id. Delete and clear are sent as custom actions "action_delete", with a bundle
 * from MediaService.createDeleteBundle, and "action_clear". setList notifies the adapter created
 * in show, so show must run before setList changes the list.
 */
package com.galdevia.android.secretary.widget;

import android.app.Activity;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.service.MediaService;

import java.util.List;

/**
 * 播放列表弹窗
 */
public class PlayListPopup {

	private final Activity context;
	private List<MediaSession.QueueItem> ds;
	final PopupWindow popup;
	private MediaController.TransportControls control;
	private boolean isShow;
	private PlayListPopupAdapter adapter;

	/**
	 * List.equals compares element by element, so an equal list leaves ds and the view unchanged.
	 */
	public void setList(List<MediaSession.QueueItem> ds) {
		if (!this.ds.equals(ds)) {
			this.ds = ds;
			adapter.notifyDataSetChanged();
		}
	}

	public PlayListPopup(Activity context, List<MediaSession.QueueItem> ds) {
		this.context = context;
		popup = new PopupWindow(context);
		this.ds = ds;
	}

	/**
	 * A null or empty list shows a toast instead of the popup.
	 */
	public void show(MediaController.TransportControls controls) {
		if (context == null) {
			return;
		}
		if (ds == null || ds.size() <= 0) {
			Toast.makeText(context, R.string.player_list_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		this.control = controls;
		initialPopupWindow();
		popup.showAtLocation(
				(View) context.findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
		isShow=true;
	}

	/**
	 * 初始化弹窗
	 */
	private void initialPopupWindow() {
		// 播放列表视图
		View popupWindowView = context.getLayoutInflater().
				inflate(R.layout.player_list,
						(ViewGroup) context.findViewById(android.R.id.content),false);
		popup.setContentView(popupWindowView);
		// 获得宽高
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// isShow is cleared only by the close and clear buttons, not by dismiss() or other ways
		// the popup closes.
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);

		// 清空列表并关闭列表
		View.OnClickListener click=v->{
			// Shared by both buttons. Clear also sends "action_clear" and empties ds locally, and
			// both buttons dismiss the popup.
			int id=v.getId();
			if(id==R.id.player_list_button_clear){
				control.sendCustomAction("action_clear", null);
				ds.clear();
			}
			popup.dismiss();
			isShow=false;
		};

		// 关闭点击事件
		View close=popupWindowView.findViewById(R.id.player_list_button_close);
		close.setOnClickListener(click);

		// 清空点击事件
		View clear=popupWindowView.findViewById(R.id.player_list_button_clear);
		clear.setOnClickListener(click);

		// 播放列表内容
		ListView listView = popupWindowView.findViewById(R.id.player_list_list);
		// A new adapter on each show; it reads ds through the outer field, so it follows later
		// setList calls.
		adapter = new PlayListPopupAdapter();
		listView.setAdapter(adapter);
	}

	public boolean isShow(){
		return isShow;
	}

	public void dismiss(){
		popup.dismiss();
	}

	private final class PlayListPopupAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ds.size();
		}

		@Override
		public Object getItem(int position) {
			return ds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				view = context.getLayoutInflater().inflate(
						R.layout.play_list_item, parent, false);
			}
			TextView name = view.findViewById(R.id.player_item_name);

			// The label is the title plus " 歌手:" and the authorName extra, with the unknown string
			// when the extra is missing or empty.
			StringBuffer sb = new StringBuffer(ds.get(position)
					.getDescription().getTitle());

			String authorName = ds.get(position).getDescription().getExtras()
					.getString("authorName",
							context.getString(R.string.unknown));
			sb.append(" 歌手:" + (((authorName == null || authorName.equals(""))) ?
					context.getString(R.string.unknown) : authorName));
			name.setText(sb);
			// Recycled rows get a new listener on each getView, so the captured position always
			// matches the row shown.
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StringBuilder str = new StringBuilder(
							"queue id:");
					for (MediaSession.QueueItem item : ds) {
						str.append("0" + "\n");
					}
					// Plays the item by its session queue id, not by its list position.
					control.skipToQueueItem(
							ds.get(position).getQueueId());
				}
			});
			View delete = view.findViewById(R.id.player_item_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletion is sent to the service; the local list changes only when setList
					// later receives a different list.
					control.sendCustomAction("action_delete",
							MediaService.createDeleteBundle(ds.get(
									position).getQueueId()));
				}
			});
			return view;
		}
	}
}
