/*
 * Started service that downloads an application package from the link in its start intent and then
 * offers it for installation. onStartCommand derives the file name and local path, starts Update
 * with this service as listener and shows 0% progress. Update reports back through onProgress,
 * which refreshes the notification at most every two seconds, and onResult, which posts the final
 * notification and stops the service. All notifications share the R.integer.update id, so each one
 * replaces the previous one.
 */
package com.galdevia.android.secretary.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MainActivity;
import com.galdevia.android.secretary.module.Update;
import com.galdevia.android.secretary.tool.NotificationHelper;

import java.io.File;

public class UpdateService extends Service implements Update.UpdateListener {
    private static final String KEY_LINK = "link";
    private Update updater;
    /**
     * Absolute path of the downloaded file, set in onStartCommand and read by completed to build
     * the install intent.
     */
    private String path;
    /**
     * Time of the last progress notification; 0 means none has been shown yet.
     */
    private long time = 0;

    public UpdateService() {
    }

    public static Intent newIntent(Context context, String link) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra(KEY_LINK, link);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance from the logged-in user's credentials and reused for
        // every start.
        updater = new Update(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        updater.setListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the link extra does nothing here, and the service keeps running.
        if (intent != null && intent.hasExtra(KEY_LINK)) {
            String link = intent.getStringExtra(KEY_LINK);
            if (link == null || link.equals("")) {
                Toast.makeText(this, getString(R.string.application_link), Toast.LENGTH_SHORT).show();
                stopSelf();
                return START_NOT_STICKY;
            }
            updater.setLink(link);

            // The name keeps the slash: for a link ending in /app.apk, index points at that slash
            // and fileName is /app.apk; a link without a slash uses the application name plus
            // .apk.
            int index = link.lastIndexOf("/");
            String fileName;
            if (index == -1) {
                fileName = getString(R.string.application_name) + ".apk";
            } else {
                fileName = link.substring(index);
            }
            // Built from the same folder and file name passed to update below, under the external
            // storage root, since completed opens the file by this path.
            path = Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_old_name)+ "/cache/" + fileName;
            updater.update(this, getString(R.string.app_old_name)+ "/cache", fileName, false);
            notifyPercent(0);
        }
        // If the process is killed, the system restarts the service with the same intent, which
        // starts the download again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onResult(boolean result, String message) {
        completed();
        stopSelf();
    }

    @Override
    public void onProgress(int percent) {
        // The first update always passes because time is 0; later ones need 2000 ms since the last
        // shown, e.g. updates 500 ms and 2100 ms after the first show only the second.
        if (time == 0 || System.currentTimeMillis() - time >= 2000) {
            time = System.currentTimeMillis();
            notifyPercent(percent);
        }
    }

    private void completed() {
        Intent completeIntent = Update.getInstallIntent(this, new File(path));
        // No install intent means failure is reported, with a tap that opens MainActivity.
        if (completeIntent == null) {
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationHelper.notify(this,
                    R.integer.update,
                    NotificationHelper.getNotificationBuilder(
                            this,
                            NotificationHelper.Channel.CHANNEL_DOWNLOAD,
                            null,
                            pIntent,
                            getString(R.string.update_fail),
                            new long[]{500, 10, 500},
                            Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notify),
                            false));
            return;
        }
        // Tapping the completion notification launches the install intent.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                completeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String strUri = "android.resource://" + getPackageName() + "/raw/complete";
        Uri uri = Uri.parse(strUri);
        NotificationHelper.notify(this,
                R.integer.update,
                NotificationHelper.getNotificationBuilder(
                        this,
                        NotificationHelper.Channel.CHANNEL_DOWNLOAD,
                        null,
                        pIntent,
                        getString(R.string.update_completed),
                        new long[]{500, 10, 500},
                        uri,
                        false));
    }

    /**
     * Ongoing progress notification whose text is the application name, the progress label, the
     * percent and a % sign.
     */
    private void notifyPercent(int percent) {
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.notify(this,
                R.integer.update,
                NotificationHelper.getNotificationBuilder(
                        this,
                        NotificationHelper.Channel.CHANNEL_BACKGROUND,
                        null,
                        pIntent,
                        getString(R.string.application_name) + getString(R.string.update_progress) + percent + "%",
                        null,
                        null,
                        true)
        );
    }
}
