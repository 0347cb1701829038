/*
 * Shows a book's chapter list inside NovelChapterActivity and keeps most of its state on that
 * activity. That state is the chapter list, the Novel object, book and page ids, a bookmarked
 * chapter id, and the shelf and download flags. getData() loads the chapters, can start before the
 * view exists, and stores the result in mContext.chapterList, so a recreated view can show the
 * list without another request. Depending on the result and the mode, the list is a plain list
 * with a context menu, a list of links opened in the browser, or a multi-choice list. The
 * multi-choice list feeds either a server download task or the local download center. A paging
 * dialog changes pageid and fetches the list again.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DownloadActivity;
import com.galdevia.android.secretary.activity.DownloadManagerActivity;
import com.galdevia.android.secretary.activity.LoginActivity;
import com.galdevia.android.secretary.activity.NovelChapterActivity;
import com.galdevia.android.secretary.list.AbsList;
import com.galdevia.android.secretary.list.DataItem;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 书籍的章节目录。点击章节打开章节内容，长按可加入书架。
 * 下载模式（NovelChapterActivity.isDownload）下可以多选章节，创建服务器下载任务，
 * 或交给下载中心在手机上下载。
 */
public class NovelChapterFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentGetData {

    /**
     * Set only when attached to a NovelChapterActivity and cleared on detach; every callback
     * checks it for null before touching the activity's state.
     */
    private NovelChapterActivity mContext;
    private ListView mListView;
    private View pageArea, downloadArea;
    private CheckBox all;
    private Button download, downloadLocal;
    /**
     * True while a chapter request is in flight; getData() returns early while it is set, so
     * requests never overlap.
     */
    private boolean isConnection;
    // 服务器返回的是下载文件列表而不是章节列表
    private boolean isLinkList;
    /**
     * Page entries taken from the Novel object after a fetch; null when the book has no pager.
     */
    private ArrayList<HashMap<String, String>> pageList;
    private String mTitle = "";
    /**
     * Row to scroll to when the list is first shown; reset to 0 when another page is chosen.
     */
    private int mIndex;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NovelChapterActivity) {
            mContext = (NovelChapterActivity) context;
        }
    }

    @Override
    public void onDetach() {
        mContext = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(NovelChapterActivity.KEY_TITLE);
            mIndex = getArguments().getInt(NovelChapterActivity.KEY_INDEX, 0);
        }
        // The fetch can start before the view exists; getData() and its callback check mListView
        // for null, and onCreateView shows the stored list later.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_novel_chapter, container, false);
        mListView = (ListView) v.findViewById(R.id.novelChapter_listview_list);
        mListView.setOnItemClickListener(this);
        pageArea = v.findViewById(R.id.novelChapter_pager);
        v.findViewById(R.id.novelChapter_button_page).setOnClickListener(this);
        downloadArea = v.findViewById(R.id.novelChapter_download);
        all = (CheckBox) v.findViewById(R.id.novelChapter_checkbox_all);
        all.setOnClickListener(this);
        download = (Button) v.findViewById(R.id.novelChapter_button_download);
        download.setOnClickListener(this);
        downloadLocal = (Button) v.findViewById(R.id.novelChapter_button_local);
        downloadLocal.setOnClickListener(this);

        // 联网中不需要再次联网，有数据时直接显示
        if (isConnection) {
            ToolUtil.connectListView(getActivity(), mListView);
        } else if (mContext != null && mContext.chapterList != null && !mContext.chapterList.isEmpty()) {
            showList();
        } else {
            ToolUtil.initialListView(getActivity(), mListView);
            getData();
        }
        // Runs here as well because a fetch that finished before the view existed returned from
        // checkPage early, since pageArea was still null.
        checkPage();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set again on every start, so returning from another page restores this
        // page's title.
        getActivity().setTitle(mTitle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.novel_chapter_listview, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // List rows map one-to-one to chapterList, so the row position indexes chapterList
        // directly.
        menu.setHeaderTitle(mContext.chapterList.get(info.position).get(Novel.KEY_NAME));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.novelChapter_menu_shelf:
                // 以此章节为书签加入书架，要求登录并提示结果
                mContext.addShelf(info.position, true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against clicks before data arrives or after detach, and against positions beyond
        // chapterList.
        if (mContext == null || mContext.chapterList == null || position >= mContext.chapterList.size()) {
            return;
        }
        if (isLinkList) {
            // 下载文件用浏览器打开
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // In link mode KEY_VALUE holds a URL; if no app can open it, startActivity throws and
            // a toast is shown instead.
            intent.setData(Uri.parse(mContext.chapterList.get(position).get(Novel.KEY_VALUE)));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.link_not_open, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (mContext.isDownload) {
            // In download mode the ListView toggles the check itself, so this only recounts the
            // selection and updates the buttons.
            checkSelected();
            return;
        }
        // 在书架上的书记录读到的章节
        if (mContext.isShelf) {
            // Records the tapped chapter on the shelf without a prompt before opening it.
            mContext.addShelf(position, false);
        }
        mContext.skipInterface(NovelChapterActivity.ShowType.TYPE_CONTENT, position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.novelChapter_button_page:
                page();
                break;
            case R.id.novelChapter_checkbox_all:
                // Applies the select-all box's new state to every row, then checkSelected()
                // updates the buttons and the counter.
                int count = mListView.getCount();
                for (int i = 0; i < count; i++) {
                    mListView.setItemChecked(i, all.isChecked());
                }
                checkSelected();
                break;
            case R.id.novelChapter_button_download:
                createTask();
                break;
            case R.id.novelChapter_button_local:
                downloadLocal();
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshData() {
        getData();
    }

    /**
     * 获取章节目录，结果放入NovelChapterActivity.chapterList
     */
    public void getData() {
        // Returns silently when detached or when a request is already running.
        if (mContext == null || isConnection) {
            return;
        }
        if (mContext.novel == null) {
            // Creates the Novel object on first use, because the activity may not have built it
            // yet.
            mContext.initialNovel();
        }
        if (mListView != null) {
            ToolUtil.connectListView(getActivity(), mListView);
        }
        // Set before the request and cleared first thing in the callback, even when the fragment
        // has been detached by then.
        isConnection = true;
        // 章节内容界面会改动id，获取目录前重新设置书籍id
        mContext.novel.setId(mContext.bookId);
        mContext.novel.setPageId(mContext.pageid);
        // The boolean passed says whether a page id is empty.
        mContext.novel.chapter(getActivity(), TextUtils.isEmpty(mContext.pageid), new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                isConnection = false;
                // A result arriving after detach is dropped, but isConnection has already been
                // reset, so later fetches are not blocked.
                if (getActivity() == null || mContext == null) {
                    return;
                }
                if (code != 0) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    if (mListView != null) {
                        ToolUtil.showErrorListView(getActivity(), mListView, msg);
                    }
                    return;
                }
                // The list is stored on the activity, so other pages and a recreated view share
                // this result.
                mContext.chapterList = mContext.novel.getChapterList();
                // A download book returns file links instead of chapters, which switches click
                // handling and display to link mode.
                isLinkList = mContext.novel.isDownload();
                if (mContext.chapterList == null || mContext.chapterList.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.novel_chapter_empty), Toast.LENGTH_SHORT).show();
                    if (mListView != null) {
                        ToolUtil.showErrorListView(getActivity(), mListView, getString(R.string.novel_chapter_empty));
                    }
                    return;
                }
                // The pager state comes from the Novel object after the chapter call, so the page
                // area is refreshed only on success.
                checkPage();
                if (mListView != null) {
                    showList();
                }
                // Runs last so the bookmark jump happens after the list has been stored and shown.
                openShelfChapter();
            }
        });
    }

    /**
     * 从书架打开时直接打开书签所在的章节，只打开一次
     */
    private void openShelfChapter() {
        // The jump is skipped in download mode and link mode and when no bookmark is set.
        if (!mContext.isShelf || TextUtils.isEmpty(mContext.chapterid) || mContext.isDownload || isLinkList) {
            return;
        }
        String chapterId = mContext.chapterid;
        // The bookmark is cleared before searching, so later fetches such as a page change never
        // jump again, even when no chapter matched.
        mContext.chapterid = "";
        for (int i = 0; i < mContext.chapterList.size(); i++) {
            // Chapters are matched by KEY_VALUE; with no match the list simply stays open.
            if (chapterId.equals(mContext.chapterList.get(i).get(Novel.KEY_VALUE))) {
                mContext.skipInterface(NovelChapterActivity.ShowType.TYPE_CONTENT, i);
                return;
            }
        }
    }

    private void showList() {
        String[] items = ToolUtil.getStringArrayFromList(mContext.chapterList, Novel.KEY_NAME);
        // Multi-choice mode is used only for real chapters in download mode; link lists always
        // take the plain path.
        if (mContext.isDownload && !isLinkList) {
            // 下载模式下多选章节
            unregisterForContextMenu(mListView);
            downloadArea.setVisibility(View.VISIBLE);
            mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_multiple_choice, items));
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setEnabled(true);
            // Clears the select-all box and recounts, so the buttons match the freshly built
            // adapter.
            all.setChecked(false);
            checkSelected();
        } else {
            downloadArea.setVisibility(View.GONE);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            if (isLinkList) {
                unregisterForContextMenu(mListView);
            } else {
                // The shelf context menu is offered only for real chapters, not for file links.
                registerForContextMenu(mListView);
            }
            ToolUtil.showListView(getActivity(), mListView, items);
            // Index 0 is skipped because the list already starts there, and an index past the end
            // is ignored; for example mIndex 50 on a 30-row list does not scroll.
            if (mIndex > 0 && mIndex < items.length) {
                mListView.setSelection(mIndex);
            }
        }
    }

    /**
     * 获取选中的章节序号
     */
    private ArrayList<Integer> getSelected() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (mContext == null || mContext.chapterList == null) {
            return list;
        }
        // Bounded by both counts, so a list view that is out of step with chapterList cannot index
        // past either one.
        for (int i = 0; i < mListView.getCount() && i < mContext.chapterList.size(); i++) {
            if (mListView.isItemChecked(i)) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * 根据选中的章节数更新下载按钮与全选框
     */
    private void checkSelected() {
        // Example: 3 of 10 rows checked enables both buttons, shows the count on the download
        // button and leaves select-all unchecked; 10 of 10 also checks select-all, and 0 disables
        // both buttons.
        int count = getSelected().size();
        downloadLocal.setEnabled(count > 0);
        if (count > 0) {
            download.setEnabled(true);
            download.setText(getString(R.string.novel_chapter_button_download_count, count));
        } else {
            download.setEnabled(false);
            download.setText(R.string.download_button_download);
        }
        all.setChecked(count > 0 && count == mListView.getCount());
    }

    /**
     * 用选中的章节创建服务器下载任务
     */
    private void createTask() {
        if (mContext == null) {
            return;
        }
        // A server task needs a login; the tap only opens the login screen, and the user has to
        // tap again afterwards.
        if (!MineApp.user.isLogin()) {
            startActivity(LoginActivity.newIntent(getActivity()));
            return;
        }
        ArrayList<Integer> selected = getSelected();
        if (selected.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.novel_chapter_select_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // names and ids are parallel arrays kept in the same order as the selected rows.
        final String[] names = new String[selected.size()];
        final String[] ids = new String[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            HashMap<String, String> chapter = mContext.chapterList.get(selected.get(i));
            names[i] = chapter.get(Novel.KEY_NAME);
            ids[i] = chapter.get(Novel.KEY_VALUE);
        }
        final String bookName = getBookName();
        // Book name and author are taken from the first chapter entry, so chapterList must not be
        // empty here, which holds because a selection exists.
        final String author = mContext.chapterList.get(0).get(Novel.KEY_AUTHOR);
        // A separate Novel object keeps the rule lookup from changing the activity's shared Novel
        // state.
        final Novel taskNovel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        taskNovel.setWeb(mContext.mWeb);
        // 任务要带站点的字符集，先取站点的解析规则
        taskNovel.getRule(getActivity(), mContext.mWeb, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                if (getActivity() == null || mContext == null) {
                    return;
                }
                HashMap<String, String> rule = taskNovel.getRuleData();
                // A failed rule request and a missing rule both end the flow with the same failure
                // toast.
                if (code != 0 || rule == null) {
                    Toast.makeText(getActivity(), getString(R.string.novel_chapter_task_fail, msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                taskNovel.createTask(getActivity(), MineApp.user.getUserId(), mContext.bookId, rule.get(Novel.KEY_CHARSET),
                        mContext.mWeb, bookName, author, names, ids, new Module2.ResultListener() {
                            @Override
                            public void onFinish(int code, String msg) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (code == 0) {
                                    Toast.makeText(getActivity(), getString(R.string.novel_chapter_task_success), Toast.LENGTH_SHORT).show();
                                    // 打开下载任务列表查看任务
                                    startActivity(DownloadManagerActivity.newIntent(getActivity()));
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.novel_chapter_task_fail, msg), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            }
        });
    }

    private String getBookName() {
        HashMap<String, String> first = mContext.chapterList.get(0);
        // Falls back to the page title when the first chapter carries no book name.
        return TextUtils.isEmpty(first.get(Novel.KEY_BOOK_NAME)) ? mTitle : first.get(Novel.KEY_BOOK_NAME);
    }

    /**
     * 把选中的章节交给下载中心，在手机上下载到一个文本文件，与音乐的下载一样不需要登录
     */
    private void downloadLocal() {
        if (mContext == null) {
            return;
        }
        ArrayList<Integer> selected = getSelected();
        if (selected.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.novel_chapter_select_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Each selected chapter is copied into DataItem keys and tagged with the site and book
        // name for the download center.
        ArrayList<HashMap<String, String>> chapters = new ArrayList<HashMap<String, String>>();
        String bookName = getBookName();
        for (int i : selected) {
            HashMap<String, String> chapter = new HashMap<String, String>();
            chapter.put(DataItem.KEY_NAME, mContext.chapterList.get(i).get(Novel.KEY_NAME));
            chapter.put(DataItem.KEY_VALUE, mContext.chapterList.get(i).get(Novel.KEY_VALUE));
            chapter.put(DataItem.KEY_WEB, mContext.mWeb);
            chapter.put(DataItem.KEY_ALBUM_NAME, bookName);
            chapters.add(chapter);
        }
        DownloadActivity.addDownloadItem(getActivity(), AbsList.generateNovelData(chapters));
        Toast.makeText(getActivity(), getString(R.string.novel_chapter_local_added), Toast.LENGTH_SHORT).show();
    }

    private void page() {
        // Without page data the page button does nothing.
        if (pageList == null || pageList.isEmpty()) {
            return;
        }
        DialogUtil.showDialog(getActivity(),
                getString(R.string.dialog_title_page),
                ToolUtil.getStringArrayFromList(pageList, Novel.KEY_NAME),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mContext == null) {
                            return;
                        }
                        // 记录页码，加入书架时一并保存
                        mContext.pageid = pageList.get(which).get(Novel.KEY_VALUE);
                        mIndex = 0;
                        // Starts a fresh fetch for the chosen page; the call is ignored if a
                        // request is already running.
                        getData();
                    }
                });
    }

    private void checkPage() {
        if (pageArea == null || mContext == null || mContext.novel == null) {
            return;
        }
        // The page button is shown only when the last response had paging, and pageList is
        // refreshed or cleared to match.
        if (mContext.novel.isPager()) {
            pageArea.setVisibility(View.VISIBLE);
            pageList = mContext.novel.getPager();
        } else {
            pageList = null;
            pageArea.setVisibility(View.GONE);
        }
    }
}
