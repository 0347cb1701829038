/*
 * Shows the text of one news entry from NewsActivity.newsList at index pos, loads it through a
 * News object, and moves to the previous or next entry on a swipe or an accessibility scroll
 * action. The site, position and comment flag come from the launching intent, or from saved state
 * on recreation. checkList clamps pos into the list's range before any entry is read. While a load
 * is in flight, isConnection blocks navigation. Reading aloud, commenting, sharing, copying and
 * opening the link all use the entry at pos.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.News;
import com.galdevia.android.secretary.module.Speaking;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

public class NewsContentActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Minimum horizontal distance, in pixels, between the start and end points of a fling.
     */
    private static final int MIN_DISTANCE = 50; //手势识别判定值
    private static final String KEY_TEXT = "text";
    private static final String KEY_POSITION = "position";
    private static final String KEY_WEB = "web";
    private static final String KEY_COMMENT = "comment";
    private static final String KEY_TITLE = "title";
    /**
     * Kept in this activity's own private preferences, not in the default shared ones.
     */
    private static final String KEY_FIRST = "news_first";

    private News news; //新闻类对象
    private Button comment; //评论按钮
    private Button read; //阅读按钮
    private TextView newsContent; //界面文本显示
    private Speaking speech; //语音界面
    private String text; //新闻文本内容
    private String web; //网站地址
    /**
     * Index into NewsActivity.newsList of the entry on screen; checkList pulls it back inside the
     * list bounds.
     */
    private int pos;
    private boolean isComment;
    /**
     * True from the start of a load in getData until its callback, so swipes cannot start a second
     * load in between.
     */
    private boolean isConnection;
    private boolean isSpeak; //朗读状态
    private GestureDetector mGesture; //手势识别

    /**
     * 得到Intent
     * @param context 上下文
     * @param web 网站地址
     * @param pos 新闻位置
     * @param comment 是否可评论
     * @return Intent
     */
    public static Intent newIntent(Context context, String web, int pos, boolean comment){
        Intent intent = new Intent(context, NewsContentActivity.class);
        intent.putExtra(KEY_WEB, web);
        intent.putExtra(KEY_POSITION, pos);
        intent.putExtra(KEY_COMMENT, comment);
        return intent;
    }

    /**
     * 语音处理监听器
     */
    private Speaking.SpeakingListener speechListener = new Speaking.SpeakingListener() {
        @Override
        public void onStart(boolean first) {
            read.setText(getString(R.string.button_stop));
        }

        @Override
        public void onStop(int result) {
            // Only result 0 clears the reading flag; any other result just resets the button
            // label.
            if(result == 0)
                isSpeak = false;
            read.setText(getString(R.string.button_read));
        }
    };

    /**
     * 弹出菜单点击监听器，用于响应各种按钮操作
     */
    private PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()){
                // The browser, copy and share actions use the entry's "url", while loading and
                // commenting use its "value".
                case R.id.newscontent_link_menu_browser:
                    if(!checkList())
                        break;

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(NewsActivity.newsList.get(pos).get("url")));
                    startActivity(Intent.createChooser(intent, getString(R.string.choice_browser)));
                    break;
                case R.id.newscontent_link_menu_copy:
                    if(!checkList())
                        break;

                    ToolUtil.copyToClipboard(NewsContentActivity.this,
                            NewsActivity.newsList.get(pos).get("url"),
                            getString(R.string.copyLink_success),
                            getString(R.string.copyLink_fail));
                    break;
            }
            // Reports every item as handled, even when checkList stopped the action.
            return true;
        }
    };

    /**
     * 辅助功能代理，处理辅助功能的无障碍操作
     */
    private AccessibilityDelegateCompat delegate = new AccessibilityDelegateCompat() {

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            // Backward scrolling moves to the next entry and forward scrolling to the previous
            // one, matching the labels added in onInitializeAccessibilityNodeInfo.
            if(action == AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD){
                next();
                return true;
            }
            else if(action == AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD){
                last();
                return true;
            }

            return super.performAccessibilityAction(host, action, args);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_COPY,
                    getString(R.string.news_content_copy_content)));

            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD,
                    getString(R.string.news_content_next_item)));

            info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                    AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD,
                    getString(R.string.news_content_last_item)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_content);

        initial();
        // On recreation only the saved state is applied, so the restored position, text and
        // title are not replaced by a load of the intent position.
        if(savedInstanceState == null)
            handleIntent(getIntent());
        else
            handleSavedData(savedInstanceState);
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_content, menu);
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        boolean flag = false;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                getData();
                flag = true;
                break;
            case R.id.action_share:
                // With no usable list the share item is still reported as handled, after
                // checkList's toast.
                if(!checkList())
                    return true;

                ToolUtil.showShare(this,
                        NewsActivity.newsList.get(pos).get("name"),
                        text,
                        NewsActivity.newsList.get(pos).get("url"));
                flag = true;
                break;
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any reading in progress so it does not go on after the screen is gone.
        if(speech != null)
            speech.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_TEXT, text);
        outState.putString(KEY_WEB, web);
        outState.putInt(KEY_POSITION, pos);
        outState.putBoolean(KEY_COMMENT, isComment);
        // The title is saved as well, because on recreation saved text is shown without reloading
        // the entry, and only a reload would set the title from the list.
        outState.putString(KEY_TITLE, getTitle().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.newsContent_edittext_content:
                copy(); //内容文本点击
                break;
            case R.id.newsContent_button_comment:
                if(!checkList())
                    break;

                //文章评论
                NewsActivity.showComment(
                        this,
                        web,
                        NewsActivity.newsList.get(pos).get("value"),
                        "");
                break;
            case R.id.newsContent_button_read:
                speech.first();
                // isSpeak is a primitive, so ToolUtil.speak gets a copy and cannot change the
                // field; only speechListener.onStop resets it.
                ToolUtil.speak(this, speech, text, read, isSpeak); //语音朗读控制
                break;
            case R.id.newsContent_button_link:
                showLink(v); //文章链接
                break;
        }
    }

    /**
     * 界面初始化
     */
    private void initial(){
        //第一次提示对话框
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        // The notice appears only while the flag is unset, and commit writes the flag
        // synchronously before going on.
        boolean noticeShown = sp.getBoolean(KEY_FIRST, false);
        if(!noticeShown){ //第一次才弹出对话框
            DialogUtil.showDialog(this, getString(R.string.dialog_title_newscontent_alert), getString(R.string.dialog_message_newscontent_alert),
                    getString(R.string.dialog_button_know));
            sp.edit().putBoolean(KEY_FIRST, true).commit();
        }

        mGesture = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only horizontal positions count: a swipe from x 300 to x 200 gives 100 > 50 and
                // shows the previous entry, the reverse shows the next one, and a move of 50 or
                // less does nothing.
                if(e1.getX() - e2.getX() > MIN_DISTANCE)
                    last();
                else if(e2.getX() - e1.getX() > MIN_DISTANCE)
                    next();
                return true;
            }

        });

        // Built once per activity and reused for every entry; getData changes only its site and
        // url.
        news = new News(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword()); //新闻类信息
        speech = new Speaking(this);
        speech.setListener(speechListener);
        isSpeak = false; //默认不朗读

        comment = (Button) findViewById(R.id.newsContent_button_comment);
        comment.setOnClickListener(this);

        read = (Button) findViewById(R.id.newsContent_button_read);
        read.setOnClickListener(this);

        Button link = (Button) findViewById(R.id.newsContent_button_link);
        link.setOnClickListener(this);

        newsContent = (TextView) findViewById(R.id.newsContent_edittext_content); //文本显示窗口
        newsContent.setOnClickListener(this); //单击复制文字
        ViewCompat.setAccessibilityDelegate(newsContent, delegate); //辅助功能代理
        // Every touch on the text goes through the gesture detector, which is how swipes reach
        // last and next.
        newsContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGesture.onTouchEvent(event);
            }
        });
    }

    /**
     * 链接弹出菜单
     * @param view 作为菜单挂载的View
     */
    private void showLink(View view){
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.newscontent_link, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(menuListener);
        popupMenu.show();
    }

    /**
     * 解析Intent数据
     * @param intent Intent
     * @param tag 标签
     * @return 该标签下保存数据
     */
    private String parseIntent(Intent intent, String tag){
        return intent.getStringExtra(tag);
    }

    /**
     * 得到网页内容
     */
    private void getData(){
        //接受新闻对象
        if(!checkList()) //如果无法检测则退出
            return;

        // The entry's "name" becomes the title, and its "value" becomes the url that news.text
        // loads.
        setTitle(NewsActivity.newsList.get(pos).get("name"));
        news.setWeb(web);
        news.setUrl(NewsActivity.newsList.get(pos).get("value"));

        //网页文本处理流程
        newsContent.setText(R.string.news_textview_content);

        // Set before the request and cleared in the callback, so last and next ignore swipes until
        // the result is in.
        isConnection = true;
        news.text(NewsContentActivity.this, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String text) {
                // The text field is overwritten from news.getText() on every result, failures
                // included, so copy and read use whatever that returns.
                NewsContentActivity.this.text = news.getText(); //获取新闻文本内容
                isConnection = false;
                // A non-zero result means failure, and the message from the callback replaces the
                // placeholder.
                if(result != 0){
                    newsContent.setText(text);
                } else {
                    if(TextUtils.isEmpty(NewsContentActivity.this.text))
                        newsContent.setText(R.string.news_text_empty); //新闻内容为空返回提示
                    else
                        newsContent.setText(NewsContentActivity.this.text);
                }
            }
        });
    }

    /**
     * 解析Intent数据
     * @param intent Intent
     * @return 评论状态
     */
    private boolean parseComment(Intent intent){
        return intent.getBooleanExtra(KEY_COMMENT, false);
    }

    /**
     * 检测新闻列表
     * @return 结果
     */
    private boolean checkList(){
        //检测新闻列表是否有效
        if(NewsActivity.newsList == null || NewsActivity.newsList.isEmpty()){
            // A null or empty list stops every caller after this toast.
            Toast.makeText(this, R.string.newscontent_not_list, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Out-of-range values are clamped and kept in the field: with 5 entries, pos 7 becomes 4
        // and pos -2 becomes 0.
        if(pos < 0)
            pos = 0;

        if(pos >= NewsActivity.newsList.size())
            pos = NewsActivity.newsList.size() - 1;

        return true;
    }

    /**
     * 解析Intent数据
     * @param intent Intent
     * @return 新闻位置
     */
    private int parsePosition(Intent intent){
        return intent.getIntExtra(KEY_POSITION, 0);
    }

    /**
     * 上一项
     */
    private void last(){
        // Ignored while a load is running, so pos does not move before the pending callback fills
        // in the current entry.
        if(isConnection)
            return;

        if(!checkList())
            return;

        //当列表为空或者当前为第一项，则做出提示
        if(pos <= 0){
            // At index 0 there is no earlier entry, so only the toast is shown and nothing is
            // loaded.
            Toast.makeText(this, R.string.news_content_first, Toast.LENGTH_SHORT).show();
            return;
        }
        pos--;
        getData(); //获取新闻数据
    }

    /**
     * 下一项
     */
    private void next(){
        if(isConnection)
            return;

        if(!checkList())
            return;

        //列表为空或者当前为最后一项，则做出提示
        if(pos >= NewsActivity.newsList.size() - 1){
            // With 5 entries the last index is 4, so next at pos 4 only shows this toast.
            Toast.makeText(this, R.string.news_content_last, Toast.LENGTH_SHORT).show();
            return;
        }

        pos++;
        getData(); //获取新闻数据
    }

    /**
     * 单击复制内容
     */
    private void copy(){
        ToolUtil.copyToClipboard(this, text, getString(R.string.copy_success), getString(R.string.copy_fail));
    }

    /**
     * 解析Intent
     * @param intent 代解析Intent
     */
    private void handleIntent(Intent intent){
        if(intent == null)
            return;

        web = parseIntent(intent, KEY_WEB);
        pos = parsePosition(intent);
        isComment = parseComment(intent);

        // Without a site there is nothing to load, so the screen closes at once.
        if(TextUtils.isEmpty(web)){
            Toast.makeText(this, getString(R.string.news_id_empty), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The comment button is enabled only when the launcher allowed comments.
        comment.setEnabled(isComment);
        getData(); //获取新闻文本
    }

    /**
     * 解析保存数据
     * @param savedInstanceState 保存数据
     */
    private void handleSavedData(Bundle savedInstanceState){
        if(savedInstanceState == null)
            return;

        String text = savedInstanceState.getString(KEY_TEXT);
        // Empty saved text is skipped, so the content view keeps its layout text until getData
        // replaces it below.
        if(!TextUtils.isEmpty(text)){
            this.text = text;
            newsContent.setText(text);
        }

        String web = savedInstanceState.getString(KEY_WEB);
        if(!TextUtils.isEmpty(web))
            this.web = web;

        String title = savedInstanceState.getString(KEY_TITLE);
        if(!TextUtils.isEmpty(title))
            setTitle(title);

        // getInt returns 0 when the key is missing.
        pos = savedInstanceState.getInt(KEY_POSITION);
        isComment = savedInstanceState.getBoolean(KEY_COMMENT);
        comment.setEnabled(isComment);
        // If no text was saved, the entry at the restored pos is loaded again, which also resets
        // the title from the list.
        if(TextUtils.isEmpty(this.text))
            getData(); //获取新闻文本
    }
}
