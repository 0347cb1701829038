/*
 * Lists the .txt files in one folder on external storage, sorted by name, and opens a tapped file
 * through LocalReadActivity.openFile, so novels share the reading history that LocalReadActivity
 * keeps. The history is loaded once in onCreate. Every onResume rescans the folder and rebuilds
 * the labels, so a page number changed while reading shows up on return. Files already in the
 * history are labelled with their saved page; the others show the bare name.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 本地小说：列出下载到存储卡上的小说（txt文件），点击后用ReadActivity阅读，
 * 阅读记录与本地阅读共用LocalReadActivity.historyList。
 */
public class LocalNovelActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ListView listview;
    // 小说文件列表
    private final List<File> fileList = new ArrayList<File>();

    public static Intent newIntent(Context context) {
        return new Intent(context, LocalNovelActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_novel);
        setTitle(R.string.title_activity_local_novel);
        // Loads the shared history into memory if it is not there yet, because showList reads
        // LocalReadActivity.historyList to add page numbers.
        LocalReadActivity.getHistoryList(this);
        listview = (ListView) findViewById(R.id.localNovel_listview_list);
        listview.setOnItemClickListener(this);
        ToolUtil.initialListView(this, listview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从阅读界面返回时页码可能已经改变
        getFileList();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        // 本地小说不需要刷新菜单
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions that have no matching file, such as after a scan that found nothing.
        if (position >= fileList.size()) {
            return;
        }
        LocalReadActivity.openFile(this, fileList.get(position));
    }

    /**
     * 小说下载目录，与DownloadService保存小说的目录相同
     */
    private File getNovelDir() {
        return new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_old_name) + "/"
                + getString(R.string.title_activity_novel));
    }

    private void getFileList() {
        fileList.clear();
        File[] files = getNovelDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().toLowerCase().endsWith(".txt");
            }
        });
        // listFiles returns null when the folder is missing or cannot be read. Both that case and
        // an empty folder show the empty message instead of a list.
        if (files == null || files.length == 0) {
            ToolUtil.showErrorListView(this, listview, getString(R.string.local_novel_empty));
            return;
        }
        // String.compareTo is case-sensitive, so "Zeta.txt" sorts before "alpha.txt".
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return f1.getName().compareTo(f2.getName());
            }
        });
        fileList.addAll(Arrays.asList(files));
        showList();
    }

    private void showList() {
        String[] items = new String[fileList.size()];
        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            // Cuts off the last four characters; the filter guarantees every name ends in ".txt"
            // in some letter case, e.g. "Story.TXT" becomes "Story".
            String name = file.getName().substring(0, file.getName().length() - 4);
            items[i] = name;
            // 读过的小说显示读到的页码
            if (LocalReadActivity.historyList == null) {
                continue;
            }
            for (HashMap<String, String> history : LocalReadActivity.historyList) {
                // Matches on the absolute path, the same key openFile stores, so a moved or
                // renamed file shows as unread.
                if (file.getAbsolutePath().equals(history.get(LocalReadActivity.KEY_PATH))) {
                    items[i] = getString(R.string.local_read_item, name, history.get(LocalReadActivity.KEY_PAGE));
                    break;
                }
            }
        }
        ToolUtil.showListView(this, listview, items);
    }
}
