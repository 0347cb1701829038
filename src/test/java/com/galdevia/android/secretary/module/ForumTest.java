/*
 * Checks that Forum.subforum with an empty plate id reports code 2 to its own listener at once,
 * and that the listener of the earlier forum() call is not called again.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class ForumTest extends AppTest
{
    @Test
    public void aCallWithAMissingParameterReportsToItsOwnListener()
    {
        Context context = RuntimeEnvironment.getApplication();
        Forum forum = new Forum(context, 0, "", "", "");
        forum.setForumAddress("http://www.bbs-one.example/");
        int[] plates = {-1};
        forum.forum(context, (code, message) -> plates[0] = code);
        waitUntil(() -> plates[0] != -1);
        assertEquals(0, plates[0]);

        plates[0] = -1;
        String[] subforum = {null};
        forum.subforum(context, "", (code, message) -> subforum[0] = code + message);
        assertEquals("2论坛板块id为空。", subforum[0]);
        // plates was reset to -1 just above, so any report sent to forum()'s listener would have
        // changed it.
        assertEquals(-1, plates[0]);
    }
}
