/*
 * Lists the sub-forums of one forum address for the hosting ForumActivity and opens a chosen one
 * as a thread list. The address and title come from the fragment arguments. onStart sets the
 * activity title and calls getData only while no list is cached, so coming back to the fragment
 * reuses the earlier result. getData asks the activity's forum object for the sub-forums, and its
 * callback reads getPlateList and fills the ListView through showList. There is no pending-request
 * flag, so each refreshData call starts a new request.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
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
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 子论坛片段
 */

public class ForumSubforumFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData {
    /**
     * Taken from the "url" argument and passed to the forum's subforum request.
     */
    private String mFid = ""; // 论坛地址
    private ListView mListView = null; // 子论坛列表视图
    private ArrayList<HashMap<String, String>> mList = null; // 论坛列表数据
    private ForumActivity mActivity = null; // 论坛活动
    private String mTitle = ""; // 标题

    public static ForumSubforumFragment newInstance(String url, String title) {
        ForumSubforumFragment fragment = new ForumSubforumFragment();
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
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_subforum, container, false);
        mListView = view.findViewById(R.id.forum_listview_subforum);
        mListView.setOnItemClickListener(this);
        // A recreated view shows the cached list at once; when there is none, onStart fetches it.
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
        // A cached non-empty list means no new request, so a fetch happens only on first start or
        // after a failed or empty result.
        if (mList != null && !mList.isEmpty()) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        getData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mActivity != null && mList != null && position >= 0 && position < mList.size()) {
            Bundle bundle = new Bundle();
            // The row's url and name go to the activity together with this isthread flag set to
            // true.
            bundle.putBoolean("isthread", true);
            // Clicks are ignored while mList has no entry for the tapped row.
            mActivity.skipInterface(ForumActivity.ShowType.TYPE_THREAD,
                    mList.get(position).get("url"), mList.get(position).get("name"), bundle);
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
        // onStart runs after onCreateView, so mListView already exists when this is first called,
        // and the loading state is shown before the request.
        ToolUtil.connectListView(mActivity, mListView);
        if (mActivity.forum == null) {
            mActivity.initialForum();
        }
        mActivity.forum.subforum(mActivity, mFid, new Module2.ResultListener() {
            @Override
            public void onFinish(int resultState, String info) {
                // A result that arrives after onDetach is dropped, because the toast and the list
                // both need the activity.
                if (mActivity == null) {
                    return;
                }
                if (resultState != 0) {
                    // Clearing mList on failure makes the next onStart try again.
                    mList = null;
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
                // 获取板块
                mList = mActivity.forum.getPlateList();
                // No sub-forums counts as an error, and the list shows the empty-subforum text.
                if (mList == null || mList.isEmpty()) {
                    Toast.makeText(mActivity, getString(R.string.subforum_empty),
                            Toast.LENGTH_SHORT).show();
                    ToolUtil.showErrorListView(mActivity, mListView, getString(R.string.subforum_empty));
                    return;
                }
                showList();
            }
        });
    }

    private void showList() {
        // Row i shows the "name" of mList entry i, matching the index used in onItemClick.
        String[] listStr = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            listStr[i] = mList.get(i).get("name");
        }
        //显示项目到列表
        ToolUtil.showListView(mActivity, mListView, listStr);
        //第一项自动朗读
        final View view = mListView.getChildAt(0);
        // When the list already has a first row, a hover-enter accessibility event is sent to it
        // after 100 ms so it is read aloud; the SDK check skips this below API 14.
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
}
