/*
 * Hosts a stack of forum screens and the login, registration and audio playback they share.
 * skipInterface records a screen type, url, title and extra Bundle, then pushes a fragment;
 * createFragment turns those same fields into a fragment through the class name stored on ShowType
 * and passes them on as arguments. One shared Forum object holds the forum address and the app
 * user's credentials. Login, logout and registration each run on a new Forum built from it and
 * report back through ResultListener callbacks; a successful login stores the forum credentials in
 * preferences keyed by the forum address. Playback keeps at most one MediaPlayer, playing either a
 * single url or a queue of comment audio.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.ForumAuthorDisplayFragment;
import com.galdevia.android.secretary.fragment.ForumDetailFragment;
import com.galdevia.android.secretary.fragment.ForumFragment;
import com.galdevia.android.secretary.fragment.ForumListFragment;
import com.galdevia.android.secretary.fragment.ForumPoetFragment;
import com.galdevia.android.secretary.fragment.ForumSearchFragment;
import com.galdevia.android.secretary.fragment.ForumSubforumFragment;
import com.galdevia.android.secretary.fragment.ForumThreadFragment;
import com.galdevia.android.secretary.fragment.ForumWebFragment;
import com.galdevia.android.secretary.module.Forum;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *         Description: 论坛Activity
 */

public class ForumActivity extends BaseFragmentActivity implements View.OnClickListener{

	/**
	 * Suffixes appended to the preferences key, which is the forum address; for an address "A" the
	 * stored pair is "A_user" and "A_password".
	 */
	private static final String PREFE_USER = "_user";
	private static final String PREFE_PASSWORD = "_password";
	/**
	 * Request codes handled in onActivityResult; search and edit are public so other screens can
	 * start activities with them.
	 */
	private static final int REQUEST_CODE_LOGIN = 101;
	public static final int REQUEST_CODE_SEARCH = 202;
	public static final int REQUEST_CODE_EDIT = 303;
	/**
	 * Keys for the saved instance state; the ARG_ keys double as fragment argument keys in
	 * createFragment.
	 */
	private static final String KEY_LOGIN = "login";
	public static final String ARG_URL = "url";
	public static final String ARG_TITLE = "title";
	public static final String ARG_DATA = "data";
	private static final String KEY_TYPE = "type";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_WEB = "web";
	private static final String KEY_SUPPORT_REGISTER = "support-register";
	private static final String KEY_SUPPORT_AUDIO = "support-audio";
	private static final String KEY_SUPPORT_LOGIN = "support-login";
	
	private String mTitle;
	private String mUrl;
	/**
	 * Forum address read back from saved state; initialForum applies it only when it is non-empty.
	 */
	private String mWeb;
	
	/**
	 * Set true only by a successful forum login callback and reset by a failed login or a logout;
	 * while true, autoLogin does nothing.
	 */
	public boolean isLogin;
	/**
	 * 论坛功能类
	 */
	public Forum forum;
	public boolean isSupportRegister = true;
	public boolean isSupportAudio = true;
	public boolean isSupportLogin = true;
	public String mUsername;
	private String mPassword;
	/**
	 * Screen type createFragment builds next; mUrl, mTitle and mData below are its other inputs.
	 */
	private ShowType mType;
	private SharedPreferences sp;
	private MediaPlayer mMediaPlayer;
	private Button mPlay;
	private View mPlayerArea;
	private Bundle mData;
	/**
	 * Queue of audio urls built by audio(); index marks the one playing and is advanced by
	 * specialOperation.
	 */
	private ArrayList<String> audios;
	private int index;
	
	public static Intent newIntent(Context context){
		return new Intent(context, ForumActivity.class);
	}

	@Override
	protected void createOptionMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.forum, menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK returns here, so even unknown request codes never reach
		// super in that case.
		if(resultCode != RESULT_OK)return;
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			setUserInfo();
			break;
		case REQUEST_CODE_SEARCH:
			if(data == null)return;
			// If the search screen is already on top, it is refreshed rather than stacking a
			// second search screen.
			if((currentFragment() instanceof ForumSearchFragment)){
				refresh();
			}else{
				String keyword = SearchActivity.getKeyword(data);
				// The keyword travels as the url argument of the new search screen.
				skipInterface(ShowType.TYPE_SEARCH, keyword, getString(R.string.search_result), null);
			}
			break;
		case REQUEST_CODE_EDIT:
			refresh();
			break;
		default:super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_LOGIN, isLogin);
		outState.putBoolean(KEY_SUPPORT_AUDIO, isSupportAudio);
		outState.putBoolean(KEY_SUPPORT_LOGIN, isSupportLogin);
		outState.putBoolean(KEY_SUPPORT_REGISTER, isSupportRegister);
		outState.putBundle(ARG_DATA, mData);
		outState.putString(KEY_PASSWORD, mPassword);
		outState.putString(ARG_TITLE, mTitle);
		// Stored as the enum constant name so initial can read it back with ShowType.valueOf.
		outState.putString(KEY_TYPE, mType.name());
		outState.putString(ARG_URL, mUrl);
		outState.putString(KEY_USERNAME, mUsername);
		// Saves the forum's current address rather than mWeb, so an address changed at run time
		// survives recreation.
		outState.putString(KEY_WEB, forum != null ? forum.getForumAddress() : "");
	}

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_close:finish();
			return true;
		default: return super.handleOptionItem(item);
		}
	}
	
	@Override
	protected void initial(Bundle savedInstanceState) {
		// content_res is set before anything else here, ahead of the super.initial call at the end
		// of this method.
		content_res = R.layout.activity_forum;
		// When the app user is not logged in, a prompt offers LoginActivity; its result returns
		// under REQUEST_CODE_LOGIN and refreshes the forum user.
		if(!MineApp.user.isLogin())showLoginAlert(ForumActivity.this, REQUEST_CODE_LOGIN);
		sp = getPreferences(MODE_PRIVATE);
		if(savedInstanceState != null){
			isLogin = savedInstanceState.getBoolean(KEY_LOGIN);
			isSupportAudio = savedInstanceState.getBoolean(KEY_SUPPORT_AUDIO);
			isSupportLogin = savedInstanceState.getBoolean(KEY_SUPPORT_LOGIN);
			isSupportRegister = savedInstanceState.getBoolean(KEY_SUPPORT_REGISTER);
			mData = savedInstanceState.getBundle(ARG_DATA);
			mPassword = savedInstanceState.getString(KEY_PASSWORD);
			mTitle = savedInstanceState.getString(ARG_TITLE);
			mUrl = savedInstanceState.getString(ARG_URL);
			mUsername = savedInstanceState.getString(KEY_USERNAME);
			mWeb = savedInstanceState.getString(KEY_WEB);
			String type = savedInstanceState.getString(KEY_TYPE);
			// An empty name or one that valueOf rejects falls back to TYPE_WEB; a missing name
			// leaves mType null until createFragment defaults it.
			if(type != null && !type.equals("")){
				try{
					mType = ShowType.valueOf(type);
				}catch(Exception e){
					mType = ShowType.TYPE_WEB;
				}
			}
		}else{
			// Fresh start: web screen with the default title and empty url and address.
			mType = ShowType.TYPE_WEB;
			mTitle = getString(R.string.title_activity_forum);
			mUrl = "";
			mWeb = "";
		}
		// initialForum reads mWeb, so it must run after the saved state has been restored.
		initialForum();
		super.initial(savedInstanceState);
		// The player views are looked up after super.initial; stop, pause and onClick rely on them
		// being non-null.
		mPlay = (Button) findViewById(R.id.forum_player_play);
		mPlay.setOnClickListener(this);
		findViewById(R.id.forum_player_stop).setOnClickListener(this);
		mPlayerArea = findViewById(R.id.forum_player);
	}
	
	public void initialForum(){
		// The forum starts from the current app user; a restored address then replaces its
		// default.
		forum = new Forum(this, 0, MineApp.user.getUserId(), MineApp.user.getUserId(), MineApp.user.getPassword());
		if(mWeb != null && !mWeb.equals(""))forum.setForumAddress(mWeb);
		setUserInfo();
	}
	
	@Override
	protected Fragment createFragment() {
		// Guards the null left by a restored state without a type.
		if(mType == null)mType = ShowType.TYPE_WEB;
		Fragment fragment = createFragment(mType.getName());
		// A null from createFragment(String) is passed through without arguments.
		if(fragment == null)return null;
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, mTitle);
		args.putString(ARG_URL, mUrl);
		args.putBundle(ARG_DATA, mData);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Copies the app user's id, name and password into the shared forum; called at startup and
	 * again after LoginActivity returns OK.
	 */
	private void setUserInfo(){
		forum.setUserId(MineApp.user.getUserId());
		forum.setUsername(MineApp.user.getUsername());
		forum.setPassword(MineApp.user.getPassword());
	}

	/**
	 * 显示登录提示对话框
	 * @param context 显示弹窗的Activity
	 * @param code 跳转请求标示
	 */
	private void showLoginAlert(final Activity context, final int code) {
		// With no activity there is nothing to show the prompt on.
		if(context == null)return;
		DialogUtil.showDialog(context, context.getString(R.string.login_alert_title), context.getString(R.string.login_alert_message),
				context.getString(R.string.login_alert_positive), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The login result comes back through onActivityResult with the given
						// code.
						context.startActivityForResult(LoginActivity.newIntent(context), code);
						dialog.dismiss();
					}
				},
				context.getString(R.string.login_alert_negative), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * 跳转页面
	 * @param type 页面类型
	 * @param url 数据链接
	 * @param title 标题
	 * @param data 附带数据
	 */
	public void skipInterface(ShowType type, String url, String title, Bundle data){
		// These fields are what createFragment reads, so they must be set before
		// addFragmentToStack.
		mType = type;
		mUrl = url;
		mTitle = title;
		mData = data;
		addFragmentToStack();
	}
	
	/**
	 * 自动登录
	 * @param operation 自动登录后操作
	 */
	public void autoLogin(ForumActivity.ForumLogin operation){
		// Auto login needs a logged-in app user and is skipped once the forum login has succeeded.
		if(!MineApp.user.isLogin())return;
		if(isLogin)return;
		String preferencesKey = getPreferencesKey(forum.getForumAddress());
		// With an empty key, only an activity whose title equals this fixed string logs in with
		// the app credentials; any other title does nothing.
		if(preferencesKey == null || preferencesKey.equals("")){
			if(getTitle().equals("\u65e0\u5fe7\u5929\u7a7a"))
				login(MineApp.user.getUsername(), MineApp.user.getPassword(), operation);
		}else if(sp.contains(preferencesKey+PREFE_USER) && sp.contains(preferencesKey+PREFE_PASSWORD)){
			String username = sp.getString(preferencesKey+PREFE_USER, "");
			String password = sp.getString(preferencesKey+PREFE_PASSWORD, "");
			if(!username.equals("") && !password.equals("")){
				login(username, password, operation);
			}
		}
	}
	
	/**
	 * 登录
	 * @param operation 登录后操作
	 */
	public void login(ForumLogin operation){
		// A logged-in app user either logs in directly (same fixed title check as autoLogin) or
		// gets the login dialog; otherwise the app login prompt is shown and operation is not
		// called.
		if(MineApp.user.isLogin()){
			if(getTitle().equals("\u65e0\u5fe7\u5929\u7a7a")){
				login(MineApp.user.getUsername(), MineApp.user.getPassword(), operation);
				return;
			}
			showLoginDialog(operation);
		}else{
			showLoginAlert(ForumActivity.this, REQUEST_CODE_LOGIN);
		}
	}
	
	/**
	 * 登录论坛
	 * @param username 用户名
	 * @param password 密码
	 * @param operation 成功后操作
	 */
	private void login(final String username, final String password, final ForumLogin operation){
		// Empty input returns at once without calling operation.
		if(username == null || username.equals("") || password == null || password.equals(""))return;
		// Kept while the request runs and cleared again if it fails.
		mUsername = username;
		mPassword = password;
		new Forum(forum).login(this, username, password, new Module2.ResultListener() {
			@Override
			public void onFinish(int code, String msg) {
				Log.i("forumlogin", "forum login after " + msg + " code" + code);
				// A non-zero code is a failure; its message is shown as is.
				if(code != 0){
					Toast.makeText(ForumActivity.this, msg, Toast.LENGTH_SHORT).show();
					isLogin = false;
					mUsername = "";
					mPassword = "";
					if(operation != null)operation.onFinished();
				}else{
					Toast.makeText(ForumActivity.this, getString(R.string.forum_login_success), Toast.LENGTH_SHORT).show();
					isLogin = true;
					// The pair is saved under the address key so autoLogin and the login dialog
					// can reuse it later; operation runs on both outcomes.
					String preferencesKey = getPreferencesKey(forum.getForumAddress());
					sp.edit().putString(preferencesKey+PREFE_USER, username).commit();
					sp.edit().putString(preferencesKey+PREFE_PASSWORD, password).commit();
					if(operation != null)operation.onFinished();
				}
			}
		});
	}
	
	/**
	 * 获取缓存关键字
	 * @param address 链接地址
	 * @return 缓存关键字
	 */
	private String getPreferencesKey(String address){
		// The key is the address itself, so every forum address keeps its own stored username and
		// password.
		return address;
	}
	
	/**
	 * 登出论坛
	 * @param operation 登出后操作
	 */
	public void logout(final ForumLogin operation){
		// Nothing is sent until the user confirms in this dialog.
		DialogUtil.showDialog(this, getString(R.string.dialog_title_alert), getString(R.string.dialog_message_forum_logout), getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Forum(forum).logout(ForumActivity.this, new Module2.ResultListener() {
					@Override
					public void onFinish(int code, String msg) {
						// On failure isLogin and the stored names stay as they were.
						if(code != 0){
							Toast.makeText(ForumActivity.this, msg, Toast.LENGTH_SHORT).show();
							if(operation != null)operation.onFinished();
						}else{
							Toast.makeText(ForumActivity.this, R.string.forum_logout_success, Toast.LENGTH_SHORT).show();
							isLogin = false;
							mUsername = "";
							mPassword = "";
							if(operation != null)operation.onFinished();
						}
					}
				});
			}
		});
	}
	
	/**
	 * 显示注册对话框
	 */
	public void showRegisterDialog(){
		// The content view is passed only for layout parameters; the view is not attached to it.
		View view = getLayoutInflater().inflate(R.layout.forum_register_dialog, (ViewGroup) findViewById(android.R.id.content), false);
		final EditText username = (EditText)view.findViewById(R.id.username);
		final EditText password = (EditText)view.findViewById(R.id.password);
		final EditText confirm = (EditText)view.findViewById(R.id.confirm);
		final EditText email = (EditText)view.findViewById(R.id.email);
		// The dialog is captured so the ok and cancel handlers can close it.
		final Dialog dialog = DialogUtil.showDialog(this, getString(R.string.forum_register), getString(R.string.forum_register_description), view);
		((Button)view.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inputs are trimmed, so whitespace alone counts as empty.
				String name = username.getText().toString().trim();
				String pass = password.getText().toString().trim();
				String con = confirm.getText().toString().trim();
				String mail = email.getText().toString().trim();
				// Checks run in order and the first failing one shows its message and keeps the
				// dialog open; e.g. "abc" and "abd" as password and confirm stop at the mismatch
				// check.
				if(name == null || name.equals("")){
					Toast.makeText(ForumActivity.this, R.string.forum_username_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if(pass == null || pass.equals("")){
					Toast.makeText(ForumActivity.this, R.string.forum_password_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if(con == null || con.equals("")){
					Toast.makeText(ForumActivity.this, R.string.forum_confirm_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if(!con.equals(pass)){
					Toast.makeText(ForumActivity.this, R.string.forum_password_different, Toast.LENGTH_SHORT).show();
					return;
				}
				if(mail == null || mail.equals("")){
					Toast.makeText(ForumActivity.this, R.string.forum_email_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog closes without waiting for the server; the outcome appears only as a
				// toast.
				register(name, pass, con, mail);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 注册账号
	 * @param username 用户名
	 * @param password 密码
	 * @param confirm 确认密码
	 * @param email 邮箱
	 */
	private void register(String username, String password, String confirm,
			String email) {
		new Forum(forum).register(ForumActivity.this, username, password, confirm, email, new com.galdevia.android.secretary.module.Module2.ResultListener() {
			@Override
			public void onFinish(int code, String msg) {
				// Code 0 is success; any other code shows the message returned with it.
				if(code == 0)Toast.makeText(ForumActivity.this, R.string.forum_register_success, Toast.LENGTH_SHORT).show();
				else Toast.makeText(ForumActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 显示登录对话框
	 * @param operation 登录后操作
	 */
	private void showLoginDialog(final ForumLogin operation){
		View view = getLayoutInflater().inflate(R.layout.forum_login_dialog, (ViewGroup) findViewById(android.R.id.content), false);
		final EditText username = (EditText)view.findViewById(R.id.username);
		final EditText password = (EditText)view.findViewById(R.id.password);
		// The dialog is prefilled with the pair last stored for this forum address.
		String preferencesKey = getPreferencesKey(forum.getForumAddress());
		String lastUsername = sp.getString(preferencesKey+PREFE_USER, "");
		if(lastUsername != null && !lastUsername.equals(""))username.setText(lastUsername);
		String lastPassword = sp.getString(preferencesKey+PREFE_PASSWORD, "");
		if(lastPassword != null && !lastPassword.equals(""))password.setText(lastPassword);
		final Dialog dialog = DialogUtil.showDialog(this, getString(R.string.forum_login), 
				getString(R.string.forum_login_description), view);
		((Button)view.findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike registration, these inputs are not trimmed.
				String user = username.getText().toString();
				String pass = password.getText().toString();
				if(user == null || user.equals("")){
					Toast.makeText(ForumActivity.this, R.string.forum_username_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				if(pass == null || pass.equals("")){
					Toast.makeText(ForumActivity.this, R.string.forum_password_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				Log.i("forumlogin", "user:" + user);
				// The dialog closes right away; the outcome arrives through the login callback and
				// operation.
				login(user, pass, operation);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 播放语音
	 * @param comments 数据
	 * @param start 开始位置
	 */
	public void audio(ArrayList<HashMap<String, String>> comments, int start) {
		// Scans comments from start to the end, keeping non-empty "music" values whose "isaudio"
		// reads true; with five comments and start 2 it looks at indices 2, 3 and 4.
		audios = new ArrayList<String>();
		for(int i = 0; i < comments.size() - start; i++){
			HashMap<String, String> comment = comments.get(start + i);
			if(checkBoolean(comment, "isaudio")){
				String music = comment.get("music");
				if(music == null || music.equals(""))continue;
				audios.add(music);
			}
		}
		// With nothing to play, any current playback is left untouched.
		if(audios.size() == 0)return;
		index = 0;
		// specialOperation moves through the queue after each track finishes or fails.
		musicInternal(audios.get(0), specialOperation);
	}
	
	/**
	 * 播放语音
	 * @param url 地址
	 */
	public void music(String url) {
		if(url == null || url.equals("")){
			Toast.makeText(this, getString(R.string.forum_music_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		// normalOperation only stops, so a single url plays once.
		musicInternal(url, normalOperation);
	}
	
	private void musicInternal(String url, final MusicOperation operation){
		// An empty url skips straight to the follow-up, letting a queue move to the next entry.
		if(url == null || url.equals("")){
			operation.operation();
			return;
		}
		// Releases the previous player first, so only one plays at a time.
		stop();
		mMediaPlayer = new MediaPlayer();
		ToolUtil.setAudioStreamType(mMediaPlayer, AudioManager.STREAM_MUSIC, null);
		// A partial wake lock keeps the CPU running while audio plays with the screen off.
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				operation.operation();
			}
		});
		// Playback starts and the player bar appears only once async preparation completes.
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				mMediaPlayer.start();
				mPlayerArea.setVisibility(View.VISIBLE);
			}
		});
		try {
			mMediaPlayer.setDataSource(url);
		} catch (IOException e) {
			e.printStackTrace();
			operation.operation();
			return;
		}
		// Async preparation keeps loading a remote url off the UI thread.
		mMediaPlayer.prepareAsync();
	}
	
	private void stop(){
		if(mMediaPlayer == null)return;
		mMediaPlayer.stop();
		mMediaPlayer.release();
		mMediaPlayer = null;
		// Labels the play button for the playing state a new player will start in.
		mPlay.setText(getString(R.string.player_button_pause));
		mPlayerArea.setVisibility(View.GONE);
	}

	private MusicOperation normalOperation = new MusicOperation() {
		@Override
		public void operation() {
			stop();
		}
	};
	
	/**
	 * Advances the queue; with three urls, finishing index 2 makes index 3, which equals the size
	 * and stops playback.
	 */
	private MusicOperation specialOperation = new MusicOperation() {
		@Override
		public void operation() {
			index ++;
			if(index >= audios.size()){
				stop();
				return;
			}
			musicInternal(audios.get(index), specialOperation);
		}
	};
	
	interface MusicOperation{
		void operation();
	}
	
	/**
	 * Switch the player status to the pause status
	 */
	public void pause() {
		if(mMediaPlayer == null)return;
		mMediaPlayer.pause();
		mPlay.setText(getString(R.string.player_button_pause));
	}
	
	/**
	 * Each constant carries the fragment class name that createFragment(String) instantiates.
	 */
	public enum ShowType{
		TYPE_WEB(ForumWebFragment.class.getName()),
		TYPE_FORUM(ForumFragment.class.getName()),
		TYPE_SUBFORUM(ForumSubforumFragment.class.getName()),
		TYPE_THREAD(ForumThreadFragment.class.getName()),
		TYPE_POET(ForumPoetFragment.class.getName()),
		TYPE_SEARCH(ForumSearchFragment.class.getName()),
		TYPE_FORUMLIST(ForumListFragment.class.getName()),
		TYPE_DETAIL(ForumDetailFragment.class.getName()),
		TYPE_AUTHOR_DISPLAY(ForumAuthorDisplayFragment.class.getName());
		
		private String name;
		ShowType(String name){
			this.name = name;
		}
		public String getName(){
			return name;
		}
	}
	
	/**
	 * Called after a login or logout attempt ends, whether it succeeded or not.
	 */
	public interface ForumLogin{
		void onFinished();
	}
	
	/**
	 * Check that the comment value
	 * @param comment Comments
	 * @param key Keywords
	 * @return Value
	 */
	private boolean checkBoolean(HashMap<String, String> comment, String key) {
		// Boolean.valueOf(String) is true only for "true" in any case; a null or other value gives
		// false.
		boolean value = false;
		try {
			value = Boolean.valueOf(comment.get(key));
		}catch (Exception e){}
		return value;
	}
	
	@Override
	protected void onDestroy() {
		// Releases the player so audio does not outlive the activity.
		stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The play button toggles between pause and resume and updates its label; it does nothing
		// when no player exists.
		switch(v.getId()){
		case R.id.forum_player_play:
			if(mMediaPlayer == null)return;
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
				mPlay.setText(R.string.player_button_play);
			}else{
				mMediaPlayer.start();
				mPlay.setText(R.string.player_button_pause);
			}
			break;
		case R.id.forum_player_stop:
			stop();
			break;
		}
	}
}
