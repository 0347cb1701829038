/*
 * Shows a forum home screen with three swipeable pages (guide, sections, mine), each a list, kept
 * in step with a radio-button tab bar. Creation passes the title and address arguments to the
 * hosting ForumActivity's forum object and fetches the plate list. The fetch callback caches that
 * list, splits it by each entry's "type" value into per-page lists in datas keyed by AreaType
 * ordinal, and shows the names for the page recorded in mType. Switching pages reuses a cached
 * list, re-splits the cached plate list, or fetches again. Row taps and buttons hand navigation,
 * login, registration, posting and search to the activity.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ForumActivity;
import com.galdevia.android.secretary.activity.ForumEditActivity;
import com.galdevia.android.secretary.activity.SearchActivity;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 论坛，页面
 */

public class ForumFragment extends Fragment
        implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, View.OnClickListener, FragmentGetData {

    /**
     * Set in onAttach only when the host is a ForumActivity, otherwise null, and cleared in
     * onDetach; onCreate, onCreateView and the click handlers dereference it unchecked, so the
     * fragment must be hosted by a ForumActivity.
     */
    private ForumActivity mActivity;

    // 页面配置
    private int[] tabIds = {R.id.forum_tab_new, R.id.forum_tab_plate, R.id.forum_tab_mine};
    /**
     * tabIds, viewIds and listviewIds are all indexed by AreaType ordinal (GUIDE 0, SECTION 1, MY
     * 2), so their order must match the enum's order.
     */
    private int[] viewIds = {R.layout.forum_new, R.layout.forum_plate, R.layout.forum_mine};
    private int[] listviewIds = {R.id.forum_listview_new, R.id.forum_listview_plate, R.id.forum_listview_my};

    private ViewPager vp;
    /**
     * Both arrays stay null-filled until onCreateView inflates the pages, which is why getData
     * null-checks each list before using it.
     */
    private View[] views = new View[viewIds.length];
    private ListView[] listviews = new ListView[tabIds.length];

    private Button loginButton;
    private Button registerButton;

    private String mTitle; // 标题
    private String mWeb; // 主页网址
    /**
     * Holds an AreaType name and is turned back into the enum with valueOf, so it must only ever
     * be set from type.name().
     */
    private String mType = AreaType.GUIDE.name(); // 记录当前显示的页面内容

    /**
     * The "title" and "url" keys written here are the ones onCreate reads back.
     */
    public static ForumFragment newInstance(String web, String title) {
        ForumFragment fragment = new ForumFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("url", web);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ForumActivity) {
            this.mActivity = (ForumActivity) context;
        } else {
            this.mActivity = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取参数
        Bundle bundle = getArguments();
        if (null != bundle) {
            mTitle = bundle.getString("title");
            mWeb = bundle.getString("url");
            // The forum object is created on demand and given this fragment's address before
            // getData runs, so the first fetch targets that address.
            mActivity.setTitle(mTitle);

            if (null == mActivity.forum) mActivity.initialForum();
            mActivity.forum.setForumAddress(mWeb);
        }

        // Runs even without arguments; because onCreateView has not yet run, the list views are
        // still null and only the network request is started.
        getData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forum, container, false);

        vp = view.findViewById(R.id.forum_container);

        // Inflates one page per AreaType and wires its list to this fragment; each config array
        // needs at least as many entries as the enum has values.
        for (ForumFragment.AreaType type : ForumFragment.AreaType.values()) {
            views[type.ordinal()] = inflater.inflate(viewIds[type.ordinal()], container, false);
            listviews[type.ordinal()] = views[type.ordinal()].findViewById(listviewIds[type.ordinal()]);
            listviews[type.ordinal()].setOnItemClickListener(this);
        }

        ForumFragment.ForumAdapter adapter = new ForumFragment.ForumAdapter(views);
        vp.setAdapter(adapter);

        vp.addOnPageChangeListener(this);
        // Starts on the guide page; checking the guide radio button below triggers
        // onCheckedChanged, which selects the same page again.
        vp.setCurrentItem(ForumFragment.AreaType.GUIDE.ordinal());

        // When the view is rebuilt after data was already loaded, the cached list for mType is
        // shown at once; otherwise the guide list gets ToolUtil.initialListView.
        ArrayList<HashMap<String, String>> data = datas.get(AreaType.valueOf(mType).ordinal());
        if (data == null || data.isEmpty()) {
            ToolUtil.initialListView(getActivity(), listviews[ForumFragment.AreaType.GUIDE.ordinal()]);
        } else {
            showList(data, AreaType.valueOf(mType));
        }

        loginButton = views[ForumFragment.AreaType.MY.ordinal()].findViewById(R.id.forum_button_login);
        loginButton.setOnClickListener(this);

        registerButton = views[ForumFragment.AreaType.MY.ordinal()].findViewById(R.id.forum_button_register);
        registerButton.setOnClickListener(this);

        // Buttons for features the activity reports as unsupported are disabled rather than
        // hidden.
        if (!mActivity.isSupportRegister) registerButton.setEnabled(false);
        if (!mActivity.isSupportLogin) loginButton.setEnabled(false);

        ((RadioGroup) view.findViewById(R.id.forum_tabs)).setOnCheckedChangeListener(this);
        ((RadioButton) view.findViewById(tabIds[ForumFragment.AreaType.GUIDE.ordinal()])).setChecked(true);

        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.forum_button_newthread).setOnClickListener(this);

        if (!mActivity.isSupportLogin) view.findViewById(R.id.forum_button_newthread).setEnabled(false);

        return view;
    }

    @Override
    public void onStart() {
        // 改变标题
        if (mActivity != null) {
            // Runs each time the fragment becomes visible, so the title and login buttons reflect
            // the activity's current state; an attempt at automatic login is made only while
            // logged out, and its result arrives through mForumLogin.
            mActivity.setTitle(mTitle);

            if (mActivity.isSupportLogin) {
                if (!mActivity.isLogin) {
                    loginButton.setText(R.string.forum_button_login);
                    registerButton.setVisibility(View.VISIBLE);

                    mActivity.autoLogin(mForumLogin);
                } else {
                    loginButton.setText(mActivity.mUsername);
                    registerButton.setVisibility(View.GONE);
                }
            }
        }

        super.onStart();
    }

    @Override
    public void onDetach() {
        // Nulling here lets the login callback and getData detect that the fragment has left its
        // activity and skip their work.
        mActivity = null;

        super.onDetach();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // Maps the checked radio id to its page index; a tab id not in tabIds changes nothing.
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i] == checkedId) {
                vp.setCurrentItem(i);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        ((RadioButton) getView().findViewById(tabIds[position])).setChecked(true);

        for (ForumFragment.AreaType type : ForumFragment.AreaType.values()) {
            if (type.ordinal() == position) {
                mType = type.name();
                // Opening the mine page while login is supported but absent starts a login prompt;
                // if already logged in the button shows the user name.
                if (type.equals(ForumFragment.AreaType.MY) && mActivity.isSupportLogin) {
                    if (!mActivity.isLogin) {
                        mActivity.login(mForumLogin);
                    } else {
                        loginButton.setText(mActivity.mUsername);
                    }
                }

                // Tries the cached page list first, then re-splits the cached plate list, and only
                // then fetches. For example, if all five cached plates have type "guide",
                // selecting the section page finds an empty list twice and falls through to
                // getData.
                ArrayList<HashMap<String, String>> data = datas.get(position);
                if (data != null && !data.isEmpty()) {
                    showList(datas.get(position), type);
                    return;
                }

                if (plateList != null && !plateList.isEmpty()) {
                    splitList();

                    data = datas.get(position);
                    if (data != null && !data.isEmpty()) {
                        showList(datas.get(position), type);
                        return;
                    }
                }

                mType = type.name();
                getData();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // An error or empty row has no entry behind it.
        for (AreaType type : AreaType.values()) {
            // A list that shows an error or placeholder row has no data entry for it. For example,
            // an error row at position 0 over an empty section list makes data.size() 0, so the
            // tap is ignored.
            ArrayList<HashMap<String, String>> data = datas.get(type.ordinal());
            if (listviews[type.ordinal()] == parent && (data == null || position >= data.size())) {
                return;
            }
        }

        Bundle extras = new Bundle();
        // Guide and mine rows open a thread screen with "isthread" false; only section rows set it
        // true.
        extras.putBoolean("isthread", false);

        switch (parent.getId()) {
            case R.id.forum_listview_new:
                mActivity.skipInterface(ForumActivity.ShowType.TYPE_THREAD,
                        datas.get(ForumFragment.AreaType.GUIDE.ordinal()).get(position).get("url"),
                        datas.get(AreaType.GUIDE.ordinal()).get(position).get("name"), extras);
                break;

            case R.id.forum_listview_plate:
                extras.putBoolean("isthread", true);

                // Boolean.valueOf yields true only for the text "true" ignoring case; any other or
                // missing "subforum" value opens a thread screen instead of a subforum screen.
                if (Boolean.valueOf(datas.get(AreaType.SECTION.ordinal()).get(position).get("subforum"))) {
                    mActivity.skipInterface(ForumActivity.ShowType.TYPE_SUBFORUM,
                            datas.get(AreaType.SECTION.ordinal()).get(position).get("url"),
                            datas.get(AreaType.SECTION.ordinal()).get(position).get("name"), null);
                } else {
                    mActivity.skipInterface(ForumActivity.ShowType.TYPE_THREAD,
                            datas.get(AreaType.SECTION.ordinal()).get(position).get("url"),
                            datas.get(AreaType.SECTION.ordinal()).get(position).get("name"), extras);
                }
                break;

            case R.id.forum_listview_my:
                // Mine rows do nothing without login support and prompt a login instead of opening
                // anything while logged out.
                if (!mActivity.isSupportLogin) return;

                if (!mActivity.isLogin) {
                    mActivity.login(mForumLogin);
                } else {
                    mActivity.skipInterface(ForumActivity.ShowType.TYPE_THREAD,
                            datas.get(ForumFragment.AreaType.MY.ordinal()).get(position).get("url"),
                            datas.get(AreaType.MY.ordinal()).get(position).get("name"), extras);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.forum_button_newthread:
                // Posting needs login support, a logged-in user and a forum object, checked in
                // that order; the editor gets the forum address and the audio flag, then the
                // activity is paused.
                if (!mActivity.isSupportLogin) return;
                if (!mActivity.isLogin) {
                    mActivity.login(mForumLogin);
                    break;
                }
                if (mActivity.forum == null) {
                    Toast.makeText(getActivity(), "缺少必要数据，无法执行操作", Toast.LENGTH_SHORT).show();
                    break;
                }
                mActivity.startActivity(ForumEditActivity.newIntent(
                        getActivity(), mActivity.forum.getForumAddress(), mActivity.isSupportAudio));
                mActivity.pause();
                break;

            case R.id.forum_button_login:
                if (!mActivity.isSupportLogin) {
                    Toast.makeText(getActivity(), R.string.forum_not_support_login, Toast.LENGTH_SHORT).show();
                    break;
                }
                // The same button toggles between login and logout; either outcome updates the
                // buttons through mForumLogin.
                if (!mActivity.isLogin) {
                    mActivity.login(mForumLogin);
                } else {
                    mActivity.logout(mForumLogin);
                }
                break;

            case R.id.forum_button_register:
                if (!mActivity.isSupportRegister) {
                    Toast.makeText(getActivity(), R.string.forum_not_support_register, Toast.LENGTH_SHORT).show();
                    break;
                }
                mActivity.showRegisterDialog();
                break;

            case R.id.button_search:
                // The activity, not this fragment, receives the search result under
                // REQUEST_CODE_SEARCH.
                mActivity.startActivityForResult(SearchActivity.newIntent(getActivity(), "forum"), ForumActivity.REQUEST_CODE_SEARCH);
                break;
        }
    }

    /**
     * Shared callback passed to autoLogin, login and logout; it redraws the login button and
     * register visibility from mActivity.isLogin, and does nothing once the fragment is detached.
     */
    private ForumActivity.ForumLogin mForumLogin = new ForumActivity.ForumLogin() {
        @Override
        public void onFinished() {
            if (null != mActivity) {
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

    @Override
    public void refreshData() {
        // Refreshes the page currently recorded in mType by refetching the whole plate list.
        getData();
    }

    public void getData() {
        if (mActivity == null) return;
        // Captured when the request starts, so the result is reported on the page that was visible
        // then even if the user swipes before it finishes.
        final ForumFragment.AreaType currentType = ForumFragment.AreaType.valueOf(mType);

        if (null != listviews[currentType.ordinal()])
            ToolUtil.connectListView(getActivity(), listviews[currentType.ordinal()]);

        if (null == mActivity.forum) mActivity.initialForum();

        // 获取论坛板块信息，并记录、显示列表
        mActivity.forum.forum(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                // getActivity() returns null once the fragment has been detached, so a late result
                // is dropped.
                if (getActivity() == null) return;

                // A non-zero code is a failure; its message is shown both as a toast and inside
                // the current list.
                if (code != 0) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    if (null != listviews[currentType.ordinal()])
                        ToolUtil.showErrorListView(getActivity(), listviews[currentType.ordinal()], message);
                    return;
                }

                if (mActivity.forum == null) {
                    Toast.makeText(getActivity(), "论坛对象为空，无法获取数据", Toast.LENGTH_SHORT).show();

                    if (null != listviews[currentType.ordinal()])
                        ToolUtil.showErrorListView(getActivity(), listviews[currentType.ordinal()], "论坛对象为空，无法获取数据");
                    return;
                }

                // Replaces the cached plate list, which onPageSelected later re-splits without
                // fetching.
                plateList = mActivity.forum.getPlateList();

                // 板块为空，提示
                if (plateList == null || plateList.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.forum_plate_empty), Toast.LENGTH_SHORT).show();

                    if (null != listviews[currentType.ordinal()])
                        ToolUtil.showErrorListView(getActivity(), listviews[currentType.ordinal()], getString(R.string.forum_plate_empty));
                    return;
                }

                // All three page lists are rebuilt, but only the current page is drawn; an empty
                // category shows the empty-plate message, and showList then returns without
                // drawing.
                splitList();
                ArrayList<HashMap<String, String>> data = datas.get(currentType.ordinal());
                if ((data == null || data.isEmpty()) && null != listviews[currentType.ordinal()])
                    ToolUtil.showErrorListView(getActivity(), listviews[currentType.ordinal()], getString(R.string.forum_plate_empty));
                showList(data, currentType);
            }
        });
    }

    // 将论坛板块信息分类。
    private ArrayList<HashMap<String, String>> plateList = new ArrayList<>();

    /**
     * Builds fresh lists on each call and replaces all three datas entries. Each plate's "type"
     * must be present and equal the lowercase enum name ("guide", "section" or "my"); plates with
     * other values are left out of every page.
     */
    private void splitList() {
        ArrayList<HashMap<String, String>> guides = new ArrayList<>();
        ArrayList<HashMap<String, String>> mys = new ArrayList<>();
        ArrayList<HashMap<String, String>> sections = new ArrayList<>();

        for (int i = 0; i < plateList.size(); i++) {
            HashMap<String, String> data = plateList.get(i);

            String type = data.get("type");

            if (type.equals(AreaType.GUIDE.name().toLowerCase())) {
                guides.add(data);
            } else if (type.equals(AreaType.SECTION.name().toLowerCase())) {
                sections.add(data);
            } else if (type.equals(AreaType.MY.name().toLowerCase())) {
                mys.add(data);
            }
        }

        datas.put(AreaType.GUIDE.ordinal(), guides);
        datas.put(AreaType.SECTION.ordinal(), sections);
        datas.put(AreaType.MY.ordinal(), mys);
    }

    // 分块存放论坛板块数据
    private HashMap<Integer, ArrayList<HashMap<String, String>>> datas = new HashMap<>();

    /**
     * The parameter shadows the datas field. Row i shows the "name" of entry i, so a list of three
     * plates becomes three rows, and onItemClick relies on that matching index to find the entry
     * behind a tap.
     */
    private void showList(ArrayList<HashMap<String, String>> datas, ForumFragment.AreaType type) {
        if (datas == null || datas.isEmpty()) return;

        String[] values = new String[datas.size()];

        for (int i = 0; i < datas.size(); i++) {
            values[i] = datas.get(i).get("name");
        }

        ToolUtil.showListView(getActivity(), listviews[type.ordinal()], values);
    }

    // 自定义论坛主页分区的adapter
    private class ForumAdapter extends PagerAdapter {
        /**
         * The prebuilt page views from onCreateView, indexed by page position.
         */
        private View[] list;

        public ForumAdapter(View[] list) {
            this.list = list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (list != null && list.length >= 0) container.removeView(list[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (list != null && list.length >= 0) {
                // The page view itself is returned as the page key, which isViewFromObject
                // compares by identity.
                container.addView(list[position]);
                return list[position];
            }

            return null;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tabs come from the RadioGroup, so pages carry no titles.
            return "";
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return (view == o);
        }
    }

    /**
     * The constant order fixes each page's position and its index into every config array and into
     * datas; the lowercase names are the "type" values splitList matches.
     */
    public enum AreaType {
        GUIDE(), SECTION(), MY();
    }
}
