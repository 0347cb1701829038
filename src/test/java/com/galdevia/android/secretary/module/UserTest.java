/*
 * Registers users on the stub server with User.register and then logs in, once with the right
 * password and once with a wrong one. A successful login of MineApp.user marks it logged in and
 * fills its email from the server. A failed login on a new User leaves it logged out and keeps the
 * server's message in getErrorMessage.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.MineApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class UserTest extends AppTest
{
    private final int[] result = {-1};

    /**
     * Each call resets result to -1, the value waitUntil polls, so a report from the previous step
     * cannot count for the next one.
     */
    private Module2.ResultListener listener()
    {
        result[0] = -1;
        return (errorCode, message) -> result[0] = errorCode;
    }

    @Test
    public void registerThenLoginFillsTheUser()
    {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setUsername("alice");
        user.setPassword("secret1");
        user.setEmail("alice@example.org");
        user.register(context, listener());
        waitUntil(() -> result[0] != -1);
        // The user's error message is the assertion text, so a failed registration shows the
        // server's reason.
        assertEquals(user.getErrorMessage(), 0, result[0]);

        // Only the username and password are set on MineApp.user, so the email checked below must
        // come from the login reply.
        MineApp.user.setUsername("alice");
        MineApp.user.setPassword("secret1");
        MineApp.user.login(context, listener());
        waitUntil(() -> result[0] != -1);
        assertEquals(0, result[0]);
        assertTrue(MineApp.user.isLogin());
        assertEquals("alice", MineApp.user.getUsername());
        assertEquals("alice@example.org", MineApp.user.getEmail());
    }

    @Test
    public void wrongPasswordReportsTheServersError()
    {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.setUsername("bob");
        user.setPassword("secret2");
        user.setEmail("bob@example.org");
        user.register(context, listener());
        waitUntil(() -> result[0] != -1);

        User other = new User();
        other.setUsername("bob");
        other.setPassword("wrong");
        other.login(context, listener());
        waitUntil(() -> result[0] != -1);
        assertNotEquals(0, result[0]);
        assertEquals("密码错误。", other.getErrorMessage());
        assertFalse(other.isLogin());
    }
}
