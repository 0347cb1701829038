/*
 * Exercises the about screen's update check against a stub server that offers version 2.4.0 with
 * version code 24 to an app shown as 2.3.8. checkFromVersion clicks the version label and returns
 * the dialog the check shows. The first test skips the offer, then accepts it, runs UpdateService
 * by hand and checks both the install intent and the downloaded bytes. The second raises the
 * installed code to 24, so the check only toasts, and then follows the homepage link and the
 * about_button_qq2 link.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.service.UpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AboutActivityTest extends AppTest
{
    private static AlertDialog checkFromVersion(AboutActivity activity)
    {
        // Dialogs are compared by identity: remembering the latest one before the click lets the
        // wait end only when a fresh dialog appears, even if an earlier step left one behind.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.about_textview_version).performClick();
        // The checking toast is asserted before the wait, so it must be shown at once on the
        // click, ahead of any reply.
        assertEquals("正在检查更新…", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewerVersionIsSkippedOrDownloadedAndOpened() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本：2.3.8", ((TextView) activity.findViewById(R.id.about_textview_version)).getText().toString());

        AlertDialog dialog = checkFromVersion(activity);
        assertEquals("新版本：2.4.0", ((TextView) dialog.findViewById(R.id.dialog_new_version)).getText().toString());
        dialog.findViewById(R.id.dialog_button_notversion).performClick();
        // the skipped version is the new one, so a later version is still offered
        assertEquals("24", PreferenceManager.getDefaultSharedPreferences(app).getString("currentcode", ""));

        // Granting WRITE_EXTERNAL_STORAGE lets the update button go on to start UpdateService.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the skip, a second check from the version label still offers the dialog.
        checkFromVersion(activity).findViewById(R.id.dialog_button_update).performClick();
        assertEquals("开始下载更新…", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        // Robolectric records started services without running them, so the test builds
        // UpdateService from the recorded intent and calls startCommand itself with flags 0 and
        // start id 1.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // The download finishes asynchronously; the wait ends once the install activity has been
        // started on the application.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI goes through the app's file provider, with the 秘书 folder percent-encoded
        // in UTF-8 and the file named after the new version.
        assertEquals("content://com.galdevia.android.secretary.fileProvider/external/%E7%A7%98%E4%B9%A6/cache/secretary-2.4.0.apk",
                install.getData().toString());
        // The file saved under external storage must match the stub's data file, both read as
        // UTF-8 text.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/secretary-2.4.0.apk")), StandardCharsets.UTF_8),
                new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "秘书/cache/secretary-2.4.0.apk").toPath()),
                        StandardCharsets.UTF_8));
    }

    @Test
    public void noNewerVersionSaysSoAndTheLinksOpen()
    {
        Application app = RuntimeEnvironment.getApplication();
        // An installed version code of 24 equals the offered one, so the check reports no update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 24;
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.action_update);
        waitUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // Being up to date must not open any new dialog.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());

        activity.findViewById(R.id.about_web).performClick();
        assertEquals("http://www.homepage.example", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.about_button_qq2).performClick();
        // This link only has to start some ACTION_VIEW activity; its target is not checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
