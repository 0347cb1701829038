/*
 * Shows the logged-in user's listening history and favorite audio on two ViewPager pages, loaded
 * from MediaService through a MediaBrowser subscription. isLove selects the page (false is history
 * at page 0, true is favorites at page 1) and decides which list and view a load, tap or delete
 * works on. The browser connects in onStart and disconnects in onStop; each connection loads the
 * current page and installs a MediaController for playback. If the user is not logged in,
 * LoginActivity is started, and its result either loads data or finishes the activity. A
 * long-press menu removes one entry or all entries through Favorite and then updates the cached
 * list locally.
 */
package com.galdevia.android.secretary.fragment;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ListenActivity1;
import com.galdevia.android.secretary.activity.LoginActivity;
import com.galdevia.android.secretary.media.MediaIdHelper;
import com.galdevia.android.secretary.module.Favorite;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.service.MediaService;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.List;

public class ListenFavoriteFragment extends Fragment
        implements FragmentGetData, ListView.OnItemClickListener, View.OnClickListener {
    private MediaBrowser mMediaBrowser;

    /**
     * Request code for the login screen; onActivityResult acts only on this code.
     */
    private final int LOGIN_REQUIRE_CODE = 0;

    /**
     * Carries the user's credentials for delete requests; setUserData refreshes them from
     * MineApp.user after login.
     */
    private Favorite favorite;
    private List<MediaBrowser.MediaItem> favoriteList;
    private List<MediaBrowser.MediaItem> historyList;
    /**
     * Page selector: true means favorites (page 1, "love" category), false means history (page 0,
     * "mark" category).
     */
    private boolean isLove;

    private ViewPager vp;
    private ListView favouriteListView;
    private ListView historyListView;

    private final int LABEL_COUNT = 2;
    /**
     * The index into this array is the pager position, so the history label is at 0 and the
     * favorite label is at 1, matching instantiateItem.
     */
    private final int[] label_item = {R.id.favourite_label_history, R.id.favourite_label_favourite};

    private final MediaBrowser.ConnectionCallback mConnectionCallback =
            new MediaBrowser.ConnectionCallback() {
                // Data is reloaded on every connect, so each return to onStart refreshes the
                // current page before the controller is set on the activity.
                @Override public void onConnected() {
                    if (mMediaBrowser.getSessionToken() == null) {
                        throw new IllegalArgumentException("No Session token");
                    }

                    getData();
                    final MediaController mediaController =
                            new MediaController(getActivity(), mMediaBrowser.getSessionToken());
                    getActivity().setMediaController(mediaController);
                }

                @Override public void onConnectionSuspended() {
                    getActivity().setMediaController(null);
                }
            };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connects to MediaService in this app; the callback above runs once the connection is
        // established.
        mMediaBrowser = new MediaBrowser(getActivity(),
                new ComponentName(getActivity(), MediaService.class), mConnectionCallback, null);
        // The "love" argument picks the first page; a saved instance state overrides it further
        // down.
        if (getArguments() != null) {
            isLove = getArguments().getBoolean("love", false);
        }
        favorite = new Favorite(MineApp.user.getUsername(), MineApp.user.getUserId(),
                MineApp.user.getPassword());

        // Without a login, the login screen is started, and loading waits for onActivityResult.
        if (!MineApp.user.isLogin()) {
            startActivityForResult(LoginActivity.newIntent(getActivity()), LOGIN_REQUIRE_CODE);
        } else {
            setUserData();
        }

        if (savedInstanceState != null) {
            isLove = savedInstanceState.getBoolean("love");
        }
    }

    @Override public void onStart() {
        super.onStart();
        mMediaBrowser.connect();
    }

    @Override public void onStop() {
        super.onStop();
        mMediaBrowser.disconnect();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("love", isLove);
        super.onSaveInstanceState(outState);
    }

    /**
     * The entry comes from the list for the current page, as given by isLove. Browsable entries
     * open ListenActivity1 with their title, id and extras. Playable error entries trigger a
     * reload, and other playable entries play through the controller. A tap is ignored when no
     * controller is set.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        MediaBrowser.MediaItem item;
        if (isLove) {
            item = favoriteList.get(i);
        } else {
            item = historyList.get(i);
        }
        if (item.isBrowsable()) {
            startActivity(ListenActivity1.newIntent(getActivity(),
                    item.getDescription().getTitle().toString(), item.getMediaId(),
                    item.getDescription().getExtras()));
        } else if (item.isPlayable()) {
            if (MediaIdHelper.isErrorItem(item)) {
                getData();
            } else {
                MediaController mediaController = getActivity().getMediaController();
                if (mediaController != null) {
                    MediaController.TransportControls transportControls =
                            mediaController.getTransportControls();
                    transportControls.playFromMediaId(item.getMediaId(), null);
                }
            }
        }
    }

    @Override public void refreshData() {
        getData();
    }

    /**
     * Builds the parent id from a fixed root and the category "love" or "mark". It unsubscribes
     * first so that only one callback is active for that id. Nothing is loaded while logged out.
     */
    public void getData() {
        if (!MineApp.user.isLogin()) {
            return;
        }
        String parentId =
                MediaIdHelper.generateChildId("~~listenFavorite~~", "category", isLove ? "love" : "mark", "");
        mMediaBrowser.unsubscribe(parentId);
        // Captures the page at request time so the callback writes to the list and view of the
        // page that asked.
        final boolean love = isLove;
        mMediaBrowser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            // The target list and view are picked from the page that subscribed, so a page
            // switch while loading keeps the results on their own page.
            @Override public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> children) {
                ListView tempListView;
                if (love) {
                    tempListView = favouriteListView;
                } else {
                    tempListView = historyListView;
                }
                if (love) {
                    favoriteList = children;
                } else {
                    historyList = children;
                }
                // An error result is shown as a toast, and the same text plus a refresh hint is
                // shown as the list's single row.
                if (MediaIdHelper.isErrorMessage(children)) {
                    Toast.makeText(getActivity(), MediaIdHelper.getErrorMessage(children),
                            Toast.LENGTH_SHORT).show();
                    ToolUtil.showListView(getActivity(), tempListView,
                            MediaIdHelper.getErrorMessage(children) + getString(R.string.click_refresh));
                    return;
                }
                // An empty result resets the view to its initial empty state and shows a toast.
                if (children == null || children.isEmpty()) {
                    if (tempListView != null) {
                        ToolUtil.initialListView(getActivity(), tempListView);
                    }
                    Toast.makeText(getActivity(), getString(R.string.favorite_list_empty),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showListView(children, love);
                }
            }
        });
    }

    /**
     * Formats each row as "<title>-><TITLE extra> <progress>, <songTime>". For example, a progress
     * extra of "35" becomes "35%", and a missing or empty progress becomes "0%". The rows go to
     * the view selected by love, and nothing is drawn if that page's view is not yet created.
     */
    private void showListView(List<MediaBrowser.MediaItem> list, boolean love) {
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String progress =
                    list.get(i).getDescription().getExtras().getString("progress");
            if (progress != null && !progress.equals("")) {
                progress = progress + "%";
            } else {
                progress = "0%";
            }
            items[i] = list.get(i).getDescription().getTitle() + "->" +
                    list.get(i).getDescription().getExtras().getString("android.media.metadata.TITLE") +
                    " " + progress + ", " + list.get(i)
                    .getDescription()
                    .getExtras()
                    .getString("songTime");
        }
        if (love) {
            if (favouriteListView != null) {
                ToolUtil.showListView(getActivity(), favouriteListView, items);
            }
        } else {
            if (historyListView != null) {
                ToolUtil.showListView(getActivity(), historyListView, items);
            }
        }
    }

    /**
     * Copies the current credentials into favorite, which was built in onCreate before any login
     * finished.
     */
    private void setUserData() {
        favorite.setPassword(MineApp.user.getPassword());
        favorite.setUsername(MineApp.user.getUsername());
        favorite.setUserId(MineApp.user.getUserId());
    }

    /**
     * Each page's list gets its own menu resource, chosen by comparing the pressed view with the
     * stored page views.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int flag = 0;
        if (v == favouriteListView) {
            flag = R.menu.favorite_listview_favorite;
        } else if (v == historyListView) {
            flag = R.menu.favorite_listview_history;
        }
        new MenuInflater(getActivity().getApplicationContext()).inflate(flag, menu);
        menu.setHeaderTitle(getString(R.string.menu_title_operation));
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // menuInfo.position is the pressed row and is used as the index for a single removal.
        final AdapterView.AdapterContextMenuInfo menuInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.favoriteListView_menu_remove:
                DialogUtil.showDialog(getActivity(),
                        getString(R.string.dialog_title_delete_listen_favorite),
                        getString(R.string.dialog_message_delete_listen), getString(R.string.dialog_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                delete(menuInfo.position, false);
                                dialog.dismiss();
                            }
                        }, getString(R.string.dialog_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return true;
            case R.id.favoriteListView_menu_removeall:
                DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_delete_listen_all),
                        getString(R.string.dialog_message_delete_listen_all),
                        getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Remove-all still passes position 0, because delete reads the
                                // webId of the first entry for the request.
                                delete(0, true);
                                dialog.dismiss();
                            }
                        }, getString(R.string.dialog_button_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                return true;
        }
        return false;
    }

    /**
     * A failed or cancelled login closes the hosting activity, since this screen needs a user.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LOGIN_REQUIRE_CODE) {
            if (MineApp.user.isLogin()) {
                setUserData();
                getData();
            } else {
                getActivity().finish();
            }
        }
    }

    /**
     * Works on the list of the page that is current when called. The request sends "audio", the
     * entry's "webId", and either "all" or the entry's "albumId", plus the page flag. On code 0
     * the cached list is changed in place without a reload. An emptied list returns the view to
     * its initial state; otherwise the rows are redrawn.
     */
    private void delete(final int position, final boolean isAll) {
        final boolean love = isLove;
        final List<MediaBrowser.MediaItem> tempList;
        if (love) {
            tempList = favoriteList;
        } else {
            tempList = historyList;
        }
        // An empty or missing list only shows a toast, so no request is sent.
        if (tempList == null || tempList.isEmpty()) {
            Toast.makeText(getActivity(), getString(R.string.favourite_not_delete), Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        favorite.delete(getActivity(), "audio",
                tempList.get(position).getDescription().getExtras().getString("webId"),
                isAll?"all":tempList.get(position).getDescription().getExtras().getString("albumId"),
                isLove, new Module2.ResultListener() {
                    @Override public void onFinish(int code, String message) {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        if (code != 0) {
                            return;
                        }
                        if (isAll) {
                            tempList.clear();
                        } else {
                            tempList.remove(position);
                        }
                        ListView tempListView;
                        if (tempList == null || tempList.isEmpty()) {
                            if (love) {
                                tempListView = favouriteListView;
                            } else {
                                tempListView = historyListView;
                            }
                            if (tempListView != null) {
                                ToolUtil.initialListView(getActivity(), tempListView);
                            }
                        } else {
                            showListView(tempList, love);
                        }
                    }
                });
    }

    /**
     * Tapping a label moves the pager to the label's index and sends a focus accessibility event
     * for it.
     */
    @Override public void onClick(View view) {
        for (int i = 0; i < LABEL_COUNT; i++) {
            if (label_item[i] == view.getId()) {
                vp.setCurrentItem(i);
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_favorite, container, false);
        vp = (ViewPager) view.findViewById(R.id.favourite_container);
        // Each page inflates its own ListView, registers it for taps and the context menu, and
        // stores it by position: 0 as the history view, 1 as the favorite view.
        vp.setAdapter(new PagerAdapter() {
            @Override public Object instantiateItem(ViewGroup container, int position) {
                View pageView = getLayoutInflater()
                        .inflate(R.layout.favourite_item, container, false);

                final ListView listView = (ListView) pageView.findViewById(R.id.favourite_list);
                listView.setOnItemClickListener(ListenFavoriteFragment.this);
                registerForContextMenu(listView);
                ToolUtil.initialListView(getActivity(), listView);
                switch (position) {
                    case 0:
                        historyListView = listView;
                        break;
                    case 1:
                        favouriteListView = listView;
                        break;
                }
                container.addView(pageView);
                return pageView;
            }

            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override public int getCount() {
                return LABEL_COUNT;
            }

            @Override public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset,
                                                 int positionOffsetPixels) {

            }

            // Selecting a page updates isLove, then shows that page's cached rows or starts a load
            // when the cache is empty.
            @Override public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        isLove = false;
                        if (historyList != null && !historyList.isEmpty()) {
                            showListView(historyList, isLove);
                        } else {
                            getData();
                        }
                        break;
                    case 1:
                        isLove = true;
                        if (favoriteList != null && !favoriteList.isEmpty()) {
                            showListView(favoriteList, isLove);
                        } else {
                            getData();
                        }
                        break;
                }

                // The selected label is checked and set to opaque red, and the other label is
                // unchecked and set to opaque black.
                for (int i = 0; i < LABEL_COUNT; i++) {
                    CheckedTextView ctv = (CheckedTextView) view.findViewById(label_item[i]);
                    if (i == position) {
                        ctv.setChecked(true);
                        ctv.setBackgroundColor(0xffff0000);
                    } else {
                        ctv.setChecked(false);
                        ctv.setBackgroundColor(0xff000000);
                    }
                }
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });
        for (int i : label_item) {
            view.findViewById(i).setOnClickListener(this);
        }
        // The starting page follows isLove; its label is highlighted here because onPageSelected
        // is not relied on for the first page.
        int currentItem = (isLove) ? 1 : 0;
        CheckedTextView ctv = (CheckedTextView) view.findViewById(label_item[currentItem]);
        ctv.setChecked(true);
        ctv.setBackgroundColor(0xffff0000);
        vp.setCurrentItem(currentItem);
        // Both caches start empty with each new view, so a delete before any load only shows the
        // not-deleted toast.
        favoriteList = new ArrayList<>();
        historyList = new ArrayList<>();
        return view;
    }
}
