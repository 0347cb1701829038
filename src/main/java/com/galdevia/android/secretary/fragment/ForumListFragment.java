/*
 * Shows a forum's list of plates (sub-forum areas) inside ForumActivity and sends taps and button
 * clicks back to that activity. The fragment reads a title and address from its arguments and
 * points the activity's shared forum object at that address. It then asks the forum to fetch data,
 * and the result callback fills the list view with plate names. Login state lives in the activity;
 * the fragment only mirrors it on its buttons through mForumLogin, which login, logout and
 * autoLogin call when they finish. The host must be a ForumActivity, because onCreate,
 * onCreateView and the click handlers use mActivity without a null check.
 */
package com.galdevia.android.secretary.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.activity.ForumEditActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class ForumListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentGetData {
    /**
     * Set in onAttach only when the host is a ForumActivity and cleared in onDetach; getData and
     * its callback check it for null so they do nothing once the fragment is detached.
     */
    private ForumActivity mActivity;

    private String mTitle;
    private String mWeb;
    private ListView mListview;
    private Button loginButton, registerButton;

    /**
     * Each entry is read by the keys "name", "type" and "url", and section entries also by
     * "subforum".
     */
    private ArrayList<HashMap<String, String>> plateList = new ArrayList<>(); // 分区子论坛列表

    /**
     * Handed to login, logout and autoLogin; once the call finishes it shows the username and
     * hides register when logged in, otherwise it restores the login label and shows register. It
     * writes to loginButton, so it relies on onCreateView having run.
     */
    private ForumActivity.ForumLogin mForumLogin = new ForumActivity.ForumLogin() {
        @Override
        public void onFinished() {
            if (mActivity != null) {
                if (mActivity.isLogin) {
                    loginButton.setText(mActivity.mUsername);
                    registerButton.setVisibility(View.GONE);
                } else {
                    loginButton.setText(R.string.forum_button_login);
                    registerButton.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * Url and title go into the arguments bundle so they survive fragment recreation; onCreate
     * reads them back under the same keys.
     */
    public static ForumListFragment newInstance(String url, String title) {
        ForumListFragment fragment = new ForumListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ForumActivity) {
            mActivity = (ForumActivity) context;

        } else
            mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("title");
            mWeb = bundle.getString("url");
            mActivity.setTitle(mTitle);

            // The forum object is created lazily on the activity and shared, so setting the
            // address here changes it for every user of mActivity.forum.
            if (mActivity.forum == null)
                mActivity.initialForum();
            mActivity.forum.setForumAddress(mWeb);
        }

        // Data is requested before the view exists; onCreateView later shows either the
        // placeholder list or the already fetched plates.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum_list, container, false);
        mListview = view.findViewById(R.id.forum_listview_list);
        mListview.setOnItemClickListener(this);
        // A list filled by an earlier fetch is shown at once, so recreating the view does not wait
        // for another request.
        if (plateList == null || plateList.isEmpty())
            ToolUtil.initialListView(getActivity(), mListview);
        else
            showList();

        loginButton = view.findViewById(R.id.forum_button_login);
        loginButton.setOnClickListener(this);
        registerButton = view.findViewById(R.id.forum_button_register);
        registerButton.setOnClickListener(this);

        // Button states follow what the activity supports; new thread also needs login, so it is
        // disabled together with the login button.
        if (!mActivity.isSupportLogin)
            loginButton.setEnabled(false);
        else
            loginButton.setEnabled(true);
        if (!mActivity.isSupportRegister)
            registerButton.setEnabled(false);
        else
            registerButton.setEnabled(true);

        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.forum_button_newthread).setOnClickListener(this);
        if (!mActivity.isSupportLogin)
            view.findViewById(R.id.forum_button_newthread).setEnabled(false);

        return view;
    }

    @Override
    public void onStart() {
        if (mActivity != null) {
            mActivity.setTitle(mTitle);

            // On every start the buttons are resynced with the activity's login state, and when
            // logged out an automatic login is tried, with mForumLogin updating the buttons
            // afterwards.
            if (mActivity.isSupportLogin) {
                if (mActivity.isLogin) {
                    loginButton.setText(mActivity.mUsername);
                    registerButton.setVisibility(View.GONE);
                } else {
                    registerButton.setVisibility(View.VISIBLE);
                    loginButton.setText(R.string.forum_button_login);
                    mActivity.autoLogin(mForumLogin);
                }
            }
        }
        super.onStart();
    }

    @Override
    public void onDetach() {
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps when the shown rows do not match plateList, for example on placeholder or
        // error rows while plateList is still empty.
        if (plateList == null || position >= plateList.size()) {
            return;
        }
        HashMap<String, String> forum = plateList.get(position);
        // The type string is upper-cased to match the AreaType constant names, so "section"
        // becomes SECTION; valueOf throws for a type with no matching constant.
        ForumFragment.AreaType area = ForumFragment.AreaType.valueOf(forum.get("type").toUpperCase());
        Bundle args = new Bundle();
        // isthread stays false for GUIDE and MY lists and is set true only for SECTION thread
        // lists.
        args.putBoolean("isthread", false);
        switch (area) {
            case GUIDE:
                mActivity.skipInterface(ForumActivity.ShowType.TYPE_THREAD, forum.get("url"), forum.get("name"), args);
                break;
            case SECTION:
                args.putBoolean("isthread", true);
                // Boolean.valueOf gives true only for "true" in any case, so a missing "subforum"
                // key opens the plate as a thread list; a subforum plate is opened with no extra
                // arguments.
                if (Boolean.valueOf(forum.get("subforum"))) {
                    mActivity.skipInterface(ForumActivity.ShowType.TYPE_SUBFORUM, forum.get("url"), forum.get("name"), null);
                } else
                    mActivity.skipInterface(ForumActivity.ShowType.TYPE_THREAD, forum.get("url"), forum.get("name"), args);
                break;
            case MY:
                // MY lists need an account: without login support the tap is ignored, and when
                // logged out it only starts login, so the user must tap again afterwards.
                if (!mActivity.isSupportLogin)
                    return;
                if (!mActivity.isLogin) {
                    mActivity.login(mForumLogin);
                } else
                    mActivity.skipInterface(ForumActivity.ShowType.TYPE_THREAD, forum.get("url"), forum.get("name"), args);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forum_button_login:
                if (!mActivity.isSupportLogin) {
                    Toast.makeText(getActivity(), R.string.forum_not_support_login, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The login button toggles the session: it logs in when logged out and logs out
                // when logged in.
                if (!mActivity.isLogin) {
                    mActivity.login(mForumLogin);
                } else
                    mActivity.logout(mForumLogin);
                break;

            case R.id.forum_button_register:
                if (!mActivity.isSupportRegister) {
                    Toast.makeText(getActivity(), R.string.forum_not_support_register, Toast.LENGTH_SHORT).show();
                    break;
                }
                mActivity.showRegisterDialog();
                break;
            case R.id.button_search:
                // The search result comes back to the activity under REQUEST_CODE_SEARCH, not to this
                // fragment.
                mActivity.startActivityForResult(SearchActivity.newIntent(getActivity(), "forum"), ForumActivity.REQUEST_CODE_SEARCH);
                break;
            case R.id.forum_button_newthread:
                if (!mActivity.isSupportLogin)
                    return;
                if (!mActivity.isLogin) {
                    mActivity.login(mForumLogin);
                } else if (mActivity.forum == null) {
                    Toast.makeText(getActivity(), "获取论坛地址失败", Toast.LENGTH_SHORT).show();
                } else {
                    mActivity.startActivity(ForumEditActivity.newIntent(getActivity(), mActivity.forum.getForumAddress(), mActivity.isSupportAudio));
                    mActivity.pause();
                }
                break;
        }
    }

    @Override
    public void refreshData() {
        getData();
    }

    /**
     * Fetches plates through the shared forum object; a resultCode of 0 means success, and any
     * failure is shown both as a toast and in the list itself. refreshData calls this for a
     * reload.
     */
    public void getData() {
        if (mActivity == null)
            return;
        if (mActivity.forum == null)
            mActivity.initialForum();
        mActivity.forum.forum(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int resultCode, String reason) {
                // The fetch is asynchronous, so the fragment may have been detached before the
                // result arrives.
                if (mActivity == null)
                    return;
                if (resultCode != 0) {
                    Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
                    ToolUtil.showErrorListView(getActivity(), mListview, reason);
                    return;
                }

                if (mActivity.forum == null) {
                    Toast.makeText(getActivity(), "论坛对象为空，无法获取数据", Toast.LENGTH_SHORT).show();
                    ToolUtil.showErrorListView(getActivity(), mListview, "论坛对象为空，无法获取数据");
                    return;
                }
                // plateList is replaced by the forum's current list, so later clicks index the
                // same list that showList renders.
                plateList = mActivity.forum.getPlateList();
                if (plateList == null || plateList.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.forum_plate_empty), Toast.LENGTH_SHORT).show();
                    ToolUtil.showErrorListView(getActivity(), mListview, getString(R.string.forum_plate_empty));
                    return;
                }
                showList();
            }
        });
    }

    /**
     * Builds the names in plateList order, so list position i maps back to plateList.get(i) in
     * onItemClick; for example, the third row opens the third plate.
     */
    private void showList() {
        if (plateList == null || plateList.isEmpty())
            return;
        String[] areaList = new String[plateList.size()];
        for (int i = 0; i < plateList.size(); i++)
            areaList[i] = plateList.get(i).get("name");
        ToolUtil.showListView(getActivity(), mListview, areaList);
    }
}
