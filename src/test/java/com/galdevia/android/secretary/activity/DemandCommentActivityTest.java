/*
 * Tests the comment screen of a demand post: listing and paging, jumping to a page, publishing
 * after a login prompt, replying from a dialog, editing one's own comment and deleting as a
 * rank-eight account. Posts are seeded through DemandSupport's post, and comments through a Demand
 * object for the commenter. The screen is built from the intent the detail screen recorded, or
 * from newIntent. Long-press menus appear as dialogs, so contextMenu and items read their entries
 * from the latest AlertDialog.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Demand;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemandCommentActivityTest extends DemandSupport
{
    @Test
    public void aPostsCommentsListAndPage()
    {
        DemandContentActivity post = show(DemandContentActivity.newIntent(context(), "1", 0, "1"));
        post.findViewById(R.id.demand_content_comment).performClick();
        DemandCommentActivity screen = comments(shadowOf(post).getNextStartedActivity());
        waitUntil(() -> rows(screen).size() == 3);
        // Rows are the commenter, a Chinese colon, the text, then a bracketed part that starts
        // with （. The first page holds three comments and the second holds one.
        assertTrue(rows(screen).get(0), rows(screen).get(0).startsWith("小周：还在吗？想看看车。（"));
        assertTrue(rows(screen).get(1), rows(screen).get(1).startsWith("老陈：回复小周，在的，周末可以来看。"));

        screen.findViewById(R.id.pager_button_turn).performClick();
        ShadowAlertDialog pages = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[第1页, 第2页]", Arrays.toString(pages.getItems()));
        pages.clickOnItem(1);
        waitUntil(() -> rows(screen).size() == 1);
        assertTrue(rows(screen).get(0).startsWith("小周：请问能便宜点吗？"));

        screen.findViewById(R.id.pager_button_jump).performClick();
        AlertDialog jump = ShadowAlertDialog.getLatestAlertDialog();
        // The jump dialog shows the current and total page counts. Entering 1 returns to the first
        // page of three rows.
        assertEquals("当前：第2页，共2页。请输入要跳转的页码", shadowOf(jump).getMessage().toString());
        ((EditText) shadowOf(jump).getView().findViewById(R.id.pager_edittext_jump)).setText("1");
        jump.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(screen).size() == 3);
    }

    @Test
    public void publishingAsksForLoginThenPublishesAndReplies()
    {
        String id = post("demand_cauthor", "2", "有评论的求购", false);
        DemandCommentActivity screen = comments(DemandCommentActivity.newIntent(context(), id));
        screen.findViewById(R.id.demandComment_button_publish).performClick();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        login("demand_c1");
        // A RESULT_OK login result lets the same publish button work on the next click.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, null);

        EditText box = screen.findViewById(R.id.demandComment_edittext_comment);
        box.setText("多少钱？");
        screen.findViewById(R.id.demandComment_button_publish).performClick();
        waitUntil(() -> rows(screen).size() == 1);
        assertEquals("评论发表成功。", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(screen).get(0).startsWith("demand_c1：多少钱？（"));
        // After publishing, the comment is toasted, listed, and the input box is cleared.
        assertEquals("", box.getText().toString());

        list(screen).performItemClick(null, 0, 0);
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping a row opens a reply dialog titled with 回复 and the commenter's name. The sent
        // reply is listed with that prefix before its text.
        assertEquals("回复demand_c1", shadowOf(reply).getTitle().toString());
        ((EditText) shadowOf(reply).getView().findViewById(R.id.demand_reply_comment_edit)).setText("三百。");
        reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(screen).size() == 2);
        assertTrue(rows(screen).get(1).startsWith("demand_c1：回复demand_c1，三百。"));
    }

    @Test
    public void authorEditsOwnCommentFromItsMenu()
    {
        String id = post("demand_cauthor", "2", "改评论的求购", false);
        comment("demand_c2", id, "原来的评论");
        login("demand_c2");
        DemandCommentActivity screen = comments(DemandCommentActivity.newIntent(context(), id));
        waitUntil(() -> rows(screen).size() == 1);

        AlertDialog menu = contextMenu(screen, 0);
        // For the comment's own author, the menu offers only editing.
        assertEquals("[编辑评论]", Arrays.toString(items(menu)));
        shadowOf(menu).clickOnItem(0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = shadowOf(edit).getView().findViewById(R.id.demand_reply_comment_edit);
        assertEquals("原来的评论", text.getText().toString());
        text.setText("改过的评论");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(screen).get(0).startsWith("demand_c2：改过的评论"));
        // The edit updates the row in place and toasts success.
        assertEquals("评论修改成功。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void auditorOfRankEightDeletesAComment()
    {
        String id = post("demand_cauthor", "2", "删评论的求购", false);
        comment("demand_c3", id, "第一条");
        comment("demand_c3", id, "第二条");
        // With rank set to 8 before login, the admin's menu gains a delete entry after edit.
        account(ADMIN).rank = 8;
        login(ADMIN);
        DemandCommentActivity screen = comments(DemandCommentActivity.newIntent(context(), id));
        waitUntil(() -> rows(screen).size() == 2);
        // Recording the request count here lets sent count only the delete requests made
        // afterwards. Exactly one is expected.
        int since = StubServer.requests().size();

        AlertDialog menu = contextMenu(screen, 0);
        assertEquals("[编辑评论, 删除评论]", Arrays.toString(items(menu)));
        shadowOf(menu).clickOnItem(1);
        // Delete needs confirmation; the positive button sends it and removes the first comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> rows(screen).size() == 1);
        assertTrue(rows(screen).get(0).startsWith("demand_c3：第二条"));
        assertEquals(1, sent("comment_delete", since).size());
    }

    private static DemandCommentActivity comments(Intent intent)
    {
        assertEquals(DemandCommentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DemandCommentActivity.class, intent).setup().get();
    }

    private static void comment(String author, String infoId, String text)
    {
        Demand demand = demandOf(author);
        // Seeding must succeed with code 0. The empty string argument is passed as given.
        assertEquals(0, call(l -> demand.addComment(context(), infoId, "", text, l)));
    }

    private static ListView list(Activity screen)
    {
        return screen.findViewById(R.id.demandComment_listview_comment);
    }

    private static List<String> rows(Activity screen)
    {
        return rows(list(screen));
    }

    /** Long-presses a row: the activity's context menu shows as a dialog of its items. */
    private static AlertDialog contextMenu(Activity screen, int row)
    {
        // layout runs before getChildAt so the rows have child views to open the menu for. Idling
        // then lets the menu dialog appear.
        layout();
        View child = list(screen).getChildAt(row);
        list(screen).showContextMenuForChild(child);
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence[] items(AlertDialog menu)
    {
        List<CharSequence> items = new ArrayList<CharSequence>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
        {
            // Entries are read from the dialog's adapter as strings, in order.
            items.add(String.valueOf(shadowOf(menu).getAdapter().getItem(i)));
        }
        return items.toArray(new CharSequence[0]);
    }
}
