/*
 * Checks DemandContentActivity, the screen that creates, shows and manages one supply-and-demand
 * post, using the DemandSupport helpers. It covers publishing a new post, the title and expiry
 * checks, the login prompt, and an owner's edit, complete, offline, online and delete, plus a
 * rank-8 auditor passing a post. Most tests seed a post, open it from the board's "mine" tab or by
 * intent, press a button, answer any dialogs and wait for the toast. They then check either the
 * stub server's requests after a saved count or the state a freshly opened copy of the post shows.
 * Reopening reads the state as the server now reports it, not as the acted-on screen still
 * displays it.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.galdevia.android.secretary.R;
import com.galdevia.stub.DemandHandler;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DemandContentActivityTest extends DemandSupport
{
    @Test
    public void publishButtonOpensTheFormWhichSendsThePostForAudit()
    {
        login("demand_pub");
        DemandContentActivity form = newPost();
        assertEquals("发布供求信息", form.getTitle().toString());
        assertFalse(shown(form, R.id.demand_content_author_container));
        // Passing this count to sent() leaves out requests made earlier, such as the login's, so
        // get(0) is the request from this publish.
        int since = StubServer.requests().size();

        fill(form, "出售旧沙发", "三人位布艺沙发", "30", "王先生", "13712345678");
        form.findViewById(R.id.demand_content_publish).performClick();
        waitUntil(form::isFinishing);
        assertEquals("发布成功，请等待审核。", ShadowToast.getTextOfLatestToast());
        // The form sends a POST with cateid 1, the category of the board's first tab that newPost
        // opens, and ispost 1, which publishes it for audit rather than saving a draft.
        Request add = sent("add", since).get(0);
        assertEquals("POST", add.httpMethod);
        assertEquals("1", add.param("cateid"));
        assertEquals("出售旧沙发", add.param("name"));
        assertEquals("1", add.param("ispost"));
    }

    @Test
    public void formStopsAnEmptyTitleAndAnExpiryOutsideOneToAYear()
    {
        login("demand_check");
        DemandContentActivity form = newPost();
        int since = StubServer.requests().size();

        // With every field empty, the title check fails first and shows its toast before any
        // request goes out.
        form.findViewById(R.id.demand_content_publish).performClick();
        assertEquals("信息标题不能为空。", ShadowToast.getTextOfLatestToast());
        // An expiry of "0" days is below the one-day minimum.
        fill(form, "标题", "正文", "0", "联系人", "13712345678");
        form.findViewById(R.id.demand_content_publish).performClick();
        assertEquals("信息有效天数不能小鱼1天。", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.demand_content_expire)).setText("400");
        // The save button applies the same expiry check as publish, and 400 days is over the
        // one-year maximum.
        form.findViewById(R.id.demand_content_save).performClick();
        assertEquals("信息有效天数不能大于1年。", ShadowToast.getTextOfLatestToast());

        // Idling runs any posted work before the check, so a request sent late would still show up
        // here.
        ShadowLooper.idleMainLooper();
        assertTrue(sent("add", since).isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void formWithoutLoginAsksForLoginAndClosesWhenDeclined()
    {
        // No login is done in this test, so the form sends the user to LoginActivity as it opens.
        DemandContentActivity form = newPost();
        Intent login = shadowOf(form).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A cancelled login finishes the form, so a guest never gets to fill it in.
        shadowOf(form).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(form.isFinishing());
    }

    @Test
    public void editFillsTheFormWithTheOwnPostAndSavesIt()
    {
        login("demand_edit");
        // post() returns the new post's id; the edit request must carry the same id as infoid.
        String id = post("demand_edit", "1", "旧标题", true);
        DemandContentActivity post = openMine("旧标题");
        // The post's owner sees the author section but not the audit button, which only the rank-8
        // auditor test shows.
        assertTrue(shown(post, R.id.demand_content_author_container));
        assertFalse(shown(post, R.id.demand_content_audit));

        post.findViewById(R.id.demand_content_edit).performClick();
        ShadowLooper.idleMainLooper();
        EditText name = post.findViewById(R.id.demand_content_name);
        assertEquals("旧标题", name.getText().toString());
        // The form opens filled with the stored post's values, including its expiry of 30 days.
        assertEquals("30", ((EditText) post.findViewById(R.id.demand_content_expire)).getText().toString());
        // The count is taken after the edit form is filled, so only the save's own request is
        // checked.
        int since = StubServer.requests().size();
        name.setText("新标题");
        post.findViewById(R.id.demand_content_save).performClick();
        waitUntil(post::isFinishing);
        assertEquals("修改已保存，信息待发布。", ShadowToast.getTextOfLatestToast());
        Request edit = sent("edit", since).get(0);
        assertEquals(id, edit.param("infoid"));
        assertEquals("新标题", edit.param("name"));
        // Saving an edit sends ispost 0, so the post goes back to pending publish, which the toast
        // confirms.
        assertEquals("0", edit.param("ispost"));
    }

    @Test
    public void completeMarksAShowingPostDone()
    {
        login("demand_done");
        showingPost("demand_done", "完成的求购");
        DemandContentActivity post = openMine("完成的求购");
        assertEquals("信息状态：展示中", text(post, R.id.demand_content_state));
        // A post that is already showing does not offer the online button.
        assertFalse(shown(post, R.id.demand_content_online));

        post.findViewById(R.id.demand_content_complete).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast("信息已标记为完成。");
        // Reopening from the same intent loads the post again, so the state shows what the server
        // now reports.
        assertEquals("信息状态：已完成", text(show(post.getIntent()), R.id.demand_content_state));

        // 信息还没载入就离开：回复到来时页面已不在
        withRepliesHeld(DemandHandler.HOST, DemandHandler.C, () -> Robolectric.buildActivity(
                DemandContentActivity.class, post.getIntent()).setup().pause().stop().destroy());
    }

    @Test
    public void offlineAsksWhetherItWasDoneAndTakesThePostDown()
    {
        login("demand_off");
        showingPost("demand_off", "下线的求购");
        DemandContentActivity post = openMine("下线的求购");
        int since = StubServer.requests().size();

        post.findViewById(R.id.demand_content_offline).performClick();
        // The first confirmation leads to a second question, whether the post was completed.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("这条供求信息已经完成了吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Answering no takes the post down without marking it done, so the offline request carries
        // complete 0.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        waitForToast("信息已下线。");
        assertEquals("0", sent("offline", since).get(0).param("complete"));
        // An offline post goes back to pending publish.
        assertEquals("信息状态：待发布", text(show(post.getIntent()), R.id.demand_content_state));
    }

    @Test
    public void onlinePutsADraftBackForAudit()
    {
        login("demand_on");
        // The last argument false seeds a draft, one that is saved but not published.
        post("demand_on", "1", "草稿", false);
        DemandContentActivity post = openMine("草稿");
        assertEquals("信息状态：待发布", text(post, R.id.demand_content_state));
        // A draft offers neither complete nor offline; both only make sense for a post that is
        // showing.
        assertFalse(shown(post, R.id.demand_content_complete));
        assertFalse(shown(post, R.id.demand_content_offline));

        // Putting a post back online needs no confirmation, so the toast follows the click
        // directly.
        post.findViewById(R.id.demand_content_online).performClick();
        waitForToast("信息已重新上线，请等待审核。");
        assertEquals("信息状态：审核中", text(show(post.getIntent()), R.id.demand_content_state));
    }

    @Test
    public void deleteRemovesThePost()
    {
        login("demand_del");
        String id = post("demand_del", "1", "要删除的", false);
        DemandContentActivity post = openMine("要删除的");
        int since = StubServer.requests().size();

        post.findViewById(R.id.demand_content_delete).performClick();
        // Deleting asks first. On the positive answer, the request carries the post id and
        // complete 1.
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitForToast("删除成功。");
        Request delete = sent("delete", since).get(0);
        assertEquals(id, delete.param("infoid"));
        assertEquals("1", delete.param("complete"));
    }

    @Test
    public void auditorOfRankEightPassesAPostUnderAudit()
    {
        // The post is made by another account before the auditor logs in, so the auditor views it
        // as a stranger, not as its owner.
        String id = post("demand_author", "2", "待审核的求购", true);
        // The rank is raised on the stub server's account before login, so the account that logs
        // in already has rank 8.
        account(ADMIN).rank = 8;
        login(ADMIN);
        DemandActivity board = board();
        // The post is opened directly by intent with its id and category "2", not through a list.
        DemandContentActivity post = show(DemandContentActivity.newIntent(board, id, 0, "2"));
        assertEquals("信息状态：审核中", text(post, R.id.demand_content_state));
        assertTrue(shown(post, R.id.demand_content_author_container));
        assertTrue(shown(post, R.id.demand_content_audit));

        post.findViewById(R.id.demand_content_audit).performClick();
        ShadowAlertDialog audit = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The audit dialog offers two choices, and item 0 passes the post.
        assertEquals("[通过, 不通过]", Arrays.toString(audit.getItems()));
        audit.clickOnItem(0);
        waitForToast("审核通过。");
        assertEquals("信息状态：展示中", text(show(post.getIntent()), R.id.demand_content_state));
    }

    /** The board's publish button opens the form for the first tab's category. */
    private static DemandContentActivity newPost()
    {
        // A new board is built for every call, so no earlier board's state carries over.
        DemandActivity board = board();
        board.findViewById(R.id.demand_button_publish).performClick();
        Intent intent = shadowOf(board).getNextStartedActivity();
        DemandContentActivity form = Robolectric.buildActivity(DemandContentActivity.class, intent).setup().get();
        // Idling lets the form finish the work it posts on opening, such as the login prompt
        // checked in the guest test.
        ShadowLooper.idleMainLooper();
        return form;
    }

    /** Opens one of the user's own posts from the board's "mine" tab. */
    private static DemandContentActivity openMine(String title)
    {
        DemandActivity board = board();
        // The third label shows the user's own posts, which sit in list index 2.
        board.findViewById(R.id.demand_label_3).performClick();
        // Rows start with the title and a full-width comma. After this wait a matching row exists,
        // so the unbounded loop below always returns.
        waitUntil(() -> rows(list(board, 2)).stream().anyMatch(row -> row.startsWith(title + "，")));
        List<String> rows = rows(list(board, 2));
        for (int i = 0; ; i++)
        {
            if (rows.get(i).startsWith(title + "，")) return open(board, 2, i);
        }
    }

    private static void fill(Activity form, String title, String content, String expire, String contact, String phone)
    {
        ((EditText) form.findViewById(R.id.demand_content_name)).setText(title);
        ((EditText) form.findViewById(R.id.demand_content_content)).setText(content);
        ((EditText) form.findViewById(R.id.demand_content_expire)).setText(expire);
        ((EditText) form.findViewById(R.id.demand_content_contact)).setText(contact);
        ((EditText) form.findViewById(R.id.demand_content_phone)).setText(phone);
    }

    /**
     * Clicks a button of the latest dialog, then idles so the click's handler and anything it
     * posts have run before the next check.
     */
    private static void confirm(int button)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitForToast(String text)
    {
        // Toasts for post actions only follow the server's reply, so the check polls rather than
        // asserting at once.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
