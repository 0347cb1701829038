/*
 * Lists novels for a chosen web, category and page, and opens the chapter list of a tapped novel;
 * a long press offers a download entry. The choice is made through dialogs driven by web(),
 * category() and page(). Each fetches its list once through the shared Novel object and keeps it
 * in a field, then reuses it. getData() pushes the current web, category id and page id into that
 * Novel before asking it for a list. The web name and value are written to the activity's
 * preferences in onStop and read back by first(), while the full selection survives recreation
 * through the saved-instance bundle.
 */
package com.galdevia.android.secretary.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.galdevia.android.secretary.activity.BookShelfActivity;
import com.galdevia.android.secretary.activity.LocalNovelActivity;
import com.galdevia.android.secretary.activity.NovelActivity;
import com.galdevia.android.secretary.activity.NovelChapterActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NovelFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, FragmentGetData {
    /**
     * Both come from the arguments in onCreate; mTitle becomes the activity title in onStart.
     */
    private String mId, mTitle;
    /**
     * Shared request object: the web, category id and page id are set on it before each call, and
     * results are read back through its getters inside the callbacks.
     */
    private Novel novel;
    private LinearLayout pageArea;
    private ListView novelListView;
    /**
     * The current selection. webString and webValue are the chosen web's name and value, and
     * categoryString and categoryId are the chosen category's. pageId stays empty until a page is
     * picked, and getData passes TextUtils.isEmpty(pageId) to novel.list.
     */
    private String webString, webValue, categoryId, categoryString, pageId;
    /**
     * Rows are keyed by "name" and "value"; novelList rows also carry "webid", "author", "status"
     * and similar fields. webList and categoryList act as caches: web() and category() go to the
     * network only when they are null or empty.
     */
    private ArrayList<HashMap<String, String>> webList, categoryList, novelList, pageList;
    /**
     * Passed to web() and on to showWebDialog to say what follows a pick: CATEGORY goes on to the
     * category dialog, and WEB stops after the pick.
     */
    private final int WEB = 1, CATEGORY = 2;
    /**
     * These keys are shared by the saved-instance bundle and the preferences, but only the web
     * name and id are written to preferences.
     */
    private static String KEY_WEB_NAME = "webname", KEY_WEB_ID = "webid", KEY_CATEGORY_ID = "categoryid", KEY_CATEGORY_NAME = "categoryname", KEY_PAGE = "pageid";
    private Button web, category;
    private SharedPreferences sp;
    /**
     * Stops first() from starting a second web request while one is still running; every exit path
     * of its callback resets it.
     */
    private boolean firstRunning;

    public NovelFragment() {
        // Required empty public constructor
        firstRunning = false;
    }

    /**
     * The id is stored under "url" and the title under "title", and onCreate reads both back under
     * the same keys.
     */
    public static NovelFragment newInstance(String id, String title) {
        NovelFragment f = new NovelFragment();
        Bundle args = new Bundle();
        args.putString("url", id);
        args.putString("title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString("url");
            mTitle = getArguments().getString("title");
        }

        // Mode 0 is MODE_PRIVATE, and getPreferences gives a file tied to the host activity, so
        // the stored web is shared only with that activity.
        sp = getActivity().getPreferences(0);
        // With pageId empty, getData skips setPageId until the user picks a page.
        pageId = "";
        // Must be built before first() runs below, because first() may call novel.web at once.
        novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());

        // A fresh start takes the web from preferences, or from the server's first entry. A
        // recreation restores the selection from the bundle and reloads the list if a category was
        // chosen.
        if (savedInstanceState == null)
            first();
        else
            resumeData(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any of these may be null; resumeData ignores empty values, so those fields stay unset.
        outState.putString(KEY_CATEGORY_ID, categoryId);
        outState.putString(KEY_CATEGORY_NAME, categoryString);
        outState.putString(KEY_WEB_NAME, webString);
        outState.putString(KEY_WEB_ID, webValue);
        outState.putString(KEY_PAGE, pageId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions match novelList order because showListView builds the rows in that order.
        // The last argument is false here, while the download menu item passes true.
        startActivity(NovelChapterActivity.newIntent(getActivity(), novelList.get(position).get("webid"), novelList.get(position).get("value"), novelList.get(position).get("name"), false));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.novel_button_local:
                // Local novels need write storage permission. When it is missing, the first
                // callback opens the local novel screen and the second shows the permission-denied
                // toast.
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!ToolUtil.hasPermission(getActivity(), permissions)) {
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            startActivity(LocalNovelActivity.newIntent(getActivity()));
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else
                    startActivity(LocalNovelActivity.newIntent(getActivity()));
                break;
            case R.id.novel_button_shelf:
                startActivity(BookShelfActivity.newIntent(getActivity()));
                break;
            case R.id.novel_button_search:
                // Searching needs a chosen web. It is handed to NovelActivity before the search
                // starts, and the result comes back to the activity under REQUEST_CODE_SEARCH, not to
                // this fragment.
                if (webValue != null && !webValue.equals("")) {
                    if (getActivity() != null && getActivity() instanceof NovelActivity) {
                        ((NovelActivity) getActivity()).setWeb(webValue);
                        getActivity().startActivityForResult(SearchActivity.newIntent(getActivity(), "novel"), NovelActivity.REQUEST_CODE_SEARCH);
                    }
                } else
                    Toast.makeText(getActivity(), R.string.novel_search_web_empty, Toast.LENGTH_SHORT).show();
                break;
            case R.id.novel_button_web:
                // Picks a web only; category() below may first ask for a web itself.
                web(WEB);
                break;
            case R.id.novel_button_category:
                category();
                break;
            case R.id.pager_button_page:
                page();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the web is kept across launches. The category and page are not, so a new start
        // shows the web with an empty list until a category is picked.
        sp.edit().putString(KEY_WEB_NAME, webString).commit();
        sp.edit().putString(KEY_WEB_ID, webValue).commit();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header shows the long-pressed row's name; the chosen item is handled in
        // onContextItemSelected.
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.novellistview, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(novelList.get(info.position).get("name"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.novelListView_menu_download:
                startActivity(NovelChapterActivity.newIntent(getActivity(), novelList.get(info.position).get("webid"), novelList.get(info.position).get("value"), novelList.get(info.position).get("name"), true));
                return true;
        }
        // Returning false lets other handlers take menu items not matched here.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view can be rebuilt while the fragment and its fields live on, so the saved
        // selection is reapplied to the new buttons below instead of being fetched again.
        View view = inflater.inflate(R.layout.fragment_novel, container, false);

        view.findViewById(R.id.novel_foot).setVisibility(View.VISIBLE);
        view.findViewById(R.id.novel_button_local).setOnClickListener(this);
        view.findViewById(R.id.novel_button_search).setOnClickListener(this);
        web = view.findViewById(R.id.novel_button_web);
        web.setOnClickListener(this);
        category = view.findViewById(R.id.novel_button_category);
        category.setOnClickListener(this);
        view.findViewById(R.id.novel_button_shelf).setOnClickListener(this);
        view.findViewById(R.id.pager_button_page).setOnClickListener(this);
        pageArea = view.findViewById(R.id.pager);
        // Hidden until checkPage finds that the latest result is paged.
        pageArea.setVisibility(View.GONE);

        novelListView = view.findViewById(R.id.novel_listview_list);
        novelListView.setOnItemClickListener(this);
        registerForContextMenu(novelListView);
        ToolUtil.initialListView(getActivity(), novelListView);

        // If first() has not yet produced a web (its request is still running or failed), it is
        // called again, and firstRunning blocks a duplicate request. Otherwise the button labels
        // are restored, and a webValue of "0" leaves the category button disabled.
        if (TextUtils.isEmpty(webString) || TextUtils.isEmpty(webValue))
            first();
        else {
            web.setText(webString);
            if (webValue.equals("0"))
                category.setEnabled(false);
            else
                category.setEnabled(true);
            if (!TextUtils.isEmpty(categoryString) && !TextUtils.isEmpty(categoryId))
                category.setText(categoryString);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(mTitle);
    }

    /**
     * With a cached list the dialog opens at once; otherwise the list is fetched and the dialog
     * opens in the callback. wantToDo is passed through unchanged.
     */
    private void web(final int wantToDo) {
        if (webList != null && !webList.isEmpty()) {
            showWebDialog(wantToDo);
            return;
        }
        novel.web(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String msg) {
                // The request can finish after the fragment has detached, so nothing is touched
                // then.
                if (getActivity() == null)
                    return;

                if (result != 0) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                webList = novel.getWebList();
                if (webList == null || webList.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.weblist_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                showWebDialog(wantToDo);
            }
        });
    }

    private void showWebDialog(final int wantToDo) {
        // Returns without a dialog when ToolUtil.isActivityForeground reports false, so a result
        // that arrives late is silently dropped.
        if (!ToolUtil.isActivityForeground(getActivity(), getActivity().getClass().getName()))
            return;
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_web), ToolUtil.getStringArrayFromList(webList, "name"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String s = webList.get(which).get("name");
                String v = webList.get(which).get("value");
                // A different web invalidates everything taken from the old one: the cached
                // categories, the chosen category and the novel list are cleared and the list view
                // is reset, so the next category() fetches afresh. Picking the same web again
                // keeps all of them.
                if (!v.equals(webValue) || !s.equals(webString)) {
                    categoryList = null;
                    webString = s;
                    webValue = v;
                    category.setText(getString(R.string.novel_button_category));
                    categoryString = "";
                    categoryId = "";
                    novelList = null;
                    ToolUtil.initialListView(getActivity(), novelListView);
                }
                if (webValue.equals("0"))
                    category.setEnabled(false);
                else
                    category.setEnabled(true);
                if (!TextUtils.isEmpty(webString))
                    web.setText(webString);
                dialog.dismiss();
                // CATEGORY means the user came from category() with no web; once a web is set,
                // this continues into category(), which can now fetch.
                switch (wantToDo) {
                    case CATEGORY:
                        if (TextUtils.isEmpty(webValue) || TextUtils.isEmpty(webString))
                            return;
                        category();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void category() {
        if (categoryList != null && !categoryList.isEmpty()) {
            showCategoryDialog();
            return;
        }
        // With no web, a toast is shown and the web dialog opens with CATEGORY, so the flow
        // returns to the categories after a pick.
        if (TextUtils.isEmpty(webValue)) {
            Toast.makeText(getActivity(), getString(R.string.web_empty), Toast.LENGTH_SHORT).show();
            web(CATEGORY);
            return;
        }
        // The current web is set first so the category request is made for it.
        novel.setWeb(webValue);
        novel.category(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String msg) {
                if (getActivity() == null)
                    return;

                // Assigned before the result check, so after a failure this field holds whatever
                // the Novel returned; the next category() skips the fetch only if that list is
                // non-empty.
                categoryList = novel.getCategoryList();
                if (result != 0) {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (categoryList == null || categoryList.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.categorylist_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                showCategoryDialog();
            }
        });

    }

    private void showCategoryDialog() {
        if (!ToolUtil.isActivityForeground(getActivity(), getActivity().getClass().getName()))
            return;
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_category), ToolUtil.getStringArrayFromList(categoryList, "name"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new category clears pageId so getData asks for the list without a page id.
                // getData runs asynchronously, so the dialog dismisses before the list arrives.
                categoryString = categoryList.get(which).get("name");
                categoryId = categoryList.get(which).get("value");
                pageId = "";
                getData();
                if (!TextUtils.isEmpty(categoryString))
                    category.setText(categoryString);
                dialog.dismiss();
            }
        });
    }

    @Override
    public void refreshData() {
        getData();
    }

    public void getData() {
        // Returns early without a web or category. Setting the web, the category id and then any
        // page id, in that order, fills the Novel before list is called.
        if (TextUtils.isEmpty(webString) && TextUtils.isEmpty(webValue))
            return;
        novel.setWeb(webValue);
        if (TextUtils.isEmpty(categoryId))
            return;
        novel.setId(categoryId);
        if (!TextUtils.isEmpty(pageId))
            novel.setPageId(pageId);

        // Puts the list view into its connecting state; the callback replaces that with the rows
        // or an error message.
        ToolUtil.connectListView(getActivity(), novelListView);
        novel.list(getActivity(), TextUtils.isEmpty(pageId), new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String msg) {
                if (getActivity() == null)
                    return;
                if (result != 0) {
                    ToolUtil.showErrorListView(getActivity(), novelListView, msg);
                    return;
                }
                novelList = novel.getList();
                showListView();
                // Runs after each successful load, so the pager area always reflects the latest
                // response.
                checkPage();
            }
        });
    }

    private void showListView() {
        // An empty or null result shows the search_empty message in place of the rows.
        if (novelList == null || novelList.isEmpty()) {
            ToolUtil.showErrorListView(getActivity(), novelListView, getString(R.string.search_empty));
            return;
        }
        // Each row is the name followed by optional formatted parts. For example, a name "A" with
        // author "B" and empty status, webname, newchapter and updateTime fields gives "A" plus
        // novel_book_author formatted with "B", and nothing else.
        String[] listViewContents = new String[novelList.size()];
        for (int i = 0; i < novelList.size(); i++) {
            listViewContents[i] = novelList.get(i).get("name");
            listViewContents[i] = listViewContents[i] + (TextUtils.isEmpty(novelList.get(i).get("author")) ? "" : getString(R.string.novel_book_author, novelList.get(i).get("author")));
            listViewContents[i] = listViewContents[i] + (TextUtils.isEmpty(novelList.get(i).get("webname")) ? "" : getString(R.string.novel_book_from, novelList.get(i).get("webname")));
            listViewContents[i] = listViewContents[i] + (TextUtils.isEmpty(novelList.get(i).get("status")) ? "" : getString(R.string.novel_book_status, novelList.get(i).get("status")));
            listViewContents[i] = listViewContents[i] + (TextUtils.isEmpty(novelList.get(i).get("newchapter")) ? "" : getString(R.string.novel_book_newchapter, novelList.get(i).get("newchapter")));
            listViewContents[i] = listViewContents[i] + (TextUtils.isEmpty(novelList.get(i).get("updateTime")) ? "" : getString(R.string.novel_book_update_time, novelList.get(i).get("updateTime")));
        }
        ToolUtil.showListView(getActivity(), novelListView, listViewContents);
    }

    private void checkPage() {
        // When the Novel reports no paging, pageList is cleared so page() does nothing.
        if (novel.isPager()) {
            pageArea.setVisibility(View.VISIBLE);
            pageList = novel.getPager();
        } else {
            pageArea.setVisibility(View.GONE);
            pageList = null;
        }
    }

    private void page() {
        if (pageList == null || pageList.isEmpty())
            return;
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_page), ToolUtil.getStringArrayFromList(pageList, "name"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The web and category are kept; only the page changes before the list reloads.
                pageId = pageList.get(which).get("value");
                getData();
            }
        });
    }

    /**
     * Only non-empty saved values overwrite fields. The cached lists are not saved, so web,
     * category and page lists are fetched again on demand, and the novel list is reloaded here
     * only when both the category name and id were restored.
     */
    private void resumeData(Bundle savedInstanceState) {
        String str = savedInstanceState.getString(KEY_WEB_NAME);
        if (!TextUtils.isEmpty(str))
            webString = str;
        str = savedInstanceState.getString(KEY_WEB_ID);
        if (!TextUtils.isEmpty(str))
            webValue = str;
        str = savedInstanceState.getString(KEY_CATEGORY_ID);
        if (!TextUtils.isEmpty(str))
            categoryId = str;
        str = savedInstanceState.getString(KEY_CATEGORY_NAME);
        if (!TextUtils.isEmpty(str))
            categoryString = str;
        // The default of "" leaves pageId as set in onCreate when no page was saved.
        str = savedInstanceState.getString(KEY_PAGE, "");
        if (!TextUtils.isEmpty(str))
            pageId = str;
        if (!TextUtils.isEmpty(categoryString) && !TextUtils.isEmpty(categoryId))
            getData();
    }

    /**
     * Takes the stored web when both its name and value exist. Otherwise it fetches the web list
     * and quietly picks its first entry without a dialog. The web and category buttons are
     * null-checked because this can run from onCreate before onCreateView creates them;
     * onCreateView then applies the values.
     */
    private void first() {
        webString = sp.getString(KEY_WEB_NAME, "");
        webValue = sp.getString(KEY_WEB_ID, "");
        if (TextUtils.isEmpty(webString) || TextUtils.isEmpty(webValue)) {
            if (firstRunning)
                return;
            firstRunning = true;
            novel.web(getActivity(), new Module2.ResultListener() {
                @Override
                public void onFinish(int result, String msg) {
                    // Kept even when the request fails, so a later web() call reuses any list that
                    // came back.
                    webList = novel.getWebList();
                    if (result != 0) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        firstRunning = false;
                        return;
                    }
                    if (webList == null || webList.isEmpty()) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), getString(R.string.weblist_empty), Toast.LENGTH_SHORT).show();
                        firstRunning = false;
                        return;
                    }
                    // The first entry becomes the default web; the user can change it through the
                    // web dialog.
                    webString = webList.get(0).get("name");
                    webValue = webList.get(0).get("value");
                    if (!TextUtils.isEmpty(webString) && web != null) {
                        web.setText(webString);
                    }
                    if (category != null) {
                        if (webValue.equals("0"))
                            category.setEnabled(false);
                        else
                            category.setEnabled(true);
                    }
                    firstRunning = false;
                }
            });
        } else {
            if (web != null)
                web.setText(webString);
            if (category != null) {
                if (webValue.equals("0"))
                    category.setEnabled(false);
                else
                    category.setEnabled(true);
            }
        }
    }
}
