/*
 * Runs a keyword search through a shared Novel object and shows each result as one text row that
 * can be tapped, downloaded from a context menu or paged. SearchActivity reports new keywords
 * through a listener registered in the constructor, which stores the keyword, resets the page and
 * updates the keyword label without searching. getData sends the search, and its callback updates
 * the pager, stores the results in mList and fills the ListView. isConnection allows only one
 * request at a time. The view may not exist when the callback runs, so view updates are
 * null-checked and onCreateView redraws from the stored state.
 */
package com.galdevia.android.secretary.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.NovelChapterActivity;
import com.galdevia.android.secretary.activity.NovelActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search results for the keyword held in mKeyword. The keyword comes from the "url" argument or from
 * SearchActivity, and an empty keyword never starts a request.
 */
public class NovelSearchFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData{
    private String mKeyword = "";
    /**
     * Page value picked in the pager dialog. It is cleared to empty when a new keyword arrives, so
     * the next search starts without a chosen page.
     */
    private String pageId;
    private String mWeb;

    private ListView mListView = null;
    private TextView keywordView;
    private View pageArea;
    /**
     * True from the moment getData sends a search until its callback returns on any path; while it
     * is true, getData does nothing.
     */
    private boolean isConnection;
    private ArrayList<HashMap<String, String>> mList = null;
    /**
     * Pager entries from novel, where each map gives a display "name" and a "value" that becomes
     * pageId. It is null when novel reports no pager.
     */
    private ArrayList<HashMap<String, String>> pageList;
    private String mTitle = "";

    private Novel novel;

    public static NovelWebFragment newInstance(String url, String title) {
        NovelWebFragment f = new NovelWebFragment();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("title", title);
        f.setArguments(b);
        return f;
    }

    public NovelSearchFragment(){
        // Registered during construction, before arguments or a view exist. The listener only
        // stores state, so the new keyword takes effect at the next getData, for example through
        // refreshData.
        SearchActivity.setKeywordListener(new SearchActivity.KeywordListener() {
            @Override
            public void onKeywordChanged(String keyword) {
                if(TextUtils.isEmpty(keyword)){
                    return;
                }
                mKeyword = keyword;
                // An empty pageId makes getData skip setPageId and pass true as the flag to
                // search.
                pageId = "";
                // The keyword can change while no view exists, so the label is updated only if it
                // is present. onCreateView shows mKeyword again when the view is rebuilt.
                if(keywordView != null){
                    keywordView.setText(mKeyword);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A null "url" leaves mKeyword null. TextUtils.isEmpty treats it as empty, and getData then
            // returns without searching.
            mKeyword = getArguments().getString("url");
            mTitle = getArguments().getString("title");
            mWeb = getArguments().getString("web");
        }
        // novel must exist before getData runs on the next line, and it holds the results and
        // pager state that the callback and checkPage read.
        novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        // Searches only if the "url" argument gave a non-empty keyword. No view exists yet, so
        // only data is loaded here.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_novel_list, container, false);
        mListView = (ListView)v.findViewById(R.id.novel_listview_list);
        registerForContextMenu(mListView);
        mListView.setOnItemClickListener(this);

        keywordView = (TextView)v.findViewById(R.id.novel_textview_keyword);
        keywordView.setVisibility(View.VISIBLE);
        keywordView.setText(mKeyword);
        keywordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag lets getData start the next search even if an earlier request
                // is still open. That older callback still runs and clears the flag again when it
                // finishes.
                isConnection = false;
                // The result is delivered to the activity with REQUEST_CODE_SEARCH, not to this
                // fragment.
                getActivity().startActivityForResult(SearchActivity.newIntent(getActivity(), "novel"), NovelActivity.REQUEST_CODE_SEARCH);
            }
        });

        pageArea = (LinearLayout)v.findViewById(R.id.pager);
        View pageButton = v.findViewById(R.id.pager_button_page);
        pageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page();
            }
        });


        //联网中不需要再次联网
        if(isConnection){
            // The view was rebuilt while a search is open, so this shows the loading state and
            // leaves the callback to fill the list.
            ToolUtil.connectListView(getActivity(), mListView);
        }else{
            //如果有数据，就显示数据，不需要再次获取数据
            if(mList != null && !mList.isEmpty()){
                showList();
            }else{
                getData();
            }
        }

        // A callback that ran before the view existed skipped the pager update, so the pager area
        // is set here from novel's current state.
        checkPage();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(mTitle);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.novellistview, menu);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes mList directly because showList builds one row per entry in the
        // same order.
        menu.setHeaderTitle(mList.get(info.position).get("name"));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()){
            case R.id.novelListView_menu_download:
                // Same target as onItemClick, but the last argument is true, which is the mode
                // chosen by the download menu item.
                startActivity(NovelChapterActivity.newIntent(getActivity(),
                        mList.get(info.position).get("webid"),
                        mList.get(info.position).get("value"),
                        mList.get(info.position).get("name"),
                        true));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(NovelChapterActivity.newIntent(getActivity(),
                mList.get(position).get("webid"),
                mList.get(position).get("value"),
                mList.get(position).get("name"),
                false));
    }

    @Override
    public void refreshData(){
        // Goes through the same guards, so a refresh is ignored while a search is open or the
        // keyword is empty.
        getData();
    }

    //按关键字搜索小说
    public void getData(){
        //リストビュー又は結果リストは更新中の場合、すぐ終了
        if(isConnection){
            return;
        }
        // Checked before any loading state is shown, so an empty keyword leaves the list view as
        // it is.
        if(TextUtils.isEmpty(mKeyword)){
            return;
        }
        if(mListView != null){
            ToolUtil.connectListView(getActivity(), mListView);
        }
        // Set before the request, so a page pick or refresh made in the meantime returns early
        // until the callback clears it.
        isConnection = true;
        novel.setWeb(mWeb);
        novel.setKeyword(mKeyword);
        // After a keyword change pageId is empty, so setPageId is skipped and the flag passed to
        // search below is true.
        if(!TextUtils.isEmpty(pageId)){
            novel.setPageId(pageId);
        }
        novel.search(getActivity(), TextUtils.isEmpty(pageId), new Module2.ResultListener() {
            @Override
            public void onFinish(int e, String msg) {
                // The fragment is no longer attached, so nothing can be shown. Only the flag is
                // cleared, so that later calls are not blocked.
                if(getActivity() == null){
                    isConnection = false;
                    return;
                }
                // Runs before the error check, so the pager area follows novel's pager state even
                // when the search fails.
                checkPage();
                if(e != 0){
                    Toast.makeText(getActivity(),
                            msg,
                            Toast.LENGTH_SHORT).show();
                    if(mListView != null) {
                        ToolUtil.showErrorListView(getActivity(), mListView, msg);
                    }
                    isConnection = false;
                    return;
                }

                // mList is replaced only after a successful response. An error leaves the previous
                // results in memory, while an empty result replaces them and shows the empty
                // message.
                mList = novel.getList();
                if(mList == null || mList.isEmpty()){
                    Toast.makeText(getActivity(),
                            getString(R.string.subforum_empty),
                            Toast.LENGTH_SHORT).show();
                    if(mListView != null) {
                        ToolUtil.showErrorListView(getActivity(), mListView, getString(R.string.subforum_empty));
                    }
                    isConnection = false;
                    return;
                }

                if(mListView != null) {
                    showList();
                }
                isConnection = false;
            }
        });
    }

    private void showList(){
        // Each row is the name plus every non-empty field, in the order author, source site,
        // status, newest chapter and update time. For an entry with only "name" and "status" set,
        // the row is the name followed by the formatted status text.
        String[] items = new String[mList.size()];
        for(int i = 0; i < mList.size(); i++){
            items[i] = mList.get(i).get("name");
            items[i] = items[i] + (TextUtils.isEmpty(mList.get(i).get("author")) ? "" : getString(R.string.novel_book_author, mList.get(i).get("author")));
            items[i] = items[i] + (TextUtils.isEmpty(mList.get(i).get("webname")) ? "" : getString(R.string.novel_book_from, mList.get(i).get("webname")));
            items[i] = items[i] + (TextUtils.isEmpty(mList.get(i).get("status")) ? "" : getString(R.string.novel_book_status, mList.get(i).get("status")));
            items[i] = items[i] + (TextUtils.isEmpty(mList.get(i).get("newchapter")) ? "" : getString(R.string.novel_book_newchapter, mList.get(i).get("newchapter")));
            items[i] = items[i] + (TextUtils.isEmpty(mList.get(i).get("updateTime")) ? "" : getString(R.string.novel_book_update_time, mList.get(i).get("updateTime")));
        }
        ToolUtil.showListView(getActivity(), mListView, items);
    }

    private void page(){
        // Before a search with a pager has finished there is nothing to offer, so the button does
        // nothing.
        if(pageList == null || pageList.isEmpty()){
            return;
        }
        DialogUtil.showDialog(getActivity(),
                getString(R.string.dialog_title_page),
                ToolUtil.getStringArrayFromList(pageList, "name"),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped position in the name array built from pageList in
                        // the same order. If a search is still open, getData returns early, but
                        // the chosen pageId is used by the next search.
                        pageId = pageList.get(which).get("value");
                        getData();
                    }
                });
    }

    private void checkPage(){
        // Before onCreateView the pager view does not exist, and pageList is left unchanged until
        // onCreateView calls this again.
        if(pageArea == null){
            return;
        }
        if(novel.isPager()){
            pageArea.setVisibility(View.VISIBLE);
            pageList = novel.getPager();
        }else{
            pageList = null;
            pageArea.setVisibility(View.GONE);
        }
    }

}
