/*
 * Tests the cloud note list, search, editor, context menu, data migration and login gate. Notes
 * are seeded directly through CloudNote.add for the current MineApp.user, so login must run before
 * addNote. The activity is then opened and waitLoaded polls until the list holds real rows instead
 * of the connecting placeholder. The fields activity, controller and list are set by open and read
 * by rows and waitLoaded. Results from child screens are handed back with receiveResult, using the
 * intent the note list recorded.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.CloudNote;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CloudNoteActivityTest extends AppTest
{
    /**
     * Set by open and replaced after recreate. rows reads list, so list must always come from the
     * current activity.
     */
    private CloudNoteActivity activity;
    private ActivityController<CloudNoteActivity> controller;
    private ListView list;

    @Test
    public void listsOnlyTheUsersNotes()
    {
        login("note_other");
        addNote("别人的笔记");
        login("note_list");
        addNote("第一条");
        addNote("第二条");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.secretary_button_cloudNote).performClick();
        open(shadowOf(main).getNextStartedActivity());
        // Only the logged-in user's two notes are listed, newest first. 第二条 comes before 第一条, and
        // the other user's note is absent.
        List<String> rows = rows();
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("第二条，"));
        assertTrue(rows.get(1), rows.get(1).startsWith("第一条，"));
    }

    @Test
    public void searchesByKeywordAndTappingTheKeywordShowsAllAgain()
    {
        login("note_search");
        addNote("买苹果");
        addNote("开会");
        addNote("买香蕉");
        open();
        activity.findViewById(R.id.button_search).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ((EditText) search.findViewById(R.id.search_edittext_search)).setText("买");
        search.findViewById(R.id.search_button_search).performClick();
        // Hands the search screen's result intent back to the list. After loading, only the two
        // notes containing 买 remain, newest first.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        waitLoaded();
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).startsWith("买香蕉"));
        View keyword = activity.findViewById(R.id.cloudNote_textview_keyword);
        assertEquals(View.VISIBLE, keyword.getVisibility());

        // 转屏后仍是搜索结果
        activity = controller.recreate().get();
        // Recreate gives a new view tree, so list is looked up again before rows is called.
        list = activity.findViewById(R.id.cloudNote_listview_cloudNote);
        keyword = activity.findViewById(R.id.cloudNote_textview_keyword);
        assertEquals(View.VISIBLE, keyword.getVisibility());
        assertEquals(2, rows().size());

        // Clicking the keyword label clears the filter: all three notes return and the label
        // becomes GONE.
        keyword.performClick();
        waitLoaded();
        assertEquals(3, rows().size());
        assertEquals(View.GONE, keyword.getVisibility());
    }

    @Test
    public void addOpensAnEmptyEditorAndSavingAddsTheNote()
    {
        login("note_add");
        addNote("已有的");
        open();
        shadowOf(activity).clickMenuItem(R.id.action_add);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        EditText content = edit.findViewById(R.id.editNote_edittext_text);
        // The add menu item starts the editor with an intent that makes its text start empty.
        assertEquals("", content.getText().toString());

        content.setText("新笔记");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // Saving is asynchronous, so the test waits for the editor to finish before reading its
        // result code.
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitLoaded();
        assertEquals(2, rows().size());
        assertTrue(rows().get(0).startsWith("新笔记，"));
    }

    @Test
    public void editingANoteSavesItOnTheServer()
    {
        login("note_edit");
        addNote("旧内容");
        open();
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        EditText content = edit.findViewById(R.id.editNote_edittext_text);
        assertEquals("旧内容", content.getText().toString());

        content.setText("新内容");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitUntil(edit::isFinishing);
        assertEquals("修改笔记成功", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // The first row shows the new text right after receiveResult, before any reload. The
        // refresh then confirms that the server kept one note with the new text.
        assertTrue(rows().get(0).startsWith("新内容，"));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitLoaded();
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("新内容，"));
    }

    @Test
    public void copiesAndDeletesANoteFromItsMenu()
    {
        login("note_delete");
        addNote("甲");
        addNote("乙");
        open();
        // Context items go straight to onContextItemSelected with a hand-built menu info. Position
        // 1 is 甲 because rows are newest first.
        activity.onContextItemSelected(contextItem(R.id.noteListView_menu_copy, 1));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("甲", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        activity.onContextItemSelected(contextItem(R.id.noteListView_menu_delete, 0));
        // Delete asks for confirmation first; only the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows().size() == 1);
        assertEquals("删除笔记成功", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        waitLoaded();
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).startsWith("甲，"));
    }

    @Test
    public void firstStartOffersToMoveOldNotesWithTheir24HourTimes()
    {
        TimeZone zone = TimeZone.getDefault();
        // UTC is set as the default zone so migrated timestamps format predictably. The finally
        // block restores the previous zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try
        {
            login("note_move");
            // An account with no notes gets the migration dialog when the list first opens.
            // Accepting it imports two older notes.
            open();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("数据迁移", shadowOf(dialog).getTitle().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitUntil(() -> rows().size() == 2);
            assertEquals("数据迁移成功", ShadowToast.getTextOfLatestToast());
            // The expected row format is the text, a Chinese comma, a 24-hour yyyy-MM-dd HH:mm:ss
            // time, and a trailing tab.
            assertEquals("旧：买牛奶，2020-01-02 08:30:00\t", rows().get(0));
            assertEquals("旧：周五开会，2020-01-01 15:00:00\t", rows().get(1));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void emptyNoteIsNotSaved()
    {
        login("note_empty");
        EditNoteActivity edit = Robolectric.buildActivity(EditNoteActivity.class).setup().get();
        shadowOf(edit).clickMenuItem(R.id.action_save);
        assertEquals("笔记内容不能为空", ShadowToast.getTextOfLatestToast());
        // An empty note is toasted and rejected, and the editor stays open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void withoutLoginItAsksToLogInAndClosesIfNot()
    {
        activity = Robolectric.buildActivity(CloudNoteActivity.class).setup().get();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Cancelling the login result finishes the note list.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /*********************** helpers ***********************/

    private void open()
    {
        open(null);
    }

    private void open(Intent intent)
    {
        controller = Robolectric.buildActivity(CloudNoteActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.cloudNote_listview_cloudNote);
        // open always waits for the load, so each test starts with rows present.
        waitLoaded();
    }

    private void waitLoaded()
    {
        String connecting = activity.getString(R.string.list_view_connecting);
        // A list counts as loaded once it has a first row and that row is not the connecting
        // placeholder text.
        waitUntil(() -> !rows().isEmpty() && !rows().get(0).equals(connecting));
    }

    private List<String> rows()
    {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    private static RoboMenuItem contextItem(int id, int position)
    {
        // The menu info carries only the position, with a null target view and an id of 0.
        ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(null, position, 0);
        // getMenuInfo is overridden because a plain RoboMenuItem returns no menu info, and the
        // position comes from it.
        return new RoboMenuItem(id)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return info;
            }
        };
    }

    private static void addNote(String text)
    {
        // -1 marks "no callback yet". A one-element array lets the asynchronous callback write the
        // code from the lambda, and 0 is required for success.
        int[] rc = {-1};
        CloudNote note = new CloudNote(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        note.setText(text);
        note.add(RuntimeEnvironment.getApplication(), (code, msg) -> rc[0] = code);
        waitUntil(() -> rc[0] != -1);
        assertEquals(0, rc[0]);
    }

}
