/*
 * Drives one end-to-end flow against the stub server, from choosing chapters to deleting the
 * finished task. A logged-in user selects every chapter of a book in NovelChapterActivity, which
 * must send a createtask request and start DownloadManagerActivity. That manager is then built
 * from the captured intent, and the test checks its single task row and the detail popup. Next it
 * downloads the produced text file and reads it from disk, and finally deletes the task by
 * long-press. Every stage waits on asynchronous work with waitUntil, so the order is fixed: the
 * manager can only list the task after the server has recorded it.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadManagerActivityTest extends AppTest
{
    /**
     * Prefix of the toast shown after a finished download; the saved path is everything after it,
     * so stripping exactly SAVED.length() characters yields the path.
     */
    private static final String SAVED = "文件下载完毕，文件保存路径是：";

    @Test
    public void chosenChaptersBecomeAServerTaskThatIsShownDownloadedAndDeleted() throws Exception
    {
        login("novel_downloader1");
        NovelChapterActivity book = Robolectric.buildActivity(NovelChapterActivity.class,
                NovelChapterActivity.newIntent(RuntimeEnvironment.getApplication(), "1", "1001", "青山记", true)).setup().get();
        ListView chapters = book.findViewById(R.id.novelChapter_listview_list);
        Button download = book.findViewById(R.id.novelChapter_button_download);
        // The adapter fills asynchronously, so the wait is for exactly 3 rows plus a visible
        // button before anything is clicked; with nothing selected yet the button is still
        // disabled.
        waitUntil(() -> chapters.getAdapter().getCount() == 3 && download.isShown());
        assertFalse(download.isEnabled());
        ((CheckBox) book.findViewById(R.id.novelChapter_checkbox_all)).performClick();
        assertEquals("下载3章", download.getText().toString());
        download.performClick();
        waitUntil(() -> shadowOf(book).peekNextStartedActivity() != null);
        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), intent.getComponent().getClassName());
        // The loop keeps the last createtask request, so the newest one wins if several were
        // recorded; if none was recorded task stays null and the next line throws instead of
        // failing an assertion.
        Request task = null;
        for (Request r : StubServer.requests())
        {
            if (r.param("method").equals("createtask")) task = r;
        }
        assertEquals("1001", task.param("bookid"));
        assertEquals("utf-8", task.param("charset"));

        // Building the manager from the captured intent, not a fresh one, gives it whatever extras
        // the chapter screen put in.
        DownloadManagerActivity manager = Robolectric.buildActivity(DownloadManagerActivity.class, intent).setup().get();
        ListView tasks = manager.findViewById(R.id.downloadmanager_listview_list);
        // The ListView lays out its children after the adapter changes, so getChildAt(0) and its
        // text view can be null for a while even when the count is already 1.
        waitUntil(() -> tasks.getAdapter().getCount() == 1 && tasks.getChildAt(0) != null
                && tasks.getChildAt(0).findViewById(R.id.taskItem_textview_text) != null);
        View row = tasks.getChildAt(0);
        assertEquals("下载完成 青山记", ((TextView) row.findViewById(R.id.taskItem_textview_text)).getText().toString());

        // 任务详情
        shadowOf(tasks).performItemClick(0);
        // Running the main looper lets the click handler attach the detail popup before popup()
        // looks for the newest window.
        ShadowLooper.idleMainLooper();
        View detail = popup();
        assertEquals("书籍名称：青山记", text(detail, R.id.itemdetail_textview_name));
        assertEquals("书籍作者：林木", text(detail, R.id.itemdetail_textview_author));
        assertEquals("成功制作：3章", text(detail, R.id.itemdetail_textview_succnum));
        assertEquals("制作失败:0章", text(detail, R.id.itemdetail_textview_errnum));

        // 下载做好的文件到存储卡
        detail.findViewById(R.id.itemdetail_button_download).performClick();
        // String.valueOf turns the null returned before any toast into "null", so startsWith never
        // throws while polling.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(SAVED));
        String path = ShadowToast.getTextOfLatestToast().substring(SAVED.length());
        assertTrue(path.endsWith(".txt") && path.contains("青山记-作者-林木-"));
        // Reads the file at the toast's path as UTF-8, matching the utf-8 charset sent with the
        // task.
        String file = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("第一章 下山\n少年背着竹篓走下青山。"));
        assertTrue(file.contains("第三章 剑门\n剑门在三百里外的云海之上"));

        // 长按删除
        tasks.getChildAt(0).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "任务删除成功。".equals(ShadowToast.getTextOfLatestToast()));
        // After the delete, the list holds one placeholder item carrying the empty-list message,
        // so item 0 is that text rather than a task.
        assertEquals("没有下载任务。先下载小说在来查看吧！", String.valueOf(tasks.getAdapter().getItem(0)));
    }

    /**
     * Returns the most recently added root view from WindowManagerGlobal, assuming the popup is
     * the last window attached; any window opened after it would be returned instead.
     */
    private static View popup()
    {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        return windows.getRootView(names[names.length - 1]);
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
