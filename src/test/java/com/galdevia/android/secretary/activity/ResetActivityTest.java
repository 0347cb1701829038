/*
 * Tests the password-reset screen through Robolectric. Each test opens ResetActivity, either
 * directly or from the login screen's forget button, and picks the account route or the email
 * route. It then waits for the activity to swap in the new-password fragment. The stub UserHandler
 * supplies the check code the screen issued and the stored password, so outcomes are checked
 * against the stub and not only on screen. ShadowToast keeps only the latest toast, so each
 * expected message is asserted before the next input can replace it.
 */
package com.galdevia.android.secretary.activity;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.AccountResetFragment;
import com.galdevia.android.secretary.fragment.EmailResetFragment;
import com.galdevia.android.secretary.fragment.PasswordResetFragment;
import com.galdevia.stub.UserHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ResetActivityTest extends AccountTestBase
{
    /**
     * Fills the password, confirmation and check-code fields in that order with the strings given,
     * then presses reset; the validation test relies on being able to pass empty strings here.
     */
    private static void newPassword(ResetActivity reset, String password, String confirm, String check)
    {
        type(reset, R.id.reset_edittext_password, password);
        type(reset, R.id.reset_edittext_confirm, confirm);
        type(reset, R.id.reset_edittext_check, check);
        click(reset, R.id.reset_button_reset);
    }

    @Test
    public void resetsByAccountWithTheIssuedCheckCode()
    {
        register("reset1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ResetActivity reset = clickAndOpen(login, R.id.login_button_forget, ResetActivity.class);
        click(reset, R.id.reset_button_account);
        assertTrue(reset.currentFragment() instanceof AccountResetFragment);
        type(reset, R.id.reset_edittext_account, "reset1");
        click(reset, R.id.reset_button_account_ok);
        // The account lookup does not finish within the click, so the switch to the new-password
        // step is waited for rather than asserted at once.
        waitUntil(() -> reset.currentFragment() instanceof PasswordResetFragment);
        // The stub keeps the issued code under the name that was submitted, here the account name.
        String code = UserHandler.checkCode("reset1");
        assertNotNull(code);

        newPassword(reset, "pw-new1", "pw-new1", code);
        // Only a matching code finishes the activity, and the new password then appears in the
        // stub's stored record.
        waitUntil(reset::isFinishing);
        assertEquals("pw-new1", UserHandler.find("reset1").password);
    }

    @Test
    public void byEmailReachesTheNewPasswordStep()
    {
        register("reset2");
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
        click(reset, R.id.reset_button_email);
        assertTrue(reset.currentFragment() instanceof EmailResetFragment);
        click(reset, R.id.reset_button_email_ok);
        // With the email field never filled, submitting must give the empty-email toast.
        assertEquals(reset.getString(R.string.reset_email_empty), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.reset_edittext_email, "reset2@example.org");
        click(reset, R.id.reset_button_email_ok);
        waitUntil(() -> reset.currentFragment() instanceof PasswordResetFragment);
        // On this route the code is keyed by the email address, not by the account name.
        assertNotNull(UserHandler.checkCode("reset2@example.org"));
    }

    @Test
    public void emptyAccountUnknownAccountAndWrongInputsAreReported()
    {
        register("reset3");
        ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
        click(reset, R.id.reset_button_account);
        click(reset, R.id.reset_button_account_ok);
        assertEquals(reset.getString(R.string.reset_account_empty), ShadowToast.getTextOfLatestToast());
        type(reset, R.id.reset_edittext_account, "reset3-nobody");
        click(reset, R.id.reset_button_account_ok);
        // An unknown account gets the stub's error toast, and the screen stays on the account
        // step.
        waitUntil(() -> "用户不存在。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reset.currentFragment() instanceof AccountResetFragment);

        type(reset, R.id.reset_edittext_account, "reset3");
        click(reset, R.id.reset_button_account_ok);
        waitUntil(() -> reset.currentFragment() instanceof PasswordResetFragment);
        // Each call below fixes one more input, so the checks are reached in order: empty
        // password, mismatched confirmation, empty code.
        newPassword(reset, "", "", "");
        assertEquals(reset.getString(R.string.reset_password_empty), ShadowToast.getTextOfLatestToast());
        newPassword(reset, "pw-a", "pw-b", "");
        assertEquals(reset.getString(R.string.reset_difference_password), ShadowToast.getTextOfLatestToast());
        newPassword(reset, "pw-a", "pw-a", "");
        assertEquals(reset.getString(R.string.reset_check_empty), ShadowToast.getTextOfLatestToast());
        newPassword(reset, "pw-a", "pw-a", "not-the-code");
        // A wrong code is rejected only after a round trip, so the toast is awaited; the activity
        // stays open and the stored password is still the one register gave the account.
        waitUntil(() -> "验证码错误。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        assertEquals("pw-reset3", UserHandler.find("reset3").password);
    }
}
