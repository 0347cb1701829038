/*
 * Lets the user drill down through a three-level catalogue (web, category, subcategory) that
 * MediaService serves over a MediaBrowser connection, then lists, pages through and plays the
 * items under the chosen level. Each step subscribes to a media id built from the previous choice:
 * the root id yields webs, a web id yields categories, a category id yields subcategories, and
 * getData subscribes to the chosen category or subcategory id, optionally extended with a page id
 * or page number. The int field type is shared state: it tells mWebCallback whether to pre-select
 * a default web or reopen the web picker, and it tells getData which level to load. The chosen web
 * is persisted in default SharedPreferences, while the whole selection, the cached lists and the
 * paging state go through the instance-state bundle, so a recreated fragment can redraw without
 * fetching again. Playback uses the MediaController that onConnected installs on the host
 * activity.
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

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ListenActivity1;
import com.galdevia.android.secretary.activity.ListenFavoriteActivity1;
import com.galdevia.android.secretary.activity.LocalMusicActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements FragmentGetData so the host can trigger a reload through refreshData, and acts as the
 * one click listener for every button and the item listener for the list.
 */
public class ListenNormalModeFragment extends Fragment implements FragmentGetData, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Keys for the instance-state bundle; WEB_NAME and WEB_VALUE double as SharedPreferences keys
     * for the persisted web choice.
     */
    private static final String LISTEN_LIST = "listen_list";
    private static final String WEB_LIST = "web_list";
    private static final String CATEGORY_LIST = "category_list";
    private static final String SUBCATEGORY_LIST = "subcategory_list";
    private static final String PAGE_LIST = "page_list";
    private static final String IS_SUB = "is_sub";
    private static final String WEB_NAME = "listen_web_name";
    private static final String CATEGORY_NAME = "category_name";
    private static final String SUBCATEGORY_NAME = "subcategory_name";
    private static final String WEB_VALUE = "listen_web_value";
    private static final String CATEGORY_VALUE = "category_value";
    private static final String SUBCATEGORY_VALUE = "subcategory_value";
    private static final String PAGE_VALUE = "page_value";
    private static final String PAGE_NUMBER = "page_number";
    /**
     * Request code that onActivityResult matches to recognise the search screen's result.
     */
    private static final int SEARCH_REQUEST = 101;
    private static final String TYPE = "type";
    /**
     * Values of type: FIRST and WEB steer mWebCallback, CATEGORY and SUBCATEGORY steer getData;
     * while type is FIRST or WEB, getData does nothing.
     */
    private static final int FIRST = 0;
    private static final int WEB = 1;
    private static final int CATEGORY = 2;
    private static final int SUBCATEGORY = 3;
    /**
     * Items shown in the list view; after a failed load it is either cleared or holds the error
     * items, and onItemClick uses that to decide whether a tap means retry.
     */
    private ArrayList<MediaBrowser.MediaItem> listenList = new ArrayList<>();
    /**
     * Cached children per level; a non-empty cache lets the matching button open its picker at
     * once instead of subscribing again, and choosing a higher level clears the lower caches.
     */
    private ArrayList<MediaBrowser.MediaItem> webList = new ArrayList<>();
    private ArrayList<MediaBrowser.MediaItem> categoryList = new ArrayList<>();
    private ArrayList<MediaBrowser.MediaItem> subcategoryList = new ArrayList<>();
    private Button web;
    private Button category;
    private Button subcategory;
    private ListView listenListView;
    private LinearLayout pager;
    private SharedPreferences sp;
    /**
     * Display title and media id of each chosen level; a null or empty value means nothing is
     * chosen at that level, which the guards in getData, category and subcategory test.
     */
    private String webString;
    private String categoryString;
    private String subcategoryString;
    private String webValue;
    private String categoryValue;
    private String subcategoryValue;
    /**
     * Whether the chosen category reports subcategories; it sets the enabled state of the
     * subcategory button.
     */
    private boolean isSub;
    /**
     * Paging selector: pageValue holds a page id picked from pageList, page holds a typed page
     * number. The pickers keep at most one of them non-empty, and getData prefers pageValue if
     * both are set.
     */
    private String pageValue;
    private String page;
    /**
     * Raw page entries read from the first loaded item's extras; MediaIdHelper splits them into
     * names for the dialog and ids for the request, index for index.
     */
    private String[] pageList;
    private int type;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; every subscription in
     * this class goes through it.
     */
    private MediaBrowser mMediaBrowser;
    private final MediaBrowser.ConnectionCallback mConnectionCallback =
            new MediaBrowser.ConnectionCallback() {
                @Override
                public void onConnected() {
                    // A MediaController cannot be built without the session token, so the
                    // connection is rejected outright.
                    if (mMediaBrowser.getSessionToken() == null) {
                        throw new IllegalArgumentException("No Session token");
                    }
                    //获取web列表
                    if (listIsEmpty(webList)) {
                        // Marks this fetch as the initial one, so mWebCallback only pre-selects a
                        // default web instead of opening the picker.
                        type = FIRST;
                        mMediaBrowser.subscribe("~~listen~~", mWebCallback);
                    }
                    // Installed on the activity because onItemClick plays items through
                    // getActivity().getMediaController().
                    MediaController mediaController = new MediaController(getActivity(),
                            mMediaBrowser.getSessionToken());
                    getActivity().setMediaController(mediaController);
                }

                @Override
                public void onConnectionSuspended() {
                    // Removes the controller while the service connection is suspended.
                    getActivity().setMediaController(null);
                }

                @Override
                public void onConnectionFailed() {

                }
            };
    /**
     * Receives the root's children, which are the webs. Both the initial fetch in onConnected and
     * web() use it, and the field type decides which follow-up runs once the list is cached.
     */
    MediaBrowser.SubscriptionCallback mWebCallback = new MediaBrowser.SubscriptionCallback() {

        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
            if (listIsEmpty(children)) {
                Toast.makeText(getActivity(), getString(R.string.weblist_empty), Toast.LENGTH_SHORT).show();
                webList.clear();
                return;
            }
            // The service reports failures as children that MediaIdHelper recognises; they are
            // shown as a toast and never cached as webs.
            if (MediaIdHelper.isErrorMessage(children)) {
                Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                webList.clear();
                return;
            }
            // A first entry whose media id contains notify is dropped so it is not offered as a
            // web; the list is checked again afterwards because a lone notify entry leaves
            // nothing.
            if (children.get(0).getMediaId().indexOf("notify") != -1) {
                children.remove(0);
            }
            if (listIsEmpty(children)) {
                Toast.makeText(getActivity(), getString(R.string.weblist_empty), Toast.LENGTH_SHORT).show();
                webList.clear();
                return;
            }
            // Kept as an ArrayList so onSaveInstanceState can store it with
            // putParcelableArrayList.
            webList = (ArrayList<MediaBrowser.MediaItem>) children;
            switch (type) {
                case WEB:
                    // web() now finds a non-empty cache and opens the picker the user asked for.
                    web();
                    break;
                case FIRST:
                    // On the first fetch the first web becomes the default only while the button
                    // still shows its layout label, meaning no web name and id were restored or
                    // chosen; this default is not written to preferences.
                    if (web.getText().equals(getString(R.string.listen_button_web))) {
                        webString = webList.get(0).getDescription().getTitle().toString();
                        webValue = webList.get(0).getMediaId();
                        web.setText(webString);
                    }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The browser is only built here; onStart connects it.
        mMediaBrowser = new MediaBrowser(getActivity(),
                new ComponentName(getActivity(), MediaService.class),
                mConnectionCallback,
                null);
        // Start from empty selections, then let preferences and finally the saved bundle overwrite
        // them, so restored instance state wins over the persisted web.
        webString = "";
        categoryString = "";
        subcategoryString = "";
        webValue = "";
        categoryValue = "";
        subcategoryValue = "";
        pageValue = "";
        page = "";
        isSub = false;
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both keys must exist; a stored name without an id, or the reverse, is ignored.
        if (sp.contains(WEB_NAME) && sp.contains(WEB_VALUE)) {
            webString = sp.getString(WEB_NAME, "");
            webValue = sp.getString(WEB_VALUE, "");
        }
        // Bundle lookups return null for keys that were never stored, so the string guards below
        // and listIsEmpty accept null as well as empty.
        if (savedInstanceState != null) {
            isSub = savedInstanceState.getBoolean(IS_SUB);
            pageList = savedInstanceState.getStringArray(PAGE_LIST);
            listenList = savedInstanceState.getParcelableArrayList(LISTEN_LIST);
            webList = savedInstanceState.getParcelableArrayList(WEB_LIST);
            categoryList = savedInstanceState.getParcelableArrayList(CATEGORY_LIST);
            type = savedInstanceState.getInt(TYPE);
            subcategoryList = savedInstanceState.getParcelableArrayList(SUBCATEGORY_LIST);
            webString = savedInstanceState.getString(WEB_NAME);
            webValue = savedInstanceState.getString(WEB_VALUE);
            categoryString = savedInstanceState.getString(CATEGORY_NAME);
            categoryValue = savedInstanceState.getString(CATEGORY_VALUE);
            subcategoryString = savedInstanceState.getString(SUBCATEGORY_NAME);
            subcategoryValue = savedInstanceState.getString(SUBCATEGORY_VALUE);
            pageValue = savedInstanceState.getString(PAGE_VALUE);
            page = savedInstanceState.getString(PAGE_NUMBER);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listen_normal_mode, container, false);
        v.findViewById(R.id.listen_button_history).setOnClickListener(this);
        v.findViewById(R.id.listen_button_notification).setOnClickListener(this);
        v.findViewById(R.id.listen_button_search).setOnClickListener(this);
        v.findViewById(R.id.listen_button_favorite).setOnClickListener(this);
        v.findViewById(R.id.listen_button_local).setOnClickListener(this);
        pager = v.findViewById(R.id.pager);
        v.findViewById(R.id.pager_button_jump).setOnClickListener(this);
        v.findViewById(R.id.pager_button_turn).setOnClickListener(this);
        // The pager stays hidden until a load returns a non-empty page list.
        pager.setVisibility(View.GONE);
        web = v.findViewById(R.id.listen_button_web);
        web.setOnClickListener(this);
        category = v.findViewById(R.id.listen_button_category);
        category.setOnClickListener(this);
        subcategory = v.findViewById(R.id.listen_button_subcategory);
        subcategory.setOnClickListener(this);
        listenListView = v.findViewById(R.id.listen_listview_listen);
        listenListView.setOnItemClickListener(this);
        ToolUtil.initialListView(getActivity(), listenListView);
        // Restores the subcategory button from isSub, which stays false unless the bundle supplied
        // it.
        subcategory.setEnabled(isSub);
        // A label replaces the layout default only when both title and id are non-empty;
        // mWebCallback relies on the web button keeping its default text to tell that no web was
        // chosen.
        if (webValue != null && !webValue.equals("") && webString != null && !webString.equals("")) {
            web.setText(webString);
        }
        if (categoryValue != null && !categoryValue.equals("") && categoryString != null && !categoryString.equals("")) {
            category.setText(categoryString);
        }
        if (subcategoryValue != null && !subcategoryValue.equals("") && subcategoryString != null && !subcategoryString.equals("")) {
            subcategory.setText(subcategoryString);
        }
        // Redraws a restored list without a new request.
        if (!listIsEmpty(listenList)) {
            ToolUtil.showListView(getActivity(), listenListView, stringArray(listenList));
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors the reads in onCreate key for key; a field added on one side must be added on
        // the other.
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_SUB, isSub);
        outState.putStringArray(PAGE_LIST, pageList);
        outState.putParcelableArrayList(LISTEN_LIST, listenList);
        outState.putParcelableArrayList(WEB_LIST, webList);
        outState.putParcelableArrayList(CATEGORY_LIST, categoryList);
        outState.putInt(TYPE, type);
        outState.putParcelableArrayList(SUBCATEGORY_LIST, subcategoryList);
        outState.putString(WEB_NAME, webString);
        outState.putString(WEB_VALUE, webValue);
        outState.putString(CATEGORY_NAME, categoryString);
        outState.putString(CATEGORY_VALUE, categoryValue);
        outState.putString(SUBCATEGORY_NAME, subcategoryString);
        outState.putString(SUBCATEGORY_VALUE, subcategoryValue);
        outState.putString(PAGE_VALUE, pageValue);
        outState.putString(PAGE_NUMBER, page);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the service link to the visible
        // lifetime, and onConnected runs after each successful connect.
        if (mMediaBrowser != null) {
            mMediaBrowser.connect();
        }
        getActivity().setTitle(getString(R.string.title_activity_listen));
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
        // Only a successful search result with a ListenActivity1 host leads anywhere. The search
        // id combines the listen root, the search marker, the keyword and the part of the chosen
        // web id that MediaIdHelper.getValue extracts with TYPE_VALUE, and the next screen is
        // titled with the search label followed by the keyword.
        if (requestCode == SEARCH_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                if (getActivity() instanceof ListenActivity1) {
                    String keyword = SearchActivity.getKeyword(data);
                    ((ListenActivity1) getActivity()).skipInterface(ListenActivity1.ShowType.TYPE_LISTEN_LIST_MODE,
                            MediaIdHelper.generateChildId("~~listen~~", "search", keyword, MediaIdHelper.getValue(this.webValue, MediaIdHelper.TYPE_VALUE)),
                            getString(R.string.search_button_search) + keyword, "");
                }
            }
        }
    }

    @Override
    public void refreshData() {
        // Lets the host reload the current level through the FragmentGetData interface.
        getData();
    }

    /**
     * Loads the items under the chosen category or subcategory. It returns silently while type is
     * FIRST or WEB, since no level has been picked for listing yet, and shows a toast when the
     * value for the current level is empty.
     */
    public void getData() {
        if (type != SUBCATEGORY && type != CATEGORY) {
            return;
        }
        if (type == SUBCATEGORY) {
            if (subcategoryValue == null || subcategoryValue.equals("")) {
                Toast.makeText(getActivity(), getString(R.string.subcategory_empty), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (type == CATEGORY) {
            if (categoryValue == null || categoryValue.equals("")) {
                Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Hands the list view to ToolUtil.connectListView before the request and hides the pager
        // until the new page list is known.
        ToolUtil.connectListView(getActivity(), listenListView);
        pager.setVisibility(View.GONE);
        String parentMediaId = "";
        switch (type) {
            case CATEGORY:
                parentMediaId = categoryValue;
                break;
            case SUBCATEGORY:
                parentMediaId = subcategoryValue;
        }
        // Handles one load. On an empty or error result the list shows a message with a refresh
        // hint, and a tap on it reaches onItemClick, which calls getData again.
        MediaBrowser.SubscriptionCallback callback = new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                // Clearing listenList makes any tap on the message row fall into the retry branch
                // of onItemClick.
                if (listIsEmpty(children)) {
                    ToolUtil.showListView(getActivity(), listenListView, getString(R.string.list_empty) + getString(R.string.click_refresh));
                    Toast.makeText(getActivity(), getString(R.string.list_empty), Toast.LENGTH_SHORT).show();
                    listenList.clear();
                    return;
                }
                if (MediaIdHelper.isErrorMessage(children)) {
                    ToolUtil.showListView(getActivity(), listenListView, MediaIdHelper.getErrorMessage(children) + getString(R.string.click_refresh));
                    // The error items are kept as the list, so a tap on one can reach the
                    // isErrorItem check in onItemClick and retry.
                    listenList = (ArrayList<MediaBrowser.MediaItem>) children;
                    Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                    return;
                }
                listenList = (ArrayList<MediaBrowser.MediaItem>) children;
                // Paging data travels in the extras of the first item under the key pageList; an
                // absent or empty array hides the pager.
                pageList = listenList.get(0).getDescription().getExtras().getStringArray("pageList");
                if (pageList != null && pageList.length != 0) {
                    pager.setVisibility(View.VISIBLE);
                } else {
                    pager.setVisibility(View.GONE);
                }
                ToolUtil.showListView(getActivity(), listenListView, stringArray(listenList));
                // Unsubscribing after a successful load makes the subscription one-shot, so later
                // change notifications for this id do not redraw the list.
                mMediaBrowser.unsubscribe(parentId);
            }
        };
        // A page id takes precedence over a typed page number, and with neither set the bare level
        // id is requested. For example, after jumpPage stores page 2 and clears pageValue, the id
        // comes from mediaIdAddPageNumber(parentMediaId, "2").
        String id = parentMediaId;
        if (pageValue != null && !pageValue.equals("")) {
            id = MediaIdHelper.mediaIdAddPageId(parentMediaId, pageValue);
        } else if (page != null && !page.equals("")) {
            id = MediaIdHelper.mediaIdAddPageNumber(parentMediaId, page);
        }
        // Removes any earlier subscription on the same id so only the new callback stays
        // registered.
        mMediaBrowser.unsubscribe(id);
        mMediaBrowser.subscribe(id, callback);
    }

    @Override
    public void onClick(View v) {
        // Routes each clicked view by id; an id not listed here shows a not-supported toast.
        switch (v.getId()) {
            case R.id.listen_button_category:
                category();
                break;
            case R.id.listen_button_subcategory:
                subcategory();
                break;
            case R.id.listen_button_web:
                web();
                break;
            case R.id.listen_button_history:
                // History and favorites open the same screen, told apart by the boolean flag.
                startActivity(ListenFavoriteActivity1.newIntent(getActivity(), false));
                break;
            case R.id.listen_button_notification:
                showNotification();
                break;
            case R.id.pager_button_jump:
                jumpPage();
                break;
            case R.id.pager_button_turn:
                turnPage();
                break;
            case R.id.listen_button_favorite:
                startActivity(ListenFavoriteActivity1.newIntent(getActivity(), true));
                break;
            case R.id.listen_button_search:
                // Search needs a chosen web because onActivityResult builds the search id from
                // webValue.
                if (webValue == null || webValue.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.web_empty_not_search), Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivityForResult(SearchActivity.newIntent(getActivity(), "listen"), SEARCH_REQUEST);
                break;
            case R.id.listen_button_local:
                // Opening local music needs write access to external storage; when it is missing,
                // ToolUtil requests it and runs the first callback on grant and the second on
                // denial.
                List<String> permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (!ToolUtil.hasPermission(getActivity(), permissionList)) {
                    ToolUtil.requestPermission(getActivity(), permissionList, ToolUtil.PermissionType.WRITE, new ToolUtil.PermissionExecute() {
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
                } else {
                    // Permission already held, so the screen opens directly.
                    Intent intent = LocalMusicActivity.newIntent(getActivity(), 1);
                    startActivity(intent);
                }
                break;
            default:
                Toast.makeText(getActivity(), getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the notification entries under their own id and lists their titles in a dialog where
     * any tap only dismisses it. The subscription is removed only after a non-empty result has
     * been shown.
     */
    private void showNotification() {
        //通知栏为category
        String id = MediaIdHelper.generateChildId("~~listen~~", "category", "notify", "");
        mMediaBrowser.unsubscribe(id);
        mMediaBrowser.subscribe(id, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                if (listIsEmpty(children)) {
                    Toast.makeText(getActivity(), getString(R.string.no_listen_notification), Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] list = new String[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    list[i] = children.get(i).getDescription().getTitle().toString();
                }
                DialogUtil.showDialog(getActivity(), getString(R.string.listen_button_notification), list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                mMediaBrowser.unsubscribe(id);
            }
        });
    }

    /**
     * Three outcomes: a browsable item opens a list screen in ListenActivity1, a playable item
     * plays through the media controller, and a tap that maps to no real item reloads the current
     * level.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Covers taps on the message rows drawn by getData's callback, where listenList is empty
        // or shorter than what the view shows, and keeps the lookup below in range.
        if (listIsEmpty(listenList) || position >= listenList.size()) {
            getData();
            return;
        }
        MediaBrowser.MediaItem mediaItem = listenList.get(position);
        if (mediaItem.isBrowsable()) {
            if (getActivity() instanceof ListenActivity1) {
                ((ListenActivity1) getActivity()).skipInterface(ListenActivity1.ShowType.TYPE_LISTEN_LIST_MODE,
                        mediaItem.getMediaId(),
                        mediaItem.getDescription().getTitle() + "",
                        "");
            }
        } else if (mediaItem.isPlayable()) {
            // An error item left in the list after a failed load is a retry trigger, not something
            // to play.
            if (MediaIdHelper.isErrorItem(mediaItem)) {
                getData();
            } else {
                // Relies on the controller set in onConnected; the media id is passed to the
                // service unchanged.
                getActivity().getMediaController().getTransportControls()
                        .playFromMediaId(mediaItem.getMediaId(), null);
            }
        }
    }

    /**
     * Opens the web picker from the cache or, when the cache is empty, fetches the root with type
     * set to WEB so mWebCallback calls back into this method once the list arrives.
     */
    private void web() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tempWebString = webList.get(which).getDescription().getTitle().toString();
                String tempWebValue = webList.get(which).getMediaId();
                if (tempWebString == null || tempWebString.equals("") || tempWebValue == null || tempWebValue.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_web_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tempWebString.equals(webString) && !tempWebValue.equals(webValue)) {
                    dialog.dismiss();
                    return;
                }
                // Choosing a web persists it and resets everything below it: the category and
                // subcategory caches and labels are reset and the subcategory button is disabled.
                webString = tempWebString;
                webValue = tempWebValue;
                web.setText(webString);
                // apply writes the preference asynchronously; onCreate reads it back the next time
                // the fragment is created.
                sp.edit().putString(WEB_NAME, webString)
                        .putString(WEB_VALUE, webValue)
                        .apply();
                categoryList.clear();
                subcategoryList.clear();
                category.setText(R.string.listen_button_category);
                subcategory.setText(R.string.listen_button_subcategory);
                subcategory.setEnabled(false);
                isSub = false;
                ToolUtil.initialListView(getActivity(), listenListView);
                dialog.dismiss();
            }
        };
        if (!listIsEmpty(webList)) {
            showListDialog(getString(R.string.dialog_title_web), stringArray(webList), listener);
        } else {
            // Removes any earlier root subscription so mWebCallback is the only callback for the
            // fresh fetch.
            mMediaBrowser.unsubscribe("~~listen~~");
            type = WEB;
            mMediaBrowser.subscribe("~~listen~~", mWebCallback);
        }
    }

    /**
     * Maps items to their titles while keeping positions, so a dialog index can be used directly
     * on the source list.
     */
    private String[] stringArray(List<MediaBrowser.MediaItem> list) {
        String[] stringArray = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            stringArray[i] = list.get(i).getDescription().getTitle().toString();
        }
        return stringArray;
    }

    /**
     * Treats null like an empty list, which covers lists the bundle never held.
     */
    private boolean listIsEmpty(List<MediaBrowser.MediaItem> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The dialog is skipped while the host activity is not in the foreground, since subscription
     * callbacks arrive asynchronously; the fetched list is already cached, so a later tap opens
     * the picker at once.
     */
    private void showListDialog(String title, String[] list, DialogInterface.OnClickListener listener) {
        if (!ToolUtil.isActivityForeground(getActivity(), getActivity().getClass().getName())) {
            return;
        }
        DialogUtil.showDialog(getActivity(), title, list, listener);
    }

    /**
     * Shows the category picker for the chosen web, fetching the web's children first when the
     * cache is empty. Without a chosen web it toasts and sends the user to the web picker.
     */
    private void category() {
        final DialogInterface.OnClickListener categoryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaBrowser.MediaItem categoryItem = categoryList.get(which);
                String tempCategoryString = categoryItem.getDescription().getTitle().toString();
                String tempCategoryValue = categoryItem.getMediaId();
                if (tempCategoryString == null || tempCategoryString.equals("") || tempCategoryValue == null || tempCategoryValue.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_category_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tempCategoryString.equals(categoryString) && !tempCategoryValue.equals(categoryValue)) {
                    dialog.dismiss();
                    return;
                }
                categoryString = tempCategoryString;
                categoryValue = tempCategoryValue;
                category.setText(categoryString);
                subcategory.setText(R.string.listen_button_subcategory);
                subcategoryList.clear();
                // A new category invalidates the subcategory and any page position, so the next
                // load requests the bare id.
                pageValue = "";
                page = "";
                dialog.dismiss();
                //刷新子类目
                //有子分类 再订阅 否则执行刷新
                isSub = Boolean.valueOf(categoryList.get(which).getDescription().getExtras().getString("subcate"));
                subcategory.setEnabled(isSub);
                if (isSub) {
                    // subcategoryList was just cleared, so this fetches the new category's
                    // subcategories and opens their picker.
                    subcategory();
                    return;
                }
                // Without subcategories the category itself is listed.
                type = CATEGORY;
                getData();
            }
        };
        if (!listIsEmpty(categoryList)) {
            showListDialog(getString(R.string.dialog_title_category), stringArray(categoryList), categoryListener);
            return;
        }
        if (webValue == null || webValue.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.web_empty), Toast.LENGTH_SHORT).show();
            web();
            return;
        }
        MediaBrowser.SubscriptionCallback callback = new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                if (listIsEmpty(children)) {
                    Toast.makeText(getActivity(), getString(R.string.categorylist_empty), Toast.LENGTH_SHORT).show();
                    categoryList.clear();
                    return;
                }
                if (MediaIdHelper.isErrorMessage(children)) {
                    Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                    categoryList.clear();
                    return;
                }
                categoryList = (ArrayList<MediaBrowser.MediaItem>) children;
                showListDialog(getString(R.string.dialog_title_category), stringArray(categoryList), categoryListener);
                mMediaBrowser.unsubscribe(parentId);
            }
        };
        // The web's media id is itself the parent id of its categories.
        mMediaBrowser.unsubscribe(webValue);
        mMediaBrowser.subscribe(webValue, callback);
    }

    /**
     * Mirrors category one level down: shows the cached subcategory picker or fetches the
     * category's children, falling back to the category picker when no category is chosen.
     */
    private void subcategory() {
        final DialogInterface.OnClickListener subcategoryListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MediaBrowser.MediaItem subcategoryItem = subcategoryList.get(which);
                String tempSubcategoryString = subcategoryItem.getDescription().getTitle().toString();
                String tempSubcategoryValue = subcategoryItem.getDescription().getMediaId();
                if (tempSubcategoryString == null || tempSubcategoryString.equals("") || tempSubcategoryValue == null || tempSubcategoryValue.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_subcategory_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tempSubcategoryString.equals(subcategoryString) && !tempSubcategoryValue.equals(subcategoryValue)) {
                    dialog.dismiss();
                    return;
                }
                subcategoryString = tempSubcategoryString;
                subcategoryValue = tempSubcategoryValue;
                subcategory.setText(subcategoryString);
                dialog.dismiss();
                // Clears page id, page list and page number so the new subcategory loads without a
                // carried-over page.
                pageValue = "";
                pageList = null;
                page = "";
                //刷新
                type = SUBCATEGORY;
                getData();
            }
        };
        if (!listIsEmpty(subcategoryList)) {
            showListDialog(getString(R.string.dialog_title_subcategory), stringArray(subcategoryList), subcategoryListener);
            return;
        }
        if (categoryValue == null || categoryValue.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.category_empty), Toast.LENGTH_SHORT).show();
            category();
            return;
        }
        MediaBrowser.SubscriptionCallback callback = new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                if (listIsEmpty(children)) {
                    Toast.makeText(getActivity(), getString(R.string.subcategorylist_empty), Toast.LENGTH_SHORT).show();
                    subcategoryList.clear();
                    return;
                }
                if (MediaIdHelper.isErrorMessage(children)) {
                    Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children), Toast.LENGTH_SHORT).show();
                    subcategoryList.clear();
                    return;
                }
                subcategoryList = (ArrayList<MediaBrowser.MediaItem>) children;
                showListDialog(getString(R.string.dialog_title_subcategory), stringArray(subcategoryList), subcategoryListener);
                mMediaBrowser.unsubscribe(parentId);
            }
        };
        // The chosen category's media id is the parent id of its subcategories.
        mMediaBrowser.unsubscribe(categoryValue);
        mMediaBrowser.subscribe(categoryValue, callback);
    }

    /**
     * Lets the user pick a page from pageList; entries are shown by name and requested by the id
     * at the same index.
     */
    private void turnPage() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String tempPageValue = MediaIdHelper.getPageIds(pageList)[which];
                if (tempPageValue == null || tempPageValue.equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.selected_page_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tempPageValue.equals(pageValue)) {
                    //同一页不刷新
                    dialog.dismiss();
                    return;
                }
                // Clearing page makes getData use the page id rather than an earlier typed number.
                pageValue = tempPageValue;
                page = "";
                dialog.dismiss();
                getData();
            }
        };
        if (pageList.length != 0) {
            showListDialog(getString(R.string.dialog_title_page), MediaIdHelper.getPageNames(pageList), listener);
        } else {
            Toast.makeText(getActivity(), getString(R.string.page_list_empty), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for a page number, showing the current and total page taken from the pageInfo extra of
     * the first listed item; MediaIdHelper.getPageName supplies the current page and getPageId the
     * total.
     */
    private void jumpPage() {
        String pageInfo = listenList.get(0).getDescription().getExtras().getString("pageInfo");
        if (pageInfo == null || pageInfo.equals("")) {
            Toast.makeText(getActivity(), getString(R.string.page_info_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        final String nowPageNumber = MediaIdHelper.getPageName(pageInfo);
        final String totalPageNumber = MediaIdHelper.getPageId(pageInfo);
        View jumpView = getLayoutInflater().inflate(R.layout.pager_jump,
                new LinearLayout(getActivity()), false);
        final EditText edit = jumpView.findViewById(R.id.pager_edittext_jump);
        DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_jump_page),
                getString(R.string.dialog_message_jump_page, nowPageNumber, totalPageNumber), jumpView,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input returns without reloading.
                        String jumpNumber = edit.getText().toString();
                        if (jumpNumber == null || jumpNumber.equals("")) {
                            return;
                        }
                        // For example, with a total of 5, typing 3 passes the check below, sets
                        // page to 3 and reloads, while typing 7 only shows a toast.
                        int jumpPage = 1;
                        int totalPage;
                        try {
                            int inputPage = Integer.valueOf(jumpNumber);
                            totalPage = Integer.valueOf(totalPageNumber);
                            jumpPage = inputPage;
                        } catch (Exception e) {
                            // unparsable numbers fall back to page 1 of 1
                            totalPage = 1;
                        }
                        if (jumpPage > totalPage) {
                            //超出页数 提示
                            Toast.makeText(getActivity(), R.string.jump_page_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The typed text becomes the page number and the page id is cleared, so
                        // getData builds the id with mediaIdAddPageNumber.
                        page = jumpNumber;
                        pageValue = "";
                        dialog.dismiss();
                        //刷新
                        getData();
                    }
                });
    }
}
