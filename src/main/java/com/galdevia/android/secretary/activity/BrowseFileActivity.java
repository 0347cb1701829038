/*
 * Lets the user walk the directories below the external storage root and return the chosen one to
 * the caller. getFileList lists only the subdirectories of a path and updates the title and the
 * current name and path. Tapping a folder pushes the current path onto the stack and descends;
 * back pops the stack, or cancels once the stack is empty. The select action returns currentName
 * and currentDir as extras, which the static getName and getAddress read.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * 浏览文件夹，获取文件夹的地址
 */

public class BrowseFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Extra keys shared by handleOptionItem, which writes the result, and getName and getAddress,
     * which read it.
     */
    private static final String KEY_NAME = "file_name";
    private static final String KEY_DIR = "file_dir";

    // 当前路径
    private String currentDir;
    private String currentName;
    // 列表
    private ListView listview;
    // 目录栈
    private final Stack<String> stack = new Stack<>();
    // 文件列表
    private final List<File> fileList = new ArrayList<>();
    // 根目录
    private final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, BrowseFileActivity.class);
    }

    /**
     * Returns "" for a null intent; an intent without the extra yields null from getStringExtra.
     */
    public static String getName(Intent result) {
        if (result == null) {
            return "";
        }
        return result.getStringExtra(KEY_NAME);
    }

    public static String getAddress(Intent result) {
        if (result == null) {
            return "";
        }
        return result.getStringExtra(KEY_DIR);
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_browse_file);
        initial();
    }

    /**
     * 初始化全局变量以及界面
     */
    private void initial() {
        listview = (ListView) findViewById(R.id.file_list);
        listview.setOnItemClickListener(this);
        ToolUtil.initialListView(BrowseFileActivity.this, listview);
        getFileList(PATH);
    }

    /**
     * 获取指定文件夹下所有文件夹
     */
    private void getFileList(String dir) {
        fileList.clear();
        currentDir = dir;
        File file = new File(dir);
        // The root gets a fixed label instead of its directory name.
        if (dir.equals(PATH)) {
            currentName = "跟目录";
        } else {
            currentName = file.getName();
        }
        setTitle(currentName);
        if (!file.exists()) {
            ToolUtil.showErrorListView(this, listview, "文件不存在");
            return;
        }

        // listFiles returns null when the path is not a directory or cannot be read, which is
        // handled like an empty folder.
        File files[] = file.listFiles();
        if (files == null || files.length == 0) {
            ToolUtil.showErrorListView(this, listview, "此目录中没有文件夹");
            return;
        }
        // Only directories are kept, so a folder holding only files shows the same message as an
        // empty one.
        for (File f : files) {
            if (f.isDirectory()) {
                fileList.add(f);
            }
        }

        if (fileList.isEmpty()) {
            ToolUtil.showErrorListView(this, listview, "此目录中没有文件夹");
            return;
        }
        showList();
    }

    /**
     * 显示文件列表
     */
    private void showList() {
        String[] list = new String[fileList.size()];

        for (int i = 0; i < fileList.size(); i++) {
            list[i] = fileList.get(i).getName();
        }
        listview.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, list));
        listview.setEnabled(true);
    }

    @Override
    protected void returnOption() {
        if (!stack.isEmpty()) {
            // Back pops the parent path. For example, after going root → A → B the stack is [root,
            // A]: back from B shows A, back again shows root, and a third back cancels.
            getFileList(stack.pop());
        } else {
            setResult(RESULT_CANCELED);
            super.returnOption();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browse_file, menu);
        return true;
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        // Returns whatever directory is current, even when its view shows an error message.
        if (item.getItemId() == R.id.action_select) {
            Intent data = new Intent();
            data.putExtra(KEY_NAME, currentName);
            data.putExtra(KEY_DIR, currentDir);
            setResult(RESULT_OK, data);
            finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        File file = fileList.get(position);
        // The current path is pushed before descending so returnOption can come back to it.
        stack.push(currentDir);
        getFileList(file.getAbsolutePath());
    }

}
