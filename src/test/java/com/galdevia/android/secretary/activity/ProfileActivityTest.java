/*
 * Tests the profile screens using AccountTestBase helpers. The profile shows the logged-in
 * account, and an edit saved through EditProfileActivity reaches both the stub account and the
 * refreshed profile. The current password is checked before saving, and an edit screen restored
 * with no logged-in user closes. Logging off and then leaving the login screen closes the profile
 * and brings Mine back to its login state. Results between screens are delivered with
 * returnResult, and server-bound steps are awaited with waitUntil.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.User;
import com.galdevia.stub.UserHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AccountTestBase
{
    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAccountAndSavesAnEdit()
    {
        login("prof1");
        MainActivity main = openMine();
        ProfileActivity profile = clickAndOpen(main, R.id.mine_button_profile, ProfileActivity.class);
        assertEquals("prof1", text(profile, R.id.profile_textview_account));
        assertEquals("prof1@example.org", text(profile, R.id.profile_textview_email));
        // An account with no sex set shows the "none" text instead of a blank.
        assertEquals(profile.getString(R.string.profile_textview_none), text(profile, R.id.profile_textview_sex));

        shadowOf(profile).clickMenuItem(R.id.action_edit);
        EditProfileActivity edit = open(profile, EditProfileActivity.class);
        assertEquals("prof1", text(edit, R.id.editProfile_textview_account));
        // The current password is required for any save; the new-password field is left empty
        // here, so the password stays the same.
        type(edit, R.id.editProfile_edittext_password, "pw-prof1");
        type(edit, R.id.editProfile_edittext_email, "prof1b@example.org");
        click(edit, R.id.editProfile_button_sex);
        // Item 1 of the sex dialog is the one the account then stores as "女".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        click(edit, R.id.editProfile_button_birthday);
        // The birthday dialog takes year, month and day as text. Its result is formatted
        // zero-padded, so 2001, 3, 9 becomes "2001-03-09".
        Dialog birthday = ShadowDialog.getLatestDialog();
        ((TextView) birthday.findViewById(R.id.year)).setText("2001");
        ((TextView) birthday.findViewById(R.id.month)).setText("3");
        ((TextView) birthday.findViewById(R.id.day)).setText("9");
        birthday.findViewById(R.id.ok).performClick();
        assertEquals("2001-03-09", text(edit, R.id.editProfile_button_birthday));

        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitUntil(edit::isFinishing);
        // A successful save finishes the edit screen with RESULT_OK, which the profile then
        // receives.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        UserHandler.Account account = UserHandler.find("prof1");
        assertEquals("prof1b@example.org", account.email);
        assertEquals("女", account.sex);
        // The stored birthday is read as seconds since the epoch, times 1000 for SimpleDateFormat,
        // which formats it back to the entered date.
        assertEquals("2001-03-09", new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(account.birthday * 1000));

        // Handing back the edit's result makes the profile show the saved email, sex and birthday.
        returnResult(profile, edit);
        assertEquals("prof1b@example.org", text(profile, R.id.profile_textview_email));
        assertEquals("女", text(profile, R.id.profile_textview_sex));
        assertEquals("2001-03-09", text(profile, R.id.profile_textview_birthday));
    }

    @Test
    public void editNeedsTheRightCurrentPassword()
    {
        login("prof2");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        shadowOf(profile).clickMenuItem(R.id.action_edit);
        EditProfileActivity edit = open(profile, EditProfileActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // An empty current password is refused locally with a toast, before any request.
        assertEquals(edit.getString(R.string.dialog_message_password_empty), ShadowToast.getTextOfLatestToast());

        type(edit, R.id.editProfile_edittext_password, "wrong");
        type(edit, R.id.editProfile_edittext_newPassword, "pw-new");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // A wrong current password is refused by the server, and the edit screen stays open so the
        // user can try again.
        waitUntil(() -> "密码错误。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        // 清空新密码再保存：只存资料，密码不变
        type(edit, R.id.editProfile_edittext_newPassword, "");
        type(edit, R.id.editProfile_edittext_password, "pw-prof2");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        waitUntil(edit::isFinishing);
        // The new password was cleared before saving, so the password is unchanged both in
        // MineApp.user and on the server.
        assertEquals("pw-prof2", MineApp.user.getPassword());
        assertEquals("pw-prof2", UserHandler.find("prof2").password);
    }

    @Test
    public void editRestoredWithoutALoggedInUserCloses()
    {
        login("prof4");
        ActivityController<EditProfileActivity> controller =
                Robolectric.buildActivity(EditProfileActivity.class).setup();
        type(controller.get(), R.id.editProfile_edittext_password, "pw-prof4");
        Bundle state = new Bundle();
        // Saves the screen's state so a new instance can be created from it, as after the process
        // is reclaimed.
        controller.saveInstanceState(state);
        // 进程被回收后重新打开：应用里还没有登录的用户
        MineApp.user = new User();
        EditProfileActivity restored = Robolectric.buildActivity(EditProfileActivity.class).create(state).get();
        // A restored edit screen with no logged-in user finishes at once, as it has no account to
        // edit.
        assertTrue(restored.isFinishing());
    }

    @Test
    public void logOffAndLeaveTheLoginScreen()
    {
        login("prof3");
        // the log-off sound: Robolectric's player needs to be told the media exists
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = openMine();
        ProfileActivity profile = clickAndOpen(main, R.id.mine_button_profile, ProfileActivity.class);
        click(profile, R.id.profile_button_logoff);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Logging off asks for confirmation first. Only the positive answer clears the login,
        // which is checked after idling.
        assertEquals(profile.getString(R.string.dialog_message_logoff), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MineApp.user.isLogin());

        // the login screen is left without logging in: the profile closes, Mine shows login again
        LoginActivity login = open(profile, LoginActivity.class);
        // Finishing the login screen with no result set counts as leaving it without logging in.
        login.finish();
        returnResult(profile, login);
        // The profile then finishes, since there is no account left to show.
        assertTrue(profile.isFinishing());
        returnResult(main, profile);
        // Back on Mine, the login button shows again and the profile button is hidden, with its
        // label back to the default text.
        assertTrue(main.findViewById(R.id.mine_button_login).isShown());
        assertFalse(main.findViewById(R.id.mine_button_profile).isShown());
        assertEquals(main.getString(R.string.mine_button_profile), ((Button) main.findViewById(R.id.mine_button_profile)).getText().toString());
    }
}
