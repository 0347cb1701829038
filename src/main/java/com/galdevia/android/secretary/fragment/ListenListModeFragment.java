/*
 * A list screen for audio that connects a MediaBrowser to MediaService while started, subscribes
 * to a media id derived from mId and the current paging choice, and renders the returned items.
 * Each load flows through getData, then the subscription callback fills listData and redraws via
 * showListView, and finally resume may start playback once from extras passed in. Taps either open
 * a child list through ListenActivity1, play an item through the activity's MediaController, or
 * reload. Paging state (pageValue, page, extraData) is shared by getData, turnPage and jumpPage,
 * and the context menu and download helpers all read listData by adjusted position.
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
import android.media.session.MediaSession;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DownloadActivity;
import com.galdevia.android.secretary.activity.ListenActivity1;
import com.galdevia.android.secretary.activity.ListenFavoriteActivity1;
import com.galdevia.android.secretary.activity.LocalMusicActivity;
import com.galdevia.android.secretary.activity.LoginActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.list.DataItem;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.module.Favorite;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Header rows come before data rows in listView, so every position from the list is shifted down
 * by getHeaderViewsCount before indexing listData.
 */
public class ListenListModeFragment extends Fragment implements FragmentGetData, View.OnClickListener {
    private static final int SEARCH_REQUEST = 102;
    /**
     * Items from the latest load; reversed in place by the order button, so indexes follow what is
     * on screen.
     */
    private ArrayList<MediaBrowser.MediaItem> listData;
    /**
     * Media id of this list; it may be rewritten in place by a search, and getData falls back to
     * the root id when it is empty.
     */
    private String mId;
    private String mTitle;
    private MediaBrowser mMediaBrowser;
    /**
     * Raw page entries from the first item's extras; decoded by MediaIdHelper into names for the
     * dialog and ids for loading.
     */
    private String[] pageList;
    private View pager;
    private List<String> permissions = new ArrayList<>();
    private LinearLayout headerView;
    private Button orderButton;
    private String pageValue; // selected page id
    /**
     * Page number typed in the jump dialog; getData uses it only when pageValue is empty.
     */
    private String page;
    private ListView listView;
    /**
     * Extras handed in through arguments; supplies an initial page id and a song to resume, and is
     * dropped after resume runs.
     */
    private Bundle extraData;

    private MediaBrowser.SubscriptionCallback mSubscriptionCallback = new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowser.MediaItem> children) {
           // An empty result leaves no rows, so the header, pager and context menu are all removed
           // and listData is emptied to keep later taps on the refresh path.
           if (listIsEmpty(children)){
                if(listView.getHeaderViewsCount() > 0) listView.removeHeaderView(headerView);
                ToolUtil.showListView(getActivity(), listView, getString(R.string.musicList_empty) + getString(R.string.click_refresh));
                Toast.makeText(getActivity(), getString(R.string.musicList_empty), Toast.LENGTH_SHORT).show();
                if (listData != null) listData.clear();
                unregisterForContextMenu(listView);
                pager.setVisibility(View.GONE);
                return;
            }

            // Error results are kept as listData so a tap on the error row is recognised by
            // isErrorItem and triggers a reload.
            if (MediaIdHelper.isErrorMessage(children)) {
                if (listView.getHeaderViewsCount() > 0) listView.removeHeaderView(headerView);
                ToolUtil.showListView(getActivity(), listView, (MediaIdHelper.getErrorMessage(children)+ getString(R.string.click_refresh)));
                listData = (ArrayList<MediaBrowser.MediaItem>) children;
                Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                unregisterForContextMenu(listView);
                pager.setVisibility(View.GONE);
                return;
            }

            listData = (ArrayList<MediaBrowser.MediaItem>) children;
            // Paging info travels only on the first item, so the pager is shown only when that
            // item carries a non-empty list.
            pageList = listData.get(0).getDescription().getExtras().getStringArray("pageList");
            if(pageList == null || pageList.length == 0) pager.setVisibility(View.GONE);
            else pager.setVisibility(View.VISIBLE);

            // A context menu is offered only for lists of playable items; a browsable first item
            // marks a folder list.
            if(listData.get(0).isBrowsable()) unregisterForContextMenu(listView);
            else registerForContextMenu(listView);

            // Fresh data arrives in server order, so the order flag is reset to true before the
            // button text is chosen.
            orderButton.setTag(true);
            showListView();

            // The subscription is dropped after one delivery so later service updates do not
            // redraw the list; resume then runs with the new listData.
            mMediaBrowser.unsubscribe(parentId);
            resume();
        }
    };

    private MediaBrowser.ConnectionCallback mConnectionCallback  =
            new MediaBrowser.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // A missing token makes a controller impossible, so it fails fast instead of
                    // continuing.
                    MediaSession.Token token = mMediaBrowser.getSessionToken();

                    if (token == null) {
                        throw new IllegalArgumentException("No Session token");
                    }

                    // Loading starts before the controller is installed; resume, reached from the
                    // load callback, reads the controller set here.
                    ListenListModeFragment.this.getData();
                    MediaController mediaController = new MediaController(getActivity(), mMediaBrowser.getSessionToken());
                    getActivity().setMediaController(mediaController);
                }

                @Override
                public void onConnectionSuspended() {
                    // Clearing the controller keeps taps from using a session that is no longer
                    // reachable.
                    getActivity().setMediaController(null);
                }

                @Override
                public void onConnectionFailed() {

                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Storage write permission is checked before downloads and before opening local music.
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The browser is only built here; connect and disconnect follow onStart and onStop.
        mMediaBrowser = new MediaBrowser(getActivity(),
                new ComponentName(getActivity(), MediaService.class), mConnectionCallback, null);

        Bundle args = getArguments();

        if(args != null) {
            mId = args.getString("id");
            mTitle = args.getString("title");
            if(args.containsKey("listen_extras_info"))
                extraData = args.getBundle("listen_extras_info");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list_mode, container, false);
        // Search is hidden at the root id; in a search list it reruns in place, elsewhere it opens
        // a new list.
        if(MediaIdHelper.isRootId(mId)) view.findViewById(R.id.button_search).setVisibility(View.GONE);

        headerView = (LinearLayout) getLayoutInflater().inflate(R.layout.novel_header, listView, false);
        orderButton = headerView.findViewById(R.id.novel_header_order);
        // Tag true means server order, false means reversed; showListView picks the button text
        // from it.
        orderButton.setTag(true);
        orderButton.setOnClickListener(this);

        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.music_button_favourite).setOnClickListener(this);
        view.findViewById(R.id.music_button_local).setOnClickListener(this);
        view.findViewById(R.id.music_button_history).setOnClickListener(this);

        pager = view.findViewById(R.id.pager);
        view.findViewById(R.id.pager_button_turn).setOnClickListener(this);
        view.findViewById(R.id.pager_button_jump).setOnClickListener(this);
        pager.setVisibility(View.GONE);

        listView = view.findViewById(R.id.list_view);
        // Example: with one header row, a tap at position 3 reads listData index 2, and a tap on
        // the header itself is ignored.
        ToolUtil.initialListView(getActivity(), listView);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < listView.getHeaderViewsCount()) return;
                position -= listView.getHeaderViewsCount();

                // A tap past the data, such as the refresh message row, reloads instead of
                // indexing.
                if (listData == null || position >= listData.size()) {
                    getData();
                    return;
                }
                MediaBrowser.MediaItem item = listData.get(position);
                // Any media id containing "notify" opens the notification dialog instead of
                // browsing or playing.
                if(item.getDescription().getMediaId().indexOf("notify") != -1){
                    showNotification();
                    return;
                }

                if (item.isBrowsable()) {
                    if(getActivity() instanceof ListenActivity1){
                        ((ListenActivity1) getActivity()).skipInterface(ListenActivity1.ShowType.TYPE_LISTEN_LIST_MODE, item.getMediaId(), item.getDescription().getTitle().toString(), "");
                    }
                } else if (item.isPlayable()) {
                    // An error item stands in for a failed load, so tapping it reloads rather than
                    // playing.
                    if(MediaIdHelper.isErrorItem(item)){
                        getData();
                    } else {
                        MediaController controller = getActivity().getMediaController();
                        if (controller != null) {
                            Bundle bundle = new Bundle();
                            // The album id is the value part of this list's id, and the list title
                            // is sent as the album name.
                            bundle.putString("albumId", MediaIdHelper.getValue(ListenListModeFragment.this.mId, MediaIdHelper.TYPE_VALUE));
                            bundle.putString(MediaMetadata.METADATA_KEY_ALBUM, mTitle);
                            controller.getTransportControls().playFromMediaId(item.getMediaId(), bundle);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = new MenuInflater(getActivity().getApplicationContext());
        inflater.inflate(R.menu.listenlistview, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu position includes header rows, so the same header offset used for taps is
        // removed before reading listData.
        int position = info.position - listView.getHeaderViewsCount();

        menu.setHeaderTitle(listData.get(position).getDescription().getTitle());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position - listView.getHeaderViewsCount();

        final MediaBrowser.MediaItem data = listData.get(position);

        switch (item.getItemId()) {
            case R.id.listenListView_menu_author:
                // An author list needs an author id; without one only a toast is shown.
                String authorId = data.getDescription().getExtras().getString("authorId");
                if (authorId == null || authorId.equals("")){
                    Toast.makeText(getActivity(), getString(R.string.author_id_empty), Toast.LENGTH_SHORT).show();
                    break;
                }
                if(getActivity() instanceof ListenActivity1){
                    // The site id comes from the first item, which carries the list-wide extras.
                    String websiteId = listData.isEmpty() ? "" : listData.get(0).getDescription().getExtras().getString("webId");
                    String authorNewId = MediaIdHelper.generateChildId("~~listen~~", "author", authorId, websiteId);
                    ((ListenActivity1) getActivity()).skipInterface(ListenActivity1.ShowType.TYPE_LISTEN_LIST_MODE, authorNewId, data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR), "");
                }
                break;
            case R.id.listenListView_menu_download:
                // Without permission the download is deferred to the grant callback, and break
                // stops it running twice.
                if (!ToolUtil.hasPermission(getActivity(), permissions)) {
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            DownloadActivity.addDownloadItem(getActivity(), DataItem.generateListenData(generateData(data)));
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                DownloadActivity.addDownloadItem(getActivity(), DataItem.generateListenData(generateData(data)));
                break;
            case R.id.listenListView_menu_downloadall:
                // Queues every item currently in listData, not just the one pressed.
                downloadall();
                break;
            case R.id.listenListView_menu_browser:
                // Opens the item's request URL in a browser when it has one.
                String requrl = data.getDescription().getExtras().getString("requrl");
                if (requrl == null || requrl.equals("")){
                    Toast.makeText(getActivity(), getString(R.string.listen_require_url_empty), Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requrl));
                startActivity(intent);
                break;
            case R.id.listenListView_menu_favorite:
                // Adding a favorite needs a logged-in user, otherwise the login screen opens.
                if(MineApp.user.isLogin()) addFavorite(data);
                else startActivity(LoginActivity.newIntent(getActivity()));
                break;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        mMediaBrowser.connect();
        // The title is set only when it differs from the activity's current title.
        if (!TextUtils.isEmpty(mTitle) && !TextUtils.equals(mTitle, getActivity().getTitle())) {
            getActivity().setTitle(mTitle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mMediaBrowser.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SEARCH_REQUEST && resultCode == Activity.RESULT_OK) {
            String keyword = SearchActivity.getKeyword(data);

            // Inside a search list the new keyword replaces mId and clears both paging values so
            // page 1 of the new search loads here; otherwise a new search list is opened through
            // ListenActivity1.
            if("search".equals(MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_METHOD))) {
                mId = MediaIdHelper.generateChildId("~~listen~~", "search", keyword, MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_WEB));
                mTitle = getString(R.string.search_button_search) + keyword;
                getActivity().setTitle(mTitle);

                page = "";
                pageValue = "";
                getData();
            }else{
                if(getActivity() instanceof ListenActivity1) {
                    // With no items yet, the site id is empty.
                    String websiteId = (listData == null || listData.isEmpty()) ? "" : listData.get(0).getDescription().getExtras().getString("webId");
                    ((ListenActivity1) getActivity()).skipInterface(ListenActivity1.ShowType.TYPE_LISTEN_LIST_MODE, MediaIdHelper.generateChildId("~~listen~~", "search", keyword, websiteId), getString(R.string.search_button_search) + keyword, "");
                }
            }
        }
    }

    @Override
    public void refreshData() {
        getData();
    }

    /**
     * Subscribes to the current list id with one paging suffix chosen in order: a selected page
     * id, then a typed page number, then the page from extraData. Example: pageValue empty and
     * page "3" gives mediaIdAddPageNumber(mId, "3").
     */
    public void getData() {
        if(mMediaBrowser == null) return;

        // An empty id means the root list.
        if(mId == null || mId.equals("")) mId = "~~listen~~";

        ToolUtil.connectListView(getActivity(), listView);
        // The header and pager are hidden while loading; the callback shows them again as the data
        // requires.
        if(listView.getHeaderViewsCount() > 0) listView.removeHeaderView(headerView);
        pager.setVisibility(View.GONE);

        String mediaId = mId;
        if(pageValue != null && !pageValue.equals(""))
            mediaId = MediaIdHelper.mediaIdAddPageId(mediaId, pageValue);
        else if(page != null && !page.equals("")) mediaId = MediaIdHelper.mediaIdAddPageNumber(mediaId, page);
        else if(extraData != null) {
            String pageIdentifier = extraData.getString("page");
            mediaId = MediaIdHelper.mediaIdAddPageId(mediaId, pageIdentifier);
        }
        // Any earlier subscription to the same id is removed first so only the current callback
        // receives the result.
        mMediaBrowser.unsubscribe(mediaId);
        mMediaBrowser.subscribe(mediaId, mSubscriptionCallback);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_search:
                startActivityForResult(SearchActivity.newIntent(getActivity(), "listen"), SEARCH_REQUEST);
                break;
            case R.id.music_button_favourite:
                startActivity(ListenFavoriteActivity1.newIntent(getActivity(), true));
                break;
            case R.id.music_button_history:
                startActivity(ListenFavoriteActivity1.newIntent(getActivity(), false));
                break;
            case R.id.music_button_local:
                if (!ToolUtil.hasPermission(getActivity(), permissions)) {
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Intent intent = LocalMusicActivity.newIntent(getActivity(), 1);
                            startActivity(intent);
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                }
                Intent intent = LocalMusicActivity.newIntent(getActivity(), 1);
                startActivity(intent);
                break;
            // Reverses listData in place and flips the tag so the header text matches the new
            // order.
            case R.id.novel_header_order:
                Collections.reverse(listData);
                view.setTag(!((boolean) view.getTag()));
                showListView();
                break;
            case R.id.pager_button_turn:
                turnPage();
                break;
            case R.id.pager_button_jump:
                jumpPage();
                break;
            default:
                // Any other id that reaches here only shows a toast.
                Toast.makeText(getActivity(), getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Shows the page names from pageList and loads the chosen page id, clearing any typed page
     * number so the id wins in getData.
     */
    private void turnPage(){
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index, so names and ids from the same pageList must stay
                // aligned.
                String pageIdentifier = MediaIdHelper.getPageIds(pageList)[which];
                if(pageIdentifier == null || pageIdentifier.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_page_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Picking the page already shown only closes the dialog without reloading.
                if(pageIdentifier.equals(pageValue)) {
                    dialog.dismiss();
                    return;
                }
                pageValue = pageIdentifier;
                page = "";
                dialog.dismiss();

                getData();
            }
        };
        String title = getString(R.string.dialog_title_page);

        if(pageList.length != 0) showListDialog(title, MediaIdHelper.getPageNames(pageList), dialogListener);
        else Toast.makeText(getActivity(), getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the page name and total from the first item's pageInfo and asks for a page number to
     * load through getData.
     */
    private void jumpPage(){
        String pageInfo = listData.get(0).getDescription().getExtras().getString("pageInfo");
        if(pageInfo == null || pageInfo.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.page_info_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        String pageName = MediaIdHelper.getPageName(pageInfo);
        // The id part of pageInfo is the total page count shown in the message and checked
        // against.
        final String total = MediaIdHelper.getPageId(pageInfo);
        View customView = getLayoutInflater().inflate(R.layout.pager_jump, new LinearLayout(getActivity()), false);
        final EditText edit = customView.findViewById(R.id.pager_edittext_jump);
        String title = getString(R.string.dialog_title_jump_page);
        String message = getString(R.string.dialog_message_jump_page,  pageName, total);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry leaves the dialog with nothing changed.
                String page = edit.getText().toString();
                if(page == null || page.equals("")) return;
                int intPage = 1, intTotal = 1;
                // both values stay 1 unless both parse
                try{
                    int parsedPage = Integer.valueOf(page);
                    intTotal = Integer.valueOf(total);
                    intPage = parsedPage;
                }catch (Exception e){
                    intTotal = 1;
                }
                // Example: total "10" and entry "3" gives 3, not above 10, so page 3 loads; entry
                // "12" shows an error toast and nothing changes.
                if(intPage > intTotal) {
                    Toast.makeText(ListenListModeFragment.this.getActivity(), R.string.jump_page_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                ListenListModeFragment.this.page = page;
                // Clears any chosen page id so the typed page number is the one used.
                pageValue = "";
                dialog.dismiss();

                ListenListModeFragment.this.getData();
            }
        };
        DialogUtil.showDialog(getActivity(), title, message, customView, listener);
    }

    /**
     * Dialogs are shown only while this activity is in the foreground.
     */
    private void showListDialog(String title, String[] items, DialogInterface.OnClickListener listener){
        if(ToolUtil.isActivityForeground(getActivity(), getActivity().getClass().getName())) DialogUtil.showDialog(getActivity(), title, items, listener);
    }

    /**
     * Builds the download and favorite record for one item: album name and id come from this
     * list's title and mId, the rest from the item's extras, and love always starts as false.
     */
    final HashMap<String, String> generateData(MediaBrowser.MediaItem data) {
        HashMap<String, String> map = new HashMap<>();
        map.put("web", data.getDescription().getExtras().getString("webId"));
        map.put("albumName", mTitle);
        map.put("authorName", data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR));
        map.put("authorId", data.getDescription().getExtras().getString("authorId"));
        map.put("albumId", MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_VALUE));
        map.put("name", data.getDescription().getTitle().toString());
        map.put("pageId", data.getDescription().getExtras().getString("page"));
        map.put("value", data.getDescription().getExtras().getString("songId"));
        map.put("love", String.valueOf(false));
        map.put("webName", data.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_GENRE));
        map.put("filetype", data.getDescription().getExtras().getString("fileType"));
        return  map;
    }

    /**
     * Collects one generateData map per item in listData and hands the whole list to
     * DownloadActivity as a "listen" batch.
     */
    private void downloadall(){
        ArrayList<HashMap<String, String>> dataList = new ArrayList<>();
        for (MediaBrowser.MediaItem item : listData) {
            HashMap<String, String> data = generateData(item);
            dataList.add(data);
        }
        Intent intent = DownloadActivity.newIntent(getActivity(), "listen", dataList);
        startActivity(intent);
    }

    private boolean listIsEmpty(List<MediaBrowser.MediaItem> children){
        if(children == null || children.isEmpty()) return true;
        return false;
    }

    /**
     * Row text for the list; ids whose method is "chapter" show title, author and album.
     */
    private String[] stringArray(List<MediaBrowser.MediaItem> list) {
        String[] array = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            MediaBrowser.MediaItem item = list.get(i);
            if(!"chapter".equals(MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_METHOD))) array[i] = item.getDescription().getTitle().toString();
            else {
                Bundle extras = item.getDescription().getExtras();
                // An empty string is treated like a missing value, so both show the unknown label.
                String author = extras.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : extras.getString(MediaMetadata.METADATA_KEY_AUTHOR, getString(R.string.unknown));
                String album = extras.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown)).equals("") ? getString(R.string.unknown) : extras.getString(MediaMetadata.METADATA_KEY_ALBUM, getString(R.string.unknown));
                array[i] = getString(R.string.listen_chapter_item, item.getDescription().getTitle().toString(), author, album);
            }
        }
        return array;
    }

    /**
     * Sends the item to the user's favorites as audio under this list's album, and reports the
     * server's result text in a toast.
     */
    private void addFavorite(MediaBrowser.MediaItem data){
        if(data == null) return;
        String title = data.getDescription().getTitle().toString();
        String songId = data.getDescription().getExtras().getString("songId");
        // Credentials from the current user are set both in the constructor and through the
        // setters.
        Favorite favorite = new Favorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        favorite.setPassword(MineApp.user.getPassword());
        favorite.setUsername(MineApp.user.getUsername());
        favorite.setUserId(MineApp.user.getUserId());

        favorite.add(getActivity(), "audio", data.getDescription().getExtras().getString("webId"), mTitle, MediaIdHelper.getValue(mId, MediaIdHelper.TYPE_VALUE),
                data.getDescription().getExtras().getString("page"), title, songId, "0", true, new Module2.ResultListener() {
                    @Override
                    public void onFinish(int resultCode, String resultInfo) {
                        Toast.makeText(getActivity(), resultInfo, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Starts playback once from extraData when it names a song, marking it as a continued play; it
     * is skipped when extraData or its song id is missing.
     */
    private void resume(){
        if(extraData == null) return;

        String songId = extraData.getString("songId");
        if(TextUtils.isEmpty(songId)) return;

        MediaService.addIsContinue(extraData, true);

        // The play id is built from the song id and the first item's site id, so it needs a
        // non-empty listData.
        String mediaID = MediaIdHelper.generateChildId("~~listen~~", "play", songId, listData.get(0).getDescription().getExtras().getString("webId"));

        MediaController controller = getActivity().getMediaController();
        controller.getTransportControls().playFromMediaId(mediaID, extraData);
        // Dropping the extras keeps later loads from replaying the song or reusing the initial
        // page.
        extraData = null;
    }

    private boolean choiceRate(MediaBrowser.MediaItem item, boolean isPlay) {
        return false;
    }

    /**
     * Loads the notification category through its own one-off subscription and lists the titles in
     * a dialog.
     */
    private void showNotification() {
        final String mediaID = MediaIdHelper.generateChildId("~~listen~~", "category", "notify", "");
        mMediaBrowser.unsubscribe(mediaID);
        mMediaBrowser.subscribe(mediaID, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowser.MediaItem> children) {
                if(ListenListModeFragment.this.listIsEmpty(children)){
                    Toast.makeText(getActivity(), getString(R.string.no_listen_notification), Toast.LENGTH_SHORT).show();
                    return;
                }
                String [] strings = new String[children.size()];
                for(int i = 0; i < children.size(); i++){
                    strings[i] = children.get(i).getDescription().getTitle().toString();
                }
                DialogUtil.showDialog(getActivity(), getString(R.string.listen_button_notification), strings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Unsubscribing after one delivery keeps the dialog from reopening on later
                // updates.
                mMediaBrowser.unsubscribe(mediaID);
            }
        });
    }

    /**
     * Redraws the rows from listData, adding the order header only for playable lists.
     */
    private void showListView(){
        // The header is removed first so that adding it again never leaves two copies.
        if(listView.getHeaderViewsCount() > 0) listView.removeHeaderView(headerView);

        if((boolean) orderButton.getTag()) orderButton.setText(R.string.novel_header_button_order);
        else orderButton.setText(R.string.novel_header_button_rever);

        // Needs at least one item, as every caller has already checked.
        if(!listData.get(0).isBrowsable()) listView.addHeaderView(headerView);

        ToolUtil.showListView(getActivity(), listView, stringArray(listData));
    }
}
