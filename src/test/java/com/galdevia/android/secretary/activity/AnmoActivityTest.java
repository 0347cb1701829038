/*
 * Tests AnmoActivity and the screens it opens against the stub server. Each test logs in as its
 * own user, seeds projects and service records directly through the Anmo client, then opens the
 * screen and reads its list rows as text. Row 0 of AnmoActivity's list holds the totals for the
 * chosen period and each later row one project, so context items built with position 1 act on the
 * first project. The activity and controller fields hold the screen built by open, and controller
 * lets a test recreate it; nearly every check waits, since loads and saves finish asynchronously.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Anmo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnmoActivityTest extends AppTest
{
    private AnmoActivity activity;
    private ActivityController<AnmoActivity> controller;

    @Test
    public void countsTodayAndYesterdayFromTheSecretaryButton()
    {
        login("anmo_today");
        String foot = project("足疗", "68", "60");
        String back = project("推拿", "100.5", "45");
        // Today has two 足疗 records, 2 × 68 = 136 yuan and 2 × 60 = 120 minutes; the 推拿 record lies
        // on yesterday and counts zero today.
        record(foot, daysAgo(0));
        record(foot, daysAgo(0));
        record(back, daysAgo(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.secretary_button_anmo).performClick();
        // The secretary button on MainActivity starts AnmoActivity, which is built from that
        // recorded intent.
        open(shadowOf(main).getNextStartedActivity());
        assertEquals("今天：收入136元，服务2次，服务时长120分钟", rows(activity).get(0));
        assertEquals("足疗：收入136元，服务2次，服务时长120分钟", rows(activity).get(1));
        assertEquals("推拿：收入0元，服务0次，服务时长0分钟", rows(activity).get(2));

        // Switching to yesterday reloads the totals: only the 推拿 record, 100.5 yuan over 45
        // minutes.
        activity.findViewById(R.id.anmo_radiobutton_yesterday).performClick();
        waitLoaded(activity);
        assertEquals("昨天：收入100.5元，服务1次，服务时长45分钟", rows(activity).get(0));
    }

    @Test
    public void moreDialogCountsAllAndACustomRange()
    {
        login("anmo_more");
        String id = project("足疗", "68", "60");
        record(id, date(2020, 1, 15));
        record(id, date(2020, 3, 1));
        record(id, daysAgo(0));
        open(null);
        activity.findViewById(R.id.anmo_radiobutton_more).performClick();
        // Item 7 of the more dialog selects all records: 3 × 68 = 204 yuan and 3 × 60 = 180
        // minutes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
        waitLoaded(activity);
        assertEquals("全部：收入204元，服务3次，服务时长180分钟", rows(activity).get(0));

        activity.findViewById(R.id.anmo_radiobutton_today).performClick();
        waitLoaded(activity);
        activity.findViewById(R.id.anmo_radiobutton_more).performClick();
        // Item 6 opens a custom range dialog whose dates are typed as yyyy.MM.dd; January 2020
        // holds only the 15 January record.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        AlertDialog custom = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) custom.findViewById(R.id.start)).setText("2020.01.01");
        ((EditText) custom.findViewById(R.id.end)).setText("2020.01.31");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoaded(activity);
        assertEquals("2020.01.01至2020.01.31：收入68元，服务1次，服务时长60分钟", rows(activity).get(0));

        // 转屏后仍按所选的日期统计
        activity = controller.recreate().get();
        // recreate discards the old instance, so the new one is stored in activity and must load
        // again before its rows are read.
        waitLoaded(activity);
        assertEquals("2020.01.01至2020.01.31：收入68元，服务1次，服务时长60分钟", rows(activity).get(0));
    }

    @Test
    public void addsAProjectFromItsDialog()
    {
        login("anmo_add");
        open(null);
        // A user without projects sees a single placeholder row.
        assertEquals("没有服务记录", rows(activity).get(0));
        activity.findViewById(R.id.anmo_button_addProject).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fill(dialog, "刮痧", "50", "30");
        dialog.findViewById(R.id.ok).performClick();
        // Two rows are the totals plus the new project, which has no records yet.
        waitUntil(() -> rows(activity).size() == 2);
        assertEquals("刮痧：收入0元，服务0次，服务时长0分钟", rows(activity).get(1));
    }

    @Test
    public void projectChecksNameAndServerChecksPrice()
    {
        login("anmo_check");
        open(null);
        activity.findViewById(R.id.anmo_button_addProject).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        fill(dialog, "", "50", "30");
        dialog.findViewById(R.id.ok).performClick();
        // An empty name is refused on the device with a toast, and the dialog stays open for
        // correction.
        assertEquals("项目名称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        fill(dialog, "刮痧", "五十", "30");
        dialog.findViewById(R.id.ok).performClick();
        // A non-numeric price passes the device check and is rejected by the server, whose message
        // arrives as a later toast; the list keeps its placeholder.
        waitUntil(() -> "价格必须是数字。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("没有服务记录", rows(activity).get(0));
    }

    @Test
    public void editsAProjectFromItsMenu()
    {
        login("anmo_edit");
        record(project("足疗", "68", "60"), daysAgo(0));
        open(null);
        // Position 1 is the first project row.
        activity.onContextItemSelected(contextItem(R.id.anmoListView_menu_edit, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("足疗", ((EditText) dialog.findViewById(R.id.name_dialog)).getText().toString());
        fill(dialog, "足底按摩", "80", "50");
        dialog.findViewById(R.id.ok).performClick();
        // Totals use the project's current price and duration: the record made at 68 yuan and 60
        // minutes now counts as 80 yuan and 50 minutes, which is what the wait detects.
        waitUntil(() -> rows(activity).get(0).contains("80元"));
        assertEquals("修改成功。", ShadowToast.getTextOfLatestToast());
        assertEquals("足底按摩：收入80元，服务1次，服务时长50分钟", rows(activity).get(1));
    }

    @Test
    public void deletesAProjectFromItsMenu()
    {
        login("anmo_delete");
        project("足疗", "68", "60");
        open(null);
        activity.onContextItemSelected(contextItem(R.id.anmoListView_menu_delete, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting finishes the activity with RESULT_OK.
        waitUntil(activity::isFinishing);
        assertEquals("删除成功。", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Anmo anmo = anmo();
        // A fresh client re-reads the project list to confirm the deletion, with no callback, so
        // the test polls its error code instead.
        anmo.projectList(RuntimeEnvironment.getApplication(), null);
        waitUntil(() -> anmo.getErrorCode() == 0);
        assertTrue(anmo.getProjectList().isEmpty());
    }

    @Test
    public void addsServiceRecordsOnAChosenDate()
    {
        login("anmo_record");
        project("足疗", "68", "60");
        open(null);
        activity.findViewById(R.id.anmo_button_addRecord).performClick();
        // The choice dialog appears asynchronously, hence the wait; item 1 is the project's entry.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("足疗，价格68元，时长60分钟", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(1);
        pickDate(daysAgo(0));
        waitUntil(() -> rows(activity).get(0).startsWith("今天：收入68元"));
        assertEquals("添加记录成功。", ShadowToast.getTextOfLatestToast());

        // The same success text appears again, so the wait counts toasts; matching the text would
        // pass at once on the earlier toast.
        int toasts = ShadowToast.shownToastCount();
        // Adding from a project's context menu goes straight to the date picker, with no project
        // choice.
        activity.onContextItemSelected(contextItem(R.id.anmoListView_menu_add, 1));
        pickDate(daysAgo(1));
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("添加记录成功。", ShadowToast.getTextOfLatestToast());
        waitLoaded(activity);
        activity.findViewById(R.id.anmo_radiobutton_yesterday).performClick();
        waitLoaded(activity);
        assertEquals("昨天：收入68元，服务1次，服务时长60分钟", rows(activity).get(0));
    }

    @Test
    public void showsAProjectsDetails()
    {
        login("anmo_detail");
        project("足疗", "68", "60");
        open(null);
        activity.onContextItemSelected(contextItem(R.id.anmoListView_menu_detail, 1));
        AnmoProjectActivity detail = Robolectric.buildActivity(AnmoProjectActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("足疗", detail.getTitle().toString());
        String text = ((TextView) detail.findViewById(R.id.anmo_project_textview_detail)).getText().toString();
        // The creation time, shaped yyyy-MM-dd HH:mm:ss, depends on when the project was made, so
        // only its shape is checked.
        assertTrue(text, text.matches("项目名称：足疗\n价格：68\n用时：60\n创建时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void showsAProjectsRecordsAndAddsOne()
    {
        login("anmo_records");
        String id = project("足疗", "68", "60");
        record(id, date(2020, 1, 15));
        record(id, date(2021, 6, 1));
        open(null);
        // Clicking the first project row starts AnmoRecordActivity for it.
        shadowOf((ListView) activity.findViewById(R.id.anmo_listview_recordlist)).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AnmoRecordActivity records = Robolectric.buildActivity(AnmoRecordActivity.class, intent).setup().get();
        assertEquals("足疗", records.getTitle().toString());
        waitLoaded(records);
        assertEquals(2, rows(records).size());
        // Records are listed newest first, so the 2021 record leads.
        assertTrue(rows(records).get(0).startsWith("2021-06-01 "));

        records.findViewById(R.id.anmo_record_button_add).performClick();
        pickDate(date(2022, 2, 2));
        waitUntil(() -> rows(records).size() == 3);
        // The added record goes to the top, and the screen sets RESULT_OK.
        assertTrue(rows(records).get(0).startsWith("2022-02-02 "));
        assertEquals(Activity.RESULT_OK, shadowOf(records).getResultCode());
    }

    @Test
    public void showsTheCountsByDay()
    {
        login("anmo_days");
        String id = project("足疗", "68", "60");
        record(id, date(2020, 1, 15));
        record(id, date(2020, 1, 15));
        record(id, date(2021, 6, 1));
        open(null);
        activity.findViewById(R.id.anmo_button_viewDays).performClick();
        AnmoViewDaysActivity days = Robolectric.buildActivity(AnmoViewDaysActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitLoaded(days);
        assertEquals(2, rows(days).size());
        // Both 15 January 2020 records merge into one day, 136 yuan, 2 times and 120 minutes; days
        // run newest first.
        assertEquals("2021-06-01　收入：68　次数：1　时长：60", rows(days).get(0));
        assertEquals("2020-01-15　收入：136　次数：2　时长：120", rows(days).get(1));
    }

    @Test
    public void withoutLoginItAsksToLogInAndClosesIfNot()
    {
        // With no login, the screen starts LoginActivity at once; cancelling that screen makes it
        // finish.
        activity = Robolectric.buildActivity(AnmoActivity.class).setup().get();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /*********************** helpers ***********************/

    private void open(Intent intent)
    {
        // The controller is kept so a test can recreate the activity; most tests pass a null
        // intent.
        controller = Robolectric.buildActivity(AnmoActivity.class, intent).setup();
        activity = controller.get();
        waitLoaded(activity);
    }

    private static void waitLoaded(Activity activity)
    {
        String connecting = activity.getString(R.string.list_view_connecting);
        // Loading is over once a first row exists and it is no longer the connecting placeholder.
        waitUntil(() -> !rows(activity).isEmpty() && !rows(activity).get(0).equals(connecting));
    }

    private static List<String> rows(Activity activity)
    {
        // The list id follows the screen type; any other activity is taken to be
        // AnmoViewDaysActivity.
        ListView list = activity.findViewById(activity instanceof AnmoActivity ? R.id.anmo_listview_recordlist
                : activity instanceof AnmoRecordActivity ? R.id.anmo_record_listview : R.id.anmo_days_listview);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    private static void fill(AlertDialog dialog, String name, String price, String usetime)
    {
        ((EditText) dialog.findViewById(R.id.name_dialog)).setText(name);
        ((EditText) dialog.findViewById(R.id.price_dialog)).setText(price);
        ((EditText) dialog.findViewById(R.id.usetime_dialog)).setText(usetime);
    }

    private static void pickDate(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The latest dialog must be the date picker, or the cast throws; Calendar fields pass
        // straight through because both count months from 0.
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click posted.
        ShadowLooper.idleMainLooper();
    }

    private static RoboMenuItem contextItem(int id, int position)
    {
        // The menu info carries only the row position, with no view and id 0, which is what
        // onContextItemSelected reads.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        return new RoboMenuItem(id)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return info;
            }
        };
    }

    private static Date daysAgo(int days)
    {
        Calendar c = Calendar.getInstance();
        // Keeps the current time of day, so daysAgo(1) is the same clock time one calendar day
        // earlier.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTime();
    }

    private static Date date(int year, int month, int day)
    {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, so date(2020, 1, 15) sets month 0; the fixed 10:00 keeps the
        // time away from midnight, while milliseconds stay those of now.
        c.set(year, month - 1, day, 10, 0, 0);
        return c.getTime();
    }

    private static Anmo anmo()
    {
        // Built anew from the logged-in user's name, id and password, so login must have run
        // first.
        return new Anmo(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
    }

    /** Adds a project for the logged-in user and returns its id */
    private static String project(String name, String price, String usetime)
    {
        Anmo anmo = anmo();
        // A one-element array lets the callback lambda store the code, and -1 means no reply yet.
        int[] rc = {-1};
        anmo.addProject(RuntimeEnvironment.getApplication(), name, price, usetime, (code, msg) -> rc[0] = code);
        waitUntil(() -> rc[0] != -1);
        // Resetting makes the next wait wait for the list reply rather than pass on the stored add
        // reply.
        rc[0] = -1;
        anmo.projectList(RuntimeEnvironment.getApplication(), (code, msg) -> rc[0] = code);
        waitUntil(() -> rc[0] != -1);
        // Returns the id of the last project in the fetched list, relying on the new project being
        // listed last.
        return anmo.getProjectList().get(anmo.getProjectList().size() - 1).get(Anmo.KEY_ID);
    }

    private static void record(String projectId, Date time)
    {
        int[] rc = {-1};
        anmo().addRecord(RuntimeEnvironment.getApplication(), projectId, time, (code, msg) -> rc[0] = code);
        waitUntil(() -> rc[0] != -1);
        // Seeding must succeed, or every count the test checks would be off.
        assertEquals(0, rc[0]);
    }
}
