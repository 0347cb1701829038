/*
 * Shows the threads of one forum page by page inside ForumActivity and lets a logged-in user open
 * the post editor. The forum address, the title and an optional "data" bundle come from the
 * fragment arguments. onStart sets the activity title and, while nothing is cached, clears pageId
 * and loads. getData calls forumDisplay with mFid and pageId, and its callback stores the thread
 * list, shows it through showList and then stores the page list. Picking a page in the dialog sets
 * pageId and loads again. The new-thread button is disabled when the activity does not support
 * login, and otherwise picks one of two editor intents from the isthread flag in the data bundle.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.activity.ForumEditActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 帖子列表片段
 */

public class ForumThreadFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, FragmentGetData {

    //KEY
    static final String KEY_ISTHREAD = "isthread";
    /**
     * Forum address from the "url" argument; it is sent to forumDisplay and, for the isthread
     * case, to the editor.
     */
    private String mFid = "";
    private String mTitle = "";//标题
    private ListView mListView = null;//帖子列表
    private ArrayList<HashMap<String, String>> mList = null;//数据列表
    //片段数据
    private Bundle mData;
    // Activity
    private ForumActivity mActivity = null;
    //页面列表
    private ArrayList<HashMap<String, String>> mPageList = null;
    //页面地址
    private String pageId = "";


    /**
     * The arguments hold url and title; onCreate also reads an optional "data" bundle that this
     * method does not add.
     */
    public static ForumThreadFragment newInstance(String url, String title, boolean isThread) {
        ForumThreadFragment fragment = new ForumThreadFragment();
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
            mFid = getArguments().getString("url");
            mTitle = getArguments().getString("title");
            mData = getArguments().getBundle("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_thread, container, false);
        mListView = view.findViewById(R.id.forum_listview_thread);
        mListView.setOnItemClickListener(this);
        //底部导航页面操作
        view.findViewById(R.id.pager).setVisibility(View.VISIBLE);
        view.findViewById(R.id.pager_button_page).setOnClickListener(this);
        //新建帖子按钮
        view.findViewById(R.id.forum_button_newthread).setOnClickListener(this);
        // isSupportLogin comes from the attached activity; when it is false the button is disabled
        // here, and onClick also returns early.
        if (!mActivity.isSupportLogin) {//不支持登录就禁用
            view.findViewById(R.id.forum_button_newthread).setEnabled(false);
        }
        // A recreated view shows the cached threads; otherwise onStart fetches them.
        if (mList != null && !mList.isEmpty() && mActivity != null) {
            showList();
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
        }
        if (mList != null && !mList.isEmpty()) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        // pageId is cleared before this reload, so a retry after a failed or empty result does not
        // reuse the last chosen page.
        pageId = "";
        getData();
    }

    //列表项点击事件
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mList == null || mList.isEmpty() || mActivity == null) {
            return;
        }
        Bundle bundle = new Bundle();
        // position indexes mList directly, because showList builds the rows from mList in the same
        // order.
        bundle.putString("url", mList.get(position).get("url"));
        mActivity.skipInterface(ForumActivity.ShowType.TYPE_POET,
                mList.get(position).get("tid"), mList.get(position).get("name"), bundle);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forum_button_newthread://新建帖子
                //判断是新建话题还是新建帖子
                boolean isThread=false;
                // Without a data bundle, isThread stays false and the editor opens without the
                // title and forum id.
                if (mData != null) {
                    isThread = mData.getBoolean(KEY_ISTHREAD);
                }
                // The checks run in order: login support, then login state, where the activity's
                // login is started and the tap ends so the user must press again, then the forum
                // object.
                if (mActivity == null || !mActivity.isSupportLogin) {
                    return;
                }
                if (!mActivity.isLogin) {//未登录
                    mActivity.login(null);
                    return;
                }
                if (mActivity.forum == null) {
                    Toast.makeText(getActivity(), "\u8bba\u575b\u5730\u5740\u4e3a\u7a7a", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The isthread variant also passes the title, mFid and the audio flag; the other
                // variant passes only the forum address and the audio flag.
                if (isThread){
                    mActivity.startActivityForResult(
                            ForumEditActivity.newIntent(mActivity,
                                    mActivity.forum.getForumAddress(), mTitle,
                                    mFid, mActivity.isSupportAudio), ForumActivity.REQUEST_CODE_EDIT);
                }else {
                    mActivity.startActivityForResult(
                            ForumEditActivity.newIntent(mActivity,
                                    mActivity.forum.getForumAddress(), mActivity.isSupportAudio), ForumActivity.REQUEST_CODE_EDIT);
                }
                // The activity is paused only after the editor has been launched; REQUEST_CODE_EDIT
                // identifies its result.
                mActivity.pause();
                break;
            case R.id.pager_button_page://页面
                // showPageDialog shows a toast instead of a dialog until a page list has been
                // loaded.
                showPageDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void refreshData() {
        getData();
    }

    public void getData() {
        if (mActivity == null) {
            return;
        }
        // The loading state is shown in the list before the request starts.
        ToolUtil.connectListView(mActivity, mListView);
        if (mActivity.forum == null) {
            mActivity.initialForum();
        }
        mActivity.forum.forumDisplay(mActivity, mFid, pageId, new Module2.ResultListener() {
            @Override
            public void onFinish(int resultState, String info) {
                // A result that arrives after onDetach is dropped, because the toast and the list
                // both need the activity.
                if (mActivity == null) {
                    return;
                }
                if (resultState != 0) {
                    // Clearing mList on failure makes the next onStart reload from the first
                    // request.
                    mList = null;
                    //显示错误提示信息
                    Toast.makeText(mActivity, info, Toast.LENGTH_SHORT).show();
                    ToolUtil.showErrorListView(mActivity, mListView, info);
                    return;
                }
                if (mActivity.forum == null) {
                    Toast.makeText(mActivity, "\u8bba\u575b\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e",
                            Toast.LENGTH_SHORT).show();
                    ToolUtil.showErrorListView(mActivity, mListView, "\u8bba\u575b\u5bf9\u8c61\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u83b7\u53d6\u6570\u636e");
                    return;
                }
                //获取列表
                mList = mActivity.forum.getThreadList();
                // No threads counts as an error, and the list shows the empty-thread text instead.
                if (mList == null || mList.isEmpty()) {
                    Toast.makeText(mActivity, getString(R.string.thread_empty),
                            Toast.LENGTH_SHORT).show();
                    ToolUtil.showErrorListView(mActivity, mListView, getString(R.string.thread_empty));
                    return;
                }
                showList();
                // The page list is read only after a successful, non-empty result, so failures
                // keep the previous pages for the dialog.
                mPageList = mActivity.forum.getPageList();
            }
        });
    }

    //显示列表
    private void showList() {
        // Row i shows the "name" of mList entry i, which keeps onItemClick's position lookup
        // valid.
        String[] listStr = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            listStr[i] = mList.get(i).get("name");
        }
        ToolUtil.showListView(mActivity, mListView, listStr);
        //自动朗读
        final View view = mListView.getChildAt(0);
        // When a first row exists, a hover-enter accessibility event is sent to it after 100 ms so
        // it is read aloud; the SDK check skips this below API 14.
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
        if (mPageList == null || mPageList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Dialog rows follow mPageList order, so the clicked index selects that page's "url".
        String[] listStr = new String[mPageList.size()];
        for (int i = 0; i < mPageList.size(); i++) {
            listStr[i] = mPageList.get(i).get("name");
        }
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_page),
                listStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only pageId changes; mFid stays, so the same forum is loaded for the
                        // chosen page.
                        pageId = mPageList.get(which).get("url");
                        getData();
                    }
                });
    }
}
