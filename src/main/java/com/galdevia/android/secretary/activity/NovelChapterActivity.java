/*
 * Shows a novel's chapter list or one chapter's content by hosting one of two fragments, picked by
 * ShowType. On a fresh start handleIntent reads the site, book id, page id, title and flags from
 * the intent, and it finishes the activity if the site or book id is empty. On recreation the same
 * fields come from the saved bundle instead. initial then builds the Novel helper from the current
 * user before calling the base class. chapterList is a public field that this class only reads, so
 * it must be filled before skipInterface or addShelf index into it.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.NovelChapterFragment;
import com.galdevia.android.secretary.fragment.NovelContentFragment;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 章节目录界面
 */

public class NovelChapterActivity extends BaseFragmentActivity {

	/**
	 * KEY_ORDER and KEY_TYPE are used only in the saved-state bundle, while KEY_DOWNLOAD is also
	 * an intent extra.
	 */
	private static final String KEY_BOOK_NAME = "bookname";
	private static final String KEY_ORDER = "order";
	private static final String KEY_DOWNLOAD = "download";
	private static final String KEY_TYPE = "type";

	/**
	 * 书本与网站相关的id
	 */
	public static final String KEY_BOOK_ID = "book_id";
	public static final String KEY_WEB = "web";
	public static final String KEY_CHAPTERID = "chapter_id";
	public static final String KEY_SHELF = "shelf";
	public static final String KEY_PAGE_ID = "page_id";
	public static final String KEY_INDEX = "index";
	public static final String KEY_TITLE = "title";

	/**
	 * Each mode carries a fragment class name for createFragment, and its constant name is what
	 * gets saved and restored.
	 */
	public enum ShowType {
		TYPE_CHAPTER(NovelChapterFragment.class.getName()), TYPE_CONTENT(NovelContentFragment.class.getName());

		private String name;

		private ShowType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

	}

	/**
	 * name is the title passed to fragments and changes to a chapter's name in skipInterface,
	 * while bookName keeps the book title sent by addShelf.
	 */
	public String bookId, mWeb, chapterid, pageid, name;
	private String bookName;
	/**
	 * isShelf: 是否在书架上
	 */
	public boolean order, isShelf, isDownload;
	private ShowType mType;
	private int mIndex;
	public ArrayList<HashMap<String, String>> chapterList;
	public Novel novel;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(KEY_BOOK_NAME, bookName);
		outState.putString(KEY_BOOK_ID, bookId);
		outState.putString(KEY_WEB, mWeb);
		outState.putString(KEY_TITLE, name);
		outState.putString(KEY_CHAPTERID, chapterid);
		outState.putBoolean(KEY_DOWNLOAD, isDownload);
		outState.putBoolean(KEY_SHELF, isShelf);
		// Saved as the constant's name so that ShowType.valueOf can rebuild it in initial.
		outState.putString(KEY_TYPE, mType.name());
		outState.putString(KEY_PAGE_ID, pageid);
		outState.putInt(KEY_INDEX, mIndex);
		outState.putBoolean(KEY_ORDER, order);
	}

	@Override
	protected void initial(Bundle savedInstanceState) {
		// These defaults apply when the activity is recreated without some keys, or before
		// handleIntent overwrites them.
		bookId = "";
		mWeb = "";
		chapterid = "";
		pageid = "";
		mType = ShowType.TYPE_CHAPTER;
		isShelf = false;
		isDownload = false;

		if (savedInstanceState != null) {
			bookId = savedInstanceState.getString(KEY_BOOK_ID);
			name = savedInstanceState.getString(KEY_TITLE);
			bookName = savedInstanceState.getString(KEY_BOOK_NAME);
			mWeb = savedInstanceState.getString(KEY_WEB);
			mIndex = savedInstanceState.getInt(KEY_INDEX);
			order = savedInstanceState.getBoolean(KEY_ORDER);
			chapterid = savedInstanceState.getString(KEY_CHAPTERID);
			isDownload = savedInstanceState.getBoolean(KEY_DOWNLOAD);
			isShelf = savedInstanceState.getBoolean(KEY_SHELF);
			pageid = savedInstanceState.getString(KEY_PAGE_ID);

			String type = savedInstanceState.getString(KEY_TYPE);
			ShowType showtype = null;
			// valueOf throws on a null or unknown name, and the empty catch then leaves mType at
			// TYPE_CHAPTER.
			try {
				showtype = ShowType.valueOf(type);
			} catch (Exception e) {
			}
			if (showtype != null) {
				mType = showtype;
			}
		}

		// The intent is read only on a fresh start; a recreated activity keeps its saved state.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
		// Runs after mWeb is restored or read so the Novel helper gets the right site. It also
		// runs when handleIntent has already called finish().
		initialNovel();
		super.initial(savedInstanceState);
	}

	@Override
	protected Fragment createFragment() {
		if (mType == null) {
			mType = ShowType.TYPE_CHAPTER;
		}
		// Returns null when the base factory gives no fragment. Otherwise the fragment receives
		// the title, index and shelf flag as arguments.
		Fragment fragment = createFragment(mType.getName());
		if (fragment == null) {
			return null;
		}
		Bundle bundle = new Bundle();
		bundle.putString(KEY_TITLE, name);
		bundle.putInt(KEY_INDEX, mIndex);
		bundle.putBoolean(KEY_SHELF, isShelf);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * index must be valid in chapterList. The fields that createFragment reads are updated before
	 * addFragmentToStack is called.
	 */
	public void skipInterface(ShowType type, int index) {
		mType = type;
		name = chapterList.get(index).get("name");
		mIndex = index;
		addFragmentToStack();
	}

	private void handleIntent(Intent intent) {
		if (intent == null) {
			finish();
			return;
		}
		mWeb = getIntentString(intent, KEY_WEB);
		bookId = getIntentString(intent, KEY_BOOK_ID);
		pageid = getIntentString(intent, KEY_PAGE_ID);
		name = getIntentString(intent, KEY_TITLE);
		// A separate copy of the book title, which stays unchanged after name is replaced by a
		// chapter name.
		bookName = new String(name);
		if (!TextUtils.isEmpty(name)) {
			setTitle(name);
		}
		isShelf = getIntentBoolean(intent, KEY_SHELF);
		isDownload = getIntentBoolean(intent, KEY_DOWNLOAD);
		chapterid = getIntentString(intent, KEY_CHAPTERID);

		// The site is checked first, and the return prevents a second toast when both values are
		// empty.
		if (TextUtils.isEmpty(mWeb)) {
			Toast.makeText(this, getString(R.string.web_empty), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (TextUtils.isEmpty(bookId)) {
			Toast.makeText(this, getString(R.string.book_empty), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Returns "" rather than null when the key is absent.
	 */
	private String getIntentString(Intent intent, String key) {
		if (intent.hasExtra(key)) {
			return intent.getStringExtra(key);
		} else {
			return "";
		}
	}

	/**
	 * An absent extra reads as false.
	 */
	private boolean getIntentBoolean(Intent intent, String key) {
		return intent.getBooleanExtra(key, false);
	}

	/**
	 * 加入书架
	 * 
	 * @param index
	 *            小说章节的序号，从0开始
	 * @param isBackground
	 *            为true时要求登录并提示结果
	 */
	public void addShelf(int index, final boolean isBackground) {
		// Only background calls require login. When the user is not logged in, they are sent to
		// the login screen and nothing is added.
		if (isBackground) {
			if (!MineApp.user.isLogin()) {
				startActivity(LoginActivity.newIntent(this));
				return;
			}
		}
		final Novel mNovel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
		mNovel.setWeb(mWeb);
		mNovel.setId(bookId);
		mNovel.setPageId(pageid);
		// The book title comes from bookName, and the author, value and chapter name come from the
		// chapterList row at index. For example, index 0 sends the first row's entries.
		mNovel.addShelf(this, MineApp.user.getUserId(), MineApp.user.getUsername(), MineApp.user.getPassword(),
				bookName, chapterList.get(index).get("author"), chapterList.get(index).get("value"),
				chapterList.get(index).get("name"), 0, 0, new Module2.ResultListener() {

					@Override
					public void onFinish(int code, String errorText) {
						// A result code of 0 marks success and sets isShelf, which is then kept by
						// onSaveInstanceState.
						if (code == 0) {
							isShelf = true;
						}
						// Toasts appear only for background calls, and failures show the error
						// message taken from the Novel instance.
						if (isBackground) {
							if (code == 0) {
								Toast.makeText(NovelChapterActivity.this, "加入书架成功！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(NovelChapterActivity.this, mNovel.getErrorMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * With this factory, the chapter id, page id and shelf flag are absent, so handleIntent reads
	 * them as "" and false.
	 */
	public static Intent newIntent(Context context, String web, String bookId, String title, boolean isDownload) {
		Intent intent = new Intent(context, NovelChapterActivity.class);
		intent.putExtra(KEY_WEB, web);
		intent.putExtra(KEY_BOOK_ID, bookId);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_DOWNLOAD, isDownload);
		return intent;
	}

	/**
	 * With this factory, no download flag is set, so isDownload reads as false.
	 */
	public static Intent newIntent(Context context, String web, String bookId, String title, String chapterid, String pageId,
			boolean isShelf) {
		Intent intent = new Intent(context, NovelChapterActivity.class);
		intent.putExtra(KEY_WEB, web);
		intent.putExtra(KEY_BOOK_ID, bookId);
		intent.putExtra(KEY_TITLE, title);
		intent.putExtra(KEY_CHAPTERID, chapterid);
		intent.putExtra(KEY_PAGE_ID, pageId);
		intent.putExtra(KEY_SHELF, isShelf);
		return intent;
	}

	/**
	 * Rebuilt with the current user's name, id and password each time it is called.
	 */
	public void initialNovel() {
		novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
		novel.setWeb(mWeb);
	}

}
