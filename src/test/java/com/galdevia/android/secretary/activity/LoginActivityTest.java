/*
 * Tests LoginActivity on top of AccountTestBase. A registered account logs in from the mine tab,
 * which then shows the username, and a remembered password logs in as soon as the screen opens.
 * Empty fields and a wrong password are reported without finishing the screen, and the qqlogin and
 * forget buttons are checked without a client. The shared MineApp.user holds the login state that
 * the assertions read.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AccountTestBase
{
    @Test
    public void logsInFromMineTabAndShowsTheUsername()
    {
        // Each test's password is pw- followed by the account name, as typed below.
        register("login1");
        MainActivity main = openMine();
        LoginActivity login = clickAndOpen(main, R.id.mine_button_login, LoginActivity.class);
        type(login, R.id.login_edittext_account, "login1");
        type(login, R.id.login_edittext_password, "pw-login1");
        ((CheckBox) login.findViewById(R.id.login_checkbox_remember)).setChecked(true);
        click(login, R.id.login_button_login);
        // A successful login finishes the screen with RESULT_OK, so the test waits for isFinishing
        // instead of a fixed delay.
        waitUntil(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(MineApp.user.isLogin());
        assertTrue(MineApp.user.isRememberPassword(login));
        // Once the result reaches the main screen, the login button is replaced by a profile
        // button labelled with the username.
        returnResult(main, login);
        Button profile = main.findViewById(R.id.mine_button_profile);
        assertTrue(profile.isShown());
        assertEquals("login1", profile.getText().toString());
        assertFalse(main.findViewById(R.id.mine_button_login).isShown());
    }

    @Test
    public void rememberedPasswordLogsInWhenTheScreenOpens()
    {
        register("login2");
        // Credentials set on MineApp.user and saved with rememberPassword before the screen opens
        // let it log in with no typing.
        MineApp.user.setUsername("login2");
        MineApp.user.setPassword("pw-login2");
        MineApp.user.rememberPassword(RuntimeEnvironment.getApplication());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("login2", MineApp.user.getUsername());
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreReported()
    {
        register("login3");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_button_login);
        // The account is checked before the password, and each has its own toast.
        assertEquals(login.getString(R.string.dialog_message_account_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_edittext_account, "login3");
        click(login, R.id.login_button_login);
        assertEquals(login.getString(R.string.dialog_message_password_empty), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_edittext_password, "wrong");
        click(login, R.id.login_button_login);
        // The wrong password is only reported after the server replies, so the test waits for the
        // dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("密码错误。"));
        assertFalse(login.isFinishing());
        assertFalse(MineApp.user.isLogin());
    }

    @Test
    public void qqLoginWithoutQqClientAndForgottenPassword()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No client is installed in the test environment, so qqlogin shows a toast and the screen
        // stays open.
        click(login, R.id.login_button_qqlogin);
        assertEquals(login.getString(R.string.not_qq_client), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        ResetActivity reset = clickAndOpen(login, R.id.login_button_forget, ResetActivity.class);
        assertNotNull(reset.findViewById(R.id.reset_button_account));
    }
}
