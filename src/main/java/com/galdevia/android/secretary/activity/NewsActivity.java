/*
 * Hosts the news screens as fragments, choosing the fragment class from a ShowType and handing it
 * a title, an id and a site name as arguments. initial picks the starting type from the
 * "news_list" preference or from saved state, createFragment turns the current type into a
 * fragment, and skipInterface replaces the fields before pushing a new fragment. The static
 * newsList is shared with NewsContentActivity, which reads entries from it by index. showComment
 * fetches one article's comments and shows them, with their pager entries, in a dialog.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.NewsCategoryFragment;
import com.galdevia.android.secretary.fragment.NewsFragment;
import com.galdevia.android.secretary.fragment.NewsListFragment;
import com.galdevia.android.secretary.fragment.NewsSearchFragment;
import com.galdevia.android.secretary.fragment.NewsWebFragment;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.News;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NewsActivity extends BaseFragmentActivity{

    public static final int SEARCH_REQUIRE_CODE = 2024;
    private static final String ARG_TYPE = "type";
    public static final String ARG_URL = "url";
    public static final String ARG_WEB = "web";
    public static final String ARG_TITLE = "title";

    private ShowType mType;
    private String mTitle;
    private String mId;
    private String mWeb;
    private SharedPreferences sp;
    /**
     * These three are static, so every instance shares them and they last for the whole process
     * rather than for one activity.
     */
    public static boolean isSearch; //判定是否为新闻搜索
    public static boolean isComment; //是否带评论功能
    public static ArrayList<HashMap<String, String>> newsList; //当前新闻列表

    /**
     * Each constant carries the class name of the fragment to build; createFragment passes
     * getName() on, while onSaveInstanceState stores name(), the constant's own name.
     */
    public enum ShowType{
        TYPE_NEWS(NewsFragment.class.getName()),
        TYPE_NEWS_WEB(NewsWebFragment.class.getName()),
        TYPE_NEWS_CATEGORY(NewsCategoryFragment.class.getName()),
        TYPE_NEWS_LIST(NewsListFragment.class.getName()),
        TYPE_NEWS_SEARCH(NewsSearchFragment.class.getName());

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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_URL, mId);
        outState.putString(ARG_WEB, mWeb);
        outState.putString(ARG_TITLE, mTitle);
        // Saved as the constant name so that initial can turn it back into a ShowType with
        // Enum.valueOf.
        outState.putString(ARG_TYPE, mType.name());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // When the "news_list" preference is true the site list fragment is the start screen,
        // otherwise the plain news fragment; a missing key counts as false.
        boolean setting = sp.getBoolean("news_list", false);

        if(setting)
            mType = ShowType.TYPE_NEWS_WEB;
        else
            mType = ShowType.TYPE_NEWS;

        mTitle = getString(R.string.title_activity_news);
        mId = "";
        mWeb = "";
        // Saved values replace the defaults above; a key absent from the bundle comes back as
        // null, not as the empty string.
        if(savedInstanceState != null){
            mId = savedInstanceState.getString(ARG_URL);
            mTitle = savedInstanceState.getString(ARG_TITLE);
            mWeb = savedInstanceState.getString(ARG_WEB);
            String name = savedInstanceState.getString(ARG_TYPE);
            ShowType type = null;
            // Enum.valueOf throws for a null or unknown name, and the exception is swallowed so
            // the preference-based type stays; a saved "TYPE_NEWS_LIST" restores the list screen.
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
            mType = ShowType.TYPE_NEWS;

        Fragment fragment = createFragment(mType.getName());
        if(fragment == null)
            return null;

        // Every fragment gets the same three argument keys, read from the activity's fields at the
        // moment it is built.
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
        // These are the fields createFragment copies into the fragment arguments, and all four are
        // assigned before addFragmentToStack is called.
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
        return new Intent(context, NewsActivity.class);
    }

    /**
     * 设置网站
     * @param web 网站
     */
    public void setWeb(String web){
        mWeb = web;
    }

    /**
     * 新闻评论
     * @param web 网站
     * @param url 新闻地址
     * @param content 要评论的内容
     */
    public static void showComment(final Activity context, final String web, final String url, final String content){
        // A fresh News object is built from the logged-in user's credentials on every call,
        // including each pager click.
        final News news = new News(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        news.setWeb(web);
        news.setUrl(url);

        news.comment(context, content, new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String text) {
                // A non-zero result means failure, and text is shown as the message.
                if(result != 0){
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }else {
                    final ArrayList<HashMap<String, String>> list = news.getCommentList();
                    final ArrayList<HashMap<String, String>> pager = news.getPager();
                    if(list != null && !list.isEmpty()){
                        // Dialog rows are the comment "text" values followed by the pager "name"
                        // values: for 3 comments and 2 pager entries, data grows from length 3 to
                        // 5, with the pager labels at indices 3 and 4.
                        String[] data = ToolUtil.getStringArrayFromList(list, "text");
                        if(pager != null && !pager.isEmpty()){
                            String message[] = ToolUtil.getStringArrayFromList(pager, "name");
                            int value = data.length;

                            data = Arrays.copyOf(data, value + message.length);
                            System.arraycopy(message, 0, data, value, message.length);
                        }

                        // The callback can arrive after the user has left, so the dialog is shown
                        // only while this activity is in the foreground.
                        if(!ToolUtil.isActivityForeground(context, context.getClass().getName()))
                            return;

                        //评论显示
                        DialogUtil.showDialog(context,
                                context.getString(R.string.dialog_title_comment),
                                data,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Without pager entries every row is a comment, so any
                                        // click just closes the dialog.
                                        if(pager == null || pager.isEmpty()) {
                                            dialog.dismiss();
                                            return;
                                        }

                                        //评论项在前，分页项在后
                                        if(which < list.size())
                                            dialog.dismiss();
                                        else {
                                            // A pager row maps back by subtracting the comment
                                            // count: with 3 comments, which = 4 picks pager entry
                                            // 1, and its "value" is passed as the content of a new
                                            // showComment call.
                                            dialog.dismiss();
                                            showComment(context, web, url, pager.get(which - list.size()).get("value"));
                                        }
                                    }
                                });
                    }else
                        Toast.makeText(context, R.string.comment_list_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 检测特定值存在特定关键字
     * @param value 匹配值
     * @param key 键
     * @param list 链表
     * @return 匹配结果
     */
    public static boolean checkValue(String value, String key, ArrayList<HashMap<String, String>> list){
        // Returns false for a null or empty list, or for an empty value or key.
        boolean flag = false;

        if(list == null || list.isEmpty() || TextUtils.isEmpty(value) || TextUtils.isEmpty(key))
            return flag;

        // Only the first entry whose "value" equals value is checked, and its key entry is parsed
        // with Boolean.valueOf; value "a" against {value=a, comment=true} with key "comment"
        // returns true, and a missing entry gives false.
        for(int i = 0; i < list.size(); i++){
            if(TextUtils.equals(value, list.get(i).get("value"))){
                flag = Boolean.valueOf(list.get(i).get(key));
                break;
            }
        }

        return flag;
    }
}
