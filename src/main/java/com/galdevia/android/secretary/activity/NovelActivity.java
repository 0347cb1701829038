/*
 * Hosts the novel screens as fragments in the same way NewsActivity hosts the news screens: a
 * ShowType picks the fragment class, and the title, id and site fields go to the fragment as
 * arguments. initial chooses the start type from the "novel_list" preference or from saved state,
 * and skipInterface replaces the fields before pushing another fragment. A successful search
 * result comes back through onActivityResult and opens a search fragment with the keyword as its
 * id.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.NovelCategoryFragment;
import com.galdevia.android.secretary.fragment.NovelFragment;
import com.galdevia.android.secretary.fragment.NovelListFragment;
import com.galdevia.android.secretary.fragment.NovelSearchFragment;
import com.galdevia.android.secretary.fragment.NovelWebFragment;

public class NovelActivity extends BaseFragmentActivity{

    public static final int REQUEST_CODE_SEARCH = 202;
    private static final String ARG_TYPE = "type";
    public static final String ARG_URL = "url";
    public static final String ARG_WEB = "web";
    public static final String ARG_TITLE = "title";

    private String mWeb;
    private String mTitle;
    private String mId;
    private ShowType mType;
    private SharedPreferences sp;

    public enum ShowType{
        TYPE_NOVEL(NovelFragment.class.getName()),
        TYPE_NOVEL_WEB(NovelWebFragment.class.getName()),
        TYPE_NOVEL_CATEGORY(NovelCategoryFragment.class.getName()),
        TYPE_NOVEL_LIST(NovelListFragment.class.getName()),
        TYPE_NOVEL_SEARCH(NovelSearchFragment.class.getName());

        private String name;

        ShowType(String name){
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK returns here, before the super call at the end.
        if(resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_CODE_SEARCH:
                if(data != null){
                    // If a search fragment is already current it is refreshed instead of having a
                    // second one pushed.
                    if(currentFragment() instanceof NovelSearchFragment){
                        refresh();
                        break;
                    }

                    // The keyword becomes mId, which createFragment passes to the search fragment
                    // under ARG_URL, and the current site is kept.
                    String keyWord = SearchActivity.getKeyword(data);
                    String title = getString(R.string.novel_search_result);
                    skipInterface(ShowType.TYPE_NOVEL_SEARCH, keyWord, title, mWeb);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_URL, mId);
        outState.putString(ARG_WEB, mWeb);
        outState.putString(ARG_TITLE, mTitle);
        outState.putString(ARG_TYPE, mType.name());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // True makes the site list fragment the start screen; a missing key counts as false.
        boolean setting = sp.getBoolean("novel_list", false);

        if(setting)
            mType = ShowType.TYPE_NOVEL_WEB;
        else
            mType = ShowType.TYPE_NOVEL;

        mTitle = getString(R.string.title_activity_novel);

        mId = "";
        mWeb = "";
        if(savedInstanceState != null){
            mId = savedInstanceState.getString(ARG_URL);
            mTitle = savedInstanceState.getString(ARG_TITLE);
            mWeb = savedInstanceState.getString(ARG_WEB);
            String name = savedInstanceState.getString(ARG_TYPE);
            ShowType type = null;
            // A null or unknown saved name makes Enum.valueOf throw, and the exception is
            // swallowed so the preference-based type stays.
            try {
                type = Enum.valueOf(ShowType.class, name);
            }catch (Exception e){}

            if(type != null)
                mType = type;
        }

        super.initial(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        if(mType == null)
            mType = ShowType.TYPE_NOVEL;

        Fragment fragment = createFragment(mType.getName());
        if(fragment == null)
            return null;

        // Each fragment receives the title, id and site read from the current fields at the moment
        // it is built.
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, mTitle);
        args.putString(ARG_URL, mId);
        args.putString(ARG_WEB, mWeb);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 界面跳转
     * @param type 界面类型
     * @param id ID
     * @param title ID名称
     * @param web 相关网站
     */
    public void skipInterface(ShowType type, String id, String title, String web){
        // The fields are assigned before addFragmentToStack runs, and they are the same fields
        // createFragment reads.
        mType = type;
        mId = id;
        mTitle = title;
        mWeb = web;

        addFragmentToStack();
    }

    /**
     * 得到Intent
     * @return Intent
     */
    public static Intent newIntent(Context context){
        return new Intent(context, NovelActivity.class);
    }

    /**
     * 设置相关网站
     * @param web 网站
     */
    public void setWeb(String web){
        mWeb = web;
    }
}
