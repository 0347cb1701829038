/*
 * Shows a signed-in user's music favourites on three swipeable pages: play history, default
 * favourites and one chosen playlist. The items come from the media service through a MediaBrowser
 * subscription. onCreate builds the browser and the favourite module and sends a signed-out user
 * to the login screen. onStart connects, and the connection callback calls getData, which
 * subscribes to a parent id built from the current page's tag and caches the children per page
 * before rendering them. The field type holds the current page and decides which cached list,
 * context menu and tag every tap, menu action or deletion uses. The playlist page only loads after
 * a playlist is picked in a dialog that sets tag and currentPlaylistName.
 */
package com.galdevia.android.secretary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DownloadActivity;
import com.galdevia.android.secretary.activity.LoginActivity;
import com.galdevia.android.secretary.activity.MusicActivity1;
import com.galdevia.android.secretary.activity.MusicFavoriteActivity1;
import com.galdevia.android.secretary.activity.PlayActivity1;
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
 * 听歌收藏和云播放列表
 */
public class MusicFavoriteFragment extends Fragment implements FragmentGetData
        , AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Page indices; they also index datas, listviews and label_item and match the ViewPager
     * positions, so type always lies in 0..2.
     */
    public static final int PLAY_HISTORY = 0;
    public static final int DEFAULT_FAVOURITE = 1;
    public static final int MY_PLAYLIST = 2;
    private ViewPager vp;

    /**
     * Created in onCreate, connected in onStart and disconnected in onStop; getData subscribes
     * through it, so no list loads while it is disconnected.
     */
    private MediaBrowser mMediaBrowser;
    /**
     * Currently selected page. It is set from the arguments, then from saved state, and afterwards
     * only by onPageSelected; getTagByType, the context menu and the click handlers all read it.
     */
    private int type;
    /**
     * Parent id of the latest subscription made by getData, compared in onChildrenLoaded to drop
     * stale results and unsubscribed when the page or tag changes.
     */
    private String subscribedId;

    /**
     * Cached children per page, null until that page first loads; the array itself is recreated in
     * onCreateView.
     */
    private List<MediaBrowser.MediaItem>[] datas;
    /**
     * Filled as the ViewPager instantiates each page, so an entry can still be null when data
     * arrives; showListView and delete check for that.
     */
    private ListView[] listviews;
    /**
     * Request code for the login screen, matched in onActivityResult.
     */
    private final int LOGIN_REQUIRE_CODE = 0;

    /**
     * Cached playlists from favorite.getMyList; each map is read for "tagName" and "tagId". Null
     * or empty makes getPlaylist fetch them again, and clearTag resets it to null.
     */
    private ArrayList<HashMap<String, String>> myPlaylist;
    /**
     * Holds the user's name, id and password for the favourite requests; setUserData refreshes
     * these after a login.
     */
    private MusicFavorite favorite;

    /**
     * Number of pages, tabs and cache slots.
     */
    private final int LABEL_COUNT = 3;

    /**
     * Tab view ids in page order, so label_item[i] is the tab of page i and a clicked id maps back
     * to its page index.
     */
    private int[] label_item = {R.id.music_favourite_label_history, R.id.music_favourite_label_favourite
            , R.id.music_favourite_label_playlist};
    /**
     * Name of the chosen playlist shown on the playlist tab; getPlaylist compares against it to
     * skip a reload when the same playlist is picked again.
     */
    private String currentPlaylistName;
    /**
     * Tag id of the chosen playlist, returned by getTagByType for MY_PLAYLIST; null until a
     * playlist is picked or after it is cleared, and kept across recreation through saved state.
     */
    private String tag;
    private static final String KEY_TYPE = "type";
    private static final String KEY_TAG = "tag";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mConnectionCallback is a field initializer, so it is already assigned when this runs;
        // the browser is only built here and connects in onStart.
        mMediaBrowser = new MediaBrowser(getActivity(),
                new ComponentName(getActivity(), MediaService.class),
                mConnectionCallback, null);
        if (getArguments() != null) {
            // A true "love" argument opens the default favourites and anything else opens the play
            // history; without arguments type stays 0, which is also the play history.
            this.type = getArguments().getBoolean("love") ? DEFAULT_FAVOURITE : PLAY_HISTORY;
        }
        // The module is built from the current user even when signed out; after a successful login
        // onActivityResult copies the new credentials in through setUserData.
        favorite = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        if (MineApp.user.isLogin())
            setUserData();
        else {
            startActivityForResult(LoginActivity.newIntent(getActivity()), LOGIN_REQUIRE_CODE);
        }
        // Saved state is read last, so after recreation the previous page and playlist tag win
        // over the "love" argument.
        if (savedInstanceState != null) {
            this.type = savedInstanceState.getInt(KEY_TYPE);
            this.tag = savedInstanceState.getString(KEY_TAG);
        }
    }

    private MediaBrowser.ConnectionCallback mConnectionCallback = new MediaBrowser.ConnectionCallback() {
        @Override
        public void onConnected() {
            // Without a session token no MediaController can be built, so the connection is
            // treated as unusable.
            if (mMediaBrowser.getSessionToken() == null) {
                throw new IllegalArgumentException("No Session token");
            }
            // Loads the current page right after connecting, then installs the controller that
            // onItemClick uses for playback.
            getData();
            MediaController mediaController = new MediaController(getActivity(), mMediaBrowser.getSessionToken());
            getActivity().setMediaController(mediaController);
        }

        @Override
        public void onConnectionSuspended() {
            // With no controller on the activity, onItemClick ignores taps until the connection
            // returns.
            getActivity().setMediaController(null);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Each start reconnects, and onConnected then reloads the current page through getData.
        mMediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        mMediaBrowser.disconnect();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the page and the playlist tag are saved; the cached lists and playlists are loaded
        // again after recreation.
        outState.putInt(KEY_TYPE, type);
        outState.putString(KEY_TAG, tag);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the current page's cached list, the same list that showListView
        // rendered into that page.
        MediaBrowser.MediaItem item = datas[type].get(position);
        if (item.isPlayable()) {
            // An error entry is the one shown after a failed load, so tapping it retries by
            // calling getData again.
            if (MediaIdHelper.isErrorItem(item)) {
                getData();
            } else {
                MediaController controller = getActivity().getMediaController();
                // The controller is null while disconnected or suspended, and the tap then does
                // nothing.
                if (controller != null)
                    controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Starts with the history menu; the switch swaps in the playlist or favourites menu for
        // those pages.
        int resource = R.menu.music_favorite_history;
        switch (type) {
            case MY_PLAYLIST:
                resource = R.menu.music_favorite_playlist;
                break;
            case DEFAULT_FAVOURITE:
                resource = R.menu.music_favorite_favorite;
                break;
        }
        MenuInflater inflater = new MenuInflater(getActivity().getApplicationContext());
        inflater.inflate(resource, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Uses the long-pressed item's title as the menu header.
        menu.setHeaderTitle(datas[type].get(info.position).getDescription().getTitle());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The item under the long press, shared by most of the cases below.
        final MediaBrowser.MediaItem media = datas[type].get(info.position);
        final ArrayList<HashMap<String, String>> dataForPlayList;
        switch (item.getItemId()) {
            case R.id.musicFavorite_menu_download:
                // Downloading needs external storage write permission. If it is missing, the
                // request runs the same download in its granted callback and shows a toast in the
                // denied one.
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!ToolUtil.hasPermission(getActivity(), permissions)) {
                    ToolUtil.requestPermission(getActivity(), permissions, ToolUtil.PermissionType.WRITE,
                            new ToolUtil.PermissionExecute() {
                                @Override
                                public void execute() {
                                    DownloadActivity.addDownloadItem(getActivity(),
                                            DataItem.generateMusicData(generateDataForDownload(media)));
                                }
                            }, new ToolUtil.PermissionExecute() {
                                @Override
                                public void execute() {
                                    Toast.makeText(getActivity(), getString(R.string.permission_deny)
                                            , Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    // Permission already held, so the download is queued at once.
                    DownloadActivity.addDownloadItem(getActivity(),
                            DataItem.generateMusicData(generateDataForDownload(media)));
                }
                return true;
            case R.id.musicFavorite_menu_downloadall:
                // Queues every item on the current page, not just the pressed one.
                downloadAll();
                return true;
            case R.id.musicFavorite_menu_favorite:
                // addFavorite sends tag "0", the same value getTagByType uses for the default
                // favourites.
                addFavorite(info.position);
                return true;
            case R.id.musicFavorite_menu_playlist:
                // Adds the pressed song to an existing playlist, using the MediaMetadata-keyed map
                // from generateDataForPlayList.
                MusicFavoriteActivity1.addPlaylist(getActivity(), generateDataForPlayList(media));
                return true;
            case R.id.musicFavorite_menu_newplaylist:
                MusicFavoriteActivity1.newPlaylist(getActivity(), favorite, "", false, generateDataForPlayList(media));
                return true;
            case R.id.musicFavorite_menu_editplaylist:
                // Renames the playlist that is currently shown, identified by tag and labelled
                // with currentPlaylistName.
                editPlaylist(tag, currentPlaylistName);
                return true;
            case R.id.musicFavorite_menu_delete:
                // Deletes only after the user confirms; delete then removes the single entry at
                // the pressed position.
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_delete_listen_favorite)
                        , getString(R.string.dialog_message_delete_music),
                        getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete(info.position, false);
                                dialog.dismiss();
                            }
                        }, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return true;
            case R.id.musicFavorite_menu_deleteall:
                // For a delete-all, position 0 is passed because delete still reads the first
                // item's favId, while the whole tag is named through getTagByType.
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_delete_listen_all)
                        , getString(R.string.dialog_message_delete_music_all),
                        getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete(0, true);
                                dialog.dismiss();
                            }
                        }, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return true;
            case R.id.musicFavorite_menu_edit:
                // The edit dialog is prefilled from the item's favId, songName and authorName
                // extras and sent under the current page's tag.
                editSong(getTagByType(), media.getDescription().getExtras().getString("favId")
                        , media.getDescription().getExtras().getString("songName")
                        , media.getDescription().getExtras().getString("authorName")
                        , info.position);
                return true;
            case R.id.musicFavorite_menu_lyrics:
                // Opens the lyrics for the title, using the item's webId and lrcId extras.
                PlayActivity1.lyrics(getActivity(), media.getDescription().getTitle().toString()
                        , media.getDescription().getExtras().getString("webId")
                        , media.getDescription().getExtras().getString("lrcId"));
                return true;
            case R.id.musicFavorite_menu_author:
                // Without an author id there is nothing to browse, so a toast is shown and the
                // menu event is still consumed.
                String authorId = media.getDescription().getExtras().getString("authorId");
                if (TextUtils.isEmpty(authorId)) {
                    Toast.makeText(getActivity(), getString(R.string.author_id_empty)
                            , Toast.LENGTH_SHORT).show();
                    return true;
                }
                // The author page gets the author's display name as its title and a child id built
                // by MediaIdHelper from "~~music~~", "author", the author id and webId.
                startActivity(MusicActivity1.newIntent(getActivity()
                        , media.getDescription().getExtras().getString("android.media.metadata.AUTHOR")
                        , MediaIdHelper.generateChildId("~~music~~"
                                , "author", authorId
                                , media.getDescription().getExtras().getString("webId"))));
                return true;
            case R.id.musicFavorite_menu_album:
                // Same flow as the author case, keyed by album id and titled with the album name.
                String albumId = media.getDescription().getExtras().getString("albumId");
                if (TextUtils.isEmpty(albumId)) {
                    Toast.makeText(getActivity(), getString(R.string.ALBUM_ID_EMPY)
                            , Toast.LENGTH_SHORT).show();
                    return true;
                }
                startActivity(MusicActivity1.newIntent(getActivity()
                        , media.getDescription().getExtras().getString("android.media.metadata.ALBUM")
                        , MediaIdHelper.generateChildId("~~music~~"
                                , "album", albumId
                                , media.getDescription().getExtras().getString("webId"))));
                return true;
        }
        // Ids not handled above return false, so other context menu handlers can still process
        // them.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login copies the credentials and loads the page. A cancelled or failed
        // login closes the host activity, since nothing can be shown without a user.
        if (requestCode == LOGIN_REQUIRE_CODE) {
            if (MineApp.user.isLogin()) {
                setUserData();
                getData();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A checked playlist tab means the playlist page is already current, so the chooser opens
        // here; otherwise onPageSelected opens it once setCurrentItem below changes the page.
        if (v.getId() == label_item[MY_PLAYLIST]) {
            CheckedTextView text = (CheckedTextView) v;
            if (text.isChecked())
                getPlaylist();
        }
        // Maps the clicked tab back to its page index and switches the pager to it.
        for (int i = 0; i < LABEL_COUNT; i++) {
            if (label_item[i] == v.getId()) {
                vp.setCurrentItem(i);
                v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_music_favorite, container, false);
        // Fresh arrays per created view, so a recreated view starts with an empty cache and loads
        // again.
        datas = new ArrayList[LABEL_COUNT];
        listviews = new ListView[LABEL_COUNT];
        vp = v.findViewById(R.id.favourite_container);
        // Each of the three pages is the same list layout; only the data differs, chosen by type.
        vp.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = getLayoutInflater().inflate(R.layout.favourite_item, container, false);
                ListView lv = view.findViewById(R.id.favourite_list);
                lv.setOnItemClickListener(MusicFavoriteFragment.this);
                // Long-pressing a row opens the context menu built in onCreateContextMenu.
                registerForContextMenu(lv);
                ToolUtil.initialListView(getActivity(), lv);
                // Stored by page index so that later loads can render into the right list.
                listviews[position] = lv;
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the page view; the stored ListView reference stays in listviews.
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return LABEL_COUNT;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page changes are the only point in the UI flow where type changes, so every
                // later action follows the visible page.
                type = position;
                switch (type) {
                    case MY_PLAYLIST:
                        // The playlist page has no fixed tag, so the chooser is shown first and
                        // loading waits for a pick.
                        getPlaylist();
                        break;
                    case DEFAULT_FAVOURITE:
                    case PLAY_HISTORY:
                        CheckedTextView playlist = v.findViewById(label_item[MY_PLAYLIST]);
                        // Leaving the playlist page resets its tab to the generic label.
                        playlist.setText(R.string.music_favourite_label_playlist);
                        // Uses the cached list when it has items; an empty or missing list is
                        // loaded again, so an empty page retries each time it is selected.
                        if (datas[type] == null || datas[type].isEmpty())
                            getData();
                        else
                            showListView(datas[type]);
                        break;
                }
                // Exactly one tab is checked and drawn red, namely the one for the selected
                // position; the rest are unchecked and black.
                for (int i = 0; i < LABEL_COUNT; i++) {
                    CheckedTextView text = v.findViewById(label_item[i]);
                    if (i == position) {
                        text.setChecked(true);
                        text.setBackgroundColor(Color.RED);
                    } else {
                        text.setChecked(false);
                        text.setBackgroundColor(Color.BLACK);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // All three tabs share onClick, which finds the page by view id.
        for (int i : label_item) {
            v.findViewById(i).setOnClickListener(this);
        }
        // A long press on the playlist label, while a chosen playlist is showing, offers to
        // delete that playlist tag.
        v.findViewById(label_item[MY_PLAYLIST]).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Offered only on the playlist page and only once a playlist tag is set.
                if (type == MY_PLAYLIST && tag != null)
                    clearTag();
                return true;
            }
        });
        // Highlights the starting tab for type, which comes from the arguments or saved state, and
        // moves the pager to that page.
        CheckedTextView text = v.findViewById(label_item[type]);
        text.setChecked(true);
        text.setBackgroundColor(Color.RED);
        vp.setCurrentItem(type);
        return v;
    }

    @Override
    public void refreshData() {
        // Reload hook from FragmentGetData; it refreshes the current page.
        getData();
    }

    public void getData() {
        // Signed-out users get no subscription; onActivityResult calls this again after a login.
        if (!MineApp.user.isLogin()) {
            return;
        }
        // The parent id carries the page's tag, for example "-1" for the history and "0" for the
        // default favourites, so each page subscribes to its own list.
        String parent_id = MediaIdHelper.generateChildId("~~musicFavorite~~", "category", getTagByType(), "");
        // Unsubscribing first drops any earlier callback for the previous and the same parent id,
        // so a refresh replaces the list instead of adding a second listener.
        if (subscribedId != null && !subscribedId.equals(parent_id))
            mMediaBrowser.unsubscribe(subscribedId);
        mMediaBrowser.unsubscribe(parent_id);
        subscribedId = parent_id;
        // Captured so the callback can tell whether the user has since moved to another page.
        final int pageType = type;
        mMediaBrowser.subscribe(parent_id, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowser.MediaItem> children) {
                // Results for another page or for an id no longer subscribed are ignored, so
                // items are only stored under the page that requested them.
                if (pageType != type || !parentId.equals(subscribedId))
                    return;
                // Caches the result under the current page, which the check above ensures is the
                // requesting page.
                datas[type] = children;
                if (MediaIdHelper.isErrorMessage(children)) {
                    // A failed load shows the service's message followed by a tap-to-refresh hint
                    // in the list.
                    ToolUtil.showListView(getActivity(), listviews[type], MediaIdHelper.getErrorMessage(children)
                            + getString(R.string.click_refresh));
                } else {
                    showListView(children);
                }
            }
        });
    }

    /**
     * Formats one row per item with the music_favorite_item string from five extras: song, author,
     * album, site name and time. An item without extras gets the same placeholder in all five
     * slots. The rows go to the current page's list, so callers only pass the list of the visible
     * page.
     */
    private void showListView(List<MediaBrowser.MediaItem> children) {
        String[] data = new String[children.size()];
        for (int i = 0; i < children.size(); i++) {
            Bundle bundle = children.get(i).getDescription().getExtras();
            if (bundle == null)
                data[i] = getString(R.string.music_favorite_item
                        , "未知", "未知", "未知", "未知", "未知");

            else {
                data[i] = getString(R.string.music_favorite_item
                        , bundle.getString("songName")
                        , bundle.getString("authorName")
                        , bundle.getString("albumName")
                        , bundle.getString("webname")
                        , bundle.getString("time"));
            }
        }
        // The page's ListView may not be instantiated yet; the data then stays cached and is
        // rendered when the page is selected again.
        if (listviews[type] != null)
            ToolUtil.showListView(getActivity(), listviews[type], data);
    }

    /**
     * Copies the current user's credentials into the module so that requests made after a login
     * use the new account.
     */
    private void setUserData() {
        favorite.setPassword(MineApp.user.getPassword());
        favorite.setUsername(MineApp.user.getUsername());
        favorite.setUserId(MineApp.user.getUserId());
    }

    private void delete(final int pos, final boolean isAll) {
        // Page and list are captured so the result updates the list that was shown when the delete
        // started, even if the user swipes away meanwhile.
        final int pageType = type;
        final List<MediaBrowser.MediaItem> tempList = datas[type];
        // Nothing to delete, so a toast is shown and no request is made.
        if (tempList == null || tempList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.favourite_not_delete)
                    , Toast.LENGTH_SHORT).show();
            return;
        }
        final String tagid = getTagByType();
        // A delete-all sends the page's tag; a single delete sends an empty tag plus that item's
        // favId. For example, clearing the default favourites sends "0" and the first item's
        // favId.
        favorite.delete(getActivity(), isAll ? tagid : "", tempList.get(pos).getDescription().getExtras().getString("favId")
                , false, new Module2.ResultListener() {
                    @Override
                    public void onFinish(int code, @NonNull String message) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        if (code == 0) {
                            // tempList is the cached list object itself, so removing from it also
                            // updates datas[pageType] without a reload.
                            if (isAll)
                                tempList.clear();
                            else
                                tempList.remove(pos);
                            // An emptied list resets its ListView to the initial state instead of
                            // rendering zero rows.
                            if (tempList == null || tempList.isEmpty()) {
                                if (listviews[pageType] != null)
                                    ToolUtil.initialListView(getActivity(), listviews[pageType]);
                                return;
                            }
                            // showListView draws into the current page, so the redraw only happens
                            // when the user is still on the page that was changed.
                            if (pageType == type)
                                showListView(tempList);
                        }
                    }
                });
    }

    // "-1" is the play history, "0" the default favourites, otherwise the selected playlist's tag
    private String getTagByType() {
        String tagid;
        switch (type) {
            case PLAY_HISTORY:
            default:
                tagid = "-1";
                break;
            case DEFAULT_FAVOURITE:
                tagid = "0";
                break;
            case MY_PLAYLIST:
                // Null until a playlist is picked, and then the built parent id has no playlist
                // tag.
                tagid = tag;
                break;
        }
        return tagid;
    }

    /**
     * Shows the playlist chooser, fetching the playlists first when none are cached; a failed
     * fetch or a cancel sends the user back to the default favourites.
     */
    private void getPlaylist() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Entry 0 leaves the playlist page: the pager moves to the default favourites, the
                // tab text is reset and the chosen name is cleared.
                if (which == 0) {
                    vp.setCurrentItem(DEFAULT_FAVOURITE);
                    dialog.dismiss();
                    CheckedTextView text = getView().findViewById(label_item[MY_PLAYLIST]);
                    text.setText(R.string.music_favourite_label_playlist);
                    currentPlaylistName = "";
                    return;
                }
                // Picking the playlist that is already shown, with items cached, redraws the cache
                // instead of loading again.
                if (myPlaylist.get(which).get("tagName").equals(currentPlaylistName) && datas[MY_PLAYLIST] != null && !datas[MY_PLAYLIST].isEmpty()) {
                    showListView(datas[MY_PLAYLIST]);
                    dialog.dismiss();
                    return;
                }
                // Name, tab text and tag are set before getData, because getTagByType reads tag to
                // build the parent id.
                currentPlaylistName = myPlaylist.get(which).get("tagName");
                CheckedTextView text = getView().findViewById(label_item[MY_PLAYLIST]);
                text.setText(currentPlaylistName);
                tag = myPlaylist.get(which).get("tagId");
                getData();
                dialog.dismiss();
            }
        };
        final DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the chooser without a pick also leaves the playlist page.
                dialog.dismiss();
                vp.setCurrentItem(DEFAULT_FAVOURITE);
            }
        };
        // With no cached playlists they are requested first, and the chooser opens only if the
        // request returns code 0.
        if (myPlaylist == null || myPlaylist.isEmpty()) {
            favorite.my(getActivity(), ""
                    , new Module2.ResultListener() {
                        @Override
                        public void onFinish(int code, @NonNull String message) {
                            if (code != 0) {
                                Toast.makeText(getActivity(), message
                                        , Toast.LENGTH_SHORT).show();
                                vp.setCurrentItem(DEFAULT_FAVOURITE);
                                return;
                            }
                            myPlaylist = favorite.getMyList();
                            showPlaylist(getActivity(), getString(R.string.dialog_select_playlist)
                                    , myPlaylist, dialogClickListener
                                    , dialogCancelListener, false);
                        }
                    });
        } else {
            showPlaylist(getActivity(), getString(R.string.dialog_select_playlist)
                    , myPlaylist, dialogClickListener, dialogCancelListener, false);
        }
    }

    /**
     * Builds the chooser entries from the "tagName" values and shows them through DialogUtil. It
     * does nothing when the activity is null or not in the foreground. With showNewItem the first
     * entry is the "new playlist" item and the playlists shift down by one: two playlists give
     * three entries, at indices 1 and 2. The click listener receives the raw index.
     */
    public static void showPlaylist(Activity activity, final String title
            , ArrayList<HashMap<String, String>> myPlaylist
            , DialogInterface.OnClickListener dialogClickListener
            , DialogInterface.OnCancelListener dialogCancelListener
            , final boolean showNewItem) {
        if (activity == null || !ToolUtil.isActivityForeground(activity, activity.getClass().getName()))
            return;
        // A null list counts as zero playlists, so the dialog then holds at most the "new
        // playlist" entry.
        int playlistCount = myPlaylist == null ? 0 : myPlaylist.size();
        final String[] playlistNames = new String[playlistCount + (showNewItem ? 1 : 0)];
        if (showNewItem) {
            playlistNames[0] = activity.getString(R.string.new_playlist);
        }
        for (int i = 0; i < playlistCount; i++) {
            playlistNames[(showNewItem ? (i + 1) : i)] = myPlaylist.get(i).get("tagName");
        }
        DialogUtil.showDialog(activity, title, playlistNames, dialogClickListener);
    }

    /**
     * Prefilled edit dialog for a song's name and author. Empty fields show a toast and return
     * before the dialog is dismissed. A request is sent only when either value changed; the cached
     * list is not updated here.
     */
    private void editSong(final String tagid, final String fid, final String songname
            , final String authorname, int position) {
        View c = getLayoutInflater().inflate(R.layout.edit_song_dialog, new FrameLayout(getActivity()), false);

        final EditText song = c.findViewById(R.id.song_name);
        final EditText author = c.findViewById(R.id.author_name);
        song.setText(songname);
        author.setText(authorname);
        DialogUtil.showDialog(getActivity(), getString(R.string.edit_song), ""
                , c, getString(R.string.dialog_button_ok)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String songString = song.getText().toString().trim();
                        if (songString.equals("")) {
                            Toast.makeText(getActivity(), R.string.song_name_empty
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String authorString = author.getText().toString().trim();
                        if (authorString.equals("")) {
                            Toast.makeText(getActivity(), R.string.author_name_empty
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Unchanged input just closes the dialog without a request.
                        if (!songString.equals(songname) || !authorString.equals(authorname)) {
                            favorite.editSong(getActivity(), tagid, fid
                                    , songString, authorString, new Module2.ResultListener() {
                                        @Override
                                        public void onFinish(int code, @NonNull String message) {
                                            String msg = code == 0 ? getString(R.string.edit_song_success) : message;
                                            Toast.makeText(getActivity(), msg
                                                    , Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                        dialog.dismiss();
                    }
                }, getString(R.string.dialog_button_cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * After confirmation, deletes the whole playlist tag; an empty favId and true mark the delete
     * as tag-wide.
     */
    private void clearTag() {
        DialogUtil.showDialog(getActivity(), getString(R.string.clear_tag_dialog)
                , getString(R.string.clear_tag)
                , getString(R.string.dialog_button_ok)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        favorite.delete(getActivity(), tag, ""
                                , true, new Module2.ResultListener() {
                                    @Override
                                    public void onFinish(int code, @NonNull String message) {
                                        Toast.makeText(getActivity(), message
                                                , Toast.LENGTH_SHORT).show();
                                        if (code == 0) {
                                            // Clearing the cached playlists and the playlist page's
                                            // list forces fresh loads, and the user is moved to the
                                            // default favourites.
                                            myPlaylist = null;
                                            datas[MY_PLAYLIST] = null;
                                            tag = null;
                                            vp.setCurrentItem(DEFAULT_FAVOURITE);
                                            CheckedTextView text = getView().findViewById(label_item[MY_PLAYLIST]);
                                            text.setText(R.string.music_favourite_label_playlist);
                                        }
                                    }
                                });
                    }
                });

    }

    /**
     * Re-saves the pressed song under tag "0", copying its web, album, author, song and lyric
     * extras. An empty page returns without any message.
     */
    private void addFavorite(int position) {
        List<MediaBrowser.MediaItem> tempList = datas[type];
        if (tempList == null || tempList.isEmpty())
            return;
        String songname = tempList.get(position).getDescription().getExtras().getString("songName");
        String songId = tempList.get(position).getDescription().getExtras().getString("songId");
        String authorname = tempList.get(position).getDescription().getExtras().getString("authorName");
        String authorId = tempList.get(position).getDescription().getExtras().getString("authorId");
        String lrcId = tempList.get(position).getDescription().getExtras().getString("lrcId");
        favorite.addSong(getActivity(), tempList.get(position).getDescription().getExtras().getString("web")
                , "0", tempList.get(position).getDescription().getExtras().getString("albumName")
                , tempList.get(position).getDescription().getExtras().getString("albumId")
                , authorname, authorId, songname, songId, lrcId, String.valueOf(0)
                , new Module2.ResultListener() {
                    @Override
                    public void onFinish(int code, @NonNull String message) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Rename dialog prefilled with the current playlist name. An empty name shows a toast and
     * returns before dismissal.
     */
    private void editPlaylist(final String tagid, final String tagname) {
        View c = getLayoutInflater().inflate(R.layout.new_playlist_dialog, new FrameLayout(getActivity()), false);

        final EditText name = c.findViewById(R.id.playlist_name);
        if (tagname != null && !tagname.equals("")) {
            name.setText(tagname);
        }
        DialogUtil.showDialog(getActivity(), getString(R.string.edit_playlist), ""
                , c, getString(R.string.dialog_button_ok)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nameString = name.getText().toString().trim();
                        if (nameString.equals("")) {
                            Toast.makeText(getActivity(), R.string.playlist_name_empty
                                    , Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Sends editTag when the name changed, or when there was no old name to
                        // compare against.
                        if (tagname == null || tagname.equals("") || !nameString.equals(tagname)) {
                            favorite.editTag(getActivity(), tagid, nameString, new Module2.ResultListener() {
                                @Override
                                public void onFinish(int code, @NonNull String message) {
                                    Toast.makeText(getActivity(), message
                                            , Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        dialog.dismiss();
                    }
                }, getString(R.string.dialog_button_cancel)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Builds a download-style map from a playlist-style map, renaming songName to name, songId to
     * value, tagId to tag and webname to webName.
     */
    private HashMap<String, String> generateData(HashMap<String, String> item) {
        HashMap<String, String> one = new HashMap<>();
        one.put("web", item.get("web"));
        one.put("tag", item.get("tagId"));
        one.put("albumName", item.get("albumName"));

        one.put("albumId", item.get("albumId"));
        one.put("authorName", item.get("authorName"));
        one.put("authorId", item.get("authorId"));
        one.put("name", item.get("songName"));
        one.put("value", item.get("songId"));
        one.put("lrcId", item.get("lrcId"));
        one.put("progress", item.get("progress"));
        one.put("webName", item.get("webname"));
        return one;
    }

    /**
     * Converts every item on the current page with generateDataForDownload and opens the download
     * screen with the "music" type and the whole batch.
     */
    private void downloadAll() {
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        for (MediaBrowser.MediaItem item : datas[type]) {
            data.add(generateDataForDownload(item));
        }
        startActivity(DownloadActivity.newIntent(getActivity(), "music", data));
    }

    /**
     * Copies the item's extras under the same keys, including the MediaMetadata ones, for the
     * playlist helpers in MusicFavoriteActivity1.
     */
    private HashMap<String, String> generateDataForPlayList(MediaBrowser.MediaItem media) {
        HashMap<String, String> one = new HashMap<>();
        one.put("webId", media.getDescription().getExtras().getString("webId"));
        one.put("tag", media.getDescription().getExtras().getString("tag"));
        one.put(MediaMetadata.METADATA_KEY_ALBUM, media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM));
        one.put("albumId", media.getDescription().getExtras().getString("albumId"));
        one.put(MediaMetadata.METADATA_KEY_AUTHOR, media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR));
        one.put("authorId", media.getDescription().getExtras().getString("authorId"));
        one.put(MediaMetadata.METADATA_KEY_TITLE, media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_TITLE));
        one.put("songId", media.getDescription().getExtras().getString("songId"));
        one.put("lrcId", media.getDescription().getExtras().getString("lrcId"));
        one.put("progress", media.getDescription().getExtras().getString("progress"));
        one.put(MediaMetadata.METADATA_KEY_GENRE, media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_GENRE));
        return one;
    }

    /**
     * Renames extras to the download keys: webId becomes web, the album, author and title metadata
     * become albumName, authorName and name, songId becomes value, and the genre metadata becomes
     * webName.
     */
    private HashMap<String, String> generateDataForDownload(MediaBrowser.MediaItem media) {
        HashMap<String, String> one = new HashMap<>();
        one.put("web", media.getDescription().getExtras().getString("webId"));
        one.put("tag", media.getDescription().getExtras().getString("tag"));
        one.put("albumName", media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_ALBUM));
        one.put("albumId", media.getDescription().getExtras().getString("albumId"));
        one.put("authorName", media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_AUTHOR));
        one.put("authorId", media.getDescription().getExtras().getString("authorId"));
        one.put("name", media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_TITLE));
        one.put("value", media.getDescription().getExtras().getString("songId"));
        one.put("lrcId", media.getDescription().getExtras().getString("lrcId"));
        one.put("progress", media.getDescription().getExtras().getString("progress"));
        one.put("webName", media.getDescription().getExtras().getString(MediaMetadata.METADATA_KEY_GENRE));
        return one;
    }
}
