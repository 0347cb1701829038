/*
 * Lets the user write a new note or change an existing one, then sends it to the server through
 * CloudNote's add or edit request. The launching intent, built by newIntent, carries an optional
 * note id and a list index; with an id, the starting text is read from CloudNoteActivity at that
 * index and put into the editor by initial(). Text, id and index survive recreation through the
 * saved state bundle. A successful or unchanged save finishes the activity, while the back key and
 * the toolbar back action finish it only after a confirm dialog; the copy and paste buttons work
 * on the system clipboard.
 */
package com.galdevia.android.secretary.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.CloudNote;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;

/**
 * 功能说明：编辑&新增 笔记Activity
 */
public class EditNoteActivity extends BaseActivity implements
		View.OnClickListener {
	
	private static final String KEY_NOTEID = "noteid";
	private static final String KEY_CONTENT = "content";
	/**
	 * These keys are shared by newIntent, getIndex, the saved state bundle and the result intent,
	 * so CloudNoteActivity reads the edited position under the same KEY_INDEX.
	 */
	private static final String KEY_INDEX = "index";
	private EditText content;
	private CloudNote note;
	/**
	 * Original note text, left null for a new note; it is compared with the editor content to spot
	 * an unchanged save and to skip restoring identical content.
	 */
	private String text;
	private String noteId;
	/**
	 * Position of the note in CloudNoteActivity's list, 0 when the intent carries no index.
	 */
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_note);

		Intent intent = getIntent();
		if (intent != null) {
			// 如有ID则说明为请求编辑原有笔记的intent
			noteId = intent.getStringExtra(KEY_NOTEID);
			// 获取云笔记list中的原有笔记的内容、及其在list中的位置
			index = getIndex(intent);
			// 新增笔记（无ID）时内容为空
			if (noteId != null) text = CloudNoteActivity.getNoteText(index);
		}

		// Must run after text is read so the editor can show it, and before the restore below,
		// which writes into the EditText created here.
		initial();//根据信息初始化布局

		if (savedInstanceState != null) {
			//当Activity带着保存的数据重新生成时，恢复数据状态
			String mycontent = savedInstanceState.getString(KEY_CONTENT);
			//保存的内容与原笔记内容不同时才设置
			if (mycontent != null && !mycontent.equals(text)) {
				content.setText(mycontent);
			}
			// Restored values replace the intent's; getString gives null when the key was not
			// saved, so a new note stays without an id.
			noteId = savedInstanceState.getString(KEY_NOTEID);
			index = savedInstanceState.getInt(KEY_INDEX);
		}

	}

	@Override
	protected void createOptionMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_note, menu);
	}

	@Override
	protected void returnOption() {
		back();
	}

	@Override
	protected boolean handleOptionItem(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_save:
			saveNote();
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//执行数据保存
		super.onSaveInstanceState(outState);
		// An empty editor is not stored, so after recreation the field shows the original note
		// text again, or stays empty for a new note.
		if (!content.getText().toString().equals("")) {
			outState.putString(KEY_CONTENT, content.getText().toString());
		}
		if (noteId != null && !noteId.equals("")) {
			outState.putString(KEY_NOTEID, noteId);
		}
		outState.putInt(KEY_INDEX, index);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 点击手机自带返回键为返回
			back();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onClick(View v) {
		// 实现2个按钮的响应
		switch (v.getId()) {
		case R.id.editNote_button_copy:
			copy();
			break;
		case R.id.editNote_button_stick:
			paste();
			break;

		default:
			break;
		}

	}

	private void initial() {
		View copy = findViewById(R.id.editNote_button_copy);
		copy.setOnClickListener(this);
		View stick = findViewById(R.id.editNote_button_stick);
		stick.setOnClickListener(this);

		// 获取EditText以便进行输入和显示操作
		content = (EditText) findViewById(R.id.editNote_edittext_text);
		if (text != null && !text.equals("")) {
			//当传入值不为空时设置文字到EditText上
			content.setText(text);
		}

		//初始化笔记对象请求用户信息
		note = new CloudNote(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
		note.setUsername(MineApp.user.getUsername());
		note.setUserId(MineApp.user.getUserId());
		note.setPassword(MineApp.user.getPassword());

	}

	/**
	 * 方法名：saveNote() 功能描述：该方法用于点击上方标题栏中的保存按钮后执行保存笔记的操作。
	 */
	private void saveNote() {
		final String temp = content.getText().toString();
		//点击保存按钮后无内容执行该段代码
		if (temp == null || temp.equals("")) {
			//笔记内容为空时弹出提示，并且返回
			Toast.makeText(EditNoteActivity.this,
					getString(R.string.note_content_empty), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		// Only checked when there was original text: with "abc" loaded and "abc" still in the
		// editor, no request is sent and the activity closes without setting a result, leaving the
		// default RESULT_CANCELED.
		if ((text != null && !text.equals("")) && temp.equals(text)) {
			//从原笔记进入Edit页面，并无内容改动，直接返回
			Toast.makeText(EditNoteActivity.this,
					getString(R.string.editNote_not_change), Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}
		note.setText(temp);
		Module2.ResultListener listener = new Module2.ResultListener() {

			@Override
			public void onFinish(int requestCode, String returnValue) {
				// On a nonzero error code checkErrorCode shows the server message and the activity
				// stays open, so the user can try again.
				if (checkErrorCode()) {
					if (noteId == null || noteId.equals("")) {
						Toast.makeText(EditNoteActivity.this,
								getString(R.string.addNote_success),
								Toast.LENGTH_SHORT).show();
						// A new note returns no data, only RESULT_OK.
						setResult(RESULT_OK);
					} else {
						Toast.makeText(EditNoteActivity.this,
								getString(R.string.editNote_success),
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(EditNoteActivity.this, CloudNoteActivity.class);
						//在intent中保存本次更改内容的index值，用于CloudNoteActivity更新该项
						intent.putExtra(KEY_INDEX, index);
						// The list's copy of the text is updated before finishing, so
						// CloudNoteActivity shows the new content at that index.
						CloudNoteActivity.updateText(index, temp);
						setResult(RESULT_OK, intent);
					}
					finish();
				}
			}
		};
		//若有笔记id为编辑已有笔记，请求edit接口，无为新建笔记，请求add接口
		if (noteId != null && !noteId.equals("")) {
			// The id has to be on the note before edit() so the request targets the existing note.
			note.setNoteId(noteId);
			note.edit(EditNoteActivity.this, listener);
		} else {
			note.add(EditNoteActivity.this, listener);
		}
	}

	/**
	 * 方法名：copy() 功能描述：复制edittext 到剪切板
	 */
	private void copy() {
		String text = content.getText().toString();
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(null, text);
		clipboard.setPrimaryClip(clip);
		Toast.makeText(EditNoteActivity.this,getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 方法名：paste() 功能描述：粘贴剪切板内容到edittext
	 */
	private void paste() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {
			ClipData clip = clipboard.getPrimaryClip();
			// Only the first clip item is used; coerceToText also turns non-text items, such as a
			// URI, into text.
			ClipData.Item item = clip.getItemAt(0);
			CharSequence txt = item.coerceToText(this);
			String pasteData = txt.toString();
			String oldContent = content.getText().toString();
			// The pasted text is added at the end, not at the cursor: "abc" plus clipboard "xyz"
			// gives "abcxyz".
			content.setText(oldContent + pasteData);
			Toast.makeText(EditNoteActivity.this,
					getString(R.string.stick_success), Toast.LENGTH_SHORT)
					.show();
		}else{
			Toast.makeText(EditNoteActivity.this,
					getString(R.string.clipboard_empty), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 方法名：checkErrorCode() 功能描述：检查错误信息
	 */
	private boolean checkErrorCode() {
		// Any nonzero code counts as failure, and the message from the same note object is shown.
		if (note.getErrorCode() != 0) {
			Toast.makeText(EditNoteActivity.this, note.getErrorMessage(),
					Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 方法名：back() 功能描述：弹出确认框，确认后放弃编辑并关闭编辑笔记界面。
	 */
	private void back() {
		DialogUtil.showDialog(EditNoteActivity.this,
				getString(R.string.dialog_title_alert),
				getString(R.string.dialog_message_canceled_editNote),
				getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						setResult(RESULT_CANCELED);
						dialogInterface.dismiss();
						finish();
					}
				});
	}

	/**
	 * Pass a null noteId to start a new note; the index is still written and read back by
	 * getIndex.
	 */
	public static Intent newIntent(Context context, String noteId, int index) {
		Intent intent = new Intent(context,	EditNoteActivity.class);
		intent.putExtra(KEY_NOTEID, noteId);
		intent.putExtra(KEY_INDEX, index);
		return intent;
	}
	public static int getIndex(Intent intent) {
		// Falls back to 0 when the intent has no index extra.
		return intent.getIntExtra(KEY_INDEX, 0);
	}

}
