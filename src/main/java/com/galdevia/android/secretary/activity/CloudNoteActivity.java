/*
 * Shows the logged-in user's cloud notes as a list and lets the user add, edit, copy, delete,
 * search and migrate them. The static noteList holds the entries: getList replaces it with the
 * CloudNote result, the list rows are built from it, and updateText and getNoteText read or change
 * it by position. Each call on notes goes through the CloudNote instance that initialCloudNote
 * builds from MineApp.user, so that method must run before getList, delete or moveData. Without a
 * login, LoginActivity is started first, and its result decides whether to load the list or
 * finish. The list, keyword and search mode are kept across recreation through the saved-instance
 * bundle.
 */
package com.galdevia.android.secretary.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.CloudNote;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class CloudNoteActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final int EDITNOTE_REQUIRE_CODE = 1;
    private final int SEARCH_REQUIRE_CODE = 2;
    private final int LOGIN_REQUIRE_CODE = 3;
    private ListView noteListView;
    private Button keyword;
    private static final String KEY_KEYWORD = "keyword";
    private static final String KEY_LIST = "list";
    private static final String KEY_SEARCH = "search";
    private static final String KEY_FIRST = "firstLauncher";
    /**
     * Static so other code can reach it through updateText and getNoteText; each entry is a map
     * read by the keys "text", "id" and "time", and initial() resets it to an empty list on every
     * onCreate.
     */
    private static ArrayList<HashMap<String, String>> noteList; //备忘录列表

    private CloudNote note;
    private boolean mSearch;//是否为搜索模式

    /**
     * Does nothing when the list is null or empty or the index is outside 0..size-1; otherwise it
     * replaces that entry's "text" value. It does not redraw the ListView, so the caller must
     * refresh the rows.
     */
    public static void updateText(int index, String string) {
        if (!(noteList != null && !noteList.isEmpty() && index >= 0 && index < noteList.size())) return;

        noteList.get(index).remove("text");
        noteList.get(index).put("text", string);
    }

    /**
     * Returns "" instead of throwing for an invalid index, so callers never see an out-of-bounds
     * error.
     */
    public static String getNoteText(int index) {
        if (!(noteList != null && !noteList.isEmpty() && index >= 0 && index < noteList.size()))
            return "";
        return noteList.get(index).get("text");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_note);
        initial();
        registerForContextMenu(noteListView);

        // All loading and the migration prompt happen only for a logged-in user; otherwise the
        // login result in onActivityResult takes over.
        if (MineApp.user.isLogin()) {
            initialCloudNote();
            // A saved list from the bundle, if non-empty, is shown as it was; otherwise the list is
            // loaded in the saved mode.
            boolean restored = false;
            if (savedInstanceState != null) {
                // The search flag is restored even when the saved list is not, so the getList call
                // below reloads in the same mode.
                mSearch = savedInstanceState.getBoolean(KEY_SEARCH);

                String temp = savedInstanceState.getString(KEY_KEYWORD);
                if (temp != null && !temp.equals(""))
                    keyword.setText(temp);

                ArrayList<HashMap<String, String>> temp_list = (ArrayList<HashMap<String, String>>) savedInstanceState.getSerializable(KEY_LIST);
                // An empty saved list counts as nothing saved, and the notes are fetched again.
                if (temp_list != null && !temp_list.isEmpty()) {
                    noteList = temp_list;
                    ToolUtil.showListView(this, noteListView, arrayFromNoteList());
                    restored = true;
                    // initial() hid the keyword chip, so it is shown again only when search mode
                    // had a non-empty keyword.
                    if (mSearch && !keyword.getText().toString().equals(""))
                        keyword.setVisibility(View.VISIBLE);
                }
            }
            if (!restored)
                getList(mSearch);
            moveAlert();
        } else {
            startActivityForResult(LoginActivity.newIntent(this), LOGIN_REQUIRE_CODE);
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cloud_note, menu);
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                add();
                return true;
            case R.id.action_refresh:
                // The note module is rebuilt before reloading, so it carries the current user's
                // credentials.
                if (MineApp.user.isLogin()) {
                    initialCloudNote();
                    getList(mSearch);
                } else {
                    startActivityForResult(LoginActivity.newIntent(this), LOGIN_REQUIRE_CODE);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole list is stored; ArrayList and HashMap are Serializable, which lets onCreate
        // read it back with getSerializable.
        outState.putSerializable(KEY_LIST, noteList);
        outState.putString(KEY_KEYWORD, keyword.getText().toString());
        outState.putBoolean(KEY_SEARCH, mSearch);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_search:
                // The old keyword is cleared first, so only a keyword returned by SearchActivity
                // is shown afterwards.
                keyword.setText("");
                startActivityForResult(SearchActivity.newIntent(this, "note"), SEARCH_REQUIRE_CODE);
                break;
            // Tapping the keyword chip leaves search mode and reloads the full list.
            case R.id.cloudNote_textview_keyword:
                keyword.setText("");
                keyword.setVisibility(View.GONE);
                getList(false);
                break;
            case R.id.coudnote_button_move:
                moveData();
                break;
        }
    }


    /**
     * 迁移数据
     */
    private void moveData() {
        Toast.makeText(this, getString(R.string.cloudnote_start_moving), Toast.LENGTH_SHORT).show();
        // On result code 0 the list is reloaded in the current mode; any other code only shows a
        // failure toast.
        note.move(this, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                if (code == 0) {
                    Toast.makeText(CloudNoteActivity.this, getString(R.string.coudnote_move_success), Toast.LENGTH_SHORT).show();
                    getList(mSearch);
                } else {
                    Toast.makeText(CloudNoteActivity.this, getString(R.string.coudnote_move_fail), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position indexes noteList directly, because arrayFromNoteList builds the rows in
        // list order.
        edit(noteList.get(i).get("id"), i);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        new MenuInflater(getApplicationContext()).inflate(R.menu.notelistview, menu);
        menu.setHeaderTitle(getString(R.string.menu_title_operation));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String text = noteList.get(menuInfo.position).get("text");
        String noteId = noteList.get(menuInfo.position).get("id");

        switch (item.getItemId()) {
            case R.id.noteListView_menu_add:
                add();
                return true;
            case R.id.noteListView_menu_copy:
                copy(menuInfo.position);
                return true;
            case R.id.noteListView_menu_delete:
                // Deletion happens only after the user confirms in the dialog.
                deleteDialog(noteId, menuInfo.position);
                return true;
            case R.id.noteListView_menu_edit:
                edit(noteId, menuInfo.position);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An empty or null keyword is ignored and the shown list stays as it is.
        if (requestCode == SEARCH_REQUIRE_CODE && resultCode == RESULT_OK && data != null) {
            String k = SearchActivity.getKeyword(data);
            if (k != null && !k.equals("")) {
                keyword.setText(k);
                getList(true);
            }
        }
        // With result data, the rows are redrawn from noteList as it now stands, without a reload;
        // without data, the full list is fetched again.
        if (requestCode == EDITNOTE_REQUIRE_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                EditNoteActivity.getIndex(data);
                ToolUtil.showListView(this, noteListView, arrayFromNoteList());
            } else getList(false);
        }

        // This runs for any result code: if the user is still not logged in, the activity closes
        // instead of showing an empty screen.
        if (requestCode == LOGIN_REQUIRE_CODE) {
            if (MineApp.user.isLogin()) {
                initialCloudNote();
                getList(false);
            } else {
                finish();
            }
            return;
        }
    }

    /**
     * Wires the click listeners, hides the keyword chip until a search sets it, and resets
     * noteList to an empty list.
     */
    private void initial() {
        findViewById(R.id.button_search).setOnClickListener(this);
        findViewById(R.id.coudnote_button_move).setOnClickListener(this);
        keyword = findViewById(R.id.cloudNote_textview_keyword);
        keyword.setOnClickListener(this);
        keyword.setVisibility(View.GONE);

        noteListView = findViewById(R.id.cloudNote_listview_cloudNote);
        noteListView.setOnItemClickListener(this);
        ToolUtil.initialListView(this, noteListView);

        noteList = new ArrayList<>();
    }

    /**
     * Records the mode in mSearch, then fetches through note. In search mode with an empty
     * keyword, the note keyword is left at whatever was set before. The callback replaces noteList
     * and chooses an error view, an "empty" or "no results" message, or the rows.
     */
    private void getList(boolean isSearch) {
        mSearch = isSearch;
        if (isSearch) {
            String k = keyword.getText().toString();
            if (k == null || k.equals("")) {
                keyword.setVisibility(View.GONE);
            } else {
                note.setKeyword(k);
                keyword.setVisibility(View.VISIBLE);
            }
        } else keyword.setVisibility(View.GONE);

        ToolUtil.connectListView(this, noteListView);
        note.list(this, new Module2.ResultListener() {

            @Override
            public void onFinish(int code, String msg) {
                // noteList is replaced before the error check, so after an error it holds whatever
                // the module returned, which may be null.
                noteList = note.getCloudList();
                if (!ToolUtil.checkErrorCode(CloudNoteActivity.this, note)) {
                    ToolUtil.showErrorListView(CloudNoteActivity.this, noteListView, note.getErrorMessage());
                } else if (noteList == null || noteList.isEmpty()) {
                    if (!isSearch) {//不是搜索模式，表示备忘录列表为空
                        msg = getString(R.string.notelist_empty);
                        Toast.makeText(CloudNoteActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {//是搜索模式，表示没有搜索结果
                        msg = getString(R.string.search_empty);
                        Toast.makeText(CloudNoteActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                    ToolUtil.showErrorListView(CloudNoteActivity.this, noteListView, msg);
                } else {
                    ToolUtil.showListView(CloudNoteActivity.this, noteListView, arrayFromNoteList());
                }
            }
        });
    }

    /**
     * 从列表生成数组
     *
     * @return 数组
     */
    private String[] arrayFromNoteList() {
        // Each row shows the note text and its time. Text longer than 10 characters is cut to its
        // first 9: a 12-character note shows 9 characters, and a 10-character note is shown whole.
        String[] array = new String[noteList.size()];
        for (int i = 0; i < noteList.size(); i++) {
            String temp = noteList.get(i).get("text");
            if (temp.length() > 10) {
                temp = temp.substring(0, 9);
            }
            array[i] = getString(R.string.cloudnote_list_item, temp, noteList.get(i).get("time"));
        }
        return array;
    }

    private void initialCloudNote() {
        // The credentials are given both to the constructor and through the setters.
        note = new CloudNote(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        note.setUsername(MineApp.user.getUsername());
        note.setUserId(MineApp.user.getUserId());
        note.setPassword(MineApp.user.getPassword());
    }

    /**
     * index is the row position captured when the dialog opened. On success that entry is removed,
     * and an emptied list resets the ListView instead of drawing zero rows.
     */
    private void delete(String noteId, final int index) {
        note.setNoteId(noteId);
        note.delete(this, new Module2.ResultListener() {

            @Override
            public void onFinish(int code, String msg) {
                // On a non-zero error code, checkErrorCode shows the message and the local list is
                // left unchanged.
                if (!checkErrorCode())
                    return;
                Toast.makeText(CloudNoteActivity.this, getString(R.string.deleteNote_success), Toast.LENGTH_SHORT).show();
                noteList.remove(index);
                if (noteList.isEmpty())
                    ToolUtil.initialListView(CloudNoteActivity.this, noteListView);
                else
                    ToolUtil.showListView(CloudNoteActivity.this, noteListView, arrayFromNoteList());
            }
        });
    }

    private void copy(int itemIndex) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText(null, noteList.get(itemIndex).get("text"));
        cmb.setPrimaryClip(clipData);
        String message = getString(R.string.copy_success);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void edit(String noteId, int itemIndex) {
        // The position is passed along with the id so the edit screen can refer to this entry in
        // noteList.
        startActivityForResult(EditNoteActivity.newIntent(this, noteId, itemIndex), EDITNOTE_REQUIRE_CODE);
    }

    private void deleteDialog(final String noteId, final int index) {
        String title = getString(R.string.dialog_title_alert);
        String message = getString(R.string.dialog_message_delete_note);
        String yesbutton = getString(R.string.dialog_button_ok);
        DialogUtil.showDialog(this, title, message, yesbutton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                delete(noteId, index);
            }

        });
    }

    /**
     * Shows the module's error message and returns false for any non-zero error code; 0 means
     * success.
     */
    private boolean checkErrorCode() {
        if (note.getErrorCode() != 0) {
            Toast.makeText(this, note.getErrorMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private void add() {
        // Opens the editor with no note id or index; the result is handled under the same request
        // code as edit.
        startActivityForResult(new Intent(this, EditNoteActivity.class), EDITNOTE_REQUIRE_CODE);
    }

    /**
     * 首次启动时提示迁移数据
     */
    private void moveAlert() {
        // The flag lives in this activity's private preferences and defaults to true. Either
        // dialog button sets it to false, so the prompt keeps appearing until the user picks one.
        final SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (!sp.getBoolean(KEY_FIRST, true)) {
            return;
        }
        String title = getString(R.string.dialog_title_move);
        String message = getString(R.string.dialog_message_move);
        String positive = getString(R.string.dialog_button_move);
        String negative = getString(R.string.dialog_button_know);
        DialogUtil.showDialog(this, title, message, positive, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                moveData();
                sp.edit().putBoolean(KEY_FIRST, false).apply();
                arg0.dismiss();
            }
        }, negative, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                sp.edit().putBoolean(KEY_FIRST, false).apply();
                arg0.dismiss();
            }
        });
    }

}
