/*
 * Tests Demand against the stub server through DemandSupport's post, demandOf, call and context
 * helpers. The first test posts an entry, then runs edit, addComment, editComment and
 * deleteComment in turn, each followed by text(). After each pair, the newest recorded request
 * must be a GET with a single c=Demand, and the info name must still read 地址. The second test
 * checks that add and edit refuse missing fields with code 2 and send nothing.
 */
package com.galdevia.android.secretary.module;

import com.galdevia.android.secretary.activity.DemandSupport;
import com.galdevia.stub.Request;
import com.galdevia.stub.StubServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;

public class DemandTest extends DemandSupport
{
    @Test
    public void eachGetAfterAPostAsksTheGetAddress()
    {
        // The id returned by post is the entry that every later call works on.
        String id = post("demand_mod", "1", "地址", false);
        Demand demand = demandOf("demand_mod");
        assertEquals(0, call(l -> demand.addComment(context(), id, "", "评论", l)));
        assertEquals(0, call(l -> demand.commentList(context(), id, "", "", l)));
        // The comment id comes from the list just fetched, so commentList must run before the
        // editComment and deleteComment calls below.
        String commentId = demand.getCommentList().get(0).get(Demand.KEY_COMMENT_ID);
        // edit takes no id argument; without setInfoid it fails with 信息id不能为空, as the second test
        // shows.
        demand.setInfoid(id);
        List<Consumer<Module2.ResultListener>> posts = Arrays.asList(
                l -> demand.edit(context(), "1", "地址", "正文", 30, "联系人", "13812345678", "", "", "", false, l),
                l -> demand.addComment(context(), id, "", "又一条", l),
                l -> demand.editComment(context(), commentId, "", "改过", l),
                l -> demand.deleteComment(context(), commentId, l));
        for (Consumer<Module2.ResultListener> post : posts)
        {
            assertEquals(0, call(post));
            assertEquals(0, call(l -> demand.text(context(), id, l)));
            // The request list grows with every loop, so only its last entry is checked, the one
            // made by the text() call just before.
            List<Request> all = StubServer.requests();
            Request get = all.get(all.size() - 1);
            assertEquals("GET", get.httpMethod);
            assertEquals(Collections.singletonList("Demand"), get.all("c"));
            assertEquals("地址", demand.getInfoData().get(Demand.KEY_INFO_NAME));
        }
    }

    @Test
    public void requiredFieldsOfAPostAreCheckedBeforeSending()
    {
        Demand demand = demandOf("demand_mod");
        // Comparing this count with the one at the end shows that none of the three refused calls
        // reached the server.
        int since = StubServer.requests().size();
        String[] message = {null};
        Module2.ResultListener listener = (errorCode, errorMessage) -> message[0] = errorCode + " " + errorMessage;

        // message[0] is read right after each call, with no wait, so these refusals must reach the
        // listener before add or edit returns.
        demand.add(context(), "1", "", "正文", 30, "联系人", "13812345678", "", "", "", true, listener);
        assertEquals("2 标题不能为空。", message[0]);
        demand.add(context(), "1", "标题", "正文", 30, "", "13812345678", "", "", "", true, listener);
        assertEquals("2 联系人不能为空。", message[0]);
        demand.edit(context(), "1", "标题", "正文", 30, "联系人", "13812345678", "", "", "", true, listener);
        assertEquals("2 信息id不能为空。", message[0]);
        waitUntil(() -> true);
        assertEquals(since, StubServer.requests().size());
    }
}
