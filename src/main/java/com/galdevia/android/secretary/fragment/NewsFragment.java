/*
 * Lets the user pick a news web and a category, then loads and lists that category's news page by
 * page, with search, open, copy-link, browser and comment actions. The selection lives in
 * web/webValue and category/categoryUrl: getSavedData restores it from the instance bundle in
 * onCreate, onCreateView then reloads it from activity preferences, and onDestroy writes it back
 * to those preferences. first() drives startup: with no web it loads the web list and takes the
 * first usable entry, then does the same for categories, and then getData fetches the news into
 * the static NewsActivity.newsList and the page list that turnPage offers. Choosing a different
 * web clears the category so its list is fetched again.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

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

public class NewsFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, FragmentGetData {
    /**
     * Modes for web(): WEB_FIRST auto-selects the first usable web and goes on to categories,
     * WEB_CATEGORY shows the web dialog and opens the category dialog after a change, and WEB_WEB
     * only shows the web dialog.
     */
    private final int WEB_CATEGORY = 2, WEB_WEB = 1, WEB_FIRST = 4;
    private ListView newsListView;
    private LinearLayout pager;
    private Button categoryButton, webButton;
    private Dialog pageDialog, webDialog, categoryDialog;
    private News news;
    /**
     * Each list holds maps read through their name and value keys; categoryList is set to null
     * when a different web is chosen, so it is loaded again for that web.
     */
    private ArrayList<HashMap<String, String>> webList, categoryList, pageList;
    private SharedPreferences sp;
    /**
     * web and category are the names shown on the buttons; webValue and categoryUrl are the values
     * sent to News; pageId is the page value given to news.list, reset to empty when the category
     * changes.
     */
    private String web, webValue, pageId, category, categoryUrl;

    /**
     * The same keys serve the instance bundle and the activity preferences; KEY_PAGE is only
     * written to the bundle, so the page is not kept across onDestroy.
     */
    private static final String KEY_WEB = "news_web",
            KEY_WEB_VALUE = "news_webvalue", KEY_CATEGORY = "news_category",
            KEY_CATEGORY_VALUE = "news_categoryurl", KEY_PAGE = "news_page";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        news = new News(MineApp.user.getUsername(),MineApp.user.getUserId(),MineApp.user.getPassword());
        getSavedData(savedInstanceState);

    }

    /**
     * Recomputes the static NewsActivity.isSearch from the current web's isSearch entry before
     * using it; NewsCategoryFragment reads the same flag.
     */
    protected void search() {
        if(NewsActivity.checkValue(webValue,"isSearch",webList))
            NewsActivity.isSearch = true;
        else
            NewsActivity.isSearch = false;
        if(!NewsActivity.isSearch)
            Toast.makeText(getActivity(),R.string.news_not_support_search,Toast.LENGTH_SHORT).show();
        else
            startActivityForResult(SearchActivity.newIntent(getActivity(),"news"),NewsActivity.SEARCH_REQUIRE_CODE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_WEB, web);
        outState.putString(KEY_WEB_VALUE, webValue);
        outState.putString(KEY_CATEGORY, category);
        outState.putString(KEY_CATEGORY_VALUE, categoryUrl);
        outState.putString(KEY_PAGE,pageId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.news_button_search:
            search();
            break;
        case R.id.news_button_web:
            web(WEB_WEB);
            break;
        case R.id.news_button_category:
            category(false);
            break;
        case R.id.pager_button_page:
            turnPage();
            break;
        default:
            break;
        }
    }

    /**
     * The selection is persisted only when both web name and value are set; the category pair is
     * then saved or removed, so a restored web never comes back paired with a category saved for
     * another web. Mode 0 is Context.MODE_PRIVATE.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // sp is normally set in onCreateView; this covers the case where that never ran.
        if (sp == null)
            sp = getActivity().getPreferences(0);
        if (!TextUtils.isEmpty(web)
                && !TextUtils.isEmpty(webValue)) {
            sp.edit().putString(KEY_WEB, web)
                    .putString(KEY_WEB_VALUE, webValue).commit();
            if (!TextUtils.isEmpty(category)
                    && !TextUtils.isEmpty(categoryUrl)) {
                sp.edit().putString(KEY_CATEGORY, category)
                        .putString(KEY_CATEGORY_VALUE, categoryUrl).commit();
            } else {
                sp.edit().remove(KEY_CATEGORY).remove(KEY_CATEGORY_VALUE).commit();
            }
        }
    }

    /**
     * Refreshes the static isComment flag from the current web before opening the content screen,
     * which receives webValue, the row position and that flag.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (NewsActivity.checkValue(webValue, "isComment", webList))
            NewsActivity.isComment = true;
        else
            NewsActivity.isComment = false;
        // position is passed unchanged; no header offset is taken off here, unlike in
        // the context menu.
        startActivity(NewsContentActivity.newIntent(getActivity(),webValue,position,NewsActivity.isComment));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // no menu for the header view
        if (newsListView.getHeaderViewsCount() > 0
                && info.position == 0)
            return;
        MenuInflater inflater = new MenuInflater(getActivity()
                .getApplicationContext());
        inflater.inflate(R.menu.newslistview, menu);
        // With a header view, adapter positions are shifted by one, e.g. row 3 is newsList entry
        // 2; hence the minus one below.
        ArrayList<HashMap<String, String>> list = NewsActivity.newsList;
        menu.setHeaderTitle(list.get(
                (newsListView.getHeaderViewsCount() > 0) ? info.position - 1
                        : info.position).get("name"));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same header offset as onCreateContextMenu to find the entry whose url and value
        // the actions use.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        ArrayList<HashMap<String, String>> list=NewsActivity.newsList;
        String mUrl = list.get((newsListView.getHeaderViewsCount()>0)?info.position-1:info.position).get("url");

        switch (item.getItemId()) {
        case R.id.newsListView_menu_copyLink:
            ToolUtil.copyToClipboard(getActivity(), mUrl,
                    getString(R.string.copyLink_success),
                    getString(R.string.copyLink_fail));
            break;
        case R.id.newsListView_menu_browser:
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mUrl));
            startActivity(Intent.createChooser(intent,
                    getString(R.string.choice_browser)));
            break;
        case R.id.newsListView_menu_comment:
            // Commenting is offered only when the current web's isComment entry is set; otherwise
            // a toast refuses it.
            if (NewsActivity.checkValue(webValue, "isComment", webList)){
                NewsActivity.showComment(getActivity(),webValue,list.get((newsListView.getHeaderViewsCount()>0)?info.position-1:info.position).get("value"),"");
            }
            else
                Toast.makeText(getActivity(),R.string.news_not_support_comment,Toast.LENGTH_SHORT).show();
            break;
        default:
            // Unknown items return false, so the event goes on to other handlers.
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater
                .inflate(R.layout.fragment_news, container, false);
        rootView.findViewById(R.id.news_button_search)
                .setOnClickListener(this);
        webButton = (Button) rootView.findViewById(R.id.news_button_web);
        webButton.setOnClickListener(this);
        categoryButton = (Button) rootView
                .findViewById(R.id.news_button_category);
        categoryButton.setOnClickListener(this);
        pager = (LinearLayout) rootView.findViewById(R.id.pager);
        rootView.findViewById(R.id.pager_button_page).setOnClickListener(this);
        newsListView = (ListView) rootView.findViewById(R.id.news_listview_news);
        // Registering routes long presses to onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(newsListView);
        newsListView.setOnItemClickListener(this);
        ToolUtil.initialListView(getActivity(),newsListView);
        // These assignments replace any values getSavedData restored in onCreate; the page always
        // starts empty because preferences never hold it.
        pageId = "";
        sp = getActivity().getPreferences(0);
        web = sp.getString(KEY_WEB, "");
        webValue = sp.getString(KEY_WEB_VALUE, "");
        category = sp.getString(KEY_CATEGORY, "");
        categoryUrl = sp.getString(KEY_CATEGORY_VALUE, "");
        first();
        return rootView;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode != Activity.RESULT_OK) return;
        // The search opens for the current webValue; a cancelled result already returned above.
        if (requestCode == NewsActivity.SEARCH_REQUIRE_CODE && data != null) {
            ((NewsActivity) getActivity())
                    .skipInterface(NewsActivity.ShowType.TYPE_NEWS_SEARCH, SearchActivity.getKeyword(data),
                            getString(R.string.news_search_result),webValue);
        }else{
            Toast.makeText(getActivity(),"没有搜索关键词无法搜索",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * loads the webList if it is empty, then either picks the first valid
     * entry (WEB_FIRST) or shows the web dialog
     * @param type WEB_XXX value telling what to do once the webList is there
     */
    private void web(final int type) {
        // With a cached list every type, WEB_FIRST included, goes straight to the dialog.
        if (webList != null && !webList.isEmpty()) {
            showWebDialog(type);
            return;
        }
        news.web(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                // Stored before the activity check, so a later call can reuse the list even if
                // this callback arrives after detach.
                webList = news.getWebList();
                if (getActivity() == null) {
                    return;
                }
                if (code != 0) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                            .show();
                    return;
                } else if (webList == null || webList.isEmpty()) {
                    Toast.makeText(getActivity(),
                            getString(R.string.weblist_empty), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // WEB_FIRST chains to category(true), so a first start runs the web list, then the
                // category list, then getData, with no dialog shown.
                if (type == WEB_FIRST) {
                    int position = getIndex(webList);
                    if(position == -1)
                        return;
                    web = webList.get(position).get(
                            "name");
                    webValue = webList.get(position).get(
                            "value");
                    webButton.setText(web);
                    category(true);
                } else {
                    showWebDialog(type);
                }
            }
        });
    }

    /**
     * this method sets the category list depending on the selected web
     */
    private void category(final boolean isFirst) {
        // Categories need a web: the user is sent to the web dialog in WEB_CATEGORY mode, which
        // calls category(false) once a web is chosen, since any chosen value differs from the
        // empty webValue.
        if (TextUtils.isEmpty(webValue)) {
            Toast.makeText(getActivity(), getString(R.string.web_empty),
                    Toast.LENGTH_SHORT).show();
            web(WEB_CATEGORY);
            return;
        }
        // categoryList is cached for the current web; showWebDialog sets it to null on a web
        // change, so this request runs again.
        if (categoryList != null && !categoryList.isEmpty()) {
            showCategoryDialog();
            return;
        }
        // News is shared with getData, so the web is set right before each request.
        news.setWeb(webValue);
        news.category(getActivity(),new Module2.ResultListener(){
            @Override
            public void onFinish(int type, String msg) {
                categoryList = news.getCategoryList();
                if (getActivity() == null) {
                    return;
                }
                if (type != 0) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                            .show();
                } else if (categoryList == null || categoryList.isEmpty()) {
                    Toast.makeText(getActivity(),
                            getString(R.string.categorylist_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // isFirst takes the first usable category and loads its news at once;
                    // otherwise the dialog lets the user choose.
                    if (isFirst) {
                        int position = getIndex(categoryList);
                        if(position == -1)
                            return;
                        category = categoryList.get(position).get(
                                "name");
                        categoryUrl = categoryList.get(position).get(
                                "value");
                        categoryButton.setText(category);
                        getData();
                    } else {
                        showCategoryDialog();
                    }
                }
            }
        });
    }

    @Override
    public void refreshData() {
        getData();
    }

    /**
     * Results go to the static NewsActivity.newsList, which the context menu and the content
     * screen read, and to pageList, which turnPage uses. The pager row is hidden whenever no page
     * list came back, even when the request failed.
     */
    public void getData() {
        news.setWeb(webValue);
        Module2.ResultListener listener = new Module2.ResultListener() {
            @Override
            public void onFinish(int type, String msg) {
                NewsActivity.newsList = news.getNewsList();
                pageList = news.getPager();
                if (getActivity() == null) {
                    return;
                }
                if (pageList == null || pageList.isEmpty()) {
                    pager.setVisibility(View.GONE);
                } else {
                    pager.setVisibility(View.VISIBLE);
                }
                if (type != 0) {
                    ToolUtil.showErrorListView(getActivity(), newsListView, msg);

                } else if (NewsActivity.newsList == null
                        || NewsActivity.newsList.isEmpty()) {
                    ToolUtil.showErrorListView(getActivity(), newsListView,
                            getString(R.string.newslist_empty));
                } else {
                    String[] name = ToolUtil.getStringArrayFromList(
                            NewsActivity.newsList, new String[]{"name","datetime"});
                    ToolUtil.showListView(getActivity(), newsListView, name);
                }
            }

        };
        // The category value and pageId select what news.list loads; connectListView shows the
        // loading state once the request has started.
        news.setUrl(categoryUrl);
        news.list(getActivity(), pageId, listener);
        ToolUtil.connectListView(getActivity(), newsListView);
    }

    private void showCategoryDialog() {

        if (categoryDialog != null)
            categoryDialog.dismiss();
        String[] str = ToolUtil.getStringArrayFromList(categoryList,
                new String[]{"name"});
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                category = categoryList.get(which).get("name");
                categoryUrl = categoryList.get(which).get("value");
                // Entries missing a name or value are ignored and the old category stays; a valid
                // choice clears pageId so loading restarts at the first page.
                if (!TextUtils.isEmpty(category)
                        && !TextUtils.isEmpty(categoryUrl)) {
                    categoryButton.setText(category);
                    pageId = "";
                    getData();
                }
                categoryDialog = null;
                dialog.dismiss();
            }
        };

        DialogUtil.showDialog(getActivity(),
                getString(R.string.dialog_title_category), str, listener);
    }

    /**
     * Each page entry's value becomes pageId and the same category is reloaded; e.g. picking the
     * third entry sets pageId to pageList.get(2).get("value").
     */
    private void turnPage() {
        DialogInterface.OnClickListener listener;
        if(pageList != null && !pageList.isEmpty()){
            if(pageDialog != null)
                pageDialog.dismiss();
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pageId = pageList.get(which).get("value");
                    dialog.dismiss();
                    pageDialog = null;
                    getData();
                }
            };
            String[] str = ToolUtil.getStringArrayFromList(
                    pageList, new String[]{"name"});
            pageDialog = DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_page), str, listener);
        }else
            Toast.makeText(getActivity(),R.string.page_list_empty,Toast.LENGTH_SHORT).show();
    }

    /**
     * Each pair is restored only when both parts are non-empty, so a half-saved pair is dropped;
     * pageId comes back null when the bundle lacks KEY_PAGE.
     */
    private void getSavedData(Bundle savedValue) {
        if(savedValue == null) return;
        String tempWeb = savedValue.getString(KEY_WEB);
        String tempWebVlaue = savedValue.getString(KEY_WEB_VALUE);
        if (!TextUtils.isEmpty(tempWeb) && !TextUtils.isEmpty(tempWebVlaue)) {
            web = tempWeb;
            // called from onCreate, before the buttons exist
            if (webButton != null)
                webButton.setText(web);
            webValue = tempWebVlaue;
        }
        String tempCate = savedValue.getString(KEY_CATEGORY);
        String tempCateUrl = savedValue.getString(KEY_CATEGORY_VALUE);
        if (!TextUtils.isEmpty(tempCate) && !TextUtils.isEmpty(tempCateUrl)) {
            category = tempCate;
            if (categoryButton != null)
                categoryButton.setText(tempCate);
            categoryUrl = tempCateUrl;
        }

        pageId = savedValue.getString(KEY_PAGE);
    }

    /**
     * this method shows the webList in a dialog
     *
     * @param type
     *            WEB_XXX value; WEB_CATEGORY opens the category dialog after
     *            a new web is chosen
     */
    private void showWebDialog(final int type) {
            // The listener acts only on entries with both a name and a value, and an entry missing
            // either leaves the dialog open. Choosing the current web again just closes the dialog
            // and keeps the category, while a different web clears the category, its list and the
            // button text.
            if (webDialog != null)
                webDialog.dismiss();
            String[] str = ToolUtil.getStringArrayFromList(webList,
                    new String[]{"name"});
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = webList.get(which).get("name");
                    String value = webList.get(which).get("value");
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        if (!TextUtils.equals(value, webValue)) {
                            web = name;
                            webValue = value;
                            webButton.setText(web);
                            categoryList = null;
                            categoryButton
                                    .setText(R.string.news_button_category);
                            category = "";
                            categoryUrl = "";
                            if (type == WEB_CATEGORY)
                                category(false);
                        }
                        dialog.dismiss();
                        webDialog = null;
                    }
                }
            };
            webDialog = DialogUtil.showDialog(getActivity(),
                    getString(R.string.dialog_title_web), str, listener);
    }

    /**
     * Resumes from the first missing piece: no web starts at web(WEB_FIRST), no category at
     * category(true), and otherwise the news loads directly, with the loading state shown
     * meanwhile.
     */
    private void first() {
        ToolUtil.connectListView(getActivity(), newsListView);
        if (TextUtils.isEmpty(web) || TextUtils.isEmpty(webValue)) {
            web(WEB_FIRST);
            return;
        }
        webButton.setText(web);
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(categoryUrl)) {
            category(true);
            return;
        }
        categoryButton.setText(category);
        getData();
    }

    /**
     * Returns the index of the first entry with both a name and a value; e.g. if entry 0 lacks a
     * value and entry 1 has both, it returns 1. If no entry qualifies it shows a toast and returns
     * -1, at which point callers stop.
     */
    private int getIndex(ArrayList<HashMap<String, String>> list){
        String name, value;
        if(list == null || list.isEmpty()) return -1;
        for(int i=0;i<list.size();i++){
            name = list.get(i).get("name");
            value = list.get(i).get("value");
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                return i;
            }
        }
        Toast.makeText(getActivity(), getString(R.string.all_empty),
                Toast.LENGTH_SHORT).show();
        return -1;
    }
}
