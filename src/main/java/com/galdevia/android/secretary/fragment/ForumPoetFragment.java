/*
 * Shows the posts of one forum thread, or only one author's posts in it, and lets the user open,
 * play, reply to, copy, share and page through them. All network and parsing work goes through the
 * host ForumActivity's forum object. getData sets the connection flag and calls viewThread or
 * authorThread with pageId. Its listener then reads getPoetList and getPageList into mList and
 * mPageList, and showList renders them. Click, context-menu and dialog handlers all index mList
 * with the same row position. onAttach must set mActivity before getData runs, and choosing a page
 * stores its address in pageId and calls getData again.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.util.Iterator;

/**
 * Shows the thread list
 */
public class ForumPoetFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentGetData {
    /**
     * Bundle key under which onSaveInstanceState stores selectedPosition and onCreate reads it
     * back, defaulting to 0.
     */
    private static final String KEY_POSITION = "position";
    /**
     * Operation types passed to showDialogList and handleMenu to decide what a dialog choice does;
     * TYPE_MUSIC and TYPE_LINK also prefix post-map keys such as "music_count" and "link_count".
     */
    protected static final String TYPE_MUSIC = "music";
    protected static final String TYPE_PAGE = "page";
    protected static final String TYPE_LINK = "link";
    /**
     * True while a request started by getData is pending; every path of the result listener resets
     * it, and getData starts no second request while it is set.
     */
    private boolean connection;
    /**
     * Row last clicked, saved across recreation and used by showList to scroll back to it.
     */
    private int selectedPosition;
    /**
     * Thread web address from the nested "data" bundle; when empty, share and browser are hidden
     * and copying the address only shows a toast.
     */
    private String mUrl;
    /**
     * Author id from the "data" bundle; when non-empty getData loads through authorThread instead
     * of viewThread.
     */
    private String mAuthor;
    /**
     * Pager bar, visible only while mPageList has entries.
     */
    private View pageArea;

    /**
     * Filled from the "url" argument and passed as the thread identifier to viewThread,
     * authorThread and the reply editor.
     */
    private String mFid = "";//forum ID
    private String mTitle = "";//Forum Title
    private ListView mListView = null;//List view
    /**
     * One map per post, replaced on each finished load; keys read here include text, pid, tid,
     * subject, message, floor, authorName, authorId, music, isaudio, isedit and link_count.
     */
    private ArrayList<HashMap<String, String>> mList = null;//item list
    private ForumActivity mActivity = null;//The host
    /**
     * Each entry supplies "name" for the page dialog and "url", which becomes pageId.
     */
    private ArrayList<HashMap<String, String>> mPageList = null;//Page list
    /**
     * Empty until a page is chosen in the page dialog, then holds that page's "url" for the next
     * load.
     */
    private String pageId = "";//The current page

    /**
     * Puts only "url" and "title" in the arguments, so a fragment built here has no "data" bundle
     * and onCreate leaves mAuthor and mUrl empty.
     */
    public static ForumPoetFragment newInstance(String url, String title) {
        ForumPoetFragment fragment = new ForumPoetFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Edit the post at the given position
     *
     * @param position list position
     */
    private void edit(int position) {
        // Only posts whose "isedit" value parses as true can be edited; a missing key counts as
        // false. The editor is started without a result request, unlike replyThread.
        if (checkBoolean(mList.get(position), "isedit")) {
            if (mActivity.forum == null) {
                Toast.makeText(getActivity(), "无法获取到论坛地址", Toast.LENGTH_SHORT).show();
                return;
            }

            getActivity().startActivity(ForumEditActivity.newIntent(getActivity(), mActivity.forum.getForumAddress(), mList.get(position).get("tid"), mList.get(position).get("pid"), mList.get(position).get("subject"), mList.get(position).get("message"), ForumEditActivity.OperationType.TYPE_EDIT, mActivity.isSupportAudio));
            mActivity.pause();
        } else {
            Toast.makeText(getActivity(), R.string.forum_message_not_edit, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The title is shown in the host activity by onStart.
            mFid = getArguments().getString("url");
            mTitle = getArguments().getString("title");
            mAuthor = "";
            // The nested bundle is optional, and both fields fall back to "" so later checks only
            // compare against the empty string.
            Bundle args = getArguments().getBundle("data");
            if (args != null && args.getString("authorId") != null) {
                mAuthor = args.getString("authorId");
            }
            mUrl = "";
            if (args != null && args.getString("url") != null) {
                mUrl = args.getString("url");
            }
        }
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(KEY_POSITION, 0);
        }
        // onAttach has already run, so mActivity is set, but mListView is still null; if the
        // result arrives before the view exists, mList is kept and onCreateView shows it.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_poet, container, false);
        mListView = view.findViewById(R.id.forum_listview_poet);
        mListView.setOnItemClickListener(this);
        registerForContextMenu(mListView);
        view.findViewById(R.id.forum_button_reply).setOnClickListener(this);
        pageArea = view.findViewById(R.id.pager);
        view.findViewById(R.id.pager_button_page).setOnClickListener(this);
        // Three cases: a request is still pending, so show the connecting state; data is already
        // loaded, so render it; otherwise start a load.
        if (connection) {
            ToolUtil.connectListView(getActivity(), mListView);
        } else {
            if (mList != null && !mList.isEmpty() && mActivity != null) {
                showList();
            } else {
                getData();
            }
        }
        // Set here as well because the listener skips the pager when it finishes before pageArea
        // exists.
        if (mPageList == null || mPageList.isEmpty()) {
            pageArea.setVisibility(View.GONE);
        } else {
            pageArea.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that is not a ForumActivity leaves mActivity null, and showDetail, replyThread
        // and the load listener then stop early.
        if (context instanceof ForumActivity) {
            mActivity = (ForumActivity) context;
        } else {
            mActivity = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a request finishing after detach sees null and drops its result.
        mActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_POSITION, selectedPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mActivity != null) {
            mActivity.setTitle(mTitle);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so showList can restore the scroll position after a reload or recreation.
        selectedPosition = position;
        operationItem(position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes mList directly, because showList builds the rows from mList in the
        // same order.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.forum_popupmenu_detail:
                showDetail(info.position);
                break;
            case R.id.forum_popupmenu_music:
                mActivity.music(mList.get(info.position).get("music"));
                break;
            case R.id.forum_popupmenu_reply_this:
                // The quote joins the post's floor and authorName into the reply_this string, and
                // position picks the post whose pid the reply targets.
                replyThread(getString(R.string.reply_this, mList.get(info.position).get("floor") + mList.get(info.position).get("authorName")), info.position);
                break;
            case R.id.forum_popupmenu_authorthread:
                // Opens another poet view for the same thread, filtered by this author; the bundle
                // uses the "authorId" and "url" keys that onCreate reads from "data".
                Bundle bundle = new Bundle();
                bundle.putString("authorId", mList.get(info.position).get("authorId"));
                bundle.putString("url", mUrl);

                mActivity.skipInterface(ForumActivity.ShowType.TYPE_POET, mFid, getString(R.string.title_activity_forum_author_thread, mList.get(info.position).get("authorName")), bundle);
                break;
            case R.id.forum_popupmenu_authordisplay:
                // The "type" value, "thread" here and "reply" below, tells the author view which
                // list to show for the given authorId.
                bundle = new Bundle();
                bundle.putString("type", "thread");
                mActivity.skipInterface(ForumActivity.ShowType.TYPE_AUTHOR_DISPLAY, mList.get(info.position).get("authorId"), getString(R.string.title_activity_forum_author_display, mList.get(info.position).get("authorName")), bundle);
                break;
            case R.id.forum_popupmenu_authorreply:
                bundle = new Bundle();
                bundle.putString("type", "reply");
                mActivity.skipInterface(ForumActivity.ShowType.TYPE_AUTHOR_DISPLAY, mList.get(info.position).get("authorId"), getString(R.string.title_activity_forum_author_display, mList.get(info.position).get("authorName")), bundle);
                break;
            case R.id.forum_popupmenu_reply:
                replyThread("", info.position);
                break;
            case R.id.forum_popupmenu_copy:
                ToolUtil.copyToClipboard(getActivity(), mList.get(info.position).get("text"), getString(R.string.copy_forum_success), getString(R.string.copy_forum_fail));
                break;
            case R.id.forum_popupmenu_copyurl:
                // Copy, share and browser each stop with a toast when mUrl is empty; the menu
                // hides share and browser in that case, but not copy.
                if (mUrl == null || mUrl.equals("")) {
                    Toast.makeText(getActivity(), R.string.forum_thread_address_empty, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    ToolUtil.copyToClipboard(getActivity(), mUrl, getString(R.string.copy_forum_address_success), getString(R.string.copy_forum_address_fail));
                }
                break;
            case R.id.forum_popupmenu_share:
                if (mUrl == null || mUrl.equals("")) {
                    Toast.makeText(getActivity(), R.string.forum_thread_address_empty, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    ToolUtil.showShare(getActivity(), mTitle, mTitle, mUrl);
                }
                break;
            case R.id.forum_popupmenu_browser:
                if (mUrl == null || mUrl.equals("")) {
                    Toast.makeText(getActivity(), R.string.forum_thread_address_empty, Toast.LENGTH_SHORT).show();
                    return true;
                } else {
                    // Opens mUrl directly with ACTION_VIEW, without the chooser and exception
                    // handling that link() adds.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
                    getActivity().startActivity(intent);
                }
                break;
            case R.id.forum_popupmenu_link:
                // Shows the link, opens it directly, or offers a choice, depending on the post's
                // link_count.
                handleMenu(TYPE_LINK, info.position);
                break;
        }
        // Returns true for every item, including ids not handled above.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = new MenuInflater(getActivity());
        menuInflater.inflate(R.menu.forum_popupmenu_click, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The play entry is hidden when the post has no "music" value.
        String music = mList.get(info.position).get("music");
        if (music == null || music.equals("")) {
            menu.findItem(R.id.forum_popupmenu_music).setVisible(false);
        }

        if (mUrl == null || mUrl.equals("")) {
            menu.findItem(R.id.forum_popupmenu_share).setVisible(false);
            menu.findItem(R.id.forum_popupmenu_browser).setVisible(false);
        }

        // A missing or non-numeric link_count ends in the empty catch, for example null makes
        // Integer.valueOf throw, so the count stays 0 and the link entry is hidden.
        int link_count = 0;
        try {
            link_count = Integer.valueOf(mList.get(info.position).get("link_count"));
        } catch (Exception e) {

        }
        if (link_count < 1) {
            menu.findItem(R.id.forum_popupmenu_link).setVisible(false);
        }
        menu.setHeaderTitle(R.string.forum_popupmenu_operation);
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case; null, "1" or "yes" give false,
     * e.g. "TRUE" returns true.
     */
    private boolean checkBoolean(HashMap<String, String> maps, String key) {
        boolean result = false;
        try {
            result = Boolean.valueOf(maps.get(key));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Click on the item processing
     *
     * @param position location
     */
    private void operationItem(int position) {
        // Priority: audio-capable posts go to mActivity.audio with the whole list and position,
        // then a non-empty "music" value is played, and otherwise the detail view opens.
        HashMap<String, String> map = mList.get(position);
        if (checkBoolean(map, "isaudio")) {
            //Supports audio playing
            mActivity.audio(mList, position);
        } else {
            String music = map.get("music");
            if (music != null && !music.equals("")) {
                mActivity.music(music);
            } else {
                showDetail(position);
            }
        }
    }

    /**
     * Show the floor detail
     *
     * @param position location
     */
    private void showDetail(int position) {
        if (mActivity == null) {
            return;
        }

        // Every entry of the post map is copied into the bundle, so the detail view gets the same
        // keys, with pid also passed as its identifier.
        HashMap<String, String> map = mList.get(position);
        Bundle args = new Bundle();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            args.putString(key, map.get(key));
        }
        mActivity.skipInterface(ForumActivity.ShowType.TYPE_DETAIL, mList.get(position)
                .get("pid"), getString(R.string.title_activity_forum_detail), args);
    }

    @Override
    public void onClick(View v) {
        // The reply button replies to the thread with an empty quote and position 0.
        switch (v.getId()) {
            case R.id.forum_button_reply:
                replyThread("", 0);
                break;
            case R.id.pager_button_page:
                if (mPageList == null || mPageList.isEmpty()) {
                    Toast.makeText(mActivity, getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
                } else {
                    showPageDialog();
                }
                break;
        }
    }

    @Override
    public void refreshData() {
        getData();
    }

    /**
     * To get the data
     */
    public void getData() {
        //Before start the connection
        if (mListView != null) {
            // The connecting state is shown even when a request is already pending and no new one
            // is started.
            ToolUtil.connectListView(mActivity, mListView);
        }

        //Judge whether in the connection
        if (connection) {
            //In connection
        } else {
            //Set up the connection mark
            connection = true;

            // Runs once per request; every return path resets connection so that the next getData
            // can start.
            Module2.ResultListener resultListener = new Module2.ResultListener() {
                @Override
                public void onFinish(int Response, String Result) {
                    //Check that the Activity alive
                    if (mActivity == null) {//Inactive
                        // Host detached while loading: the result is dropped and mList stays
                        // unchanged.
                        connection = false;
                        return;
                    }
                    //Determine the connection results
                    if (Response != 0) {
                        //Connection failed
                        Toast.makeText(mActivity, Result, Toast.LENGTH_SHORT).show();
                        //Set the list to show failure
                        if (mListView != null) {
                            ToolUtil.showErrorListView(mActivity, mListView, Result);
                        }
                        connection = false;
                        return;
                    }
                    //Check the forum object
                    if (mActivity.forum == null) {
                        //Forum object not exist
                        Toast.makeText(mActivity, "论坛对象为空", Toast.LENGTH_SHORT).show();
                        //Set the list to show failure
                        if (mListView != null) {
                            ToolUtil.showErrorListView(mActivity, mListView, "论坛对象为空");
                        }
                        connection = false;
                        return;
                    }
                    //Get a thread list
                    mList = mActivity.forum.getPoetList();
                    // On an empty or null result mList keeps that value, so replies are refused
                    // and the page list is not refreshed.
                    if (mList != null && !mList.isEmpty()) {
                        //display
                        if (mListView != null) {
                            showList();
                        }
                    } else {
                        //Empty list
                        Toast.makeText(mActivity, getString(R.string.poet_empty), Toast.LENGTH_SHORT).show();
                        //Set the list to show failure
                        if (mListView != null) {
                            ToolUtil.showErrorListView(mActivity, mListView, getString(R.string.poet_empty));
                        }
                        connection = false;
                        return;
                    }
                    // Reset before the page list is read; the pager is updated only when its view
                    // exists.
                    connection = false;

                    //Get the page list
                    mPageList = mActivity.forum.getPageList();
                    //Judge whether empty
                    if (pageArea != null) {
                        if (mPageList == null || mPageList.isEmpty()) {
                            pageArea.setVisibility(View.GONE);
                        } else {
                            pageArea.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            // The forum object is created on first use, and the listener reads results back from
            // the same object.
            if (mActivity.forum == null) {
                mActivity.initialForum();
            }
            // A non-empty author filter selects authorThread; both calls pass pageId, which is
            // empty until a page is chosen.
            if (mAuthor != null && !mAuthor.equals("")) {
                mActivity.forum.authorThread(mActivity, mFid, mAuthor, pageId, resultListener);
            } else {
                mActivity.forum.viewThread(mActivity, mFid, pageId, resultListener);
            }
        }
    }

    /**
     * Display the Thread list
     */
    private void showList() {
        // Row i shows mList.get(i)'s "text", keeping row and list indexes equal for all handlers.
        String[] listValues = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            listValues[i] = mList.get(i).get("text");
        }
        ToolUtil.showListView(mActivity, mListView, listValues);
        // Scrolls to the remembered row; it is 0 unless a click or a restored state set it.
        mListView.setSelection(selectedPosition);
        final View view = mListView.getChildAt(0);
        //After 0.1 seconds send a hover accessibility event to the first visible item
        if (view != null) {
            // After 100 ms a hover-enter accessibility event goes to the first visible row, on API
            // 14 and newer only.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 14) {
                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                }
            }, 100);
        }
    }

    /**
     * Page selection dialog
     */
    private void showPageDialog() {
        if (mPageList == null || mPageList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
        } else {
            // Dialog entries use each page's "name"; the chosen index maps back to the same
            // mPageList entry.
            String[] items = new String[mPageList.size()];
            for (int i = 0; i < mPageList.size(); i++) {
                items[i] = mPageList.get(i).get("name");
            }
            // Position is not used for page choices, so 0 is passed.
            showDialogList(getString(R.string.dialog_title_page), items, TYPE_PAGE, 0);
        }
    }

    /**
     * Reply
     */
    public void replyThread(String quote, int position) {
        // Needs both the forum object, for its address, and a loaded list, for the target pid.
        if (mActivity == null || mActivity.forum == null) {
            Toast.makeText(getActivity(), "缺少数据无法回帖。", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mList == null || mList.isEmpty()) {
            Toast.makeText(getActivity(), "还没有帖子列表，请稍后在点击回复按钮", Toast.LENGTH_SHORT).show();
            return;
        }

        // The reply button passes position 0, so a plain reply uses the "pid" of the first post in
        // the list. The result with REQUEST_CODE_EDIT goes to the host activity, because it starts
        // the activity itself.
        getActivity().startActivityForResult(ForumEditActivity.newIntent(getActivity(), mActivity.forum.getForumAddress(), mFid, mList.get(position).get("pid"), quote, "", ForumEditActivity.OperationType.TYPE_REPLY, mActivity.isSupportAudio), ForumActivity.REQUEST_CODE_EDIT);
        // Called after the editor has been launched.
        mActivity.pause();
    }

    /**
     * Open the link
     */
    private void link(String link) {
        // An empty or null address only shows a toast.
        if (link == null || link.equals("")) {
            Toast.makeText(mActivity, getString(R.string.forum_link_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent linkIntent = new Intent(Intent.ACTION_VIEW);
        linkIntent.setData(Uri.parse(link));
        try {
            // A chooser lets the user pick an app; if starting it throws, a toast reports it and
            // the fragment carries on.
            startActivity(Intent.createChooser(linkIntent, getString(R.string.choice_browser)));
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(mActivity, R.string.link_not_open, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Displays a list of selection boxes
     *
     * @param title    Title
     * @param items    List items
     * @param type     type of operation
     * @param position position
     */
    private void showDialogList(String title, String[] items, final String type, final int position) {
        // which is the 0-based index into items: for pages it selects mPageList, for music and
        // links it is the key suffix, e.g. which 2 reads "link_href_2".
        DialogUtil.showDialog(getActivity(), title, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (type.equals(TYPE_PAGE)) {
                    pageId = mPageList.get(which).get("url");
                    getData();
                } else if (type.equals(TYPE_MUSIC)) {
                    mActivity.music(mList.get(position).get("music_" + which));
                } else if (type.equals(TYPE_LINK)) {
                    link(mList.get(position).get("link_href_" + which));
                }
            }
        });
    }

    /**
     * Handle the link or music menu item of a post
     */
    private void handleMenu(String type, int position) {
        // Links read labels from "link_name_i" and targets from "link_href_i"; music uses
        // "music_i" for both label and playback.
        String namePrefix = type.equals(TYPE_LINK) ? type + "_name_" : type + "_";
        // The count comes from "link_count" or "music_count" on the post.
        int item_count = Integer.valueOf(mList.get(position).get(type + "_count"));
        if (item_count <= 0) {
            Toast.makeText(mActivity, getString(R.string.no_about_data), Toast.LENGTH_SHORT).show();
        } else if (item_count == 1) {
            if (type.equals(TYPE_LINK)) {
                link(mList.get(position).get(type + "_href_" + 0));
            } else if (type.equals(TYPE_MUSIC)) {
                mActivity.music(mList.get(position).get(namePrefix + 0));
            }
        } else {
            // Labels are numbered from 1 while keys start at 0: with 3 links the dialog shows "1.
            // …" to "3. …", and choosing "2. …" gives which 1 and opens "link_href_1".
            String[] items = new String[item_count];
            for (int i = 0; i < item_count; i++) {
                items[i] = (i + 1) + ". " + mList.get(position).get(namePrefix + i);
            }
            showDialogList(getString(R.string.please_select), items, type, position);
        }
    }
}
