/*
 * Shows a search box over a per-type history list and returns the entered keyword both in a result
 * intent and through an optional static KeywordListener. The type comes from the launch intent;
 * when it is non-empty, getHistory opens search.db, creates the search_history table if needed and
 * lists that type's keywords. search() records a keyword only if that database was opened, and
 * deleteHistory removes just the current type's rows. The open database is held in a field until
 * onDestroy closes it.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

public class SearchActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Type strings callers pass to newIntent; each keeps its own set of rows in the history table.
     */
    public static final String TYPE_MUSIC = "music";
    public static final String TYPE_LISTEN = "listen";
    public static final String TYPE_NOVEL = "novel";
    public static final String TYPE_LOCAL_NOVEL = "localNovel";
    public static final String TYPE_LOCAL_MUSIC = "localMusic";
    public static final String TYPE_WEATHER = "weather";
    public static final String TYPE_DEMAND = "qiuzhi";
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_FORUM = "forum";

    /**
     * The first two keys name intent extras, the last two name saved-state entries.
     */
    private static final String KEY_EXTRA_KEYWORD = "com.galdevia.android.secretary.searchactivity.keyword";
    private static final String KEY_EXTRA_TYPE = "com.galdevia.android.secretary.searchactivity.type";
    private static final String KEY_SEARCH = "search";
    private static final String KEY_TYPE = "type";

    //关键字更改监听器
    private static KeywordListener mKeywordListener;

    /**
     * Rows hold an integer id, a required type and a keyword declared UNIQUE.
     */
    private static final String DATABASE_NAME = "search.db";
    private static final String TABLE_NAME = "search_history";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_KEYWORD = "keyword";

    //搜索框
    private EditText search;
    //搜索记录字段
    private LinearLayout history_field;
    //搜索记录列表
    private ListView history_listview;

    /**
     * Stays null unless getHistory opened it; search() and deleteHistory check for that.
     */
    private SQLiteDatabase database;

    //搜索记录
    private String[] historys;
    //搜索类型
    private String type;

    /**
     * Receives each keyword search() accepts, in addition to the activity result.
     */
    public interface KeywordListener{
        void onKeywordChanged(String keyword);
    }

    /**
     * 返回一个新建关键字搜索的Intent
     * @param packageContext context
     * @param type 搜索的类型
     * @return Intent
     */
    public static Intent newIntent(Context packageContext, String type) {
        Intent intent =new Intent(packageContext, SearchActivity.class);
        intent.putExtra(KEY_EXTRA_TYPE, type);
        return intent;
    }

    /**
     * 从intent中获取关键字
     * @param data intent
     * @return 关键字
     */
    public static String getKeyword(Intent data){
        // A missing extra yields "" rather than null.
        String keyword = "";
        if (data.hasExtra(KEY_EXTRA_KEYWORD)){
            keyword = data.getStringExtra(KEY_EXTRA_KEYWORD);
        }
        return keyword;
    }

    private String getType(Intent data){
        String type = "";
        if (data.hasExtra(KEY_EXTRA_TYPE)){
            type = data.getStringExtra(KEY_EXTRA_TYPE);
        }
        return type;
    }

    /**
     * 设置关键字搜索监听器
     * @param keywordListener 监听器
     */
    public static void setKeywordListener(KeywordListener keywordListener){
        // Held statically, so it outlives this activity and is called by every later search()
        // until it is replaced.
        mKeywordListener = keywordListener;
    }

    /**
     * Result intent carrying only the keyword; callers read it back with getKeyword.
     */
    private Intent newIntent(String keyword){
        Intent intent =new Intent();
        intent.putExtra(KEY_EXTRA_KEYWORD, keyword);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        initial();
        if (savedInstanceState != null){
            String search_text = savedInstanceState.getString(KEY_SEARCH);
            // The search text is only saved when non-empty, so the key may be absent and give
            // null.
            if (search_text != null && !search_text.equals("")){
                search.setText(search_text);
            }
            type = savedInstanceState.getString(KEY_TYPE);
        }
        // When an intent is present, its type, or "" if it has no type extra, replaces any saved
        // type before history is loaded.
        if (getIntent() != null){
            type = getType(getIntent());
        }
        getHistory();
    }

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().hide();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!search.getText().toString().equals("")){
            outState.putString(KEY_SEARCH, search.getText().toString());
        }
        outState.putString(KEY_TYPE, type);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.search_button_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.search_button_search:
                search();
                break;
            case R.id.search_button_delete:
                // Confirming deletes the current type's history; both buttons dismiss the dialog.
                DialogUtil.showDialog(this, getString(R.string.dialog_title_delete_search),
                        getString(R.string.dialog_message_delete_search),
                        getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteHistory();
                                dialog.dismiss();
                            }
                        }, getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Only a database opened by getHistory needs closing.
        if (database != null){
            database.close();
        }
        super.onDestroy();
    }

    private void initial(){
        database = null;
        findViewById(R.id.search_button_cancel).setOnClickListener(this);
        findViewById(R.id.search_button_delete).setOnClickListener(this);
        findViewById(R.id.search_button_search).setOnClickListener(this);
        search = (EditText) findViewById(R.id.search_edittext_search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so history shows after an edit
                // that only removes text and hides while typing; e.g. typing "a" gives count 1 and
                // hides it, a backspace gives count 0 and shows it even with text left.
                if (count == 0 && historys != null && historys.length > 0){
                    history_field.setVisibility(View.VISIBLE);
                    ToolUtil.showListView(SearchActivity.this,
                            history_listview, historys);
                }else {
                    history_field.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        View.OnKeyListener keyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is acted on only on ACTION_DOWN, so one press triggers one search, not
                // two.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)){
                    search();
                    return true;
                }
                return false;
            }
        };
        search.setOnKeyListener(keyListener);
        history_field = (LinearLayout) findViewById(R.id.search_history);
        history_listview = (ListView) findViewById(R.id.search_listview_history);
        history_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a history entry fills the box and searches at once.
                search.setText(historys[position]);
                search();
            }
        });
        type = "";
        historys = null;
    }

    private void search(){
        // The keyboard is hidden even when the search is then rejected as empty.
        ToolUtil.hideSoftInput(this, search);
        String key =   search.getText().toString();
        if (key.equals("")){
            Toast.makeText(this, getString(R.string.search_content_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }else {
            //更新搜索记录数据库
            if (database != null){
                // keyword is UNIQUE across all types, so a keyword already stored under any type
                // makes the insert throw; the exception is swallowed and the search still
                // completes.
                try {
                    String add_SQL = "INSERT INTO "+ TABLE_NAME + " (" + COLUMN_TYPE + "," +
                            COLUMN_KEYWORD + ") VALUES(?,?)";
                    database.execSQL(add_SQL, new Object[]{type, key});
                }catch (Exception e){
                    e.printStackTrace();
                    //说明已经存在相同的内容
                }
            }
            // The result is set before finish(), and the static listener, if any, gets the same
            // keyword.
            setResult(RESULT_OK, newIntent(key));
            if (mKeywordListener != null){
                mKeywordListener.onKeywordChanged(key);
            }
            finish();
        }
    }

    private void getHistory(){
        // Without a type no database is opened, so searches are not recorded and deleting reports
        // failure.
        if (type == null || type.equals("")){
            history_field.setVisibility(View.GONE);
            historys = null;
            return;
        }
        database = openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        String create_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_ID +
                " INTEGER PRIMARY KEY," + COLUMN_TYPE + " TEXT NOT NULL," +
                COLUMN_KEYWORD + " TEXT UNIQUE" + ")";
        database.execSQL(create_SQL);
        //读取搜索数据库的内容
        String query_SQL = "SELECT " + COLUMN_KEYWORD + " FROM " + TABLE_NAME + " WHERE " + COLUMN_TYPE + "=?";
        // The type is bound as a parameter, so only that type's keywords are read.
        Cursor cursor = database.rawQuery(query_SQL, new String[]{type});
        if (cursor == null) {
            //说明不存在记录
            history_field.setVisibility(View.GONE);
            historys = null;
            return;
        }
        if (cursor.getCount() < 1){
            //说明没有记录
            history_field.setVisibility(View.GONE);
            historys = null;
            return;
        }
        int count = cursor.getCount();
        historys = new String[count];
        for (int index = 0; index < count; index++){
            // Rows are read from last to first, so historys[0] holds the last row returned; with 3
            // rows, index 0 reads position 2 and index 2 reads position 0.
            cursor.moveToPosition(count - index - 1);
            historys[index] = cursor.getString(0);
        }
        cursor.close();
        if (historys != null && historys.length > 0){
            history_field.setVisibility(View.VISIBLE);
        }
        ToolUtil.showListView(SearchActivity.this,
                history_listview, historys);

    }

    /**
     * 删除所有的搜索记录
     */
    private void deleteHistory(){
        if (database != null){
            // Only rows of the current type are deleted; other types keep their history.
            String delete_SQL = "DELETE FROM " + TABLE_NAME + " WHERE " +
                    COLUMN_TYPE + " = ?";
            database.execSQL(delete_SQL, new Object[]{type});
            historys = null;
            history_field.setVisibility(View.GONE);
            Toast.makeText(this, R.string.search_clear_history_success,
                    Toast.LENGTH_SHORT).show();
        }else {
            Toast.makeText(this, R.string.search_clear_history_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
