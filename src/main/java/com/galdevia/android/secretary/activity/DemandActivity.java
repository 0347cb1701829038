/*
 * Shows job-demand listings on three ViewPager pages, each a DemandFragment for one category in
 * cates, switched by swiping or by tapping a label. type is the current page index, and
 * currentCategory is a static copy of cates[type] for other code; kw is the active search keyword.
 * Each load goes through contents[type].getData(demand, category, kw). The third page asks for a
 * login, and the login result can send the user back to page 0.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckedTextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.DemandFragment;
import com.galdevia.android.secretary.module.Demand;

/**
 * Demand模块，显示求职信息
 */
public class DemandActivity extends BaseActivity implements View.OnClickListener {
    private final int SEARCH_REQUIRE_CODE = 1;
    private final int LABEL_COUNT = 3;
    /**
     * Distinct from SEARCH_REQUIRE_CODE, so onActivityResult can tell the two results apart.
     */
    private int LOGIN_REQUIRE_CODE = 0;
    private ViewPager vp;
    private DemandFragment[] contents;
    private int[] label_item = {R.id.demand_label_1, R.id.demand_label_2, R.id.demand_label_3};
    /**
     * Maps a page index to a category: page 0 is "1", page 1 is "2", page 2 is "0".
     */
    private String[] cates = {"1", "2", "0"};
    private int type;
    private String kw;
    /**
     * 这个变量，保存了当前的界面是信息类型和,0,1,2之一其中的一个
     */
    public static String currentCategory;
    private Demand demand;

    public static Intent newIntent(Context context) {
        return new Intent(context, DemandActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demand);
        initial();
        if (MineApp.user.isLogin())
            setUserData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the current page each time the activity becomes visible, including the first
        // start.
        contents[type].getData(demand, cates[type], kw);
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_and_refresh, menu);
    }

    @Override
    protected boolean searchOption() {
        startActivityForResult(SearchActivity.newIntent(this, "qiuzhi"), SEARCH_REQUIRE_CODE);
        return true;
    }

    @Override
    protected boolean refreshOption() {
        contents[type].getData(demand, cates[type], kw);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handled for any result code: if there is still no login, the state is reset to page 0.
        if (requestCode == LOGIN_REQUIRE_CODE) {
            if (MineApp.user.isLogin())
                setUserData();
            else {
                type = 0;
                currentCategory = cates[type];
                vp.setCurrentItem(0);
            }
        }
        if (requestCode == SEARCH_REQUIRE_CODE && resultCode == RESULT_OK) {
            // Only an accepted search replaces kw, and only the current page is reloaded with it.
            kw = SearchActivity.getKeyword(data);
            contents[type].getData(demand, cates[type], kw);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.demand_button_publish) {
            // Opens a new-item editor in the current category; the button is hidden on category
            // "0".
            startActivity(DemandContentActivity.newIntent(this, "", DemandContentActivity.TYPE_NEW, cates[type]));
        } else
            for (int i = 0; i < LABEL_COUNT; i++) {
                if (label_item[i] == view.getId()) {
                    vp.setCurrentItem(i);
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
    }

    private void initial() {
        // Built from the current user values even when not logged in; setUserData copies them
        // again after a login.
        demand = new Demand(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        contents = new DemandFragment[LABEL_COUNT];
        findViewById(R.id.demand_button_publish).setOnClickListener(this);

        for (int i = 0; i < LABEL_COUNT; i++) {
            // FragmentPagerAdapter tags its fragments as "android:switcher:<viewId>:<position>",
            // so after recreation the existing fragments are reused rather than holding new ones
            // that were never attached.
            Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.demand_container + ":" + i);
            contents[i] = restored instanceof DemandFragment ? (DemandFragment) restored : new DemandFragment();
        }
        vp = findViewById(R.id.demand_container);
        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return contents.length;
            }

            @Override
            public Fragment getItem(int position) {
                return contents[position];
            }
        });
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // The selected label is checked with a red background, and the other labels are
                // unchecked with black.
                for (int i = 0; i < LABEL_COUNT; i++) {
                    CheckedTextView ctv = findViewById(label_item[i]);
                    if (i == arg0) {
                        ctv.setChecked(true);
                        ctv.setBackgroundColor(Color.RED);
                    } else {
                        ctv.setChecked(false);
                        ctv.setBackgroundColor(Color.BLACK);
                    }
                }
                //自定义的第三页需要登录才能使用
                if (arg0 == 2 && !MineApp.user.isLogin())
                    DemandActivity.this.startActivityForResult(LoginActivity.newIntent(DemandActivity.this), LOGIN_REQUIRE_CODE);
                // A page change clears kw, so the new page loads without a search filter.
                type = arg0;
                currentCategory = cates[type];
                kw = "";
                if (cates[type].equals("0"))
                    findViewById(R.id.demand_button_publish).setVisibility(View.GONE);
                else
                    findViewById(R.id.demand_button_publish).setVisibility(View.VISIBLE);
                contents[arg0].getData(demand, cates[arg0], kw);
            }
        });
        for (int index : label_item) {
            findViewById(index).setOnClickListener(this);
        }
        // Starts on page 0, category "1"; the first data load comes from onStart.
        type = 0;
        currentCategory = cates[type];
        vp.setCurrentItem(0);
    }

    /**
     * Copies the logged-in user's credentials into the demand module used by all fragment loads.
     */
    private void setUserData() {
        demand.setPassword(MineApp.user.getPassword());
        demand.setUsername(MineApp.user.getUsername());
        demand.setUserId(MineApp.user.getUserId());
    }
}
