/*
 * Lets the user walk a media service's music tree: pick a web source, then a category and, when
 * the category says so, a subcategory, then page through the resulting items to play or open them.
 * A MediaBrowser bound to MediaService delivers every list through subscription callbacks. The
 * root ID "~~music~~" yields webs, a web's media ID yields categories, and a category's media ID
 * yields either subcategories or tracks. The int field type records which step a pending load
 * serves, and both the web callback and getData branch on it. Choices, cached lists and paging
 * state are saved to and restored from the instance-state Bundle, and the chosen web is also kept
 * in default SharedPreferences across launches.
 */
package com.galdevia.android.secretary.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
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

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.LocalMusicActivity;
import com.galdevia.android.secretary.activity.MusicActivity1;
import com.galdevia.android.secretary.activity.MusicFavoriteActivity1;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FragmentGetData so the host can request a reload through refreshData. The same
 * instance handles its own button clicks and its list-row clicks.
 */
public class MusicNormalModeFragment extends Fragment
        implements FragmentGetData, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Request code for SearchActivity; onActivityResult acts only on a result carrying this code.
     */
    private static final int SEARCH_REQUEST = 100;
    private MediaBrowser mMediaBrowser;
    /**
     * Each browse level keeps a display name (the …String field) and a media ID (the …Value
     * field). An empty string means nothing is chosen at that level, and the checks below also
     * treat null that way.
     */
    private String webString;
    private String subcategoryString;
    private String subcategoryValue;
    private String categoryString;
    private String webValue;
    private String categoryValue;
    /**
     * pageValue is a page ID chosen from pageList, and lastPage is a page number typed into the
     * jump dialog. turnPage and jumpPage each clear the other, so getData sees at most one of them
     * set after either action.
     */
    private String pageValue;
    private String lastPage;
    /**
     * Cached lists: while a list is non-empty, its dialog reopens from the cache without asking
     * the service again.
     */
    private ArrayList<MediaBrowser.MediaItem> musicList = new ArrayList<>();
    private ArrayList<MediaBrowser.MediaItem> webList = new ArrayList<>();
    private ArrayList<MediaBrowser.MediaItem> categoryList = new ArrayList<>();
    private ArrayList<MediaBrowser.MediaItem> subcategoryList = new ArrayList<>();
    private Button webButton;
    private Button categoryButton;
    private Button subcategoryButton;
    private ListView musicListView;
    /**
     * Taken from the "subcate" extra of the selected category; it decides whether the subcategory
     * button is enabled.
     */
    private boolean hasSubcategory;
    private SharedPreferences sharedPreferences;
    private LinearLayout pager;
    /**
     * String array from the extras of the first loaded track; MediaIdHelper turns it into page IDs
     * and page names for the turn-page dialog.
     */
    private String[] pageList;
    /**
     * These two keys name the chosen web in both SharedPreferences and the saved-state Bundle.
     */
    private final static String WEB_NAME = "music_web_name";
    private final static String WEB_VALUE = "music_web_value";
    private final static String TYPE = "type";
    /**
     * Values of type; 0 marks the automatic root load started in onConnected.
     */
    private final static int WEB = 1;
    private final static int CATEGORY = 2;
    private final static int SUBCATEGORY = 3;
    private int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here but connected only in onStart. mConnectionCallback is already set at this
        // point because field initializers run when the instance is constructed, before onCreate.
        mMediaBrowser = new MediaBrowser(getActivity(),
                new ComponentName(getActivity(), MediaService.class),
                mConnectionCallback,
                null);
        // Empty defaults let the equals("") checks work before anything has been chosen.
        webString = "";
        subcategoryString = "";
        subcategoryValue = "";
        categoryString = "";
        webValue = "";
        categoryValue = "";
        pageValue = "";
        lastPage = "";
        hasSubcategory = false;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The saved web is restored only when both its name and its value were stored.
        if (sharedPreferences.contains(WEB_NAME) && sharedPreferences.contains(WEB_VALUE)) {
            webString = sharedPreferences.getString(WEB_NAME, "");
            webValue = sharedPreferences.getString(WEB_VALUE, "");
        }
        // Saved instance state overrides the preference values. Bundle.getString returns null for
        // a missing key, and the later checks accept null as "not chosen".
        if (savedInstanceState != null) {
            hasSubcategory = savedInstanceState.getBoolean("is_sub");
            pageList = savedInstanceState.getStringArray("page_list");
            musicList = savedInstanceState.getParcelableArrayList("music_list");
            webList = savedInstanceState.getParcelableArrayList("web_list");
            categoryList = savedInstanceState.getParcelableArrayList("category_list");
            // Restoring type lets a later web-list delivery behave as it did before recreation.
            type = savedInstanceState.getInt(TYPE);
            subcategoryList = savedInstanceState.getParcelableArrayList("subcategory_list");
            webString = savedInstanceState.getString(WEB_NAME);
            webValue = savedInstanceState.getString(WEB_VALUE);
            categoryString = savedInstanceState.getString("category_name");
            categoryValue = savedInstanceState.getString("category_value");
            subcategoryString = savedInstanceState.getString("subcategory_name");
            subcategoryValue = savedInstanceState.getString("subcategory_value");
            pageValue = savedInstanceState.getString("page_value");
            lastPage = savedInstanceState.getString("page_number");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, wires every button to onClick and the list to onItemClick, then
        // redraws any restored state.
        View rootView = inflater.inflate(R.layout.fragment_music_normal_mode,
                container, false);
        rootView.findViewById(R.id.music_button_search).setOnClickListener(this);
        rootView.findViewById(R.id.music_button_history).setOnClickListener(this);
        rootView.findViewById(R.id.music_button_favourite).setOnClickListener(this);
        rootView.findViewById(R.id.music_button_local).setOnClickListener(this);
        pager = (LinearLayout) rootView.findViewById(R.id.pager);
        rootView.findViewById(R.id.pager_button_turn).setOnClickListener(this);
        rootView.findViewById(R.id.pager_button_jump).setOnClickListener(this);
        // The pager stays hidden until a track load reports a non-empty page list.
        pager.setVisibility(View.GONE);
        webButton = (Button) rootView.findViewById(R.id.music_button_web);
        webButton.setOnClickListener(this);
        categoryButton = (Button) rootView.findViewById(R.id.music_button_category);
        categoryButton.setOnClickListener(this);
        subcategoryButton = (Button) rootView.findViewById(R.id.music_button_subcategory);
        subcategoryButton.setOnClickListener(this);
        musicListView = (ListView) rootView.findViewById(R.id.music_listview_music);
        musicListView.setOnItemClickListener(this);
        // The list is reset first, then refilled below when restored tracks exist.
        ToolUtil.initialListView(getActivity(), musicListView);
        subcategoryButton.setEnabled(hasSubcategory);
        // Labels are replaced only when both name and value are non-empty; otherwise the layout's
        // default texts stay, and the web callback compares the web button against that default
        // text.
        if (webValue != null && !webValue.equals("") && webString != null && !webString.equals("")) {
            webButton.setText(webString);
        }
        if (categoryValue != null && !categoryValue.equals("") && categoryString != null && !categoryString.equals("")) {
            categoryButton.setText(categoryString);
        }
        if (subcategoryValue != null && !subcategoryValue.equals("") && subcategoryString != null && !subcategoryString.equals("")) {
            subcategoryButton.setText(subcategoryString);
        }
        // Restored tracks are redrawn straight from musicList without a new load.
        if (!listIsEmpty(musicList)) {
            ToolUtil.showListView(getActivity(), musicListView, stringArray(musicList));
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every key written here must match the key read in onCreate; "page_number" carries
        // lastPage.
        outState.putBoolean("is_sub", hasSubcategory);
        outState.putStringArray("page_list", pageList);
        outState.putParcelableArrayList("music_list", musicList);
        outState.putParcelableArrayList("web_list", webList);
        outState.putParcelableArrayList("category_list", categoryList);
        outState.putInt(TYPE, type);
        outState.putParcelableArrayList("subcategory_list", subcategoryList);
        outState.putString(WEB_NAME, webString);
        outState.putString(WEB_VALUE, webValue);
        outState.putString("category_name", categoryString);
        outState.putString("category_value", categoryValue);
        outState.putString("subcategory_name", subcategoryString);
        outState.putString("subcategory_value", subcategoryValue);
        outState.putString("page_value", pageValue);
        outState.putString("page_number", lastPage);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects on every start and disconnects on every stop. Subscriptions are started from
        // onConnected, not here.
        if (mMediaBrowser != null) {
            mMediaBrowser.connect();
        }
        getActivity().setTitle(getString(R.string.title_activity_music));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled only when the host is MusicActivity1. The keyword and the type value taken from
        // webValue form a search child ID under the music root, and the search label plus the
        // keyword becomes the title of the list screen.
        if (requestCode == SEARCH_REQUEST && resultCode == Activity.RESULT_OK) {
            if (getActivity() instanceof MusicActivity1) {
                String keyword = SearchActivity.getKeyword(data);
                ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE,
                        MediaIdHelper.generateChildId("~~music~~", "search", keyword, MediaIdHelper.getValue(webValue, MediaIdHelper.TYPE_VALUE)),
                        getString(R.string.search_button_search) + keyword, "");
            }
        }
    }

    /**
     * Receives the children of the music root. An empty list or an error list clears webList and
     * shows a toast. Otherwise the list is cached and type picks the follow-up: WEB means the user
     * asked for webs, so web() now opens the dialog from the cache; 0 means the automatic load
     * from onConnected, which only preselects.
     */
    private MediaBrowser.SubscriptionCallback mWebCallback = new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowser.MediaItem> children) {
            if (listIsEmpty(children)) {
                Toast.makeText(getActivity(), getString(R.string.weblist_empty), Toast.LENGTH_SHORT).show();
                webList.clear();
            } else if (MediaIdHelper.isErrorMessage(children)) {
                Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                webList.clear();
            } else {
                webList = (ArrayList<MediaBrowser.MediaItem>) children;
                switch (type) {
                    case WEB:
                        web();
                        break;
                    case 0:
                        // First load: preselect the first web if none has been chosen yet
                        if (webButton.getText().equals(getString(R.string.music_button_web))) {
                            // The first web becomes the selection but, unlike a choice made in the
                            // dialog, it is not written to SharedPreferences.
                            webString = webList.get(0).getDescription().getTitle().toString();
                            webValue = webList.get(0).getMediaId();
                            webButton.setText(webString);
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void refreshData() {
        getData();
    }

    /**
     * Loads the items under the chosen category or subcategory. It acts only when type is CATEGORY
     * or SUBCATEGORY and the matching media ID is non-empty; otherwise it returns, with a toast in
     * the empty-ID case.
     */
    public void getData() {
        if (type != SUBCATEGORY && type != CATEGORY) {
            return;
        }
        if (type == SUBCATEGORY && (subcategoryValue == null || subcategoryValue.equals(""))) {
            Toast.makeText(getActivity(), getString(R.string.subcategory_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (type == CATEGORY && (categoryValue == null || categoryValue.equals(""))) {
            Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Puts the list into its loading state before the asynchronous subscription answers.
        ToolUtil.connectListView(getActivity(), musicListView);
        String parentMediaId = "";
        switch (type) {
            case CATEGORY:
                parentMediaId = categoryValue;
                break;
            case SUBCATEGORY:
                parentMediaId = subcategoryValue;
                break;
        }
        // A new callback is made for each load. Empty: shows a message row with a refresh hint and
        // clears musicList, so tapping that row reaches the reload branch in onItemClick. Error:
        // shows the error text and keeps the error items in musicList, so a tap reaches the
        // isErrorItem check. Success: caches the items and reads paging data.
        MediaBrowser.SubscriptionCallback mMusicCallback = new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowser.MediaItem> children) {
                if (listIsEmpty(children)) {
                    ToolUtil.showListView(getActivity(), musicListView, getString(R.string.musicList_empty) + getString(R.string.click_refresh));
                    Toast.makeText(getActivity(), getString(R.string.musicList_empty), Toast.LENGTH_SHORT).show();
                    musicList.clear();
                } else if (MediaIdHelper.isErrorMessage(children)) {
                    ToolUtil.showListView(getActivity(), musicListView, MediaIdHelper.getErrorMessage(children) + getString(R.string.click_refresh));
                    musicList = (ArrayList<MediaBrowser.MediaItem>) children;
                    Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                } else {
                    musicList = (ArrayList<MediaBrowser.MediaItem>) children;
                    // Page metadata is read only from the extras of the first item.
                    pageList = musicList.get(0).getDescription().getExtras().getStringArray("pageList");
                    if (pageList != null && pageList.length != 0) {
                        pager.setVisibility(View.VISIBLE);
                    } else {
                        pager.setVisibility(View.GONE);
                    }
                    ToolUtil.showListView(getActivity(), musicListView, stringArray(musicList));
                    // Unsubscribes only after a successful load; after an empty or error result
                    // the subscription stays in place.
                    mMediaBrowser.unsubscribe(parentId);
                }
            }
        };
        // A page ID takes precedence over a typed page number. With pageValue "" and lastPage "3",
        // the ID is mediaIdAddPageNumber(categoryValue, "3"); with both empty, the bare parent ID
        // is used.
        String mediaId = parentMediaId;
        if (pageValue != null && !pageValue.equals("")) {
            mediaId = MediaIdHelper.mediaIdAddPageId(parentMediaId, pageValue);
        } else if (lastPage != null && !lastPage.equals("")) {
            mediaId = MediaIdHelper.mediaIdAddPageNumber(parentMediaId, lastPage);
        }
        // Drops any existing subscription to the same ID before subscribing, so this call's
        // callback is the one attached to the ID.
        mMediaBrowser.unsubscribe(mediaId);
        mMediaBrowser.subscribe(mediaId, mMusicCallback);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the ID of the clicked view; any ID not listed shows an
        // unsupported-function toast.
        switch (v.getId()) {
            case R.id.music_button_search:
                // Search needs a chosen web, because onActivityResult builds the search ID from
                // webValue.
                if (webValue == null || webValue.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.web_empty_not_search), Toast.LENGTH_SHORT).show();
                    break;
                }
                startActivityForResult(SearchActivity.newIntent(getActivity(), "music"), SEARCH_REQUEST);
                break;
            case R.id.music_button_history:
                startActivity(MusicFavoriteActivity1.newIntent(getActivity(), false));
                break;
            case R.id.music_button_favourite:
                startActivity(MusicFavoriteActivity1.newIntent(getActivity(), true));
                break;
            case R.id.music_button_local:
                // Local music needs WRITE_EXTERNAL_STORAGE. When it is already granted,
                // LocalMusicActivity opens at once; otherwise the first callback opens it after a
                // grant and the second shows a denial toast.
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!ToolUtil.hasPermission(getActivity(), permissionList)) {
                    ToolUtil.requestPermission(getActivity(), permissionList, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Intent localMusicIntent = LocalMusicActivity.newIntent(getActivity(), 0);
                            startActivity(localMusicIntent);
                        }
                    }, new ToolUtil.PermissionExecute() {
                        @Override
                        public void execute() {
                            Toast.makeText(getActivity(), getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Intent localMusicIntent = LocalMusicActivity.newIntent(getActivity(), 0);
                    startActivity(localMusicIntent);
                }
                break;
            case R.id.music_button_web:
                web();
                break;
            case R.id.music_button_category:
                category();
                break;
            case R.id.music_button_subcategory:
                subcategory();
                break;
            case R.id.pager_button_turn:
                turnPage();
                break;
            case R.id.pager_button_jump:
                jumpPage();
                break;
            default:
                Toast.makeText(getActivity(), getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (listIsEmpty(musicList)) {
            // With no items loaded, the only row shown is the empty message, which reloads.
            getData();
            return;
        }
        // Position i indexes musicList directly, because the list was filled from
        // stringArray(musicList) in the same order.
        MediaBrowser.MediaItem item = musicList.get(i);
        // A browsable item opens a new list screen in the host; this works only when the host is
        // MusicActivity1. A playable error placeholder triggers a reload, and any other playable
        // item is played through the activity's MediaController, which onConnected attaches.
        if (item.isBrowsable()) {
            if (getActivity() instanceof MusicActivity1) {
                ((MusicActivity1) getActivity()).skipInterface(MusicActivity1.ShowType.TYPE_MUSIC_LIST_MODE, item.getMediaId(),
                        "" + item.getDescription().getTitle(), "");
            }
        } else if (item.isPlayable()) {
            if (MediaIdHelper.isErrorItem(item)) {
                getData();
            } else {
                getActivity().getMediaController().getTransportControls().playFromMediaId(item.getMediaId(), null);
            }
        }
    }

    /**
     * On connect, the root is loaded only when no webs are cached, for example on a fresh start
     * rather than after restoring webList. type is set to 0 so that the callback preselects a web
     * instead of opening the dialog. The MediaController is attached to the activity for playback
     * and transport calls.
     */
    private MediaBrowser.ConnectionCallback mConnectionCallback =
            new MediaBrowser.ConnectionCallback() {
                @Override
                public void onConnected() {
                    if (mMediaBrowser.getSessionToken() == null) {
                        // Fails hard when the service gives no session token, since the
                        // MediaController below cannot be built without one.
                        throw new IllegalArgumentException("No Session token");
                    }
                    if (listIsEmpty(webList)) {
                        type = 0;
                        mMediaBrowser.subscribe("~~music~~", mWebCallback);
                    }
                    MediaController mediaController = new MediaController(
                            getActivity(), mMediaBrowser.getSessionToken());
                    getActivity().setMediaController(mediaController);
                }

                @Override
                public void onConnectionSuspended() {
                    // Detaches the controller while the service connection is suspended.
                    getActivity().setMediaController(null);
                }

                @Override
                public void onConnectionFailed() {
                }
            };

    /**
     * Opens the web dialog from the cached list. When no webs are cached, it reloads the root with
     * type WEB, so that mWebCallback calls this method again once the list arrives.
     */
    private void web() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the dialog row index, and it matches webList because the dialog rows
                // come from stringArray(webList).
                String webStringSelected = webList.get(which).getDescription().getTitle().toString();
                String webValueSelected = webList.get(which).getMediaId();
                if (webStringSelected == null || webStringSelected.equals("") || webValueSelected == null || webValueSelected.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_web_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (webStringSelected.equals(webString) && !webValueSelected.equals(webValue)) {
                    dialog.dismiss();
                    return;
                }
                // A new web is saved to preferences and invalidates the lower levels. The cached
                // category and subcategory lists are cleared, their labels reset, the subcategory
                // button disabled and the track list reset, so category() must fetch again under
                // the new web.
                webString = webStringSelected;
                webValue = webValueSelected;
                webButton.setText(webString);
                sharedPreferences.edit().putString(WEB_NAME, webString).putString(WEB_VALUE, webValue).apply();
                categoryList.clear();
                subcategoryList.clear();
                categoryButton.setText(R.string.music_button_category);
                subcategoryButton.setText(R.string.music_button_subcategory);
                subcategoryButton.setEnabled(false);
                hasSubcategory = false;
                ToolUtil.initialListView(getActivity(), musicListView);
                dialog.dismiss();
            }
        };
        if (!listIsEmpty(webList)) {
            showListDialog(getString(R.string.dialog_title_web), stringArray(webList), listener);
        } else {
            mMediaBrowser.unsubscribe("~~music~~");
            type = WEB;
            mMediaBrowser.subscribe("~~music~~", mWebCallback);
        }
    }

    /**
     * Receives the categories of the chosen web. On success it caches them, shows the category
     * dialog and unsubscribes; empty or error results clear the cache and show a toast.
     */
    private MediaBrowser.SubscriptionCallback mCategoryCallback = new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowser.MediaItem> children) {
            if (listIsEmpty(children)) {
                Toast.makeText(getActivity(), getString(R.string.categorylist_empty), Toast.LENGTH_SHORT).show();
                categoryList.clear();
            } else if (MediaIdHelper.isErrorMessage(children)) {
                Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                categoryList.clear();
            } else {
                categoryList = (ArrayList<MediaBrowser.MediaItem>) children;
                showListDialog(getString(R.string.dialog_title_category), stringArray(categoryList),
                        getCategoryDialog());
                mMediaBrowser.unsubscribe(parentId);
            }
        }
    };

    /**
     * Shows cached categories if any. With no web chosen, it shows a toast and falls through to
     * web() so that a web is picked first. Otherwise it subscribes to the web's media ID and lets
     * mCategoryCallback open the dialog.
     */
    private void category() {
        DialogInterface.OnClickListener listener = getCategoryDialog();
        if (!listIsEmpty(categoryList)) {
            showListDialog(getString(R.string.dialog_title_category), stringArray(categoryList), listener);
            return;
        }
        if (webValue == null || webValue.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.web_empty), Toast.LENGTH_SHORT).show();
            web();
        } else {
            mMediaBrowser.unsubscribe(webValue);
            mMediaBrowser.subscribe(webValue, mCategoryCallback);
        }
    }

    /**
     * Same pattern as mCategoryCallback, applied to the subcategories of the chosen category.
     */
    private MediaBrowser.SubscriptionCallback mSubCategoryCallback = new MediaBrowser.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowser.MediaItem> children) {
            if (listIsEmpty(children)) {
                Toast.makeText(getActivity(), getString(R.string.subcategorylist_empty), Toast.LENGTH_SHORT).show();
                subcategoryList.clear();
            } else if (MediaIdHelper.isErrorMessage(children)) {
                Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                subcategoryList.clear();
            } else {
                subcategoryList = (ArrayList<MediaBrowser.MediaItem>) children;
                showListDialog(getString(R.string.dialog_title_subcategory), stringArray(subcategoryList),
                        getSubcategoryDialog());
                mMediaBrowser.unsubscribe(parentId);
            }
        }
    };

    /**
     * Mirrors category() one level down: cached list first, then the category when none is chosen,
     * then a subscription to the category's media ID.
     */
    private void subcategory() {
        DialogInterface.OnClickListener listener = getSubcategoryDialog();
        if (!listIsEmpty(subcategoryList)) {
            showListDialog(getString(R.string.dialog_title_subcategory), stringArray(subcategoryList), listener);
            return;
        }
        if (categoryValue == null || categoryValue.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
            category();
        } else {
            mMediaBrowser.unsubscribe(categoryValue);
            mMediaBrowser.subscribe(categoryValue, mSubCategoryCallback);
        }
    }

    /**
     * Offers the pages listed in pageList. The names shown and the IDs picked come from
     * MediaIdHelper at the same index. Choosing the current page only closes the dialog; choosing
     * another page stores its ID, clears lastPage so that getData uses the ID, and reloads.
     */
    private void turnPage() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String turnPageId = MediaIdHelper.getPageIds(pageList)[which];
                if (turnPageId == null || turnPageId.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_page_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (turnPageId.equals(pageValue)) {
                    dialog.dismiss();
                    return;
                }
                pageValue = turnPageId;
                lastPage = "";
                dialog.dismiss();
                getData();
            }
        };
        if (pageList != null && pageList.length != 0) {
            showListDialog(getString(R.string.dialog_title_page), MediaIdHelper.getPageNames(pageList), listener);
        } else {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user type a page number. The "pageInfo" extra of the first track gives the current
     * page and the total page count through MediaIdHelper, and without tracks or that extra a
     * toast is shown instead of the dialog.
     */
    private void jumpPage() {
        final String pageInfos = listIsEmpty(musicList) ? null
                : musicList.get(0).getDescription().getExtras().getString("pageInfo");
        if (pageInfos == null || pageInfos.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.page_info_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        final String currentPage = MediaIdHelper.getPageName(pageInfos);
        final String total = MediaIdHelper.getPageId(pageInfos);
        View view = getLayoutInflater().inflate(R.layout.pager_jump, new LinearLayout(getActivity()), false);
        final EditText edit = (EditText) view.findViewById(R.id.pager_edittext_jump);
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_jump_page),
                getString(R.string.dialog_message_jump_page, currentPage, total), view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty entry returns without dismissing, so the dialog can take
                        // another try.
                        String string = edit.getText().toString();
                        if (string == null || string.equals("")) {
                            return;
                        }
                        int page;
                        int max;
                        try {
                            page = Integer.valueOf(string);
                            max = Integer.valueOf(total);
                        } catch (Exception e) {
                            page = 0;
                            max = 1;
                        }
                        // With total "10", entering "12" shows the error toast and keeps the
                        // dialog. Entering "7" stores lastPage "7", clears pageValue so that
                        // getData uses the page number, closes the dialog and reloads.
                        if (page > max) {
                            Toast.makeText(getActivity(), R.string.jump_page_error, Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            lastPage = string;
                            pageValue = "";
                            dialog.dismiss();
                            getData();
                        }
                    }
                });
    }

    /**
     * A null list and an empty list both count as empty.
     */
    private boolean listIsEmpty(List<MediaBrowser.MediaItem> mediaItemList) {
        return mediaItemList == null || mediaItemList.isEmpty();
    }

    /**
     * Builds one title per item in list order, so dialog and list positions map back to the same
     * index in the source list.
     */
    private String[] stringArray(List<MediaBrowser.MediaItem> list) {
        String[] strings = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            strings[i] = list.get(i).getDescription().getTitle().toString();
        }
        return strings;
    }

    /**
     * Returns without showing anything when ToolUtil reports the activity is not in the
     * foreground, so a load that finishes after the user has left does not pop up a dialog.
     */
    private void showListDialog(String title, String[] stringList,
                                DialogInterface.OnClickListener listener) {
        if (!ToolUtil.isActivityForeground(getActivity(), getActivity().getClass().getName())) {
            return;
        }
        DialogUtil.showDialog(getActivity(), title, stringList, listener);
    }

    /**
     * The chosen subcategory is taken from the description's media ID. Accepting it clears all
     * paging state, including pageList, sets type to SUBCATEGORY and loads its tracks.
     */
    private DialogInterface.OnClickListener getSubcategoryDialog() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String subcategoryStringSelected = subcategoryList.get(which).getDescription().getTitle().toString();
                String subcategoryValueSelected = subcategoryList.get(which).getDescription().getMediaId();
                if (subcategoryStringSelected == null || subcategoryStringSelected.equals("") || subcategoryValueSelected == null || subcategoryValueSelected.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_subcategory_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (subcategoryStringSelected.equals(subcategoryString) && !subcategoryValueSelected.equals(subcategoryValue)) {
                    dialog.dismiss();
                    return;
                }
                subcategoryString = subcategoryStringSelected;
                subcategoryValue = subcategoryValueSelected;
                subcategoryButton.setText(subcategoryString);
                dialog.dismiss();
                pageValue = "";
                pageList = null;
                lastPage = "";
                type = SUBCATEGORY;
                getData();
            }
        };
    }

    /**
     * Accepting a category resets the subcategory label and cache and the page state. The
     * "subcate" extra is parsed with Boolean.valueOf, so only "true" in any letter case enables
     * subcategories, and null or any other text disables them. When enabled, subcategory() fetches
     * and shows subcategories, and tracks load only after one is picked; otherwise type becomes
     * CATEGORY and the category's tracks load at once.
     */
    private DialogInterface.OnClickListener getCategoryDialog() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaBrowser.MediaItem item = categoryList.get(which);
                String categoryStringSelected = item.getDescription().getTitle().toString();
                String categoryValueSelected = item.getMediaId();
                if (categoryStringSelected == null || categoryStringSelected.equals("") || categoryValueSelected == null || categoryValueSelected.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_category_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (categoryStringSelected.equals(categoryString) && !categoryValueSelected.equals(categoryValue)) {
                    dialog.dismiss();
                    return;
                }
                categoryString = categoryStringSelected;
                categoryValue = categoryValueSelected;
                categoryButton.setText(categoryString);
                subcategoryButton.setText(R.string.music_button_subcategory);
                subcategoryList.clear();
                pageValue = "";
                lastPage = "";
                dialog.dismiss();
                hasSubcategory = Boolean.valueOf(categoryList.get(which).getDescription()
                        .getExtras().getString("subcate"));
                subcategoryButton.setEnabled(hasSubcategory);
                if (hasSubcategory) {
                    subcategory();
                } else {
                    type = CATEGORY;
                    getData();
                }
            }
        };
    }
}
