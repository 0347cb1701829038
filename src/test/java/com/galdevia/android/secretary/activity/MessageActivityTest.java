/*
 * Tests MessageActivity with real accounts on the stub server. It covers sending through the list
 * screen's send dialog, hearing of new mail from MessageService, replying inside a conversation,
 * jumping to a page, deleting a conversation and refusing an unknown recipient. open waits for the
 * list to load, row reads a row as text or as empty past the end, and write fills and sends the
 * dialog. Logging in as another user and opening again shows what that user sees.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.MessageDialogFragment;
import com.galdevia.android.secretary.service.MessageService;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageActivityTest extends AppTest
{
    /** Opens the messages screen and waits for its list to come from the server */
    private static MessageActivity open()
    {
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.message_list);
        // Even with no messages the list has one row saying so, so any count above zero means
        // loading has finished.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    private static String row(MessageActivity activity, int position)
    {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.message_list)).getAdapter();
        // A position past the end gives an empty string instead of an exception, so wait
        // conditions can poll before rows arrive.
        return position < adapter.getCount() ? (String) adapter.getItem(position) : "";
    }

    /** Writes a new message through the send dialog of the list screen */
    private static void write(MessageActivity activity, String to, String text)
    {
        activity.findViewById(R.id.message_button_send).performClick();
        // Takes the send dialog that the click just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.message_send_name)).setText(to);
        ((EditText) dialog.findViewById(R.id.message_send_content)).setText(text);
        dialog.findViewById(R.id.message_send_send).performClick();
    }

    @Test
    public void twoUsersExchangeAMessage()
    {
        register("msg_ann");
        register("msg_ben");
        login("msg_ann");
        MessageActivity ann = open();
        assertEquals("没有消息", row(ann, 0));
        // 空列表那一行没有可删的对话
        ListView empty = ann.findViewById(R.id.message_list);
        // Calls the listener directly with a null view; the assertNull that follows shows that no
        // confirm dialog was created.
        empty.getOnItemLongClickListener().onItemLongClick(empty, null, 0, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        write(ann, "msg_ben", "周末见面吗");
        // A row reads the name, the text and a trailing part after a space, so only the prefix is
        // matched.
        waitUntil(() -> row(ann, 0).startsWith("msg_ben 周末见面吗 "));
        assertEquals("第1页，共1页", ((TextView) ann.findViewById(R.id.message_textview_page)).getText().toString());

        // Ben is told by the service, then opens the conversation and replies in it
        login("msg_ben");
        // Clears the flag before the service starts, so the wait below sees the service set it.
        MessageService.isNew = false;
        Robolectric.buildService(MessageService.class).create();
        waitUntil(() -> MessageService.isNew);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Checks the text of the newest notification.
        assertEquals("你有新的消息", shadowOf(shown.get(shown.size() - 1)).getContentText());

        MessageActivity ben = open();
        assertTrue(row(ben, 0), row(ben, 0).startsWith("msg_ann 周末见面吗 "));
        // Opening the messages screen has cleared the new-message flag.
        assertFalse(MessageService.isNew);
        ((ListView) ben.findViewById(R.id.message_list)).performItemClick(null, 0, 0);
        waitUntil(() -> ben.currentFragment() instanceof MessageDialogFragment && row(ben, 0).startsWith("msg_ann 周末见面吗"));
        assertEquals("msg_ann", ben.getTitle().toString());
        ((EditText) ben.findViewById(R.id.message_edittext_page)).setText("好的");
        ben.findViewById(R.id.message_jump).performClick();
        waitUntil(() -> row(ben, 1).startsWith("msg_ben 好的 "));

        login("msg_ann");
        MessageActivity again = open();
        waitUntil(() -> row(again, 0).startsWith("msg_ben 好的 "));
    }

    @Test
    public void aPageIsJumpedToAConversationDeletedAndAnUnknownNameRefused()
    {
        register("msg_cat");
        register("msg_dan");
        login("msg_cat");
        MessageActivity cat = open();
        write(cat, "msg_nobody", "你好");
        // An unknown recipient gets a toast and no row.
        waitUntil(() -> "收信人不存在。".equals(ShadowToast.getTextOfLatestToast()));
        write(cat, "msg_dan", "你好");
        waitUntil(() -> row(cat, 0).startsWith("msg_dan 你好"));

        ((EditText) cat.findViewById(R.id.message_edittext_page)).setText("abc");
        cat.findViewById(R.id.message_jump).performClick();
        // Page text that is not a number is rejected with a toast.
        assertEquals("页码必须是数字", ShadowToast.getTextOfLatestToast());
        ((EditText) cat.findViewById(R.id.message_edittext_page)).setText(" 01 ");
        cat.findViewById(R.id.message_jump).performClick();
        waitUntil(() -> StubServer.requests().stream().anyMatch(r -> r.param("method").equals("msg_list")
                && r.param("username").equals("msg_cat") && r.param("page").equals("1")));

        ListView list = cat.findViewById(R.id.message_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long-click on the conversation row opens the delete confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // DialogUtil puts the first button given (cancel) on the positive side
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Deleting the only conversation brings back the empty row.
        waitUntil(() -> "没有消息".equals(row(cat, 0)));
        assertEquals("删除成功。", ShadowToast.getTextOfLatestToast());
    }
}
