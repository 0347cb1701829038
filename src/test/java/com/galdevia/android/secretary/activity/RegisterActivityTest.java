/*
 * Covers registration: signing up from the Mine tab and then logging in with the new account. It
 * also covers field validation, a name that is already taken, the clear button, the registerqq
 * button without its client, and cancelling. The AccountTestBase helpers type into fields, click,
 * open activities from recorded intents and return results. UserHandler is queried to check what
 * was stored.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.stub.UserHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegisterActivityTest extends AccountTestBase
{
    /**
     * Fills account, password, confirmation and email; the phone field is left to the caller.
     */
    private static void fill(Activity register, String name, String password, String confirm, String email)
    {
        type(register, R.id.register_edittext_account, name);
        type(register, R.id.register_edittext_password, password);
        type(register, R.id.register_edittext_confirmPassword, confirm);
        type(register, R.id.register_edittext_email, email);
    }

    @Test
    public void registersFromMineTabThenLogsIn()
    {
        MainActivity main = openMine();
        RegisterActivity register = clickAndOpen(main, R.id.mine_button_register, RegisterActivity.class);
        fill(register, "reg1", "pw-reg1", "pw-reg1", "reg1@example.org");
        // The phone number is optional here and is stored on the new account.
        type(register, R.id.register_edittext_phone, "13800000000");
        click(register, R.id.register_button_register);
        waitUntil(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("13800000000", UserHandler.find("reg1").phonenum);

        // MineFragment goes on to the login screen, which holds the new account
        returnResult(main, register);
        // After the register result, the Mine tab opens the login screen with the new account name
        // filled in.
        LoginActivity login = open(main, LoginActivity.class);
        assertEquals("reg1", login.<EditText>findViewById(R.id.login_edittext_account).getText().toString());
        click(login, R.id.login_button_login);
        waitUntil(login::isFinishing);
        returnResult(main, login);
        assertTrue(MineApp.user.isLogin());
        Button profile = main.findViewById(R.id.mine_button_profile);
        assertEquals("reg1", profile.getText().toString());
        assertTrue(profile.isShown());
    }

    @Test
    public void emptyFieldsDifferentPasswordsAndTakenNameAreReported()
    {
        // Registers reg2 beforehand so the later complete form hits a taken name.
        register("reg2");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(register, R.id.register_button_register);
        // Each click stops at the first failed check. An empty account fails first, then a
        // password mismatch ("pw" vs "other"), then an empty email.
        assertEquals(register.getString(R.string.dialog_message_account_empty), ShadowToast.getTextOfLatestToast());
        fill(register, "reg2", "pw", "other", "");
        click(register, R.id.register_button_register);
        assertEquals(register.getString(R.string.dialog_message_different_password), ShadowToast.getTextOfLatestToast());
        fill(register, "reg2", "pw", "pw", "");
        click(register, R.id.register_button_register);
        assertEquals(register.getString(R.string.dialog_message_email_empty), ShadowToast.getTextOfLatestToast());

        type(register, R.id.register_edittext_email, "reg2b@example.org");
        click(register, R.id.register_button_register);
        // A taken name is found only after an asynchronous request and is shown in an alert
        // dialog, while the screen stays open.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("用户名已被注册。"));
        assertFalse(register.isFinishing());
    }

    @Test
    public void clearButtonsQqRegisterWithoutClientAndCancel()
    {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Button clear = register.findViewById(R.id.register_button_clearAccount);
        // The clear button stays hidden until the account field holds text.
        assertFalse(clear.isShown());
        type(register, R.id.register_edittext_account, "reg3");
        assertTrue(clear.isShown());
        clear.performClick();
        assertEquals("", register.<EditText>findViewById(R.id.register_edittext_account).getText().toString());

        click(register, R.id.register_button_registerqq);
        // Without its client installed, registerqq only shows a toast.
        assertEquals(register.getString(R.string.not_qq_client), ShadowToast.getTextOfLatestToast());

        click(register, R.id.register_button_cancel);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(register.getString(R.string.dialog_message_canceled_register), shadowOf(dialog).getMessage().toString());
        // Confirming the cancel dialog finishes the screen with RESULT_CANCELED.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(register).getResultCode());
    }
}
