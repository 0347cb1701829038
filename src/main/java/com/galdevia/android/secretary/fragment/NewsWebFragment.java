/*
 * Fetches the list of news sites through News.web and shows their names. Tapping a site sets the
 * static NewsActivity.isComment and isSearch flags for it and asks NewsActivity to open that
 * site's category view. The result is kept in mList on this fragment, so a rebuilt view shows it
 * again without a new request. Loading starts in onCreate, before any view exists, and
 * isConnection keeps onCreateView and refreshData from starting a second request while one runs.
 */
package com.galdevia.android.secretary.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.NewsActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.News;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsWebFragment extends Fragment
        implements AdapterView.OnItemClickListener, FragmentGetData {

    private News news;
    private String mId = "";
    private ListView mListView = null;
    /**
     * Sites from the last non-empty response; each entry's "name" is shown and its "value"
     * identifies the site.
     */
    private ArrayList<HashMap<String, String>> mList = null;
    private String mTitle = "", mWeb;
    private boolean isConnection;

    public NewsWebFragment() {
    }

    public static NewsWebFragment newInstance(String id, String title) {
        NewsWebFragment fragment = new NewsWebFragment();
        Bundle args = new Bundle();
        args.putString("url", id);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString("url");
            mTitle = getArguments().getString("title");
            mWeb = getArguments().getString("web");
        }
        news =  new News(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        // Loading starts before the view exists; getData skips the loading view while mListView is
        // null, and onCreateView shows it while the request is pending.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_web, container, false);
        mListView = view.findViewById(R.id.news_listview_list);
        mListView.setOnItemClickListener(this);
        if (isConnection) {
            ToolUtil.connectListView(getActivity(), mListView);
        } else {
            if (mList == null || mList.isEmpty()) {
                getData();
            } else{
                showList();
            }
        }
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(mTitle);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        // This list adds no header, so position i indexes mList directly.
        String url = mList.get(i).get("value");
        // These flags are read later by the category and search lists to allow or refuse comments
        // and search for the chosen site.
        NewsActivity.isComment = NewsActivity.checkValue(url, "isComment", mList);
        NewsActivity.isSearch = NewsActivity.checkValue(url, "isSearch", mList);
        NewsActivity activity = (NewsActivity) getActivity();
        // The site value is passed both as the category id and as the web, with the site name as
        // the title.
        activity.skipInterface(NewsActivity.ShowType.TYPE_NEWS_CATEGORY,
                url, mList.get(i).get("name"), url);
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
        news.web(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String info) {
                isConnection = false;
                if (getActivity() == null) {
                    return;
                }
                if (code == 0) {
                    ArrayList<HashMap<String, String>> list = news.getWebList();
                    if (list == null || list.isEmpty()) {
                        ToolUtil.showErrorListView(getActivity(), mListView, getString(R.string.web_empty));
                    } else{
                        mList = list;
                        showList();
                    }
                }else{
                    // Errors show info as returned, without the prefix the category list adds.
                    ToolUtil.showErrorListView(getActivity(), mListView, info);
                }
            }
        });
    }


    /**
     * Needs a non-null mList; both callers run it only after mList holds items.
     */
    private void showList() {
        String [] item = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++){
            item[i] = mList.get(i).get("name");
        }
        ToolUtil.showListView(getActivity(), mListView, item);
    }

}
