/*
 * Drives the chat screens ZhipuAIActivity, BaiduAIActivity and GoogleAIActivity against a stub
 * server whose replies echo each prompt with the 收到： prefix. Each exchange therefore adds a prompt
 * row and a reply row to the list. Tests type through say, which blocks until the echo arrives.
 * They then use lastBody to read the newest request sent to a host and check that earlier turns
 * travel with the next prompt in each screen's own format.
 */
package com.galdevia.android.secretary.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AIChatTest extends AppTest
{
    /** Types a prompt, sends it and waits for the reply row */
    private static void say(ZhipuAIActivity activity, String text)
    {
        ((EditText) activity.findViewById(R.id.type)).setText(text);
        activity.findViewById(R.id.send).performClick();
        ListView list = activity.findViewById(R.id.list);
        // Waiting for the last row to equal the echo, not just for a nonzero count, makes the call
        // return only once this prompt's reply is in; saying 你好 waits for 收到：你好.
        waitUntil(() -> list.getAdapter().getCount() > 0
                && ("收到：" + text).equals(list.getAdapter().getItem(list.getAdapter().getCount() - 1)));
    }

    private static String lastBody(String host)
    {
        List<Request> requests = StubServer.requests();
        // Walks the recorded requests newest first so the latest call to host wins; an unused host
        // yields an empty string, which fails every contains check with that empty text as
        // message.
        for (int i = requests.size() - 1; i >= 0; i--)
            if (requests.get(i).host.equals(host)) return requests.get(i).toString();
        return "";
    }

    @Test
    public void zhipuSendsTheHistoryShowsADetailAndStartsOver()
    {
        ZhipuAIActivity activity = Robolectric.buildActivity(ZhipuAIActivity.class).setup().get();
        say(activity, "你好");
        say(activity, "讲个故事");
        ListView list = activity.findViewById(R.id.list);
        // Two exchanges, each a prompt row plus a reply row, give four rows.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, list.getVisibility());
        String body = lastBody("chat-relay.example");
        // The second request must carry the first turn: the user prompt, the stub's echo under the
        // system role, and the new prompt.
        assertTrue(body, body.contains("\"role\":\"user\",\"content\":\"你好\"")
                && body.contains("\"role\":\"system\",\"content\":\"收到：你好\"")
                && body.contains("讲个故事"));

        // Position 3 is the second reply row; clicking it opens a dialog whose list starts with
        // that reply.
        list.performItemClick(null, 3, 3);
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("收到：讲个故事", detail.getListView().getAdapter().getItem(0));

        // A new dialog empties the list and shows the initial view again, so the next exchange
        // yields only its own two rows.
        shadowOf(activity).clickMenuItem(R.id.action_new_dialog);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.initial).getVisibility());
        say(activity, "重新开始");
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void baiduGetsATokenAndSendsTheHistory()
    {
        BaiduAIActivity activity = Robolectric.buildActivity(BaiduAIActivity.class).setup().get();
        // Waits for the token fetched during setup, seen as a non-empty Module2 result, before any
        // prompt is sent.
        waitUntil(() -> !((Module2) activity.ai).getResult().isEmpty());
        say(activity, "今天星期几");
        say(activity, "明天呢");
        assertEquals(4, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        String body = lastBody("baidu-ai.example");
        // The history carries the earlier echo under the assistant role, and the token rides as a
        // query parameter on the chat path.
        assertTrue(body, body.contains("/chat?access_token=")
                && body.contains("{\"role\":\"assistant\",\"content\":\"收到：今天星期几\"}")
                && body.contains("明天呢"));
    }

    @Test
    public void googleModelScreenSendsTheHistory()
    {
        GoogleAIActivity activity = Robolectric.buildActivity(GoogleAIActivity.class).setup().get();
        say(activity, "你是谁");
        say(activity, "再说一遍");
        String body = lastBody("gateway.example");
        // The gateway takes the history as a form field named data, so the expected model-role
        // JSON is URL-encoded with UTF-8 before matching.
        assertTrue(body, body.contains("gemini.php") && body.contains("data=")
                && body.contains(URLEncoder.encode("{\"role\":\"model\",\"parts\":[{\"text\":\"收到：你是谁\"}]}",
                StandardCharsets.UTF_8)));
    }

    @Test
    public void anEmptyPromptIsNotSent()
    {
        // The count is taken before the activity is built, so neither setup nor the click may
        // issue any request.
        int before = StubServer.requests().size();
        ZhipuAIActivity activity = Robolectric.buildActivity(ZhipuAIActivity.class).setup().get();
        activity.findViewById(R.id.send).performClick();
        assertEquals("请先输入要发送的内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(before, StubServer.requests().size());
    }
}
