/*
 * Loads a list of novels for the id and web taken from the fragment arguments through a shared
 * Novel object, and shows each entry as one text row. getData sends the request, and its callback
 * stores the result in mList, updates the pager from novel and fills the ListView. isConnection
 * stays true while a request is open, so only one request runs at a time. onCreate starts a
 * request before any view exists, so every view access is null-checked, and onCreateView shows a
 * loading state, shows the cached list or starts a new fetch. Tapping a row opens the chapter
 * screen, and the context menu opens it in download mode.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.NovelChapterActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NovelListFragment extends Fragment implements AdapterView.OnItemClickListener, FragmentGetData{
    private String mId = "";
    /**
     * Value of the page picked in the pager dialog. It is null until a page is chosen, and once
     * set it is sent with every later request.
     */
    private String pageId;
    private String mWeb;

    private ListView mListView = null;
    private View pageArea;
    /**
     * True from the moment getData sends a request until its callback returns on any path; while
     * it is true, getData does nothing.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString("url");
            mTitle = getArguments().getString("title");
            mWeb = getArguments().getString("web");
        }
        // novel must exist before getData runs on the next line, and it holds the list and pager
        // state that the callback and checkPage read.
        novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        // No view exists yet, so this only loads data. If the callback finishes first,
        // onCreateView later shows mList from memory.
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
            // The view was rebuilt while a request is open, so this shows the loading state and
            // leaves the callback to fill the list when it arrives.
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
        // Goes through the same isConnection guard, so a refresh during an open request is
        // ignored.
        getData();
    }

    //获取小说列表
    public void getData(){
        //リストビュー又は結果リストは更新中の場合、すぐ終了
        if(isConnection){
            return;
        }
        if(mListView != null){
            ToolUtil.connectListView(getActivity(), mListView);
        }
        // Set before the request, so a page pick or refresh made in the meantime returns early
        // until the callback clears it.
        isConnection = true;
        novel.setWeb(mWeb);
        novel.setId(mId);
        // A page value is passed on only once one has been chosen. The flag below is true exactly
        // when pageId is null or empty.
        if(!TextUtils.isEmpty(pageId)){
            novel.setPageId(pageId);
        }
        novel.list(getActivity(), TextUtils.isEmpty(pageId), new Module2.ResultListener() {
            @Override
            public void onFinish(int e, String msg) {
                // The fragment is no longer attached, so nothing can be shown. Only the flag is
                // cleared, so that later calls are not blocked.
                if(getActivity() == null){
                    isConnection = false;
                    return;
                }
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
                // list in memory, while an empty result replaces it and shows the empty message.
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

                // The pager is updated only on success here, so a failed request leaves the pager
                // area as it was.
                checkPage();

                if(mListView != null) {
                    showList();
                }
                isConnection = false;
            }
        });
    }

    private void showList(){
        // Each row is the name plus every non-empty field, in the order author, source site,
        // status, newest chapter and update time. For an entry with only "name" and "author" set,
        // the row is the name followed by the formatted author text.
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
        // Before a successful load with a pager there is nothing to offer, so the button does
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
                        // the same order. If a request is still open, getData returns early, but
                        // the chosen pageId is used by the next request.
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
