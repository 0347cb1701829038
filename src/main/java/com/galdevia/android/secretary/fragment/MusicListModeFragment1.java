/*
 * Browses a media tree served by MediaService through a MediaBrowser, shows one level at a time as
 * a text list, and lets the user open child nodes, start playback, page through results, search,
 * and act on songs through a context menu. onCreate builds the browser and reads the node id and
 * title; onStart connects it, and onConnected installs a MediaController on the activity and calls
 * getData. getData adds the current paging choice to the node id and subscribes; onChildrenLoaded
 * stores the children in listData, shows or hides the pager, and turns the context menu on or off.
 * The click handlers, the paging dialogs and the search result change mId, page or pageValue and
 * then call getData again.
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Works inside a host activity: navigation to child, album, author and search nodes goes through
 * MusicActivity1.skipInterface, and with any other host those steps do nothing. refreshData from
 * FragmentGetData reloads the current node.
 */
public class MusicListModeFragment1 extends Fragment implements FragmentGetData, View.OnClickListener {
    /**
     * Children from the last load, indexed the same way as the rows shown. It is null until the
     * first load, cleared on an empty result, and also holds the items of an error result.
     */
    private ArrayList<MediaBrowser.MediaItem> listData;
    private ListView listView;
    private MediaBrowser mMediaBrowser;
    /**
     * Node id to browse. getData replaces a null or empty id with the root "~~music~~", and a
     * search result can replace it.
     */
    private String mId;
    private String mTitle;
    /**
     * Page number typed in the jump dialog. getData uses it only when pageValue is empty, and each
     * of the two paging setters clears the other field.
     */
    private String page;
    private String pageValue;
    /**
     * Encoded page entries taken from the first child's "pageList" extra. MediaIdHelper.getPageIds
     * and getPageNames split it into matching ids and labels.
     */
    private String[] pageList;
    private View pager; //分页器
    /**
     * Storage write permission, checked before a download or before opening local music.
     */
    private List<String> permissions = new ArrayList<>();
    /**
     * Request code for the search activity, matched in onActivityResult.
     */
    private static final int SEARCH_REQUEST = 103;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Field initializers run before onCreate, so mConnectionCallback is already set when it is
        // passed here. The browser is only built here; onStart connects it.
        mMediaBrowser = new MediaBrowser (getActivity(), new ComponentName(getActivity(), MediaService.class), mConnectionCallback, null);

        // Without arguments mId stays null, so getData falls back to the root id.
        if (getArguments() != null) {
            mId = getArguments().getString("id");
            mTitle = getArguments().getString("title");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list_mode, container, false);
        // The search button is hidden at the root node. Its click listener is still set below.
        if (MediaIdHelper.isRootId(mId)) {
            view.findViewById(R.id.button_search).setVisibility(View.GONE);
        }
        view.findViewById(R.id.button_search).setOnClickListener(this);

        view.findViewById(R.id.music_button_favourite).setOnClickListener(this);
        view.findViewById(R.id.music_button_local).setOnClickListener(this);
        view.findViewById(R.id.music_button_history).setOnClickListener(this);

        pager = view.findViewById(R.id.pager);
        view.findViewById(R.id.pager_button_turn).setOnClickListener(this);

        view.findViewById(R.id.pager_button_jump).setOnClickListener(this);

        // Stays hidden until a load returns a non-empty pageList.
        pager.setVisibility(View.GONE);

        listView = view.findViewById(R.id.list_view);
        ToolUtil.initialListView(getActivity(), listView);

        listView.setOnItemClickListener (new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the list is empty, listData is null or cleared, so tapping the placeholder
                // "click to refresh" row reaches this branch and reloads the node.
                if (listData == null || position >= listData.size()) {
                    getData();
                    return;
                }
                MediaBrowser.MediaItem mediaItem = listData.get(position);
                // A browsable row opens the child node in the host activity, using the item's
                // media id and title.
                if (mediaItem.isBrowsable()) {
                    if (getActivity() instanceof MusicActivity1) {
                        ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, mediaItem.getMediaId(), mediaItem.getDescription().getTitle().toString(), "");
                    }
                }
                else if (mediaItem.isPlayable()) {
                    // An error row marked playable triggers a reload instead of playback.
                    if (MediaIdHelper.isErrorItem(mediaItem)) {
                        getData();
                    }
                    else {
                        // Playback goes through the controller that onConnected set on the
                        // activity.
                        getActivity().getMediaController().getTransportControls()
                                .playFromMediaId(mediaItem.getMediaId(), null);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the subscription to the visible
        // lifecycle. The data load starts in onConnected, not here.
        mMediaBrowser.connect();
        // The title is set only when it is present and differs from the one shown.
        if (mTitle != null && !mTitle.equals("")&&!getActivity().getTitle().equals(mTitle)) {
            getActivity().setTitle(mTitle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mMediaBrowser. disconnect();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Called only while the list is registered for context menus, which onChildrenLoaded does
        // only for song lists.
        MenuInflater menuInflater = new MenuInflater(getActivity().getApplicationContext());
        menuInflater.inflate(R.menu.musiclistview, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes listData directly, because the rows are built from it one to one.
        menu.setHeaderTitle(listData.get(info.position).getDescription().getTitle());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Declared final so that the permission callbacks below can capture it.
        final MediaBrowser.MediaItem data = listData.get(info.position);

        switch (item. getItemId()) {

            case R.id.musicListView_menu_download:
                // Without the storage permission the download runs only in the grant callback, and
                // a denial shows a toast.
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
                }
                else {

                    download(data);
                }
                break;
            // Queues every item of the current list, not only the one long-pressed.
            case R.id.musicListView_menu_downloadall:
                downloadall();
                break;
            case R.id.musicListView_menu_playlist:
                // The playlist and favorite actions need a logged-in user; otherwise the login
                // screen opens.
                if (MineApp.user.isLogin()) {
                    // Copies the song's extras into a flat map for the playlist, with "progress"
                    // starting at "0".
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("webId", data.getDescription().getExtras().getString("webId"));
                    hashMap.put(MediaMetadata.METADATA_KEY_ALBUM, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM));
                    hashMap.put("albumId", data.getDescription().getExtras().getString("albumId"));
                    hashMap.put(MediaMetadata.METADATA_KEY_AUTHOR, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR));
                    hashMap.put("authorId", data.getDescription().getExtras().getString("authorId"));
                    hashMap.put(MediaMetadata.METADATA_KEY_TITLE, data.getDescription().getTitle().toString());
                    hashMap.put("songId", data.getDescription().getExtras().getString("songId"));
                    hashMap.put("lrcId", data.getDescription().getExtras().getString("lrcId"));
                    hashMap.put("progress", "0");
                    MusicFavoriteActivity1.addPlaylist(getActivity(), hashMap);
                }
                else {
                    startActivity(LoginActivity.newIntent(getActivity()));
                }
                break;
            case R.id.musicListView_menu_favorite:
                if (MineApp.user.isLogin()) {
                    addFavorite(data);
                }
                else {
                    startActivity(LoginActivity.newIntent(getActivity()));
                }
                break;

            case R.id.musicListView_menu_lyrics:
                PlayActivity1.lyrics(getActivity(), data.getDescription().getTitle().toString(), data.getDescription().getExtras().getString("webId"),  data.getDescription().getExtras().getString("lrcId"));
                break;
            case R.id.musicListView_menu_album:
                // An album needs its id. An empty or missing id only shows a toast, and a valid
                // one opens an "album" child node of the root.
                String albumId = data.getDescription().getExtras().getString("albumId");
                if (albumId == null || albumId.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.ALBUM_ID_EMPY), Toast.LENGTH_SHORT).show();
                }
                else if (getActivity() instanceof MusicActivity1) {
                    // The child id joins the root, the "album" method, the album id and the item's
                    // webId, so the album is loaded from the same source.
                    String mediaId = MediaIdHelper.generateChildId("~~music~~", "album", albumId, data.getDescription().getExtras().getString("webId"));

                    ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, mediaId, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM), "");
                }

                break;
            case R.id.musicListView_menu_author:
                // Same pattern as the album case, with the "author" method and the author's name
                // as the title.
                String authorId = data.getDescription().getExtras().getString("authorId");
                if (authorId == null || authorId.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.author_id_empty), Toast.LENGTH_SHORT).show();
                    return true;
                }
                else if (getActivity() instanceof MusicActivity1) {
                    String mediaId = MediaIdHelper.generateChildId("~~music~~", "author", authorId, data.getDescription().getExtras().getString("webId"));
                    ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, mediaId, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR), "");
                }
                break;
            case R.id.musicListView_menu_browser:
                // Opens the item's "requrl" extra with ACTION_VIEW. A missing or empty url only
                // shows a toast.
                String url = data.getDescription().getExtras().getString("requrl");
                if (url == null || url.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.music_require_url_empty), Toast.LENGTH_SHORT).show();
                    return true;
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the search request is handled. A cancel leaves the list as
        // it is.
        if (requestCode == SEARCH_REQUEST && resultCode == Activity.RESULT_OK) {
            String text = SearchActivity.getKeyword(data);
            // When the current node is already a search, mId is rebuilt in place with the new
            // keyword and the same web source, and the list reloads. Any other node opens a new
            // search node in the host activity.
            if ("search".equals(MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_METHOD))) {
                mId = MediaIdHelper.generateChildId("~~music~~", "search", text, MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_WEB));
                mTitle = getString(R.string.search_button_search) + text;
                getActivity().setTitle(mTitle);
                // Clearing both paging fields makes getData request the new search without a page
                // suffix.
                page = "";
                pageValue = "";
                getData();
            }
            else if (getActivity() instanceof MusicActivity1) {
                // The web source comes from the first loaded item, or is empty when nothing has
                // loaded.
                String webId = (listData == null || listData.isEmpty()) ? "" : listData.get(0).getDescription().getExtras().getString("webId");
                String mediaId = MediaIdHelper.generateChildId("~~music~~", "search", text, webId);
                ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, mediaId, getString(R.string.search_button_search) + text, "");
            }
        }
    }

    @Override
    public void refreshData() {
        getData();
    }

    public void getData() {
        if (mMediaBrowser == null) {
            return;
        }
        // The root is the default node when no id was given.
        if (mId == null || mId.equals("")) {
            mId = "~~music~~";
        }
        ToolUtil.connectListView(getActivity(), listView);
        pager.setVisibility(View.GONE);
        String id = mId;
        // pageValue takes priority over page. Example: mId "X" with pageValue "p2" requests
        // mediaIdAddPageId("X", "p2"); with pageValue empty and page "3" it requests
        // mediaIdAddPageNumber("X", "3"); with both empty it requests "X".
        if (pageValue != null && !pageValue.equals("")) {
            id = MediaIdHelper.mediaIdAddPageId(id, pageValue);
        }
        else if (page != null && !page.equals("")) {
            id = MediaIdHelper.mediaIdAddPageNumber(id, page);
        }
        // Unsubscribing first means a repeated request for the same id starts a fresh
        // subscription, so a reload of the same page delivers children again.
        mMediaBrowser.unsubscribe(id);
        mMediaBrowser.subscribe(id, mSubscriptionCallback);
    }

    /**
     * Receives each result of getData and updates the list, listData, the pager and context menu
     * registration together.
     */
    private MediaBrowser.SubscriptionCallback mSubscriptionCallback = new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
            // An empty result shows a refresh hint as the only row. listData is cleared so that a
            // tap on that row reloads the node.
            if (listIsEmpty(children)) {
                ToolUtil.showListView(getActivity(), listView, getString(R.string.musicList_empty) + getString(R.string.click_refresh));
                Toast.makeText(getActivity(), getString(R.string.musicList_empty), Toast.LENGTH_SHORT).show();
                if (listData != null) {
                    listData. clear();
                }
                unregisterForContextMenu(listView);
                pager.setVisibility(View.GONE);
                return;
            }
            else if(MediaIdHelper.isErrorMessage(children)) {
                // An error result shows its message as text, but listData keeps the error items,
                // so a tap on a playable error row reloads the node.
                ToolUtil.showListView(getActivity(), listView, MediaIdHelper.getErrorMessage(children) + getString(R.string.click_refresh));
                listData = (ArrayList<MediaBrowser.MediaItem>) children;
                Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                unregisterForContextMenu(listView);
                pager.setVisibility(View.GONE);
                return;
            }

            listData = (ArrayList<MediaBrowser.MediaItem>) children;
            // Paging data travels on the first child's extras; children is known to be non-empty
            // here.
            pageList = listData.get(0).getDescription().getExtras().getStringArray("pageList");
            if (pageList != null && pageList.length != 0) {
                pager.setVisibility(View.VISIBLE);
            }
            else {
                pager.setVisibility(View.GONE);
            }
            // The first item decides the whole list: a browsable first item means a list of nodes
            // with no context menu, and otherwise the rows count as songs that get the menu.
            if (listData.get(0).isBrowsable()) {
                unregisterForContextMenu(listView);
            }
            else {
                registerForContextMenu(listView);
            }

            // Row text comes from stringArray, in the same order as listData.
            ToolUtil.showListView(getActivity(), listView, stringArray(listData));
            // Unsubscribing after a successful load means the next getData for this id subscribes
            // anew.
            mMediaBrowser.unsubscribe(parentId);
        }

    };

    private MediaBrowser.ConnectionCallback mConnectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
            // The session token is needed to build the MediaController below.
            if (mMediaBrowser.getSessionToken() == null) {
                throw new IllegalArgumentException("No Session token");
            }
            // The subscription started here answers asynchronously, so the controller is installed
            // before any row can be tapped for playback.
            getData();
            MediaController mediaController = new MediaController(getActivity(), mMediaBrowser.getSessionToken());
            getActivity().setMediaController(mediaController);
        }

        @Override
        public void onConnectionSuspended() {
            // Drops the controller while the service connection is suspended.
            getActivity().setMediaController(null);
        }

        @Override
        public void onConnectionFailed() {
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.button_search:
                startActivityForResult(SearchActivity.newIntent(getActivity(), "music"), SEARCH_REQUEST);
                break;

            case R.id.music_button_favourite:
                // The same activity shows favorites with true and history with false.
                startActivity(MusicFavoriteActivity1.newIntent(getActivity(), true));
                break;

            case R.id.music_button_history:
                startActivity(MusicFavoriteActivity1.newIntent(getActivity(), false));
                break;

            case R.id.music_button_local:
                // Local music also needs the storage permission, with the same grant and deny
                // handling as a download.
                if (!ToolUtil.hasPermission(getActivity(), permissions)) {
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Intent intent = LocalMusicActivity.newIntent(getActivity(), 0);
                            startActivity(intent);
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else {
                    Intent intent = LocalMusicActivity.newIntent(getActivity(), 0);
                    startActivity(intent);
                }
                break;

            case R.id.pager_button_turn:
                turnPage();
                break;

            case R.id.pager_button_jump:
                jumpPage();
                break;

            default:
                Toast.makeText(getActivity(), getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
        }
    }

    //翻页，对话框是一个列表
    private void turnPage() {
        // which indexes getPageIds(pageList), in the same order as the names that getPageNames
        // gives to the dialog.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pageId = MediaIdHelper.getPageIds(pageList)[which];
                if (pageId == null || pageId.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_page_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                else if (pageId.equals(pageValue)) { //如果是相同的页，不重复获取数据
                    dialog.dismiss();
                    return;
                }
                // Setting pageValue and clearing page makes getData request by page id.
                pageValue = pageId;
                page = "";
                dialog.dismiss();
                getData();
            }
        };
        // The pager, and so this button, is visible only when the last load had a non-empty
        // pageList.
        if (pageList.length != 0) {
            showListDialog(getString(R.string.dialog_title_page), MediaIdHelper.getPageNames(pageList), listener);
        }
        else {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
        }
    }

    //跳页
    private void jumpPage() {
        // The "pageInfo" extra holds the current page and the total page count, read through
        // getPageName and getPageId.
        String pageInfo = listData.get(0).getDescription().getExtras().getString("pageInfo");
        if (pageInfo == null || pageInfo.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.page_info_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // currentPage and total are shown in the dialog message and total bounds the typed page.
        final String currentPage = MediaIdHelper.getPageName(pageInfo);
        final String total       = MediaIdHelper.getPageId(pageInfo);

        View pagerView = getLayoutInflater().inflate(R.layout.pager_jump, new LinearLayout(getActivity()), false);

        final EditText edit = pagerView.findViewById(R.id.pager_edittext_jump);

        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_jump_page), getString(R.string.dialog_message_jump_page, currentPage, total),
                pagerView,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String jumpPage = edit.getText().toString();
                        // Empty input does nothing; the dialog is not dismissed by this code.
                        if ((jumpPage == null || jumpPage.equals("") ? false : true)) {
                            int jp = 1;
                            int total_page = 1;
                            // Example: total "10" and input "12" give jp 12 > 10, so a toast shows
                            // and the page is kept; input "3" is accepted. If the total or the
                            // input fails to parse, jp and total_page both end at 1, so the check
                            // passes and the raw text is used as the page.
                            try {
                                int parsed = Integer.valueOf(jumpPage);
                                total_page = Integer.valueOf(total);
                                jp = parsed;
                            }
                            catch (Exception e) {
                                // 无法解析时不做页数检查
                                total_page = 1;
                            }

                            if (jp > total_page) {
                                Toast.makeText(getActivity(), R.string.jump_page_error, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Setting page and clearing pageValue makes getData request by page
                            // number.
                            page = jumpPage;
                            pageValue = "";
                            dialog.dismiss();
                            getData();
                        }
                    }
                });
    }

    //显示一个带列表的dialog
    private void showListDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        // The dialog is shown only while this activity is in the foreground; otherwise the request
        // is silently dropped.
        if (ToolUtil.isActivityForeground(getActivity(), getActivity().getClass().getName())) {
            DialogUtil.showDialog(getActivity(), title, items, listener);
        }
    }

    //根据mediaItem产生下载数据
    private HashMap<String, String> generateData(MediaBrowser.MediaItem data) {
        // Map for DownloadActivity: "tag" is "-1" and "progress" is "0", "value" holds the default
        // songId, and "webName" comes from the genre extra.
        HashMap<String, String> album = new HashMap<>(); //用于下载
        album.put("web",                  data.getDescription().getExtras().getString("webId"));
        album.put("tag",                     "-1");
        album.put("albumName",              data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM));
        album.put("albumId",                data.getDescription().getExtras().getString("albumId"));
        album.put("authorName",            data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR));
        album.put("authorId",                     data.getDescription().getExtras().getString("authorId"));
        // The name comes from the title extra, while the playlist action uses the description
        // title.
        album.put("name",                    data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_TITLE));
        album.put("value",                   data.getDescription().getExtras().getString("songId"));
        album.put("lrcId",                  data.getDescription().getExtras().getString("lrcId"));
        album.put("progress",                "0");
        album.put("webName",                data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_GENRE));
        return album;
    }

    // 选择码率
    private boolean choiceRate(final MediaBrowser.MediaItem map, final boolean isPlay) {
        // Returns true only when a bit rate dialog was shown, which means the dialog now owns the
        // download. false tells the caller to go on with the default song id.
        if (map == null) {
            return false;
        }
        // The "count" extra must be present and non-empty, and below it must parse to at least 1.
        if (!map.getDescription().getExtras().containsKey("count") || map.getDescription().getExtras().getString("count").equals("")) {
            return false;
        }
        int iCount = Integer.valueOf(map.getDescription().getExtras().getString("count"));
        if (iCount < 1) {
            return false;
        }
        // Example: count "2" lists labels songRate0 and songRate1; picking index 1 downloads with
        // the value from songId1.
        String[] strings = new String[iCount];
        for (int i = 0; i < iCount; i++) {
            strings[i] = map.getDescription().getExtras().getString("songRate" + i);
        }
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_choice_rate), strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With isPlay true, a choice in the dialog has no effect.
                if (!isPlay) {
                    HashMap<String, String> album = generateData(map);
                    album.put("value", map.getDescription().getExtras().getString("songId" + which));
                    DownloadActivity.addDownloadItem(getActivity(), DataItem.generateMusicData(album));
                }
            }
        });
        return true;
    }

    private void downloadall() {

        ArrayList<HashMap<String, String>> listItems = new ArrayList<>();
        // Each item gets its own download map, in list order.
        for (MediaBrowser.MediaItem item : listData) {
            listItems.add(generateData(item));
        }
        startActivity(DownloadActivity.newIntent(getActivity(), "music", listItems));
    }

    private boolean listIsEmpty(List<MediaBrowser.MediaItem> items) {
        return (items == null || items.isEmpty()) ? true : false;
    }

    private String[] stringArray(List<MediaBrowser.MediaItem> items) {
        // Browsable rows show only their title. Song rows combine title, author, album and size
        // into the music_chapter_item format.
        String[] data = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            MediaBrowser.MediaItem item = items.get(i);
            if (item.isBrowsable()) {
                data[i] = item.getDescription().getTitle().toString();
                continue;
            }

            Bundle bundle = item.getDescription().getExtras();
            // A missing key gets the "unknown" default from getString, and an empty value is
            // replaced with "unknown" as well.
            String authorName = bundle.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown));
            String albumName  = bundle.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown));
            String size       = bundle.getString("songSize", getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : bundle.getString("songSize", getString(R.string.unknown));
            data[i] = getString(R.string.music_chapter_item, item.getDescription().getTitle().toString(), authorName, albumName, size);
        }
        return data;
    }

    private void addFavorite(MediaBrowser.MediaItem item) {
        if (item == null) {
            return;
        }
        // Song fields are read from the description title and extras.
        String name = item.getDescription().getTitle().toString();
        String songId = item.getDescription().getExtras().getString("songId");
        String authorName = item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR);
        String authorId = item.getDescription().getExtras().getString("authorId");
        String lrcId = item.getDescription().getExtras().getString("lrcId");

        // The MusicFavorite is built with the current user's credentials, and the setters repeat
        // the same values.
        MusicFavorite music = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        music.setPassword(MineApp.user.getPassword());
        music.setUsername(MineApp.user.getUsername());
        music.setUserId(MineApp.user.getUserId());
        // The result message from onFinish is shown as a toast, whatever the status.
        music.addSong(getActivity(), item.getDescription().getExtras().getString("webId"), "0", item.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM), item.getDescription().getExtras().getString("albumId"), authorName, authorId, name, songId, lrcId, String.valueOf(0), new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String msg) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void download(MediaBrowser.MediaItem item) {
        // Items with a "count" extra first try the bit rate dialog. If it is shown, the download
        // starts from the user's choice there.
        if (item.getDescription().getExtras().containsKey("count") && !item.getDescription().getExtras().getString("count").equals("")) {
            if (choiceRate(item, false)) {
                return;
            }
        }
        // Fallback path: queues the download with the default songId from generateData.
        DownloadActivity.addDownloadItem(getActivity(), DataItem.generateMusicData(generateData(item)));
    }
}
