/*
 * Keeps a reading history of text files (name, page, path) in a static list that lives for the
 * whole process. The list is loaded lazily from a file in app storage and written back whole
 * through FileUtil. openFile is the single way into reading: it finds or appends the file's
 * history entry, then starts ReadActivity with that entry's index so the reader can update the
 * page. This screen shows the history and reopens an entry when tapped. It also lets the user pick
 * a folder with BrowseFileActivity and then choose a .txt file inside it from a dialog.
 * LocalNovelActivity reads and opens through the same static list.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.FileUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 本地阅读：列出打开过的文本文件及读到的页码，也可以选择文件夹打开新的文本文件。
 * 阅读记录保存在historyList中，ReadActivity翻页时更新其中的页码并调用putHistoryList保存。
 */
public class LocalReadActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code for the folder browser; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_CODE_BROWSE = 101;
    private static final String HISTORY_FILE = "local_read_history";
    public static final String KEY_NAME = "name";
    public static final String KEY_PAGE = "page";
    public static final String KEY_PATH = "path";

    /**
     * 阅读记录，每项有书名name、页码page（从1开始）与文件地址path
     */
    public static ArrayList<HashMap<String, String>> historyList;
    // 阅读记录的保存地址
    private static String historyPath;

    private ListView listview;

    /**
     * 保存阅读记录
     */
    public static void putHistoryList() {
        // Skips saving when no history has been loaded or no path is known, which is the case only
        // before the first getHistoryList call.
        if (historyList == null || TextUtils.isEmpty(historyPath)) {
            return;
        }
        FileUtil.putObjectData(historyPath, historyList);
    }

    /**
     * 读取阅读记录，已经读取过时不再重复读取
     */
    @SuppressWarnings("unchecked")
    public static void getHistoryList(Context context) {
        // The path is recomputed on every call, even when the list is already cached, so
        // putHistoryList has a target once any caller has passed a context.
        historyPath = new File(context.getFilesDir(), HISTORY_FILE).getAbsolutePath();
        // The static list outlives single activities, so the file is read only on the first call
        // in the process.
        if (historyList != null) {
            return;
        }
        Object data = FileUtil.getObjectData(historyPath);
        // Any result that is not an ArrayList starts an empty history. The element type cannot be
        // checked at runtime, hence the unchecked cast.
        if (data instanceof ArrayList) {
            historyList = (ArrayList<HashMap<String, String>>) data;
        } else {
            historyList = new ArrayList<HashMap<String, String>>();
        }
    }

    /**
     * 用ReadActivity打开文本文件，有阅读记录时从记录的页码开始，否则加入记录从第1页开始
     */
    public static void openFile(Context context, File file) {
        getHistoryList(context);
        // -1 means "not found". Paths are compared as absolute paths, so the same file opened from
        // either screen shares one entry.
        int position = -1;
        for (int i = 0; i < historyList.size(); i++) {
            if (file.getAbsolutePath().equals(historyList.get(i).get(KEY_PATH))) {
                position = i;
                break;
            }
        }
        // A new entry is appended and saved at once, so the file is in the history even before any
        // page turn. For example, "/x/Book.txt" gets name "Book" and page "1".
        if (position == -1) {
            String name = file.getName();
            if (name.toLowerCase().endsWith(".txt")) {
                name = name.substring(0, name.length() - 4);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(KEY_NAME, name);
            map.put(KEY_PAGE, "1");
            map.put(KEY_PATH, file.getAbsolutePath());
            historyList.add(map);
            position = historyList.size() - 1;
            putHistoryList();
        }
        HashMap<String, String> history = historyList.get(position);
        String page = history.get(KEY_PAGE);
        Intent intent = new Intent(context, ReadActivity.class);
        intent.putExtra("name", history.get(KEY_NAME));
        // Falls back to page "1" when the stored page is empty.
        intent.putExtra("page", TextUtils.isEmpty(page) ? "1" : page);
        // This is the entry's index in historyList, so ReadActivity can update that same entry. It
        // matches only while entries keep their order.
        intent.putExtra("position", position);
        intent.putExtra("file", file);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_read);
        setTitle(R.string.title_activity_local_read);
        // Ensures the history is in memory before onResume calls showList.
        getHistoryList(this);
        findViewById(R.id.localRead_button_open).setOnClickListener(this);
        listview = (ListView) findViewById(R.id.localRead_listview_history);
        listview.setOnItemClickListener(this);
        ToolUtil.initialListView(this, listview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从阅读界面返回时页码可能已经改变
        showList();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        // 本地阅读不需要刷新菜单
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.localRead_button_open:
                // 选择文本文件所在的文件夹
                startActivityForResult(BrowseFileActivity.newIntent(this), REQUEST_CODE_BROWSE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are built in historyList order, so the row position is the entry index.
        if (historyList == null || position >= historyList.size()) {
            return;
        }
        String path = historyList.get(position).get(KEY_PATH);
        File file = TextUtils.isEmpty(path) ? null : new File(path);
        // An entry whose file was deleted or moved stays in the history; tapping it only shows a
        // toast.
        if (file == null || !file.exists()) {
            Toast.makeText(this, getString(R.string.local_read_file_not_exist), Toast.LENGTH_SHORT).show();
            return;
        }
        openFile(this, file);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled browse, or any other request code, leaves the screen unchanged.
        if (requestCode != REQUEST_CODE_BROWSE || resultCode != RESULT_OK) {
            return;
        }
        String dir = BrowseFileActivity.getAddress(data);
        if (TextUtils.isEmpty(dir)) {
            return;
        }
        // The browser's folder name becomes the dialog title; if it is empty, showFileDialog uses
        // a generic prompt instead.
        showFileDialog(BrowseFileActivity.getName(data), new File(dir));
    }

    /**
     * 列出所选文件夹中的txt文件供选择打开
     */
    private void showFileDialog(String title, File dir) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".txt");
            }
        });
        if (files == null || files.length == 0) {
            Toast.makeText(this, getString(R.string.local_read_no_txt), Toast.LENGTH_SHORT).show();
            return;
        }
        // The sort is case-sensitive, as in LocalNovelActivity.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
        // Final copy so the anonymous listener can read it. "which" indexes names, and names was
        // built from this array in the same order.
        final File[] txtFiles = files;
        String[] names = new String[txtFiles.length];
        for (int i = 0; i < txtFiles.length; i++) {
            names[i] = txtFiles[i].getName();
        }
        DialogUtil.showDialog(this, TextUtils.isEmpty(title) ? getString(R.string.local_read_choose_file) : title, names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openFile(LocalReadActivity.this, txtFiles[which]);
                    }
                });
    }

    private void showList() {
        // A null or empty history shows the empty message instead of a list.
        if (historyList == null || historyList.isEmpty()) {
            ToolUtil.showErrorListView(this, listview, getString(R.string.local_read_history_empty));
            return;
        }
        String[] items = new String[historyList.size()];
        for (int i = 0; i < historyList.size(); i++) {
            items[i] = getString(R.string.local_read_item, historyList.get(i).get(KEY_NAME), historyList.get(i).get(KEY_PAGE));
        }
        ToolUtil.showListView(this, listview, items);
    }
}
