/*
 * Runs the same list, paging and item-menu flow as the category list, but its loads call
 * News.search with mKeyword and pageId instead of a category list request. mKeyword starts as the
 * "url" argument and is replaced when SearchActivity returns a new keyword, which resets pageId
 * and reloads in place. Each finished request retitles the activity with the quoted keyword. A
 * non-empty result is stored in the static NewsActivity.newsList, which the click and menu
 * handlers index into. The isConnection flag keeps requests from overlapping.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.NewsActivity;
import com.galdevia.android.secretary.activity.NewsContentActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.News;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows search results for a keyword held in mKeyword, with paging and the same item menu as the
 * category list.
 */
public class NewsSearchFragment extends Fragment
        implements AdapterView.OnItemClickListener, FragmentGetData {

    /**
     * Request object built from the logged-in user; getData sets its web before each search, and
     * getNewsList and getPager read the latest response from it.
     */
    private News news;
    /**
     * pageId is the page sent with each search, empty for the first load and after a new keyword.
     */
    private String mKeyword = "", pageId;
    private ListView mListView = null;
    /**
     * Page entries from the last non-empty response; turnPage shows their "name" values and sends
     * the picked entry's "value" as pageId.
     */
    private ArrayList<HashMap<String, String>> pageList;
    private String mTitle = "", mWeb;
    /**
     * True from the start of a request until its listener runs; getData and onCreateView check it
     * so loads do not overlap.
     */
    private boolean isConnection;
    private LinearLayout pager;
    /**
     * The page dialog currently open, kept so turnPage can dismiss it before opening another.
     */
    private AlertDialog pageDialog;
    private View headerView;
    private TextView keywordView;
    private Button searchView;

    public NewsSearchFragment() {
    }

    /**
     * The argument keys are the same as the ones onCreate reads; "web" is not among the
     * parameters, so a caller that needs it adds it to the arguments.
     */
    public static NewsSearchFragment newInstance(String id, String title) {
        NewsSearchFragment fragment = new NewsSearchFragment();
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
            // The keyword arrives under the "url" key, which newInstance fills from its id
            // parameter.
            mKeyword = getArguments().getString("url");
            mTitle = getArguments().getString("title");
            mWeb = getArguments().getString("web");
        }
        // The request carries the name, id and password from MineApp.user, so that user must be
        // set before this fragment is created.
        news = new News(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        pageId = "";
        pageList = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_category, container, false);
        mListView = view.findViewById(R.id.news_listview_list);
        // Starts the first search as soon as the list exists, so getData can show the loading
        // state; the isConnection check below then sees the flag set, unless the listener has
        // already run.
        getData();

        //listView头布局及其关键字控件
        headerView = getLayoutInflater().inflate(R.layout.news_header, mListView, false);
        keywordView = headerView.findViewById(R.id.news_header_keyword);
        //分页功能
        pager = view.findViewById(R.id.pager);
        view.findViewById(R.id.pager_button_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnPage();
            }
        });
        //搜索功能
        searchView = view.findViewById(R.id.search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NewsActivity.isSearch) {
                    startActivityForResult(SearchActivity.newIntent(getActivity(), "news"), NewsActivity.SEARCH_REQUIRE_CODE);
                } else {
                    Toast.makeText(getActivity(), R.string.news_not_support_search, Toast.LENGTH_SHORT).show();
                }
            }
        });
        registerForContextMenu(mListView);
        mListView.setOnItemClickListener(this);
        // A rebuilt view shows the loading state while a request is pending; otherwise it shows
        // the shared NewsActivity.newsList again, or loads if that list is empty.
        if (isConnection) {
            ToolUtil.connectListView(getActivity(), mListView);
        } else {
            if (NewsActivity.newsList == null || NewsActivity.newsList.isEmpty()) {
                getData();
            } else {
                ToolUtil.showListView(getActivity(), mListView,
                        ToolUtil.getStringArrayFromList(NewsActivity.newsList, new String[]{"name", "datetime"}));
            }
        }
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The argument title shows at start; each finished request replaces it with the keyword
        // title set in getData's listener.
        getActivity().setTitle(mTitle);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        // With a header, position 0 is ignored and later positions shift down by one, so position
        // 3 opens item 2 of the list.
        if (mListView.getHeaderViewsCount() > 0) {
            if (i == 0) {
                return;
            } else {
                i--;
            }
        }
        // The index follows the order of NewsActivity.newsList, which is what this list shows.
        Intent intent = NewsContentActivity.newIntent(getActivity(), mWeb, i, NewsActivity.isComment);
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled search keeps the current keyword and results.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == NewsActivity.SEARCH_REQUIRE_CODE) {
            if (data != null) {
                // A new keyword replaces mKeyword and reloads the results from the first page.
                mKeyword = SearchActivity.getKeyword(data);
                pageId = "";
                // If a request is still pending, getData returns at once, and the new keyword is
                // used only by the next load.
                getData();
            }
        }
    }


    @Override
    public void refreshData() {
        getData();
    }


    /**
     * Starts one asynchronous search for mKeyword at pageId, or does nothing while one is pending;
     * the loading state is set only once mListView exists.
     */
    public void getData() {
        if (isConnection) {
            return;
        }
        if (mListView != null) {
            ToolUtil.connectListView(getActivity(), mListView);
        }
        isConnection = true;
        news.setWeb(mWeb);
        // Only web is set on News here; the keyword and page are passed with the call.
        news.search(getActivity(), mKeyword, pageId, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String info) {
                // The flag is cleared before the detach check, so a later load can start even when
                // this result is dropped.
                isConnection = false;
                if (getActivity() == null) {
                    return;
                }
                // The title is set before the code is checked, so it names the keyword after
                // errors too: the keyword in single quotes, a joining character, then the
                // news_search_result string.
                getActivity().setTitle("'" + mKeyword + "'的" + getString(R.string.news_search_result));
                if (code == 0) {
                    ArrayList<HashMap<String, String>> list = news.getNewsList();
                    // An empty or missing list shows the empty message and leaves
                    // NewsActivity.newsList, pageList and the pager as they were.
                    if (list == null || list.isEmpty()) {
                        ToolUtil.showErrorListView(getActivity(), mListView, getString(R.string.category_empty));
                    } else {
                        // The result replaces the static list shared through NewsActivity, which
                        // the item click and the context menu index into.
                        NewsActivity.newsList = list;
                        ToolUtil.showListView(getActivity(), mListView,
                                ToolUtil.getStringArrayFromList(NewsActivity.newsList, new String[]{"name", "datetime"}));
                        //显示分页信息
                        pageList = news.getPager();
                        // The pager row is shown only when the response carried page entries.
                        if (pageList == null || pageList.isEmpty()) {
                            pager.setVisibility(View.GONE);
                        } else {
                            pager.setVisibility(View.VISIBLE);
                        }
                    }
                    return;
                }
                // Any non-zero code shows the error text returned by the request.
                ToolUtil.showErrorListView(getActivity(), mListView, "错误信息" + info);
            }
        });
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        new MenuInflater(getActivity().getApplicationContext()).inflate(R.menu.newslistview, menu);
        // The menu title is the pressed item's "name", using the same header shift as onItemClick.
        menu.setHeaderTitle(NewsActivity.newsList.get(mListView.getHeaderViewsCount() > 0 ? info.position - 1 : info.position).get("name"));
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The browser and copy actions use the item's "url" key; the comment action reads "value"
        // instead.
        final String url = NewsActivity.newsList.get(mListView.getHeaderViewsCount() > 0 ? info.position - 1 : info.position).get("url");
        switch (item.getItemId()) {
            case R.id.newsListView_menu_browser:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(Intent.createChooser(intent, getString(R.string.choice_browser)));
                break;
            case R.id.newsListView_menu_comment:
                if (NewsActivity.isComment) {
                    NewsActivity.showComment(getActivity(), mWeb, NewsActivity.newsList.get(mListView.getHeaderViewsCount() > 0 ? info.position - 1 : info.position).get("value"), "");
                } else {
                    Toast.makeText(getActivity(), R.string.news_not_support_comment, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.newsListView_menu_copyLink:
                ToolUtil.copyToClipboard(getActivity(), url, getString(R.string.copyLink_success), getString(R.string.copyLink_fail));
                break;
            default:
                // Returning false for other items lets the menu event go on to other handlers.
                return false;
        }
        return true;
    }


    private void turnPage() {
        // Without page entries from the last load there is nothing to choose, so only a toast is
        // shown.
        if (pageList == null || pageList.isEmpty()) {
            Toast.makeText(getActivity(), R.string.page_list_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any open page dialog is closed first, so at most one is shown.
        if (pageDialog != null)
            pageDialog.dismiss();
        pageDialog = DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_page),
                ToolUtil.getStringArrayFromList(pageList, new String[]{"name"}),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked row's "value" becomes pageId with the same keyword; tapping
                        // the second row (which = 1) searches again with
                        // pageList.get(1).get("value").
                        pageId = pageList.get(which).get("value");
                        dialog.dismiss();
                        pageDialog = null;
                        //刷新数据
                        getData();
                    }
                });
    }

}
