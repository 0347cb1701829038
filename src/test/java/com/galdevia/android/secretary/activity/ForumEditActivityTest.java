/*
 * Tests ForumEditActivity for new threads, replies, quoted replies, edits, missing login and
 * recorded audio, using ForumActivityTest's helpers and the stub forum. A typical flow opens
 * ForumActivity with a saved forum login, clicks a button and builds the editor from the intent it
 * started. The test then fills fields and sends, and hands RESULT_OK back with receiveResult so
 * the list reloads. Finally it checks the list and the recorded request parameters.
 * ForumHandler.clips exposes uploaded audio so it can be compared byte for byte.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.stub.ForumHandler;
import com.galdevia.stub.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.galdevia.android.secretary.activity.ForumActivityTest.ONE;
import static com.galdevia.android.secretary.activity.ForumActivityTest.clickDialogItem;
import static com.galdevia.android.secretary.activity.ForumActivityTest.clickRow;
import static com.galdevia.android.secretary.activity.ForumActivityTest.openSite;
import static com.galdevia.android.secretary.activity.ForumActivityTest.requests;
import static com.galdevia.android.secretary.activity.ForumActivityTest.row;
import static com.galdevia.android.secretary.activity.ForumActivityTest.savedForumLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumEditActivityTest extends AppTest
{
    /** 以保存的论坛登录打开示例论坛 */
    private static ForumActivity openLoggedIn(String appUser, String forumUser)
    {
        // Order matters: the app login, then the saved forum account, then opening the site. The
        // wait on isLogin ensures the automatic login has finished before anything is posted.
        login(appUser);
        savedForumLogin(ONE, forumUser);
        ForumActivity activity = openSite("示例论坛");
        waitUntil(() -> activity.isLogin);
        return activity;
    }

    private static Request last(String method)
    {
        List<Request> list = requests(method);
        // Newest recorded request of that method; it throws if none was recorded.
        return list.get(list.size() - 1);
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** 发送并等编辑界面成功关闭 */
    private static void send(ForumEditActivity edit)
    {
        edit.findViewById(R.id.forumEdit_button_send).performClick();
        // The editor finishes only after a successful send, so this wait is the point where the
        // request has completed.
        waitUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }

    @Test
    public void postsANewThreadOnceItHasASubject()
    {
        ForumActivity activity = openLoggedIn("forum_newthread", "发帖人");
        activity.findViewById(R.id.forum_button_newthread).performClick();
        ForumEditActivity edit = Robolectric.buildActivity(ForumEditActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.forumEdit_button_plate).performClick();
        // The board list dialog appears only after the boards load.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(Arrays.asList("读屏交流", "生活天地", "语音广场"), Arrays.asList(
                Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).map(String::valueOf).toArray()));
        clickDialogItem("语音广场");
        assertEquals("发表新帖：语音广场", edit.getTitle().toString());

        // Counting requests before the subject-less send proves that the empty-subject check
        // blocks any newthread call.
        int sent = requests("newthread").size();
        type(edit, R.id.forumEdit_edittext_message, "大家好，我是新来的。");
        edit.findViewById(R.id.forumEdit_button_send).performClick();
        assertEquals("帖子主题不能为空。", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, requests("newthread").size());

        type(edit, R.id.forumEdit_edittext_subject, "新人报到");
        send(edit);
        // fid must be the stub forum's id for the board chosen in the dialog.
        assertEquals("3", last("newthread").param("fid"));
        clickRow(activity, R.id.forum_listview_list, "语音广场");
        waitUntil(() -> row(activity, R.id.forum_listview_thread, "新人报到") >= 0);
    }

    @Test
    public void repliesToAThreadAndQuotesAPost()
    {
        ForumActivity activity = openLoggedIn("forum_reply", "回帖人");
        clickRow(activity, R.id.forum_listview_list, "生活天地");
        clickRow(activity, R.id.forum_listview_subforum, "美食");
        clickRow(activity, R.id.forum_listview_thread, "家常红烧肉");
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "1楼 阿红") >= 0);

        activity.findViewById(R.id.forum_button_reply).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ForumEditActivity edit = Robolectric.buildActivity(ForumEditActivity.class, intent).setup().get();
        assertEquals("回复帖子", edit.getTitle().toString());
        type(edit, R.id.forumEdit_edittext_message, "看起来很好吃");
        send(edit);
        // Handing back RESULT_OK makes the thread reload, so the new reply appears.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "2楼 回帖人：看起来很好吃") >= 0);

        // 在帖子详情中回复此楼
        clickRow(activity, R.id.forum_listview_poet, "1楼 阿红");
        // Reply-this pre-fills the subject with the floor and author being quoted; the new row
        // shows that subject followed by the message.
        activity.findViewById(R.id.forum_button_reply_this).performClick();
        ShadowLooper.idleMainLooper();
        intent = shadowOf(activity).getNextStartedActivity();
        edit = Robolectric.buildActivity(ForumEditActivity.class, intent).setup().get();
        assertEquals("回复1楼阿红：", ((EditText) edit.findViewById(R.id.forumEdit_edittext_subject)).getText().toString());
        type(edit, R.id.forumEdit_edittext_message, "同意");
        send(edit);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "3楼 回帖人：回复1楼阿红：同意") >= 0);
    }

    @Test
    public void postsInABoardThenEditsTheOwnPost()
    {
        ForumActivity activity = openLoggedIn("forum_edit", "编辑人");
        clickRow(activity, R.id.forum_listview_list, "生活天地");
        clickRow(activity, R.id.forum_listview_subforum, "旅行");
        activity.findViewById(R.id.forum_button_newthread).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ForumEditActivity edit = Robolectric.buildActivity(ForumEditActivity.class, intent).setup().get();
        // When started from inside a sub-board, the board picker is hidden and the sub-board's fid
        // is sent.
        assertEquals(View.GONE, edit.findViewById(R.id.forumEdit_button_plate).getVisibility());
        type(edit, R.id.forumEdit_edittext_subject, "旅行计划");
        type(edit, R.id.forumEdit_edittext_message, "五月去海边");
        send(edit);
        assertEquals("22", last("newthread").param("fid"));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);

        clickRow(activity, R.id.forum_listview_thread, "旅行计划");
        clickRow(activity, R.id.forum_listview_poet, "1楼 编辑人：五月去海边");
        waitUntil(() -> "旅行计划".equals(((TextView) activity.findViewById(R.id.forum_textview_subject)).getText().toString()));
        Button editButton = activity.findViewById(R.id.forum_button_edit);
        assertTrue(editButton.isEnabled());
        editButton.performClick();
        ShadowLooper.idleMainLooper();
        // The count is taken before the editor is built, so any growth proves that the editor
        // fetched the original post.
        int loads = requests("editthread_value").size();
        edit = Robolectric.buildActivity(ForumEditActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("编辑帖子", edit.getTitle().toString());
        // 等编辑界面取回帖子原文
        waitUntil(() -> requests("editthread_value").size() > loads);
        // The request is recorded before its response is applied. The extra 300 ms lets the text
        // field fill before the assertion.
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals("五月去海边", ((EditText) edit.findViewById(R.id.forumEdit_edittext_message)).getText().toString());
        type(edit, R.id.forumEdit_edittext_message, "六月去海边");
        send(edit);
        // The subject is sent unchanged alongside the edited message.
        assertEquals("旅行计划", last("editthread").param("subject"));

        // The refresh option reloads the thread so the edited text shows.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "1楼 编辑人：六月去海边") >= 0);
    }

    @Test
    public void withoutTheForumLoginNothingIsPosted()
    {
        login("forum_nologin");
        ForumActivity activity = openSite("示例论坛");
        // 未登录论坛时发帖按钮先要求登录
        activity.findViewById(R.id.forum_button_newthread).performClick();
        // Without a forum login no editor starts; the login dialog opens instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.username));

        // The editor is built directly to show that it refuses on its own: it toasts the login
        // request and stays open.
        ForumEditActivity edit = Robolectric.buildActivity(ForumEditActivity.class, ForumEditActivity.newIntent(activity,
                ONE, "1", "1", "", "", ForumEditActivity.OperationType.TYPE_REPLY, false)).setup().get();
        type(edit, R.id.forumEdit_edittext_message, "你好");
        edit.findViewById(R.id.forumEdit_button_send).performClick();
        waitUntil(() -> "请先登录论坛。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void recordsAClipAndSendsItWithTheReply() throws Exception
    {
        ForumActivity activity = openLoggedIn("forum_record", "录音人");
        clickRow(activity, R.id.forum_listview_list, "读屏交流");
        clickRow(activity, R.id.forum_listview_thread, "夜间模式的用法");
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "1楼 小明") >= 0);
        activity.findViewById(R.id.forum_button_reply).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ForumEditActivity edit = Robolectric.buildActivity(ForumEditActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.forumEdit_audio).getVisibility());

        // The permission must be granted before recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Button record = edit.findViewById(R.id.forumEdit_button_record);
        record.performClick();
        assertEquals("停止录音", record.getText().toString());
        // Real time passes between the two clicks so that the recorded length comes out as one
        // second.
        Thread.sleep(1100);
        record.performClick();
        assertEquals("已录音1秒", ((TextView) edit.findViewById(R.id.forumEdit_textview_audio)).getText().toString());
        // Robolectric 的 MediaRecorder 不写文件，这里放进录音文件应有的内容
        byte[] clip = "AAC clip".getBytes();
        // The editor uploads this cache file, so writing known bytes lets the upload be compared.
        Files.write(new File(edit.getCacheDir(), "tempRecord.aac").toPath(), clip);

        send(edit);
        ForumHandler.Clip uploaded = ForumHandler.clips(ONE).get(ForumHandler.clips(ONE).size() - 1);
        assertTrue(Arrays.equals(clip, uploaded.bytes));
        assertEquals(1, uploaded.timelength);
        // The reply message embeds the uploaded clip's id in audio tags.
        assertEquals("[audio]" + uploaded.id + "[/audio]", last("reply").param("message"));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitUntil(() -> row(activity, R.id.forum_listview_poet, "2楼 录音人：[语音]") >= 0);
    }
}
