/*
 * Shows one news web's category names in a list and, on a tap, asks the hosting NewsActivity to
 * open that category's news list. newInstance packs the id and title into the fragment arguments,
 * onCreate reads them back and builds a News client, and onCreateView wires the list and search
 * button and starts the load. getData lets only one category request run at a time through
 * isConnection, asks News for the categories of mId, and keeps a non-empty result in mList for
 * showList and onItemClick. The search button and onActivityResult send a keyword back to
 * NewsActivity to open a search view.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.NewsActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.News;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsCategoryFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData {
    private News news;
    /**
     * Holds the "url" argument; it is both the web set on News before each request and the last
     * argument passed to skipInterface.
     */
    private String mId = "";
    private ListView mListView = null;
    private ArrayList<HashMap<String, String>> mList = null;
    /**
     * True from the start of a category request until its callback runs; getData returns early
     * while it is set, so repeated refreshes do not stack requests.
     */
    private boolean isConnection;
    private String mTitle = "";
    private String mWeb;

    public static NewsCategoryFragment newInstance(String id, String title) {
        NewsCategoryFragment f = new NewsCategoryFragment();
        Bundle args = new Bundle();
        args.putString("url", id);
        args.putString("title", title);
        // The category list's id is its web, as NewsWebFragment passes it.
        args.putString("web", id);
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString("url");
            mTitle = getArguments().getString("title");
            mWeb = getArguments().getString("web");
        }
        // Built once per instance from MineApp.user's name, id and password; getData reuses this
        // object for every category request.
        news = new News(MineApp.user.getUsername(),MineApp.user.getUserId(),MineApp.user.getPassword());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news_category, container, false);

        mListView = (ListView) rootView.findViewById(R.id.news_listview_list);

        // getData sets isConnection before its request, so unless the callback has already run,
        // the branch below takes the loading path rather than calling getData again.
        getData();
        rootView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the static flag that NewsFragment.search sets from the chosen web's
                // isSearch entry; while it is false, search is refused with a toast.
                if(!NewsActivity.isSearch){
                    Toast.makeText(getActivity(),R.string.news_not_support_search,Toast.LENGTH_SHORT).show();
                }else
                    startActivityForResult(SearchActivity.newIntent(getActivity(),"news"),NewsActivity.SEARCH_REQUIRE_CODE);
            }
        });
        mListView.setOnItemClickListener(this);
        if (isConnection) {
            ToolUtil.connectListView(getActivity(), mListView);
        } else {
            // A list kept from an earlier load is redrawn without a new request.
            if (mList != null && !mList.isEmpty()) {
                showList();

            } else {
                getData();
            }
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // set title
        getActivity().setTitle(mTitle);
    }

    /**
     * Uses the clicked row's value and name as target and title, so mList must hold the entries
     * showList rendered, in the same order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((NewsActivity) getActivity())
                .skipInterface(NewsActivity.ShowType.TYPE_NEWS_LIST, mList.get(position).get("value"), mList.get(position).get("name"),mId);
    }

    @Override
    public void refreshData() {
        getData();

    }

    public void getData() {
        if (isConnection) {
            return;
        }
        if (mListView != null) {
            ToolUtil.connectListView(getActivity(), mListView);
        }
        isConnection = true;
        // News is a shared request object, so the web is set to mId right before the call.
        news.setWeb(mId);
        news.category(getActivity(),new Module2.ResultListener(){
            @Override
            public void onFinish(int type, String msg) {
                // Cleared before the activity check, so a callback that arrives after detach still
                // allows later loads.
                isConnection = false;
                if (getActivity() == null) {
                    return;
                }
                if(type != 0){
                    ToolUtil.showErrorListView(getActivity(), mListView,
                            "错误信息" + msg);
                    return;
                }
                // This local shadows the field; only a non-empty result is copied into the field,
                // so a failed or empty load keeps the last good list.
                ArrayList<HashMap<String, String>> mList = news.getCategoryList();
                if (mList != null && !mList.isEmpty()) {
                    NewsCategoryFragment.this.mList = mList;
                    showList();
                } else {
                    ToolUtil.showErrorListView(getActivity(), mListView,
                            getString(R.string.category_empty));
                }

            }
        });
    }

    private void showList() {
        if (getActivity() == null) {
            return;
        }
        if (mList != null && !mList.isEmpty()) {
            // One label per entry from its name key, in list order, so row i matches mList.get(i)
            // in onItemClick.
            String[] name = new String[mList.size()];
            for (int i = 0; i < mList.size(); i++) {
                name[i] = mList.get(i).get("name");
            }
            ToolUtil.showListView(getActivity(), mListView, name);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // A cancelled search returns quietly; the toast below is only for OK results with another
        // request code or no data.
        if (resultCode != Activity.RESULT_OK) return;
        // SEARCH_REQUIRE_CODE is the request code used by the search button in onCreateView.
        if (requestCode == NewsActivity.SEARCH_REQUIRE_CODE && data != null) {
            ((NewsActivity) getActivity())
                    .skipInterface(NewsActivity.ShowType.TYPE_NEWS_SEARCH, SearchActivity.getKeyword(data),
                            getString(R.string.news_search_result),mWeb);
        }else{
            Toast.makeText(getActivity(),"没有搜索关键词无法搜索",Toast.LENGTH_SHORT).show();
        }
    }
}
