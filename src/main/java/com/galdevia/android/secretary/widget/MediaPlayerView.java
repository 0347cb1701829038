/*
 * A compact player control bar inflated from float_music_control_layout. Its buttons forward
 * clicks to listeners set by the caller, and previous/next repeat a seek callback while held. Song
 * name, pause state and play mode are static, so every instance shares them. Setters update the
 * statics and refresh this view, and onWindowVisibilityChanged re-reads all three so other
 * instances catch up. A long press sets loop and posts a delayed message to mHandler; each handled
 * message calls the matching OnLongClickListener and reposts itself while loop holds. onTouch
 * clears loop and removes pending messages on ACTION_UP or ACTION_CANCEL.
 */
package com.galdevia.android.secretary.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.galdevia.android.secretary.R;

/**
 * 音乐播放器视图。
 */
public final class MediaPlayerView extends LinearLayout implements
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

	/**
	 * Callback with no view argument, called once per repeat tick while previous or next is held.
	 */
	public interface OnLongClickListener {

		public void onLongClick();
	}

	/**
	 * 歌名
	 */
	private static String songName = "";
	/**
	 * 播放状态
	 */
	private static boolean isPause = false;
	/**
	 * 播放模式
	 */
	private static String style = "";
	/**
	 * ms为单位,长按播放间隔
	 */
	private static final long INTERVAL_TIME = 300L;
	/**
	 * 后退标示
	 */
	private static final int MESSAGE_SEEK_BACKWARD = 0xffff;
	/**
	 * 前进标示
	 */
	private static final int MESSAGE_SEEK_FORWARD = 0xfffe;

	/**
	 * 可访问组件信息
	 */
	private AccessibilityDelegateCompat delegate = new AccessibilityDelegateCompat() {

		// Adds labelled actions by view id. 16 and 32 are the AccessibilityNodeInfo click and
		// long-click action ids, so the labels describe those gestures. The play button gets no
		// delegate and keeps its default node info.
		@Override
		public void onInitializeAccessibilityNodeInfo(android.view.View host,
				AccessibilityNodeInfoCompat info) {
			super.onInitializeAccessibilityNodeInfo(host, info);
			switch (host.getId()) {
			case R.id.player_style:
				AccessibilityNodeInfoCompat.AccessibilityActionCompat styleAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						16, "选择播放模式");
				info.addAction(styleAction);
				break;
			case R.id.player_list:
				AccessibilityNodeInfoCompat.AccessibilityActionCompat listAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						16, "查看播放列表");
				info.addAction(listAction);
				break;
			case R.id.player_previous:
				AccessibilityNodeInfoCompat.AccessibilityActionCompat previousAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						16, "上一首");
				info.addAction(previousAction);
				AccessibilityNodeInfoCompat.AccessibilityActionCompat backwardAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						32, "快退音乐");
				info.addAction(backwardAction);
				break;
			case R.id.player_name:
				AccessibilityNodeInfoCompat.AccessibilityActionCompat nameAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						16, "打开播放器");
				info.addAction(nameAction);
				break;
			case R.id.player_next:
				AccessibilityNodeInfoCompat.AccessibilityActionCompat nextAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						16, "下一首");
				info.addAction(nextAction);
				AccessibilityNodeInfoCompat.AccessibilityActionCompat forwardAction = new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
						32, "快进音乐");
				info.addAction(forwardAction);
				break;
			}
		}

	};

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the view; it drives
	 * the seek repeat.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_SEEK_BACKWARD:
				// 后退
				seekBackward();
				break;
			case MESSAGE_SEEK_FORWARD:
				// 前进
				seekForward();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * True while a long-press repeat is active. Both buttons share it, so while one repeats, a
	 * long press on the other posts nothing.
	 */
	private boolean loop;
	private TextView name;
	private Button play;
	private Button styleButton;

	/**
	 * Receive the repeated seek ticks; when null, the ticks still run but do nothing.
	 */
	private OnLongClickListener nextLongListener;
	private OnLongClickListener previousLongListener;

	/**
	 * Targets for onClick forwarding; any left null makes its button a no-op.
	 */
	private View.OnClickListener nameListener;
	private View.OnClickListener playListener;
	private View.OnClickListener nextListener;
	private View.OnClickListener previousListener;
	private View.OnClickListener listListener;
	private View.OnClickListener styleListener;

	public MediaPlayerView(Context context) {
		super(context);
		// Inflated against a throwaway LinearLayout with attachToRoot false, so layout params are
		// resolved before addView attaches the view here.
		View v = LayoutInflater.from(context).inflate(
				R.layout.float_music_control_layout, new LinearLayout(context),
				false);
		addView(v);

		name = (TextView) v.findViewById(R.id.player_name);
		name.setOnClickListener(this);
		// 查看播放列表
		View list = v.findViewById(R.id.player_list);
		list.setOnClickListener(this);
		// 添加可访问信息
		ViewCompat.setAccessibilityDelegate(list, delegate);

		play = (Button) v.findViewById(R.id.player_play);
		play.setOnClickListener(this);

		// 添加可访问信息
		ViewCompat.setAccessibilityDelegate(name, delegate);

		// 播放模式
		styleButton = (Button) v.findViewById(R.id.player_style);
		styleButton.setOnClickListener(this);

		ViewCompat.setAccessibilityDelegate(styleButton, delegate);

		Button previous = (Button) v.findViewById(R.id.player_previous);
		previous.setOnClickListener(this);
		previous.setOnLongClickListener(this);
		previous.setOnTouchListener(this);

		// 添加可访问信息
		ViewCompat.setAccessibilityDelegate(previous, delegate);

		Button next = (Button) v.findViewById(R.id.player_next);
		next.setOnClickListener(this);
		next.setOnLongClickListener(this);
		next.setOnTouchListener(this);

		ViewCompat.setAccessibilityDelegate(next, delegate);

		// Initial text comes from the shared statics. setStyle is not called here, so the style
		// button shows its layout text until the window visibility changes.
		setPlay();
		setName();
		
	}

	@Override
	public final void onClick(View v) {
		// Dispatches by view id, so the ids must match the ones in the inflated layout.
		switch (v.getId()) {
		case R.id.player_list:
			if (listListener != null) {
				listListener.onClick(v);
			}
			break;
		case R.id.player_name:
			if (nameListener != null) {
				nameListener.onClick(v);
			}
			break;
		case R.id.player_next:
			if (nextListener != null) {
				nextListener.onClick(v);
			}
			break;
		case R.id.player_play:
			if (playListener != null) {
				playListener.onClick(v);
			}
			break;
		case R.id.player_previous:
			if (previousListener != null) {
				previousListener.onClick(v);
			}
			break;
		case R.id.player_style:
			if (styleListener != null) {
				styleListener.onClick(v);
			}
			break;
		}
	}

	/**
	 * Runs on each window visibility change and re-syncs the text from statics that another
	 * instance may have changed.
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		setPlay();
		setName();
		setStyle();
	}

	/**
	 * 设置播放状态
	 */
	private void setPlay() {
		// When paused (true) the button shows the play label, the action it will take; otherwise
		// it shows pause.
		if (MediaPlayerView.isPause) {
			play.setText(R.string.player_play);
		} else {
			play.setText(R.string.player_pause);
		}
	}

	/**
	 * 设置歌曲名
	 */
	private void setName() {
		// A null or empty name falls back to the default resource string; setStyle uses the same
		// rule.
		if (MediaPlayerView.songName != null
				&& !MediaPlayerView.songName.equals("")) {
			name.setText(MediaPlayerView.songName);
		} else {
			name.setText(R.string.player_name);
		}
	}

	private void setStyle() {
		if (MediaPlayerView.style != null && !MediaPlayerView.style.equals("")) {
			styleButton.setText(MediaPlayerView.style);
		} else {
			styleButton.setText(R.string.player_style);
		}
	}

	public void setPlayListener(View.OnClickListener playListener) {
		this.playListener = playListener;
	}

	public void setNameListener(View.OnClickListener nameListener) {
		this.nameListener = nameListener;
	}

	public void setNextListener(View.OnClickListener nextListener) {
		this.nextListener = nextListener;
	}

	public void setPreviousListener(View.OnClickListener previousListener) {
		this.previousListener = previousListener;
	}

	public void setListListener(View.OnClickListener listListener) {
		this.listListener = listListener;
	}

	public void setStyleListener(View.OnClickListener styleListener) {
		this.styleListener = styleListener;
	}

	/**
	 * Writes the shared static, so every instance shows this name after its next refresh.
	 */
	public void setSongName(String songName) {
		MediaPlayerView.songName = songName;
		setName();
	}

	public void setStyle(String style) {
		MediaPlayerView.style = style;
		setStyle();
	}

	public Button getStyleButton() {
		return styleButton;
	}

	public View getNameView() {
		return name;
	}

	public Button getPlayView() {
		return play;
	}

	/**
	 * Looked up by id on each call instead of being held in a field.
	 */
	public View getNextView() {
		return findViewById(R.id.player_next);
	}

	public View getLastView() {
		return findViewById(R.id.player_previous);
	}

	/**
	 * Returns the shared pause flag; true means paused.
	 */
	public boolean getPlayState() {
		return MediaPlayerView.isPause;
	}

	public void setPlayState(boolean isPause) {
		MediaPlayerView.isPause = isPause;
		setPlay();
	}

	/**
	 * Returning true consumes the long press, so no click follows on release. The first tick fires
	 * INTERVAL_TIME (300 ms) after the long press is detected.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.player_next:
			if (!loop) {
				loop = true;
				mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_FORWARD,
						INTERVAL_TIME);
			}
			return true;
		case R.id.player_previous:
			if (!loop) {
				loop = true;
				mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_BACKWARD,
						INTERVAL_TIME);
			}
			return true;
		}
		return false;
	}

	/**
	 * Always returns false, so the button's own touch handling still detects clicks and long
	 * clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 抬起
		if (event.getAction() != MotionEvent.ACTION_UP
				&& event.getAction() != MotionEvent.ACTION_CANCEL) {
			return false;
		}
		// Clearing loop first stops a tick already in progress from reposting. Only the held
		// button's message type is removed.
		if (loop) {
			loop = false;
			// 移除快进,快退message
			switch (v.getId()) {
			case R.id.player_next:
				mHandler.removeMessages(MESSAGE_SEEK_FORWARD);
				break;
			case R.id.player_previous:
				mHandler.removeMessages(MESSAGE_SEEK_BACKWARD);
				break;
			}
		}
		return false;
	}

	/**
	 * Each tick calls the listener, then reposts 300 ms later while loop is true. For example,
	 * holding about one second past the long press gives roughly three ticks.
	 */
	private void seekBackward() {
		if (previousLongListener != null) {
			previousLongListener.onLongClick();
		}
		// 继续发送message
		if (loop) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_BACKWARD,
					INTERVAL_TIME);
		}
	}

	private void seekForward() {
		if (nextLongListener != null) {
			nextLongListener.onLongClick();
		}
		// 继续发送message
		if (loop) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_SEEK_FORWARD,
					INTERVAL_TIME);
		}
	}

	public void setPreviousLongListener(OnLongClickListener previousLongListener) {
		this.previousLongListener = previousLongListener;
	}

	public void setNextLongListener(OnLongClickListener nextLongListener) {
		this.nextLongListener = nextLongListener;
	}
}
