/*
 * Checks that Favorite.delete, called after a my() listing that succeeds, is refused locally with
 * code 2 and its own empty-site message instead of repeating the listing's result.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class FavoriteTest extends AppTest
{
    private final int[] code = {-1};
    private final String[] message = {null};

    /**
     * Resets code to -1 before each new listener, so -1 means nothing has been reported yet;
     * message is left as it is.
     */
    private Module2.ResultListener listener()
    {
        code[0] = -1;
        return (errorCode, errorMessage) ->
        {
            code[0] = errorCode;
            message[0] = errorMessage;
        };
    }

    @Test
    public void aRefusedDeleteAfterASuccessfulListReportsItsOwnError()
    {
        login("favmodule");
        Context context = RuntimeEnvironment.getApplication();
        Favorite favorite = new Favorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        favorite.my(context, Favorite.TYPE_AUDIO, false, listener());
        waitUntil(() -> code[0] != -1);
        assertEquals(0, code[0]);

        favorite.delete(context, Favorite.TYPE_AUDIO, "", "b1", false, listener());
        // This is read without a wait, so the refusal of the empty site argument must be reported
        // before delete returns.
        assertEquals(2, code[0]);
        assertEquals("收藏内容的站点为空。", message[0]);
    }
}
