/*
 * Searches the forum held by the hosting ForumActivity for a keyword and lists the matching
 * threads by name, with a page picker when results span several pages. The keyword and title come
 * from the fragment arguments. The keyword can later be replaced through a listener registered
 * with SearchActivity, which also clears the page address. getData passes mKeyword and pageId to
 * the forum's search, and its callback stores the thread list and page list and then fills the
 * ListView through showList. The connecting flag stops a second search from starting while one is
 * pending, and every exit of the callback clears it. Tapping a result passes its tid, name and url
 * to the activity's skipInterface.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 论坛搜索片段
 */

public class ForumSearchFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, FragmentGetData {

    /**
     * Set when getData starts a request and cleared by its callback; while it is set, getData
     * returns at once and onCreateView shows the loading state instead of data.
     */
    protected boolean connecting;//正在连接论坛

    /**
     * Search term passed to the forum's search; it is shown in the keyword TextView.
     */
    private String mKeyword = "";
    private String mTitle = "";//标题

    private ListView mListView = null;//帖子列表

    private ArrayList<HashMap<String, String>> mList = null;//数据列表

    private TextView keyword;//关键字

    private ForumActivity mActivity = null;

    /**
     * Filled only after a successful, non-empty search; each entry's "name" labels a row of the
     * page dialog and its "url" becomes pageId.
     */
    private ArrayList<HashMap<String, String>> mPageList = null;//页面列表

    /**
     * Page address passed to search with the keyword; it is cleared on creation and on each new
     * keyword, and it is set from the page dialog.
     */
    private String pageId = "";//当前页面地址

    /**
     * The url argument is read back in onCreate as the first search keyword, and title becomes the
     * activity title in onStart.
     */
    public static ForumSearchFragment newInstance(String url, String title) {
        ForumSearchFragment fragment = new ForumSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reading the arguments replaces the "" defaults, so mKeyword and mTitle become null if a
            // key was never put.
            mKeyword = getArguments().getString("url");
            mTitle = getArguments().getString("title");
        }
        pageId = "";
        //设置关键字监听
        SearchActivity.setKeywordListener(new SearchActivity.KeywordListener() {
            @Override
            public void onKeywordChanged(String keyword) {
                if (keyword != null && !keyword.equals("")) {
                    mKeyword = keyword;
                    pageId = "";
                }
            }
        });
        //获取数据
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_search, container, false);
        mListView = view.findViewById(R.id.forum_listview_search);
        mListView.setOnItemClickListener(this);
        //底部导航页面操作
        view.findViewById(R.id.pager).setVisibility(View.VISIBLE);
        view.findViewById(R.id.pager_button_page).setOnClickListener(this);
        view.findViewById(R.id.forum_keyword).setOnClickListener(this);
        //显示关键字
        keyword = view.findViewById(R.id.forum_textview_keyword);
        keyword.setText(mKeyword);
        // onAttach runs before onCreate, so the getData call in onCreate has usually already set
        // connecting; the new list then gets the loading state and the callback fills it later,
        // while a recreated view reuses a cached mList or fetches again.
        if (connecting) {
            ToolUtil.connectListView(getActivity(), mListView);
        } else {
            if (mList != null && !mList.isEmpty()) {
                showList();
            } else {
                getData();
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ForumActivity) {
            mActivity = (ForumActivity) context;
        } else {
            mActivity = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mActivity != null) {
            mActivity.setTitle(mTitle);
            keyword.setText(mKeyword);
        }
    }

    //列表项点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks before results arrive, or while detached, do nothing.
        if (mList == null || mList.isEmpty() || mActivity == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // position indexes mList directly because showList builds the adapter rows from mList in
        // the same order.
        bundle.putString("url", mList.get(position).get("url"));
        mActivity.skipInterface(ForumActivity.ShowType.TYPE_POET,
                mList.get(position).get("tid"), mList.get(position).get("name"), bundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //跳搜索界面
            case R.id.forum_keyword:
                connecting = false;//重置连接状态
                // REQUEST_CODE_SEARCH identifies the search result in the activity; mActivity is null
                // when the fragment is not attached to a ForumActivity.
                mActivity.startActivityForResult(SearchActivity.newIntent(getActivity(), "forum"), ForumActivity.REQUEST_CODE_SEARCH);
                break;
            //跳转页面
            case R.id.pager_button_page:
                // The page button only opens the dialog once a search has produced a page list;
                // before that it shows a toast.
                if (mPageList == null || mPageList.isEmpty()) {
                    Toast.makeText(mActivity, getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
                } else {
                    showPageDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshData() {
        getData();
    }

    //获取数据
    public void getData() {
        // Without an attached ForumActivity there is no forum object to search, so nothing is
        // requested and connecting stays false.
        if (mActivity == null) {
            return;
        }
        if (connecting) {
            return;
        }
        if (mListView != null) {
            // The view may not exist yet when this runs from onCreate, so the loading state is
            // applied only to an inflated list.
            ToolUtil.connectListView(mActivity, mListView);
        }
        connecting = true;
        // The forum object is created on demand by the activity before the first request.
        if (mActivity.forum == null) {
            mActivity.initialForum();
        }
        mActivity.forum.search(mActivity, mKeyword, pageId, new Module2.ResultListener() {
            @Override
            public void onFinish(int resultState, String info) {
                // The result may arrive after onDetach; the flag is still cleared so that a later
                // attach can search again.
                if (mActivity == null) {
                    connecting = false;
                    return;
                }
                // A non-zero resultState means failure; info is shown both as a toast and as the
                // error text inside the list.
                if (resultState != 0) {
                    mList = null;
                    //显示提示信息
                    Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                    if (mListView != null) {
                        ToolUtil.showErrorListView(mActivity, mListView, info);
                    }
                    connecting = false;
                    return;
                }
                if (mActivity.forum == null) {
                    Toast.makeText(mActivity, "\u8bba\u575b\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e",
                            Toast.LENGTH_SHORT).show();
                    if (mListView != null) {
                        ToolUtil.showErrorListView(mActivity, mListView, "\u8bba\u575b\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e");
                    }
                    connecting = false;
                    return;
                }
                //获取列表
                mList = mActivity.forum.getThreadList();
                // A successful request with no threads is treated like an error: mList is left
                // null or empty and the list shows the empty-search text.
                if (mList == null || mList.isEmpty()) {
                    //提示信息
                    Toast.makeText(mActivity, getString(R.string.search_empty), Toast.LENGTH_SHORT).show();
                    if (mListView != null) {
                        ToolUtil.showErrorListView(mActivity, mListView, getString(R.string.search_empty));
                    }
                    connecting = false;
                    return;
                }
                //显示列表，获取页面列表
                if (mListView != null) {
                    showList();
                }
                // The page list is replaced only on this success path, so failures and empty
                // results leave the previous pages in mPageList.
                mPageList = mActivity.forum.getPageList();
                connecting = false;
            }
        });
    }

    //显示列表
    private void showList() {
        // Needs a non-null mList; row i shows the "name" of mList entry i, which keeps
        // onItemClick's position lookup valid.
        String[] listStr = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            listStr[i] = mList.get(i).get("name");
        }
        ToolUtil.showListView(mActivity, mListView, listStr);
        //自动朗读
        final View view = mListView.getChildAt(0);
        // getChildAt(0) is null while the ListView has no laid-out rows; otherwise, after 100 ms,
        // a hover-enter event on the first row lets accessibility services read it, and the SDK
        // check skips this below API 14.
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }
            }, 100);
        }
    }

    //显示页面对话框
    private void showPageDialog() {
        // Repeats the guard in onClick so the dialog is never built from an empty page list.
        if (mPageList == null || mPageList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Dialog rows use each page's "name", in mPageList order, so the clicked index maps
        // straight back to its "url".
        String[] listStr = new String[mPageList.size()];
        for (int i = 0; i < mPageList.size(); i++) {
            listStr[i] = mPageList.get(i).get("name");
        }
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_page),
                listStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the page address changes; mKeyword stays, so the same search is fetched
                        // for another page.
                        pageId = mPageList.get(which).get("url");
                        getData();
                    }
                });
    }
}
