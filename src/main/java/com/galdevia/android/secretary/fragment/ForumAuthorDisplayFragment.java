/*
 * Lists a forum author's threads or replies, one page at a time, and opens a tapped entry as a
 * post. onCreate picks the first type: "thread", unless the argument bundle "data" carries a
 * non-empty "type". Once the hosting ForumActivity is attached and nothing is cached, onStart
 * triggers the first getData. getData asks the activity's shared forum object for author content
 * using the current type and page id. Its callback caches the thread list and page list, which
 * showList, onItemClick and showPageDialog then read. Switching the radio buttons or picking a
 * page only changes currentType or pageId and calls getData again.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发帖人信息界面
 */
public class ForumAuthorDisplayFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentGetData {

    /**
     * Author address from the "url" argument, passed unchanged to authorDisplay on every fetch.
     */
    private String mFid = "";// 地址
    private String mTitle = "";// 标题
    private ListView mListView = null;// 列表
    /**
     * Rows of the last successful fetch: "name" is shown, and "tid" and "url" are used when a row
     * is opened. A failed fetch sets this to null, so the next onStart fetches again.
     */
    private ArrayList<HashMap<String, String>> mList = null;// 列表数据
    private ForumActivity mActivity = null;// 控制中心

    /**
     * Page choices from the last successful fetch; each row has a "name" for the dialog and a
     * "url" that becomes pageId.
     */
    private ArrayList<HashMap<String, String>> mPageList = null;// 页面列表
    /**
     * An empty string asks for the first page; otherwise this holds the "url" of the page chosen
     * in the dialog. It is kept when the type changes, so switching between threads and replies
     * asks for the same page id.
     */
    private String pageId = "";// 页码编号

    static final String KEY_ISTHREAD = "isthread";

    /**
     * Either "thread" or "reply"; sent as the search type to authorDisplay.
     */
    private String currentType;// 当前搜索内容

    public static ForumAuthorDisplayFragment newInstance(String url, String title, boolean isThread) {
        ForumAuthorDisplayFragment f = new ForumAuthorDisplayFragment();
        final Bundle args = new Bundle();

        args.putString("url", url);
        args.putString("title", title);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mFid = getArguments().getString("url");// 地址
            mTitle = getArguments().getString("title");// 标题
            currentType = "";
            Bundle data = getArguments().getBundle("data");
            // Only a non-empty value replaces the default, so a missing or empty "type" gives
            // "thread".
            if (data != null && data.getString("type") != null && !data.getString("type").equals("")) {
                currentType = data.getString("type");
            } else {
                currentType = "thread";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forum_author_display, container, false);

        mListView = (ListView) rootView.findViewById(R.id.forum_listview_thread);
        mListView.setOnItemClickListener(this);

        // 底部显示页码
        View pager = rootView.findViewById(R.id.pager);
        pager.setVisibility(View.VISIBLE);
        View buttonPage = rootView.findViewById(R.id.pager_button_page);
        buttonPage.setOnClickListener(this);

        // The button is checked before the listener below is attached, so this first selection
        // does not start a second fetch.
        if (currentType.equals("thread")) {
            ((RadioButton) rootView.findViewById(R.id.forum_author_thread)).setChecked(true);
        } else {
            ((RadioButton) rootView.findViewById(R.id.forum_author_reply)).setChecked(true);
        }

        // 监听关注内容改变
        RadioGroup group = (RadioGroup) rootView.findViewById(R.id.forum_author_type);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.forum_author_thread:
                        currentType = "thread";
                        getData();
                        break;
                    case R.id.forum_author_reply:
                        currentType = "reply";
                        getData();
                        break;
                    default:
                        break;
                }
            }
        });

        // 恢复以前的数据
        if (mList != null && !mList.isEmpty() && mActivity != null) {
            showList();
        }

        return rootView;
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
        }
        // 已经获取了数据
        if (mList != null && !mList.isEmpty()) {
            return;
        }
        // Activity为空
        if (mActivity == null) {
            return;
        }
        // 获取第一个页面的内容
        pageId = "";
        getData();
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // 打开帖子
        if (mActivity != null && mList != null && position < mList.size()) {
            final Bundle data = new Bundle();
            // The row's "url" travels in the bundle, while its "tid" and "name" are passed as the
            // post id and title.
            data.putString("url", mList.get(position).get("url"));
            // 打开帖子详细信息界面
            mActivity.skipInterface(ForumActivity.ShowType.TYPE_POET, mList.get(position).get("tid"),
                    mList.get(position).get("name"), data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pager_button_page:
                // 设置页码
                showPageDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshData() {
        // 重新获取数据
        getData();
    }

    /**
     * 获取数据
     */
    public void getData() {
        // Activity为空
        if (mActivity == null) {
            return;
        }

        // 连接中
        ToolUtil.connectListView(mActivity, mListView);

        // 创建帖子管理
        if (mActivity.forum == null) {
            mActivity.initialForum();
        }

        // 获取内容
        mActivity.forum.authorDisplay(mActivity, mFid, currentType, pageId, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String msg) {
                // 获取窗口是否开启
                if (mActivity == null) {
                    return;
                }

                // Any non-zero result is a failure, and msg is shown both as a toast and in place
                // of the list.
                if (result != 0) {
                    mList = null;
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();

                    // 显示获取列表错误
                    ToolUtil.showErrorListView(mActivity, mListView, msg);
                    return;
                }

                if (mActivity.forum == null) {
                    // 提示
                    Toast.makeText(mActivity, getString(R.string.thread_empty), Toast.LENGTH_SHORT).show();

                    // 显示获取列表错误
                    ToolUtil.showErrorListView(mActivity, mListView, getString(R.string.thread_empty));
                    return;
                }

                // 获取列表内容
                mList = mActivity.forum.getThreadList();
                if (mList == null || mList.isEmpty()) {
                    // 提示
                    Toast.makeText(mActivity, getString(R.string.thread_empty), Toast.LENGTH_SHORT).show();

                    // 显示获取列表错误
                    ToolUtil.showErrorListView(mActivity, mListView, getString(R.string.thread_empty));
                    return;
                }

                // 显示列表
                showList();

                // 获取页码列表内容
                mPageList = mActivity.forum.getPageList();
            }
        });
    }

    /**
     * 显示列表
     */
    private void showList() {
        // 设置列表
        String[] from = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            from[i] = mList.get(i).get("name");
        }

        // 显示列表
        ToolUtil.showListView(mActivity, mListView, from);

        // 无障碍设计
        final View firstChild = mListView.getChildAt(0);
        if (firstChild != null) {
            firstChild.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        firstChild.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }
            }, 100);
        }
    }

    /**
     * 显示页码对话框
     */
    private void showPageDialog() {
        // 页面为空
        if (mPageList == null || mPageList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // 初始化页码列表
        String[] items = new String[mPageList.size()];
        for (int i = 0; i < mPageList.size(); i++) {
            items[i] = mPageList.get(i).get("name");
        }
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_page), items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index maps back to the mPageList row whose "name" was shown;
                        // its "url" becomes the page id for the next fetch with the current type.
                        pageId = mPageList.get(which).get("url");

                        // 重新获取内容
                        getData();
                    }
                });
    }
}
