/*
 * Shows the signed-in user's bookshelf, fetched through a Novel module, and lets the user open or
 * remove entries. On start it either loads the list or opens LoginActivity for a result;
 * onActivityResult then loads the list or closes the screen if login did not succeed. Each entry
 * is a string map: "bookname", "chaptername", "updateTime" and "webname" make up the row text,
 * other keys are passed to NovelChapterActivity, and "index" identifies the entry for removal.
 * Tapping a row opens its chapter, and a long press offers removal.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 书架界面
 */
public class BookShelfActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code matched in onActivityResult to recognise the login screen's return.
     */
    private final int LOGIN_REQUIRE_CODE = 0;       // 检查登陆状态
    /**
     * onStart runs again before onActivityResult when the login screen returns. While this flag is
     * set, onStart returns early so it does not launch login a second time.
     */
    private boolean waitingLogin = false;               // 等待登陆页面返回
    private ListView listView;                          // 小说列表
    private Novel novel;                                // 小说模块
    /**
     * Replaced by novel.getShelfList() after each successful fetch; its positions match the list
     * rows.
     */
    private ArrayList<HashMap<String, String>> shelfList;   // 小说列表

    public static Intent newIntent(Context context) {
        return new Intent(context, BookShelfActivity.class);
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_book_shelf);
        initial();
        registerForContextMenu(listView);
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
    }

    @Override
    protected boolean refreshOption() {
        // The refresh action follows the same rule as onStart: load when signed in, otherwise go
        // to login.
        if (MineApp.user.isLogin()) {
            getShelfList();
        } else {
            // 跳转登陆页面
            waitingLogin = true;
            startActivityForResult(LoginActivity.newIntent(BookShelfActivity.this),
                    LOGIN_REQUIRE_CODE);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (waitingLogin) {
            return;
        }
        if (MineApp.user.isLogin()) {
            getShelfList();
        } else {
            // 跳转登陆页面
            waitingLogin = true;
            startActivityForResult(LoginActivity.newIntent(BookShelfActivity.this),
                    LOGIN_REQUIRE_CODE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case LOGIN_REQUIRE_CODE :
                // The flag is cleared whatever the result. If the user is still not signed in, the
                // screen closes.
                waitingLogin = false;
                if (MineApp.user.isLogin()) {
                    getShelfList();
                } else {
                    finish();
                }
                break;
            default :
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        // Opens the chapter screen for the tapped entry using the values in its map; the null
        // check skips the launch when newIntent returns null.
        Intent intent = NovelChapterActivity.newIntent(this, shelfList.get(position).get("webid"),
                shelfList.get(position).get("bookid"), shelfList.get(position).get("bookname"),
                shelfList.get(position).get("chapterid"), shelfList.get(position).get("pageid"), true);
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(getApplicationContext());
        inflater.inflate(R.menu.bookshelflistview, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu title is the book name of the pressed row.
        menu.setHeaderTitle(shelfList.get(info.position).get("bookname"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.bookShelfListView_menu_remove :
                // Sends the entry's "index" with the user's credentials. On resultCode 0 the row
                // is removed locally, and the list is either rebuilt or reset to its initial view
                // once empty; the message is toasted either way.
                novel.removeShelf(this, MineApp.user.getUserId(), MineApp.user.getUsername(), MineApp.user.getPassword(), shelfList.get(info.position).get("index"),
                        new Module2.ResultListener() {
                            @Override
                            public void onFinish(int resultCode, String message) {
                                Toast.makeText(BookShelfActivity.this, message, Toast.LENGTH_SHORT).show();
                                if (resultCode == 0) {
                                    shelfList.remove(info.position);
                                    if (shelfList == null || shelfList.isEmpty()) {
                                        ToolUtil.initialListView(BookShelfActivity.this, listView);
                                    } else {
                                        showListView();
                                    }
                                }
                            }
                        });
                return true;
            default:
                return false;
        }
    }

    /**
     * 初始化全局变量以及界面
     */
    private void initial() {
        // Built with the credentials held when the screen is created, and the same user fields are
        // passed again on each request.
        novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        listView = (ListView) findViewById(R.id.bookshelf_listview_bookshelf);
        listView.setOnItemClickListener(this);
        // The list starts in its initial state until data arrives, and shelfList starts empty.
        ToolUtil.initialListView(this, listView);
        shelfList = new ArrayList<>();
    }

    /**
     * 获取书架列表
     */
    private void getShelfList() {
        novel.shelfList(this, MineApp.user.getUserId(), MineApp.user.getUsername(), MineApp.user.getPassword(),
                new Module2.ResultListener() {
                    @Override
                    public void onFinish(int resultCode, String message) {
                        // Any non-zero code shows the message and resets the list.
                        if (resultCode != 0) {
                            Toast.makeText(BookShelfActivity.this, message, Toast.LENGTH_SHORT).show();
                            ToolUtil.initialListView(BookShelfActivity.this, listView);
                            return;
                        }
                        shelfList = novel.getShelfList();
                        // A null or empty result shows a toast and an error row instead of the
                        // list.
                        if (shelfList == null || shelfList.isEmpty()) {
                            Toast.makeText(BookShelfActivity.this, R.string.bookshelf_list_empty,
                                    Toast.LENGTH_SHORT).show();
                            ToolUtil.showErrorListView(BookShelfActivity.this, listView, getString(R.string.bookshelf_list_empty));
                            return;
                        }
                        showListView();
                    }
                });
    }

    /**
     * 显示书架列表
     */
    private void showListView() {
        // Builds one row string per entry. "updateTime" is taken as seconds and multiplied by 1000
        // for Date; for example, "1500000000" becomes 1500000000000 ms before formatting with
        // R.string.format_date.
        String[] itemList = new String[shelfList.size()];
        for (int i = 0; i < shelfList.size(); i++) {
            String time = new SimpleDateFormat(getString(R.string.format_date), Locale.getDefault())
                    .format(new Date(Long.valueOf(shelfList.get(i).get("updateTime")) * 1000));
            itemList[i] = getString(R.string.bookshelf_list_item, shelfList.get(i).get("bookname"),
                    shelfList.get(i).get("chaptername"), time, shelfList.get(i).get("webname"));
        }
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_expandable_list_item_1, itemList));
        // Re-enables the list so rows can be tapped once real entries are shown.
        listView.setEnabled(true);
    }

}
