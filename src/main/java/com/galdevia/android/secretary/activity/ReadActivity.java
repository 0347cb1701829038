/*
 * Displays one page at a time of a local text book opened through Booker, either as a scrolling
 * text view or as a list of sentences, and can read the page aloud through Speaking. The launching
 * intent supplies the book file, a display name, a starting page as a string and an index into
 * LocalReadActivity.historyList. Each move made by next, previous or the jump dialog writes the
 * new page number back into that history entry, and onDestroy and onSaveInstanceState ask
 * LocalReadActivity to store the list. Those three moves share the same steps: stop speech, fetch
 * the text, render it, update the title and buttons, reset the speaking state and, in auto mode,
 * start reading. When speech finishes a page normally, a handler message calls next(), so in auto
 * mode the book is read page after page.
 */
package com.galdevia.android.secretary.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Booker;
import com.galdevia.android.secretary.module.Speaking;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ReadActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message code posted when speech ends normally. The handler turns the page only when a book
     * is loaded and Booker reports a next page, with -1 meaning there is none.
     */
    private static final int STOP_SPEAK = -1;
    private TextView content, title;
    private Button previous, next, read;
    private ListView contentList;
    private ScrollView contentContainer;
    private Booker book;
    private SharedPreferences sp;
    /**
     * currentText is the text now on screen, and it is what read, copy and share use; on errors or
     * empty pages it holds the placeholder message instead.
     */
    private String name, currentText;
    /**
     * position indexes the entry in LocalReadActivity.historyList for this book; page is the
     * current page number.
     */
    private int position, page;
    /**
     * isSpeak records whether speech was started for the current page, so the read button resumes
     * instead of restarting. isListMode comes from the default preferences, and isAuto comes from
     * this activity's private preferences.
     */
    private boolean isSpeak, isListMode, isAuto;
    private File file;
    /**
     * Created on the main thread, so handleMessage and the next() it calls run on the UI thread
     * even if the speech callback arrives elsewhere.
     */
    private Handler mHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case (STOP_SPEAK):
                    if (book != null && book.getNextPage() != -1) {
                        next();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private Speaking speech;
    private Speaking.SpeakingListener speechListener = new Speaking.SpeakingListener() {
        @Override public void onStart(boolean isContinue) {
            read.setText(getString(R.string.button_stop));
        }

        // Codes other than 0 only reset the button label, so a pause keeps isSpeak true and the
        // next press resumes.
        @Override public void onStop(int code) {
            read.setText(getString(R.string.button_read));
            if (code == 0) {//读完当前内容后自动翻到下一页
                isSpeak = false;
                mHandler.sendEmptyMessage(STOP_SPEAK);
            }
        }
    };

    /**
     * initial() must run first because it binds the views and may show the display-mode dialog,
     * which does not block. This method then goes on to render the book with the mode known so
     * far.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        initial();
        Intent intent = this.getIntent();
        if (intent != null) {
            String tName = intent.getStringExtra("name");
            if (tName != null && !tName.equals("")) {
                name = tName;
            } else {
                name = "书籍正文";
            }
            title.setText(name);
            // The "page" extra must be a decimal string; a missing or non-numeric value makes
            // Integer.valueOf throw.
            page = Integer.valueOf(intent.getStringExtra("page"));
            position = intent.getIntExtra("position", 0);
            // The file may be null; showBook then shows a placeholder and disables paging.
            file = (File) intent.getSerializableExtra("file");
            showBook();
        }
    }

    @Override protected void createOptionMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.read, menu);
    }

    @Override protected boolean handleOptionItem(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            showShare();
            return true;
        }
        // Items other than share go back to the base class's handleOptionItem.
        return super.handleOptionItem(item);
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.read_button_previous):
                previous();
                break;
            case (R.id.read_button_next):
                next();
                break;
            case (R.id.read_button_read):
                // The same button both starts and pauses; speak() decides which by reading the
                // button's label.
                speak(currentText);
                break;
            case (R.id.read_button_copy):
                ClipboardManager clipboard =
                    (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip has no label. The toast reports success only by whether the clipboard
                // holds a primary clip afterwards.
                ClipData clip = ClipData.newPlainText(null, currentText);
                //将文本内容放到系统剪贴板里。
                clipboard.setPrimaryClip(clip);
                if (clipboard.hasPrimaryClip()) {
                    Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_SHORT)
                        .show();
                } else {
                    Toast.makeText(this, getString(R.string.copy_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            case (R.id.read_button_jump):
                jump();
                break;
            case (R.id.read_checkbox_auto):
                // The choice is written with commit, which is synchronous, to this activity's
                // private preferences; it is read back in initial() on the next launch. Turning it
                // on also shows a one-off reminder dialog.
                CheckBox mCheckBox = (CheckBox) view;
                sp.edit().putBoolean("auto", mCheckBox.isChecked()).commit();
                isAuto = mCheckBox.isChecked();
                if (mCheckBox.isChecked()) {
                    DialogUtil.showDialog(this,
                        getString(R.string.dialog_title_warm_reminder),
                        getString(R.string.dialog_message_tts),
                        getString(R.string.dialog_button_know));
                }
                break;
        }
    }

    /**
     * Speech is stopped so it does not go on after the screen is gone, and the page history is
     * stored before teardown.
     */
    @Override protected void onDestroy() {
        if(null != speech) {
            speech.stop();
        }
        LocalReadActivity.putHistoryList();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        LocalReadActivity.putHistoryList();
        super.onSaveInstanceState(outState);
    }

    /**
     * checkDisplay runs first so isListMode is known before the text view and list visibility are
     * set. If no display choice has been stored yet, isListMode stays false here and the dialog's
     * callback switches the views later.
     */
    private void initial() {
        checkDisplay();
        sp = getPreferences(MODE_PRIVATE);
        isAuto = sp.getBoolean("auto", false);
        isSpeak = false;
        name = "";
        position = 0;
        content = (TextView) findViewById(R.id.read_textview_content);
        contentContainer = (ScrollView) findViewById(R.id.read_content_text);
        contentList = (ListView) findViewById(R.id.read_content_list);
        if (isListMode) {
            contentContainer.setVisibility(View.GONE);
            contentList.setVisibility(View.VISIBLE);
        } else {
            contentList.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        }
        CheckBox box = (CheckBox) findViewById(R.id.read_checkbox_auto);
        box.setOnClickListener(this);
        box.setChecked(isAuto);
        previous = (Button) findViewById(R.id.read_button_previous);
        previous.setOnClickListener(this);
        next = (Button) findViewById(R.id.read_button_next);
        next.setOnClickListener(this);
        read = (Button) findViewById(R.id.read_button_read);
        read.setOnClickListener(this);
        findViewById(R.id.read_button_copy).setOnClickListener(this);
        findViewById(R.id.read_button_copy).setOnClickListener(this);
        findViewById(R.id.read_button_copy).setOnClickListener(this);
        findViewById(R.id.read_button_jump).setOnClickListener(this);
        findViewById(R.id.read_button_copy).setOnClickListener(this);
        title = (TextView) findViewById(R.id.read_textview_title);
        // The listener is attached right after creation, so onStart and onStop drive the read
        // button label from the first reading.
        speech = new Speaking(this);
        speech.setListener(speechListener);
    }

    /**
     * Worked sequence: with the label set to read and isSpeak false, speaking(text) starts and
     * isSpeak becomes true. A second press sees the stop label and pauses. A third press sees the
     * read label with isSpeak true and resumes, so text is ignored on resume.
     */
    private void speak(String text) {//阅读本章小说，或者停止阅读
        String readState = read.getText().toString();//取得read按钮上的文字描述，以此判断按钮功能
        if (readState.equals(ReadActivity.this.getString(R.string.button_read))) {//上面显示着阅读按钮，即为处于停止状态（未阅读）,此时只需开始阅读事件
            if (!isSpeak) {//判断是否播放过，然后再转向start播放方式或resume播放
                speech.speaking(text);
                isSpeak = true;
            } else {
                speech.resume();
            }
            read.setText(getString(R.string.button_stop));

        } else if (readState.equals(ReadActivity.this.getString(R.string.button_stop))) {//当前在阅读过程中,此时只需停止阅读事件
            speech.pause();
            read.setText(getString(R.string.button_read));
        }
    }

    /**
     * A null file, or any exception from the Booker constructor, shows a fixed message and
     * disables both paging buttons. In those cases book stays null, which jump() and the handler
     * check for.
     */
    private void showBook() {
        if (file == null) {
            currentText = "书籍为空";
            if (isListMode) {
                ToolUtil.showListView(this, contentList, new String[] { "书籍为空" });
            } else {
                content.setText("书籍为空");
            }
            next.setEnabled(false);
            previous.setEnabled(false);
            return;
        }
        try {
            book = new Booker(file);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            currentText = "不支持读取此编码格式的文件。";
            if (isListMode) {
                ToolUtil.showListView(this, contentList, new String[] { "不支持读取此编码格式的文件。" });
            } else {
                content.setText("不支持读取此编码格式的文件。");
            }
            next.setEnabled(false);
            previous.setEnabled(false);
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            currentText = "文件不存在。";
            if (isListMode) {
                ToolUtil.showListView(this, contentList, new String[] { "文件不存在。" });
            } else {
                content.setText("文件不存在。");
            }
            next.setEnabled(false);
            previous.setEnabled(false);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            currentText = "读取文件发生异常";
            if (isListMode) {
                ToolUtil.showListView(this, contentList, new String[] { "读取文件发生异常" });
            } else {
                content.setText("读取文件发生异常");
            }
            next.setEnabled(false);
            previous.setEnabled(false);
            return;
        }
        // Loads the requested starting page. A null or empty result is replaced by a placeholder,
        // so currentText is never empty after this block.
        currentText = book.jumpPage(page);//获取内容
        if (currentText != null && !currentText.equals("")) {
            if (isListMode) {
                ToolUtil.showListView(this, contentList,
                    ToolUtil.splitSentence(currentText));//拆分本来很长的一段话
            } else {
                content.setText(currentText);
            }
        } else {
            currentText = "内容为空";
            if (isListMode) {
                ToolUtil.showListView(this, contentList, new String[] { "内容为空" });
            } else {
                content.setText("内容为空");
            }
        }
        // The title uses the page Booker reports as current rather than the requested number.
        title.setText(name + " 第" + book.getCurrentPage() + "页");
        if (isAuto) {
            speak(currentText);
        }
        checkPage();
    }

    /**
     * Speech is stopped first so the old page is not read over the new one.
     */
    private void next() {
        if (speech != null) {
            speech.stop();
        }
        currentText = book.nextPage();//获取内容
        if (currentText != null && !currentText.equals("")) {
            if (isListMode) {
                ToolUtil.showListView(this, contentList,
                    ToolUtil.splitSentence(currentText));//拆分本来很长的一段话
            } else {
                content.setText(currentText);
            }
        } else {
            currentText = "内容为空";
            if (isListMode) {
                ToolUtil.showListView(this, contentList, new String[] { "内容为空" });
            } else {
                content.setText("内容为空");
            }
        }
        // page is taken from Booker after the move and stored as a string in the history entry at
        // position. That entry must exist, or get() throws.
        page = book.getCurrentPage();
        title.setText(name + " 第" + page + "页");
        read.setText(getString(R.string.button_read));
        checkPage();
        // Cleared so the next read press speaks the new page from its start instead of resuming
        // the old one.
        isSpeak = false;
        LocalReadActivity.historyList.get(position).put("page", String.valueOf(page));
        if (isAuto) {
            speak(currentText);
        }
    }

    private void previous() {
        if (speech != null) {
            speech.stop();
        }
        currentText = book.previousPage();//获取内容
        if (currentText != null && !currentText.equals("")) {
            if (isListMode) {
                ToolUtil.showListView(this, contentList,
                    ToolUtil.splitSentence(currentText));//拆分本来很长的一段话
            } else {
                content.setText(currentText);
            }
        } else {
            currentText = "内容为空";
            if (isListMode) {
                ToolUtil.showListView(this, contentList, new String[] { "内容为空" });
            } else {
                content.setText("内容为空");
            }
        }
        page = book.getCurrentPage();
        title.setText(name + " 第" + page + "页");
        read.setText(getString(R.string.button_read));
        checkPage();
        isSpeak = false;
        LocalReadActivity.historyList.get(position).put("page", String.valueOf(page));
        if (isAuto) {
            speak(currentText);
        }
    }

    /**
     * A button with a target page gets that page number appended to its label, for example the
     * next-page label followed by 5. When Booker returns -1, the bare label is shown and the
     * button is disabled.
     */
    private void checkPage() {
        if (book.getNextPage() != -1) {
            next.setEnabled(true);
            next.setText(getString(R.string.read_button_nextPage) + book.getNextPage());
        } else {
            next.setEnabled(false);
            next.setText(getString(R.string.read_button_nextPage));
        }
        if (book.getPreviousPage() != -1) {
            previous.setText(getString(R.string.read_button_previousPage) + book.getPreviousPage());
            previous.setEnabled(true);
        } else {
            previous.setEnabled(false);
            previous.setText(getString(R.string.read_button_previousPage));
        }
    }

    /**
     * With no book loaded there is no page count, so the dialog is not shown.
     */
    private void jump() {
        if (book == null) {
            return;
        }
        LayoutInflater factory = getLayoutInflater();
        // Inflated against the content root for layout parameters only; false keeps it unattached
        // so the dialog can host it.
        final View view = factory
            .inflate(R.layout.editpage_dialog, (ViewGroup) findViewById(android.R.id.content),
                false);
        final EditText edit = (EditText) view.findViewById(R.id.edit);
        final Dialog dialog = DialogUtil.showDialog(this, getString(R.string.book_jump),
            getString(R.string.book_jump_message) + "本书共" + book.getPageCount() + "页。", view);
        Button ok = (Button) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                int page;
                try {
                    page = Integer.valueOf(edit.getText().toString());
                } catch (NumberFormatException e) {
                    page = 0;//非数字输入按超出范围处理
                }
                // With a 120-page book, input 121 or text that is not a number shows the toast and
                // keeps the dialog open, while input 7 loads page 7 and dismisses it.
                if (page >= 1 && page <= book.getPageCount()) {
                    if (speech != null) {
                        speech.stop();
                    }
                    currentText = book.jumpPage(page);//获取内容
                    if (currentText != null && !currentText.equals("")) {
                        if (isListMode) {
                            ToolUtil.showListView(ReadActivity.this, contentList,
                                ToolUtil.splitSentence(currentText));//拆分本来很长的一段话
                        } else {
                            content.setText(currentText);
                        }
                    } else {
                        currentText = "内容为空";
                        if (isListMode) {
                            ToolUtil
                                .showListView(ReadActivity.this, contentList, new String[] { currentText });
                        } else {
                            content.setText(currentText);
                        }
                    }
                    // checkPage reads Booker directly, so calling it before this.page is updated
                    // still labels the buttons correctly.
                    checkPage();
                    ReadActivity.this.page = book.getCurrentPage();
                    title.setText(name + " 第" + ReadActivity.this.page + "页");
                    read.setText(getString(R.string.button_read));
                    isSpeak = false;
                    LocalReadActivity.historyList.get(position)
                        .put("page", String.valueOf(ReadActivity.this.page));
                    if (isAuto) {
                        speak(currentText);
                    }
                    dialog.dismiss();
                } else {
                    Toast.makeText(ReadActivity.this, "输入的页码超出范围。请重新输入。",
                        Toast.LENGTH_SHORT).show();
                }
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fills a OnekeyShare panel with the screen title and the current page text, using the
     * application name as the site.
     */
    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(getTitle().toString());
        oks.setTitleUrl("http://secretary.example");
        oks.setText(getTitle() + "\n" + currentText);
        oks.setUrl("http://secretary.example");
        oks.setSite(getString(R.string.application_name));
        oks.setSiteUrl("http://www.secretary.example");
        oks.show(this);
    }

    /**
     * Uses the default shared preferences, not the per-activity ones used for "auto". If no choice
     * is stored, the user picks once: index 0 means the text view and any other index means the
     * list. The choice is saved with apply, the views are switched, and showBook renders the page
     * again in the chosen mode.
     */
    private void checkDisplay() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        DisplaySettingsActivity.newIntent(this);
        if (!sp.contains("local_content_list")) {
            DialogUtil.showDialog(this, getString(R.string.dialog_title_display_content),
                getResources().getStringArray(R.array.display_content),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            sp.edit().putBoolean("local_content_list", false).apply();
                            isListMode = false;
                        } else {
                            sp.edit().putBoolean("local_content_list", true).apply();
                            isListMode = true;
                        }
                        if (isListMode) {
                            contentContainer.setVisibility(View.GONE);
                            contentList.setVisibility(View.VISIBLE);
                        } else {
                            contentList.setVisibility(View.GONE);
                            contentContainer.setVisibility(View.VISIBLE);
                        }
                        showBook();
                    }
                });
        } else {
            isListMode = sp.getBoolean("local_content_list", false);
        }
    }
}
