/*
 * Shows one level of a music media tree from MediaService as a paged, tappable list, and offers
 * search, favorites, history, local music, download and playlist actions around it. onStart
 * connects a MediaBrowser. onConnected calls getData, which subscribes to the current id with a
 * page number or page id appended. onChildrenLoaded then either replaces listData or appends the
 * next page to it. The first item of each loaded batch carries the paging extras ("pageList",
 * "pageInfo") that set the now and total counters and whether the pager bar is shown. Tapping a
 * browsable row asks MusicActivity1 to open a nested list; tapping a playable row hands the whole
 * list to the service and plays that item.
 */
package com.galdevia.android.secretary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DownloadActivity;
import com.galdevia.android.secretary.activity.LocalMusicActivity;
import com.galdevia.android.secretary.activity.LoginActivity;
import com.galdevia.android.secretary.activity.MusicActivity1;
import com.galdevia.android.secretary.activity.MusicFavoriteActivity1;
import com.galdevia.android.secretary.activity.PlayActivity1;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.list.DataItem;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.MusicFavorite;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.RefreshListener;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment that lists the children of one media id, given by the "id" argument, and reloads them
 * when refreshData is called through FragmentGetData. The same instance receives button clicks
 * through onClick.
 */
public class MusicListModeFragment extends Fragment implements FragmentGetData, View.OnClickListener {
    //搜到的数据列表
    private ArrayList<MediaBrowser.MediaItem> listData;
    /**
     * Media id that is subscribed to. getData sets it to a default root value when it is null or
     * empty, and onActivityResult can replace it with a search id.
     */
    private String mId;
    private String mTitle;
    //翻页
    private String page;
    //页码列表
    private String[] pageList;
    /**
     * Bar holding the page-turn and page-jump buttons. It starts hidden and is shown only when a
     * loaded batch has a non-empty pageList.
     */
    private View pager;
    //代表当前正在显示的页码
    private int now = 0;
    //代表最后一页的编号
    private int total = 0;
    //显示列表
    private ListView listView;
    //listview 适配器
    private BaseAdapter adapter;


    //用于返回搜索关键字的请求码
    private static final int SEARCH_REQUEST = 103;
    /**
     * Permissions checked before downloading a song or opening local music. onCreate adds the
     * external-storage write permission to it.
     */
    private List<String> permissions = new ArrayList<>();
    /********************************************************************************************************************************
     * 生命周期
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("getdata", "oncreate method" + mTitle);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Built here, but connected only in onStart and disconnected in onStop. The connection
        // callback field is already initialised because field initialisers run when the object is
        // constructed, before onCreate is called.
        mMediaBrowser = new MediaBrowser(getActivity(),
                new ComponentName(getActivity(), MediaService.class),
                mConnectionCallback,
                null);
        // Without arguments, mId stays null and getData later falls back to the default root id;
        // mTitle stays null, so onStart leaves the activity title unchanged.
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mTitle = getArguments().getString("title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("getdata", "onsaveddata method" + mTitle);
    }

    /**
     * Inflates the list screen and wires every button to onClick. It also sets up the item-tap
     * handler and the pull-to-load-more listener; no data is requested here, because loading waits
     * for the browser connection.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("getdata", "oncreateview method" + mTitle);
        View view = inflater.inflate(R.layout.fragment_music_list_mode, container, false);
        // The search button is hidden at the root, but its click listener is still attached below.
        if (MediaIdHelper.isRootId(mId)) {
            //此时的id为刚开始界面的id，所以无法搜索，隐藏搜索按钮
            view.findViewById(R.id.button_search).setVisibility(View.GONE);
        }
        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.music_button_favourite).setOnClickListener(this);
        view.findViewById(R.id.music_button_local).setOnClickListener(this);
        view.findViewById(R.id.music_button_history).setOnClickListener(this);

        //初始化翻页按钮的监听器
        pager = view.findViewById(R.id.pager);
        view.findViewById(R.id.pager_button_turn).setOnClickListener(this);
        view.findViewById(R.id.pager_button_jump).setOnClickListener(this);
        // Hidden until onChildrenLoaded finds a non-empty pageList in the first loaded item.
        pager.setVisibility(View.GONE);

        // ToolUtil.initialListView prepares the list before any adapter exists. showListData later
        // sets the adapter.
        listView = (ListView) view.findViewById(R.id.list_view);
        ToolUtil.initialListView(getActivity(), listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap when no data is loaded, or on a position past the end of listData, is
                // treated as a request to reload rather than as an item selection.
                if (listData == null || position >= listData.size()) {
                    getData();
                    return;
                }
                Log.i("musiclistitem", "position:" + position + " size:" + listData.size());
                MediaBrowser.MediaItem item = listData.get(position);
                // Browsable rows open a nested list through MusicActivity1, with the item's media
                // id and title. Inside any other activity the tap does nothing.
                if (item.isBrowsable()) {
                    //if the item is browsable
                    Log.i("musiclistitem", "This Item is browsable");
                    if(getActivity() instanceof MusicActivity1) {
                        ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, item.getMediaId(), item.getDescription().getTitle().toString(), "");
                    }

                } else if (item.isPlayable()) {
                    //if the item is playable
                    Log.i("musiclistitem", "This Item is playable");
                    // An error item marked by MediaIdHelper acts as a retry button, so tapping it
                    // reloads instead of playing.
                    if (MediaIdHelper.isErrorItem(item)) {//refresh
                        getData();
                    } else {
                        //将当前列表写入service中再播放
                        MediaService.addCurrentList(listData);
                        // The service receives the full current list first, so playback of this id
                        // has the rest of the list to continue through. The media controller used
                        // here is the one onConnected installs on the activity.
                        getActivity().getMediaController().getTransportControls().playFromMediaId(item.getMediaId(), null);
                    }
                }
            }
        });
        // Pull-to-refresh loads the next page. For example, with now=2 and total=5, now becomes 3
        // and page becomes "3". pageValue is cleared so getData appends a page number rather than
        // a page id.
        ToolUtil.setListViewRefresh(listView, new RefreshListener() {
            @Override
            public void refresh() {
                // Nothing is loaded on an empty list, because the first page has to come from a
                // normal load.
                if (listData != null && !listData.isEmpty()) {
                    now += 1;
                    // With now=5 and total=5 the increment gives 6, which exceeds total, so no
                    // request is made. If an append later fails or comes back empty,
                    // onChildrenLoaded undoes this increment.
                    if (now > total) {
                        return;
                    }
                    page = String.valueOf(now);
                    pageValue = "";
                    getData();
                }
            }
        });
        return view;
    }

    /**
     * Connects the browser each time the fragment becomes visible. onConnected then either loads
     * data or redisplays the data already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i("getdata", "onstart method" + mTitle);
        mMediaBrowser.connect();

        // Sets the activity title only when mTitle is non-empty and differs from the current
        // title.
        if (mTitle != null && !mTitle.equals("") && !getActivity().getTitle().equals(mTitle)) {
            getActivity().setTitle(mTitle);
        }
    }

    /**
     * Disconnects the browser, pairing with the connect in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("getdata", "onstop method" + mTitle);
        mMediaBrowser.disconnect();
    }

    // 创建长按菜单
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu header uses the title of the long-pressed row. The menu is only reachable after
        // onChildrenLoaded has registered the list for context menus, which happens only for
        // playable content.
        MenuInflater inflater = new MenuInflater(getActivity().getApplicationContext());
        inflater.inflate(R.menu.musiclistview, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(listData.get(info.position).getDescription().getTitle());
    }

    // 长按菜单项响应函数
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 获取当前被选中的item信息
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // The item is taken by the menu's adapter position, so listData must still match the list
        // that was long-pressed.
        final MediaBrowser.MediaItem data = listData.get(info.position);
        switch (item.getItemId()) {
            case R.id.musicListView_menu_downloadall:
                downloadall();
                break;
            case R.id.musicListView_menu_lyrics:
                // Lyrics are looked up from the item's title plus the "webId" and "lrcId" extras.
                PlayActivity1.lyrics(getActivity(), data.getDescription().getTitle().toString(), data.getDescription().getExtras().getString("webId"), data.getDescription().getExtras().getString("lrcId"));
                break;
            case R.id.musicListView_menu_download:
                // When write permission is missing, the download runs only after it is granted; a
                // denial shows a toast.
                if (!ToolUtil.hasPermission(getActivity(), permissions)) {
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            download(data);
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    download(data);
                }
                break;
            case R.id.musicListView_menu_favorite:
                // Favorites and playlists need a logged-in user; otherwise the login screen is
                // opened and the action is not retried.
                if (MineApp.user.isLogin()) {
                    addFavorite(data);
                } else {
                    startActivity(LoginActivity.newIntent(getActivity()));
                }
                break;
            case R.id.musicListView_menu_playlist:
                if (MineApp.user.isLogin()) {
                    // Copies the song's identifying extras into a map keyed by the metadata
                    // constants and plain names. progress is set to "0", and the map is passed to
                    // MusicFavoriteActivity1.addPlaylist.
                    HashMap<String, String> song = new HashMap<>();
                    song.put("webId", data.getDescription().getExtras().getString("webId"));
                    song.put(MediaMetadata.METADATA_KEY_ALBUM, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM));
                    song.put("albumId", data.getDescription().getExtras().getString("albumId"));
                    song.put(MediaMetadata.METADATA_KEY_AUTHOR, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR));
                    song.put("authorId", data.getDescription().getExtras().getString("authorId"));
                    song.put(MediaMetadata.METADATA_KEY_TITLE, data.getDescription().getTitle().toString());
                    song.put("songId", data.getDescription().getExtras().getString("songId"));
                    song.put("lrcId", data.getDescription().getExtras().getString("lrcId"));
                    // Progress starts at "0" for a newly added playlist entry.
                    song.put("progress", "0");
                    MusicFavoriteActivity1.addPlaylist(getActivity(), song);
                } else {
                    startActivity(LoginActivity.newIntent(getActivity()));
                }
                break;
            case R.id.musicListView_menu_browser:
                // Opens the item's "requrl" extra in any app that handles ACTION_VIEW. An empty or
                // missing url shows a toast instead.
                String url = data.getDescription().getExtras().getString("requrl");
                if (url != null && !url.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.music_require_url_empty), Toast.LENGTH_SHORT).show();
                    return true;
                }
                break;
            case R.id.musicListView_menu_album:
                String albumId = data.getDescription().getExtras().getString("albumId");
                if (albumId != null && !albumId.equals("")) {
                    if(getActivity() instanceof MusicActivity1) {
                        // Builds a child id with method "album", the album id and the item's
                        // webId. That id opens a nested list titled with the album name. The
                        // author case below does the same with method "author" and the author id.
                        String id = MediaIdHelper.generateChildId("~~music~~", "album", albumId, data.getDescription().getExtras().getString("webId"));
                        ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, id, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM), "");
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.ALBUM_ID_EMPY), Toast.LENGTH_SHORT).show();
                    return true;
                }

                break;
            case R.id.musicListView_menu_author:
                String authorId = data.getDescription().getExtras().getString("authorId");
                if (authorId != null && !authorId.equals("")) {
                    if(getActivity() instanceof MusicActivity1) {
                        String id = MediaIdHelper.generateChildId("~~music~~", "author", authorId, data.getDescription().getExtras().getString("webId"));
                        ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, id, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR), "");
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.author_id_empty), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return true;
    }

    /**
     * Handles the keyword returned by SearchActivity, which was started with SEARCH_REQUEST from
     * onClick. Results with other request codes, or a cancelled search, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SEARCH_REQUEST && resultCode == Activity.RESULT_OK) {
            //获取搜索的关键字
            String keyword = SearchActivity.getKeyword(data);
            // When this list already shows search results, the search is redone in place. mId is
            // rebuilt with the new keyword and the same web value, and refreshData reloads from
            // page one.
            if ("search".equals(MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_METHOD))) {
                mId = MediaIdHelper.generateChildId("~~music~~", "search", keyword, MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_WEB));
                mTitle = getString(R.string.search_button_search) + keyword;
                getActivity().setTitle(mTitle);
                refreshData();
            } else {
                if(getActivity() instanceof MusicActivity1) {
                    // From a non-search list, a new list is opened for the keyword. The web value
                    // comes from the first loaded item, or is "" when nothing is loaded.
                    String webId = listData == null || listData.isEmpty() ? "" : listData.get(0).getDescription().getExtras().getString("webId");
                    ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, MediaIdHelper.generateChildId("~~music~~", "search", keyword, webId), getString(R.string.search_button_search) + keyword, "");
                }
            }
        }
    }

    /**
     * Reloads the current id from the start. Clearing listData makes onChildrenLoaded take its
     * replace branch instead of appending.
     */
    @Override
    public void refreshData() {
        if (listData != null) {
            listData.clear();
        }
        ToolUtil.connectListView(getActivity(), listView);
        // Resetting the counters and the page choice makes the next load start over from the first page state.
        now = 0;
        total = 0;
        page = "";
        pageValue = "";
        getData();
    }

    /********************************************************************************************************************************
     * 订阅回调
     * 订阅数据后会调用 onChildrenLoaded 方法，在其中获取数据更新界面
     */
    private MediaBrowser mMediaBrowser;
    /**
     * Receives each subscribed batch and branches on the list already held. When listData is null,
     * empty or holds an error, the batch replaces it; otherwise the batch is a following page and
     * is appended.
     */
    private MediaBrowser.SubscriptionCallback mSubscriptionCallback = new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
            //此处返回的两种状态为成功获取数据和获取数据失败 listdata中第一个元素为Last error item
            Log.i("getdata", "onchildren load  method" + mTitle);
            Log.i("getdata", "listdata size" + (listData == null ? "null" : listData.size()) + " children size"
                    + (children == null ? "null" : children.size()) + " " + "error is " + MediaIdHelper.isErrorMessage(children));
            // The replace branch covers the first load, a reload after refreshData, turnPage or
            // jumpPage (each clears listData first), and a retry after an error list.
            if (listData == null || listData.isEmpty() || MediaIdHelper.isErrorMessage(listData)) {
                //在listdata为空或者listdata中有error的状态须需要处理
                Log.i("getdata", "onchildren load  method listdata为空或者有错误");
                // An empty result clears the list and disables the context menu. It hides the
                // pager and resets both counters to 0, so a later pull-to-refresh will not try to
                // load more.
                if (listIsEmpty(children)) {
                    Log.i("getdata", "onchildren load  method children list is empty");
                    ToolUtil.showListView(getActivity(), listView, getString(R.string.musicList_empty) + getString(R.string.click_refresh));
                    Toast.makeText(getActivity(), getString(R.string.musicList_empty), Toast.LENGTH_SHORT).show();
                    if (listData != null) {
                        listData.clear();
                    }
                    unregisterForContextMenu(listView);
                    pager.setVisibility(View.GONE);
                    now = 0;
                    total = 0;
                } else {
                    Log.i("getdata", "onchildren load  method children list not empty");
                    // An error batch is stored as listData itself, so the next successful load
                    // also takes the replace branch. The early return skips the unsubscribe at the
                    // end of this callback.
                    if (MediaIdHelper.isErrorMessage(children)) {//children 中的第一个元素是错误信息
                        Log.i("getdata", "onchildren load  method children list error");
                        ToolUtil.showListView(getActivity(), listView, MediaIdHelper.getErrorMessage(children) + getString(R.string.click_refresh));
                        // The cast assumes the service delivers the children as an ArrayList; any
                        // other List type would throw ClassCastException here.
                        listData = (ArrayList<MediaBrowser.MediaItem>) children;
                        Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                        unregisterForContextMenu(listView);
                        pager.setVisibility(View.GONE);
                        now = 0;
                        total = 0;
                        return;
                    } else {
                        //get数据成功
                        listData = (ArrayList<MediaBrowser.MediaItem>) children;
                        // Paging data is read only from the first item of the batch, so the
                        // service must put "pageList" and "pageInfo" on that item.
                        pageList = listData.get(0).getDescription().getExtras().getStringArray("pageList");
                        if (pageList == null || pageList.length == 0) {
                            pager.setVisibility(View.GONE);
                        } else {
                            pager.setVisibility(View.VISIBLE);
                        }
                        // MediaIdHelper splits pageInfo into the current page (getPageName) and
                        // the last page (getPageId). Both parts must be integer text, because
                        // Integer.parseInt throws otherwise.
                        String pageInfo = listData.get(0).getDescription().getExtras().getString("pageInfo");
                        if (pageInfo != null && !pageInfo.equals("")) {
                            now = Integer.parseInt(MediaIdHelper.getPageName(pageInfo));
                            total = Integer.parseInt(MediaIdHelper.getPageId(pageInfo));
                        } else {
                            now = 0;
                            total = 0;
                        }
                        // Only the first item decides whether long-press menus are enabled for the
                        // whole list.
                        if (listData.get(0).isBrowsable()) {
                            //可浏览的元素不需要上下文菜单
                            unregisterForContextMenu(listView);
                        } else {
                            registerForContextMenu(listView);
                        }
                        showListData();
                    }
                }
            } else {
                //将get到的数据添加在原数据之后
                //刚刚完成过注册，所以不需要再去注册上下文菜单
                Log.i("getdata", "onchildren load  method listdata is not empty");
                // In the append branch, an empty or error batch decrements now. This undoes the
                // increment from the pull-to-refresh listener, so the same page is requested again
                // next time.
                if (listIsEmpty(children)) {
                    Log.i("getdata", "onchildren load  method children is  empty");
                    //页数减一
                    now -= 1;
                    return;
                }
                if (MediaIdHelper.isErrorMessage(children)) {
                    Log.i("getdata", "onchildren load  method children is error");
                    now -= 1;
                    return;
                }
                // A later page can update now and total from its own first item. When it has no
                // pageInfo, the counters keep the value the refresh listener set.
                ArrayList<MediaBrowser.MediaItem> temChildren = (ArrayList<MediaBrowser.MediaItem>) children;
                //获取这组数据中最新的pageInfo
                String pageInfo = temChildren.get(0).getDescription().getExtras().getString("pageInfo");
                if (pageInfo != null && !pageInfo.equals("")) {
                    now = Integer.parseInt(MediaIdHelper.getPageName(pageInfo));
                    total = Integer.parseInt(MediaIdHelper.getPageId(pageInfo));
                }

                // The adapter reads listData directly, so appending and then notifying shows the
                // new rows without building a new adapter.
                listData.addAll(temChildren);
                adapter.notifyDataSetChanged();
            }
            //注销之前订阅的id，防止获取不必要的数据
            mMediaBrowser.unsubscribe(parentId);
        }
    };

    //connection callback 需要在connect以后才会具备以下功能
    private MediaBrowser.ConnectionCallback mConnectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
            // A connection without a session token throws, instead of going on with no controller
            // to install.
            if (mMediaBrowser.getSessionToken() == null) {
                throw new IllegalArgumentException("No Session token");
            }
            // After a reconnect that already has data, such as a stop and start of the fragment,
            // the list is only rebound to a new adapter, not requested again.
            if (listData == null || listData.isEmpty()) {
                //if the data is not exist , try again to get data
                getData();
            } else {
                showListData();
            }
            // Installing the controller on the activity lets onItemClick reach transport controls
            // through getActivity().getMediaController().
            MediaController mediaController = new MediaController(getActivity(), mMediaBrowser.getSessionToken());
            getActivity().setMediaController(mediaController);
        }

        @Override
        public void onConnectionSuspended() {
            // Removes the controller while the connection is suspended. onConnected installs a new
            // one when the connection returns.
            getActivity().setMediaController(null);
        }

        @Override
        public void onConnectionFailed() {
        }
    };

    /********************************************************************************************************************************
     * inner method
     */
    public void getData() {
        Log.i("getdata", "getdata method" + mTitle);
        //mediabrowser 尚未创建时不获取数据
        if (mMediaBrowser == null) {
            return;
        }
        // With no id, the default root id is used, and it is stored back into mId for later calls.
        if (mId == null || mId.equals("")) {
            //default
            mId = "~~music~~";
        }
        String id = mId;
        // A page id chosen through turnPage takes precedence over a page number. For example,
        // pageValue "x" with page "3" appends only "x". refreshData clears both, so the base id is
        // used unchanged.
        if (pageValue != null && !pageValue.equals("")) {
            id = MediaIdHelper.mediaIdAddPageId(id, pageValue);
        } else if (page != null && !page.equals("")) {
            id = MediaIdHelper.mediaIdAddPageNumber(id, page);
        }

        //先unsubscribe再subscribe 订阅指定id的子元素
        mMediaBrowser.unsubscribe(id);
        // The unsubscribe just before this subscribe makes sure a new onChildrenLoaded callback is
        // delivered for this id, even when the same id was requested before.
        mMediaBrowser.subscribe(id, mSubscriptionCallback);
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        // The favourite and history buttons open the same activity, told apart by the boolean flag
        // (true for favourites, false for history).
        switch (v.getId()) {
            case R.id.music_button_favourite:
                startActivity(MusicFavoriteActivity1.newIntent(getActivity(), true));//最爱
                break;
            case R.id.music_button_history:
                startActivity(MusicFavoriteActivity1.newIntent(getActivity(), false));//历史
                break;
            case R.id.music_button_local:
                // Local music opens only once write permission is held or granted; a denial shows
                // a toast.
                if (!ToolUtil.hasPermission(getActivity(), permissions)) {
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Intent intent = LocalMusicActivity.newIntent(getActivity(), 0);//本地
                            startActivity(intent);
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    startActivity(LocalMusicActivity.newIntent(getActivity(), 0));
                }
                break;
            case R.id.button_search:
                //搜索
                Intent intent = SearchActivity.newIntent(getActivity(), "music");
                // The keyword comes back through onActivityResult, matched by SEARCH_REQUEST.
                startActivityForResult(intent, SEARCH_REQUEST);
                break;
            case R.id.pager_button_turn://根据page翻页
                turnPage();
                break;
            case R.id.pager_button_jump://跳转到指定页
                jumpPage();
                break;
            default:
                Toast.makeText(getActivity(), getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /********************************************************************************************************************************
     * 翻页
     */
    private String pageValue;

    /**
     * Shows the page names from pageList in a list dialog. A selection maps to the page id at the
     * same index, so getPageNames and getPageIds must return arrays in the same order. pageList
     * must be non-null here; the pager that calls this is shown only when pageList has entries.
     */
    private void turnPage() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This local pageValue shadows the field; the field is reached below through
                // MusicListModeFragment.this.
                String pageValue = MediaIdHelper.getPageIds(pageList)[which];
                if (pageValue == null || pageValue.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_page_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // Choosing the page that is already loaded only closes the dialog.
                    if (pageValue.equals(MusicListModeFragment.this.pageValue)) {
                        dialog.dismiss();
                        return;
                    }
                    // Setting pageValue and clearing page makes getData append the page id.
                    // Clearing listData makes onChildrenLoaded replace the list rather than append
                    // to it.
                    MusicListModeFragment.this.pageValue = pageValue;
                    page = "";
                    if (listData != null) {
                        listData.clear();
                    }
                    ToolUtil.connectListView(getActivity(), listView);
                    dialog.dismiss();
                    getData();
                }
            }
        };
        // With an empty pageList, a toast appears instead of the dialog.
        if (pageList.length != 0) {
            showListDialog(getString(R.string.dialog_title_page), MediaIdHelper.getPageNames((pageList)), listener);
        } else {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /********************************************************************************************************************************
     * 跳页
     */
    private void jumpPage() {
        // The throwaway LinearLayout only supplies layout parameters for inflation; attachToRoot
        // is false, so the view is not added to it.
        View jumpView = getLayoutInflater().inflate(R.layout.pager_jump, new LinearLayout(getActivity()), false);
        final EditText edit = (EditText) jumpView.findViewById(R.id.pager_edittext_jump);
        // The dialog message is formatted with the current page and the last page, for example
        // now=2 and total=5.
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_jump_page), getString(R.string.dialog_message_jump_page, now, total), jumpView, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String jumpString = edit.getText().toString();
                // Empty input closes nothing and loads nothing.
                if (jumpString == null || jumpString.equals("")) {
                    return;
                }
                int jumpNumber;
                int thisTotal;
                // total is already an int; valueOf only boxes it again. When the typed text is not
                // a number, both values fall back to 1.
                try {
                    jumpNumber = Integer.valueOf(jumpString);
                    thisTotal = Integer.valueOf(total);
                } catch (Exception ex) {
                    jumpNumber = 1;
                    thisTotal = 1;
                }
                // A page past total is refused. For example, "7" with total=5 shows an error
                // toast, while "3" loads page 3.
                if (jumpNumber > thisTotal) {
                    Toast.makeText(getActivity(), R.string.jump_page_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The typed text is used as the page number. Clearing pageValue makes getData
                    // use page, and clearing listData makes the result replace the list.
                    page = jumpString;
                    pageValue = "";
                    if (listData != null) {
                        listData.clear();
                    }
                    ToolUtil.connectListView(getActivity(), listView);
                    //重新获取数据
                    dialog.dismiss();
                    getData();
                }
            }
        });
    }

    /********************************************************************************************************************************
     * Implementation of ListView
     */
    private void showListDialog(String title, String[] list, DialogInterface.OnClickListener listener) {
        // The dialog is shown only while this fragment's activity is in the foreground.
        if (ToolUtil.isActivityForeground(getActivity(), getActivity().getClass().getName())) {
            DialogUtil.showDialog(getActivity(), title, list, listener);
        }
    }

    /**
     * generate download object
     */
    private HashMap<String, String> generateData(MediaBrowser.MediaItem item) {
        // Builds the map that DataItem.generateMusicData takes for a download. The item's extras
        // are copied under the download keys; for example, "songId" becomes "value" and the genre
        // metadata key becomes "webName". Extras missing from the item become null values.
        HashMap<String, String> data = new HashMap<>();
        data.put("web", item.getDescription().getExtras().getString("webId"));
        // Constant values: tag is "-1" and progress is "0".
        data.put("tag", "-1");//tag
        //album name
        data.put("albumName", item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM));
        //album id
        data.put("albumId", item.getDescription().getExtras().getString("albumId"));
        data.put("authorName", item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR));
        data.put("authorId", item.getDescription().getExtras().getString("authorId"));
        data.put("name", item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_TITLE));
        data.put("value", item.getDescription().getExtras().getString("songId"));//播放需要用到的ID
        data.put("lrcId", item.getDescription().getExtras().getString("lrcId"));
        data.put("progress", "0");
        //web name
        data.put("webName", item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_GENRE));
        return data;
    }

    /**
     * 弹出音质选择对话框，弹出时返回true
     *
     * @param isPlay true:播放
     */
    private boolean choiceRate(final MediaBrowser.MediaItem item, final boolean isPlay) {
        // The quality dialog is shown only when the "count" extra is present and non-empty; it
        // must then be integer text, or Integer.valueOf throws. A count below 1 returns false, so
        // the caller falls back to the default download.
        if (item != null && item.getDescription().getExtras().containsKey("count") && !item.getDescription().getExtras().getString("count").equals("")) {
            int count = Integer.valueOf(item.getDescription().getExtras().getString("count"));
            if (count < 1) {
                return false;
            } else {
                // The dialog labels come from "songRate0" up to "songRate" plus count-1. For
                // example, count "2" reads songRate0 and songRate1.
                String[] rateList = new String[count];
                for (int i = 0; i < count; i++) {
                    rateList[i] = item.getDescription().getExtras().getString("songRate" + i);
                }
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_choice_rate), rateList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isPlay) {//download
                            HashMap<String, String> data = generateData(item);
                            // The chosen index selects the matching "songId" extra. Picking index
                            // 1 downloads the id stored under "songId1" instead of the default
                            // "songId". When isPlay is true, the selection does nothing.
                            data.put("value", item.getDescription().getExtras().getString("songId" + which));
                            DownloadActivity.addDownloadItem(getActivity(), DataItem.generateMusicData(data));
                        }
                    }
                });

                // Returns true as soon as the dialog is shown, before the user picks anything.
                return true;
            }

        }
        return false;
    }

    /**
     * download all song to list
     */
    private void downloadall() {
        // Every loaded item in listData is converted with generateData and passed to
        // DownloadActivity, which opens with the whole batch.
        ArrayList<HashMap<String, String>> downloads = new ArrayList<>();
        for (MediaBrowser.MediaItem item : listData) {
            downloads.add(generateData(item));
        }
        Intent intent = DownloadActivity.newIntent(getActivity(), "music", downloads);
        startActivity(intent);
    }

    /**
     * A null list counts as empty, so onChildrenLoaded can test results without its own null
     * check.
     */
    private boolean listIsEmpty(List<MediaBrowser.MediaItem> children) {
        return children == null || children.isEmpty();
    }

    /**
     * Builds one display string per child, using the same rules as the adapter's getView. A
     * browsable child shows its title; a playable child shows title, singer, album and size, with
     * missing or empty values replaced by the "unknown" string.
     */
    private String[] stringArray(List<MediaBrowser.MediaItem> children) {
        String[] listString = new String[children.size()];
        for (int i = 0; i < children.size(); i++) {
            MediaBrowser.MediaItem item = children.get(i);
            if (item.isBrowsable()) {
                listString[i] = item.getDescription().getTitle().toString();
            } else {
                Bundle bundle = item.getDescription().getExtras();
                // getString with a default covers a missing key, and the equals("") test covers an
                // empty value. Both cases show "unknown".
                String singer = bundle.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown));
                String album = bundle.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown));
                String size = bundle.getString("songSize", getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString("songSize", getString(R.string.unknown));
                listString[i] = getString(R.string.music_chapter_item, item.getDescription().getTitle().toString(), singer, album, size);
            }
        }

        return listString;
    }

    /**
     * A null item is ignored. Otherwise the song is sent to MusicFavorite under the current user's
     * name, id and password, and the message from the result is shown as a toast.
     */
    private void addFavorite(MediaBrowser.MediaItem item) {
        if (item == null) {
            return;
        }
        String songName = item.getDescription().getTitle().toString();
        String songId = item.getDescription().getExtras().getString("songId");
        String authorName = item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR);
        String authorId = item.getDescription().getExtras().getString("authorId");
        String lrcId = item.getDescription().getExtras().getString("lrcId");

        // The setters write the same user values that the constructor already received.
        MusicFavorite favorite = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        favorite.setPassword(MineApp.user.getPassword());
        favorite.setUsername(MineApp.user.getUsername());
        favorite.setUserId(MineApp.user.getUserId());
        // The song is added with "0" in the second argument and String.valueOf(0) in the last; the
        // remaining arguments are the item's album, author, title, song and lyric ids.
        favorite.addSong(getActivity(), item.getDescription().getExtras().getString("webId"),
                "0",
                item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM),
                item.getDescription().getExtras().getString("albumId"),
                authorName,
                authorId,
                songName, songId, lrcId, String.valueOf(0), new Module2.ResultListener() {
                    @Override
                    public void onFinish(int code, String msg) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Builds a new adapter that reads listData on each call, so it always reflects the field's
     * current contents. That includes rows added later by the append branch.
     */
    private void showListData() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return listData.size();
            }

            @Override
            public Object getItem(int position) {
                return listData.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is inflated fresh from the platform single-line layout, and convertView
                // is not reused.
                View view = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_1, parent, false);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                MediaBrowser.MediaItem item = listData.get(position);
                if (item.isBrowsable()) {
                    text.setText(item.getDescription().getTitle().toString());
                } else {
                    Bundle bundle = item.getDescription().getExtras();
                    // Rows whose extras Bundle is null show "unknown" for singer, album and size
                    // instead of failing.
                    String singer = getString(R.string.unknown), album = getString(R.string.unknown), size = getString(R.string.unknown);
                    if (bundle != null) {
                        singer = bundle.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown));
                        album = bundle.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown));
                        size = bundle.getString("songSize", getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString("songSize", getString(R.string.unknown));
                    }
                    text.setText(getString(R.string.music_chapter_item, item.getDescription().getTitle().toString(), singer, album, size));
                }
                return view;
            }
        };
        // Enables the list, which may have been left disabled while it showed a loading or message
        // state.
        listView.setAdapter(adapter);
        listView.setEnabled(true);
    }

    /**
     * Uses the quality dialog when the item offers several rates. Without a "count" extra, or when
     * choiceRate returns false, the default "songId" is queued directly.
     */
    private void download(MediaBrowser.MediaItem item) {
        // The extras Bundle must exist here, since this line calls containsKey on it without a
        // null check.
        if (item.getDescription().getExtras().containsKey("count") && !item.getDescription().getExtras().getString("count").equals("")) {
            if (!choiceRate(item, false)) {
                DownloadActivity.addDownloadItem(getActivity(), DataItem.generateMusicData(generateData(item)));
            }
        } else {
            DownloadActivity.addDownloadItem(getActivity(), DataItem.generateMusicData(generateData(item)));
        }
    }
}
