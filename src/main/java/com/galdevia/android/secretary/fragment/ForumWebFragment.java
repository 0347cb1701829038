/*
 * Shows the list of forum sites that the hosting ForumActivity's forum object fetches, and opens
 * the one the user taps. A load starts at attach time and again from onCreateView if nothing is
 * cached, so results can arrive before or after the view exists. The connecting flag keeps to one
 * request at a time, and the message field keeps the last status so a recreated view can show it
 * again. A tap copies the site's feature flags into the activity and opens it as a forum or as a
 * forum list. On the first tap a dialog asks which display to use, and the answer is stored in
 * shared preferences under "forum_list".
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumWebFragment extends Fragment
        implements ListView.OnItemClickListener, FragmentGetData {
    /**
     * Read from the "title" argument; onStart sets it on the activity again each time the fragment
     * becomes visible.
     */
    private String mTitle = "";
    private ListView mListView = null;
    /**
     * Each map is one site, keyed by "url", "name", "supperlogin", "supperregist" and
     * "audiothread". The row index in the ListView is the index into this list, because showList
     * builds rows in the same order.
     */
    private ArrayList<HashMap<String, String>> mList = null;
    private ForumActivity mActivity = null;
    /**
     * Set to the connecting text when a load starts, cleared when it finishes, and set to the
     * error text on failure. onCreateView shows the error view whenever this is non-empty, so it
     * also shows the connecting text while a load is still running.
     */
    private String message = "";
    private SharedPreferences sp;
    /**
     * True from the start of getData until onFinish runs; a second getData call in that window
     * returns without sending a request.
     */
    private boolean connecting = false;

    public static ForumWebFragment newInstance(String title) {
        ForumWebFragment fragment = new ForumWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A load is started here, before any view exists; getData checks mListView for null, and
     * onCreateView later shows the cached list.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ForumActivity) {
            mActivity = (ForumActivity) context;
        } else {
            mActivity = null;
        }

        if (mList == null || mList.isEmpty()) {
            getData();
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Holds only the "forum_list" display choice that onItemClick reads and writes.
        sp = PreferenceManager.getDefaultSharedPreferences(mActivity);

        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
            mActivity.setTitle(mTitle);
        }
    }

    /**
     * If a cached list exists, it is shown directly; otherwise a load is started, and the list
     * shows either the saved message or its initial empty state.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_web, container, false);
        mListView = (ListView) view.findViewById(R.id.forum_listview_web);
        mListView.setOnItemClickListener(this);

        if (mList != null && !mList.isEmpty()) {
            showList();
        } else {
            if (!connecting) {
                getData();
            }
            if (message != null && !message.equals("")) {
                ToolUtil.showErrorListView(getActivity(), mListView, message);
            } else {
                ToolUtil.initialListView(getActivity(), mListView);
            }
        }
        return view;
    }

    @Override public void onStart() {
        if (mActivity != null) {
            mActivity.setTitle(mTitle);
        }
        super.onStart();
    }

    /**
     * Clearing the activity turns later item clicks and pending load callbacks into no-ops.
     */
    @Override public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mActivity == null) {
            return;
        }

        // Position i indexes mList directly, which matches because showList builds one row per
        // entry in the same order.
        final String tempUrl = mList.get(i).get("url");
        final String tempName = mList.get(i).get("name");

        // A missing key gives null, and Boolean.valueOf reads null or any text other than "true"
        // (in any case) as false.
        try {
            mActivity.isSupportLogin = Boolean.valueOf(mList.get(i).get("supperlogin"));
        } catch (Exception e) {
            mActivity.isSupportLogin = false;
        }

        try {
            mActivity.isSupportRegister = Boolean.valueOf(mList.get(i).get("supperregist"));
        } catch (Exception e) {
            mActivity.isSupportRegister = false;
        }

        try {
            mActivity.isSupportAudio = Boolean.valueOf(mList.get(i).get("audiothread"));
        } catch (Exception e) {
            mActivity.isSupportAudio = false;
        }

        // With no stored choice, the dialog picks the display: choice 0 stores false and opens
        // TYPE_FORUM, and any other choice stores true and opens TYPE_FORUMLIST. Later taps reuse
        // the stored value without asking.
        if (!sp.contains("forum_list")) {
            DialogUtil.showDialog(getActivity(), getString(R.string.dialog_title_display),
                    getResources().getStringArray(R.array.display),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            // Picking a site at a different address than the current forum clears
                            // the login state and username before switching.
                            if (!tempUrl.equals(mActivity.forum.getForumAddress())) {
                                mActivity.isLogin = false;
                                mActivity.mUsername = "";
                            }
                            if (i == 0) {
                                sp.edit().putBoolean("forum_list", false).commit();
                                mActivity.skipInterface(ForumActivity.ShowType.TYPE_FORUM, tempUrl,
                                        tempName, null);
                            } else {
                                sp.edit().putBoolean("forum_list", true).commit();
                                mActivity.skipInterface(ForumActivity.ShowType.TYPE_FORUMLIST,
                                        tempUrl, tempName, null);
                            }
                        }
                    });
        } else {
            if (!tempUrl.equals(mActivity.forum.getForumAddress())) {
                mActivity.isLogin = false;
                mActivity.mUsername = "";
            }
            if (sp.getBoolean("forum_list", false)) {
                mActivity.skipInterface(ForumActivity.ShowType.TYPE_FORUMLIST, tempUrl, tempName,
                        null);
            } else {
                mActivity.skipInterface(ForumActivity.ShowType.TYPE_FORUM, tempUrl, tempName, null);
            }
        }
    }

    @Override public void refreshData() {
        getData();
    }

    /**
     * Returns early when detached or when a request is already running. The activity creates its
     * forum object on demand before the web request is sent.
     */
    public void getData() {
        if (mActivity == null) {
            return;
        }
        if (connecting) {
            return;
        }
        connecting = true;
        if (mListView != null) {
            ToolUtil.connectListView(getActivity(), mListView);
        }
        message = mActivity.getString(R.string.list_view_connecting);
        if (mActivity.forum == null) {
            mActivity.initialForum();
        }
        mActivity.forum.web(getActivity(), new Module2.ResultListener() {
            // The parameter named message hides the field, so the field is written through
            // ForumWebFragment.this.
            @Override public void onFinish(int code, String message) {
                connecting = false;
                ForumWebFragment.this.message = "";
                // The fragment may have detached while the request ran; connecting and message are
                // reset before this check so that a later attach can load again.
                if (mActivity == null) {
                    return;
                }
                // Any code other than 0 counts as a failure; its text is shown as a toast and kept
                // in message for onCreateView.
                if (code != 0) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    ForumWebFragment.this.message = message;
                    if (mListView != null) {
                        ToolUtil.showErrorListView(getActivity(), mListView, message);
                    }
                    return;
                }
                if (mActivity.forum == null) {
                    Toast.makeText(getActivity(), "论坛对象为空", Toast.LENGTH_SHORT).show();
                    ForumWebFragment.this.message = "论坛对象为空";
                    if (mListView != null) {
                        ToolUtil.showErrorListView(getActivity(), mListView, "论坛对象为空");
                    }
                    return;
                }
                // The cached list is replaced by whatever the forum now holds; an empty or null
                // result is reported as an error instead of being shown.
                mList = mActivity.forum.getWebList();
                if (mList == null || mList.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.web_empty, Toast.LENGTH_SHORT).show();
                    ForumWebFragment.this.message = mActivity.getString(R.string.web_empty);
                    if (mListView != null) {
                        ToolUtil.showErrorListView(getActivity(), mListView,
                                ForumWebFragment.this.message);
                    }
                } else {
                    showList();
                }
            }
        });
    }

    /**
     * Each row shows only the site's "name"; nothing is drawn when the view or the list is
     * missing.
     */
    private void showList() {
        if (mListView == null || mList == null || mList.isEmpty()) {
            return;
        }
        String[] items = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            items[i] = mList.get(i).get("name");
        }
        ToolUtil.showListView(getActivity(), mListView, items);
    }
}
