/*
 * Loads one page of news items for a category and shows each item's name and date in a list, with
 * a page picker, a search button and a long-press menu per item. getData is the single loading
 * path: it asks News for the list at mId and mWeb with the current pageId. Its listener stores a
 * non-empty result in the static NewsActivity.newsList, which the click and menu handlers then
 * index into. The isConnection flag keeps a second request from starting while one is pending.
 * Picking a page in turnPage changes pageId and runs getData again, and a returned search keyword
 * is handed to NewsActivity to show.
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
import android.widget.LinearLayout;
import android.widget.ListView;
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

public class NewsListFragment extends Fragment
        implements AdapterView.OnItemClickListener, FragmentGetData {

    /**
     * Request object built from the logged-in user in onCreate; getData sets its web and url
     * before every list call, and getNewsList and getPager read the latest response from it.
     */
    private News news;
    /**
     * mId is the category id passed to newInstance under the "url" key; pageId is the page sent
     * with each list request, empty until a page is picked in turnPage.
     */
    private String mId = "", pageId;
    private ListView mListView = null;
    /**
     * Page entries from the last non-empty response; turnPage shows their "name" values and sends
     * the picked entry's "value" as pageId.
     */
    private ArrayList<HashMap<String, String>> pageList;
    private String mTitle = "", mWeb;
    /**
     * True from the start of a request until its listener runs; getData and onCreateView check it,
     * so a pending load is not started twice and a rebuilt view shows the loading state again.
     */
    private boolean isConnection;
    private LinearLayout pager;
    /**
     * The page dialog currently open, kept so turnPage can dismiss it before opening another.
     */
    private AlertDialog pageDialog;

    public NewsListFragment() {
    }

    /**
     * The category id goes under "url" and the title under "title", the keys onCreate reads; mWeb
     * comes from a "web" argument this method does not set, so it stays null unless the caller
     * adds it.
     */
    public static NewsListFragment newInstance(String id, String title) {
        NewsListFragment fragment = new NewsListFragment();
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
        // Starts the first load as soon as the list exists, so getData can put it into the loading
        // state; the isConnection check below then sees the flag set, unless the listener has
        // already run.
        getData();

        //分页功能
        pager = view.findViewById(R.id.pager);
        view.findViewById(R.id.pager_button_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnPage();
            }
        });
        //搜索功能
        view.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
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
        // When the view is rebuilt while a request is pending, only the loading state is shown;
        // otherwise the shared NewsActivity.newsList is shown again if it holds items, and a new
        // load runs if it is empty.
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
        // The title from the arguments is set each time the fragment starts, so it comes back when
        // this fragment is shown again.
        getActivity().setTitle(mTitle);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        // With a header view, position 0 is the header and is ignored, and later positions shift
        // down by one, so position 3 opens item 2 of the list; without a header the position is
        // used as is.
        if (mListView.getHeaderViewsCount() > 0) {
            if (i == 0) {
                return;
            } else {
                i--;
            }
        }
        // Only the index, mWeb and the comment flag are passed; the index follows the order of
        // NewsActivity.newsList, which is what this list shows.
        Intent intent = NewsContentActivity.newIntent(getActivity(), mWeb, i, NewsActivity.isComment);
        startActivity(intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // With a keyword, NewsActivity switches to the search view with the same mWeb; an OK
        // result for another request code, or one without data, falls through to the toast saying
        // a keyword is needed.
        if (requestCode == NewsActivity.SEARCH_REQUIRE_CODE) {
            if (data != null) {
                NewsActivity activity = (NewsActivity) getActivity();
                activity.skipInterface(NewsActivity.ShowType.TYPE_NEWS_SEARCH, SearchActivity.getKeyword(data), getString(R.string.news_search_result), mWeb);
                return;
            }
        }
        Toast.makeText(getActivity(), "没有搜索关键词无法搜索", Toast.LENGTH_SHORT).show();
    }


    @Override
    public void refreshData() {
        getData();
    }


    /**
     * Starts one asynchronous load of the current page, or does nothing while a load is pending.
     * mListView is null until onCreateView runs, so the loading state is set only when the list
     * exists.
     */
    public void getData() {
        if (isConnection) {
            return;
        }
        if (mListView != null) {
            ToolUtil.connectListView(getActivity(), mListView);
        }
        isConnection = true;
        // The same News object serves every request, so web and url are set again before each list
        // call.
        news.setWeb(mWeb);
        news.setUrl(mId);
        news.list(getActivity(), pageId, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String info) {
                // The flag is cleared before anything else, so a later load can start even when
                // the fragment has been detached and the rest is skipped.
                isConnection = false;
                // getActivity returns null once the fragment is detached; the result is then
                // dropped without touching any view.
                if (getActivity() == null) {
                    return;
                }
                if (code == 0) {
                    ArrayList<HashMap<String, String>> list = news.getNewsList();
                    // An empty or missing list shows the empty-category message and leaves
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
        // The menu title is the "name" of the pressed item, using the same header shift as
        // onItemClick.
        menu.setHeaderTitle(NewsActivity.newsList.get(mListView.getHeaderViewsCount() > 0 ? info.position - 1 : info.position).get("name"));
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The browser and copy actions use the item's "url" key; the comment action reads the
        // "value" key instead.
        final String url = NewsActivity.newsList.get(mListView.getHeaderViewsCount() > 0 ? info.position - 1 : info.position).get("url");
        switch (item.getItemId()) {
            case R.id.newsListView_menu_browser:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // The chooser lets the user pick which app opens the link.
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
                        // The picked row's "value" becomes pageId; for example, tapping the second
                        // row (which = 1) sends pageList.get(1).get("value") with the next getData
                        // call, which reloads the list for that page.
                        pageId = pageList.get(which).get("value");
                        dialog.dismiss();
                        pageDialog = null;
                        //刷新数据
                        getData();
                    }
                });
    }

}
