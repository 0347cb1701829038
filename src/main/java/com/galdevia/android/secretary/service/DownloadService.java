/*
 * Background service that works through a shared download queue one item at a time, saving audio
 * entries as mp3 files and novel entries chapter by chapter into one text file. Each item arrives
 * through getResult with its address, which posts a message to DownloadHandler. The handler runs
 * download for audio, or getRule and then repeated executeDownloadNovel calls for novels. Every
 * outcome goes to next, which retries the current item or marks it done, removes it and advances,
 * stopping the service when nothing is left. Progress and completion go out as broadcasts and as
 * an updated notification, and a stop broadcast cancels the running transfer.
 */
package com.galdevia.android.secretary.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.DownloadTaskActivity;
import com.galdevia.android.secretary.activity.LocalMusicActivity;
import com.galdevia.android.secretary.list.AbsList;
import com.galdevia.android.secretary.list.DataItem;
import com.galdevia.android.secretary.list.DownloadList;
import com.galdevia.android.secretary.module.Download;
import com.galdevia.android.secretary.module.HandleWeb;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Novel;
import com.galdevia.android.secretary.tool.FileUtil;
import com.galdevia.android.secretary.tool.NotificationHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class DownloadService extends Service implements Download.DownloadListener, AbsList.Callback {
    private static final int DOWNLOAD_AUDIO = 240;
    private static final int GET_RULE = 241;
    private static final int DOWNLOAD_NOVEL = 242;
    /**
     * Minimum gap in milliseconds between progress updates; audio and chapter progress share it
     * through currentTime.
     */
    private static final int INTERVAL_TIME = 3000;
    /**
     * Retry limit for both errorCount and chapterErrorCount; because the checks use <=, a failing
     * item or book gets four retries before it is given up.
     */
    private static final int MAX_ERROR_COUNT = 3;
    private static final String ACTION_STOP = "com.galdevia.android.secretary.downloadservice.STOP";
    public static final String ACTION_PROGRESS = "com.galdevia.android.secretary.downloadservice.PROGRESS";
    public static final String ACTION_COMPLETE= "com.galdevia.android.secretary.downloadservice.COMPLETE";
    public static final String ACTION_FINISH = "com.galdevia.android.secretary.downloadservice.finish";
    private Download download;
    private DataItem currentData;
    private Uri currentAddress;
    private DownloadList downloadList;
    /**
     * Failed attempts on the current queue item; reset only when next moves on to another item.
     */
    private int errorCount;
    private DownloadHandler mHandler;
    private Novel novel;
    /**
     * Site rule map returned by Novel for the current book; its charset and expcontent_* entries
     * drive chapter extraction.
     */
    private HashMap<String, String> rule;
    /**
     * Zero-based index of the chapter being fetched, used to build the pathN and nameN keys of the
     * current item.
     */
    private int count = 0;
    /**
     * Failed chapter attempts for the whole book, not for each chapter; reset only when the book
     * is handed to next.
     */
    private int chapterErrorCount = 0;
    private static final String KEY_PERCENT = "percent";
    private static final String KEY_NAME = "name";
    private static final String KEY_CHAPTER = "chapter";
    /**
     * Time of the last progress update, used to throttle both kinds of progress output.
     */
    private long currentTime;

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadService.class);
    }

    /**
     * For receivers of ACTION_PROGRESS; the percent falls back to 0 when a chapter update carried
     * none.
     */
    public static int getExtraPercent(Intent intent) {
        return intent.getIntExtra(KEY_PERCENT, 0);
    }

    public static String getExtraName(Intent intent) {
        return intent.getStringExtra(KEY_NAME);
    }

    public static String getExtraChapter(Intent intent) {
        return intent.getStringExtra(KEY_CHAPTER);
    }

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initial();
    }


    /**
     * Registered in initial for ACTION_STOP: cancels the running transfer, if any, and stops the
     * service, which leads to onDestroy.
     */
    private BroadcastReceiver DownloadBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_STOP)) {
                Toast.makeText(context, getString(R.string.cancel_download), Toast.LENGTH_SHORT).show();
                if (download != null) {
                    download.cancel();
                }
                stopSelf();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        String strUri = "android.resource://" + getPackageName() + "/raw/complete";
        Uri uri = Uri.parse(strUri);
        // Tapping the final notification opens LocalMusicActivity; FLAG_UPDATE_CURRENT reuses an
        // existing PendingIntent with request code 0 and replaces its extras.
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                LocalMusicActivity.newIntent(getApplicationContext(), 0), PendingIntent.FLAG_UPDATE_CURRENT);
        // Uses the same R.integer.download id as sendProgress, so this replaces the ongoing
        // progress notification.
        NotificationHelper.notify(this,
                R.integer.download,
                NotificationHelper.getNotificationBuilder(
                        this,
                        NotificationHelper.Channel.CHANNEL_DOWNLOAD,
                        null,
                        pIntent,
                        getString(R.string.download_complete_all),
                        new long[]{500, 50, 500},
                        uri,
                        false)
        );
        // Pairs with the registration in initial.
        unregisterReceiver(DownloadBroadcast);
    }

    @Override
    public void getResult(DataItem item, Uri result) {
        if (item == null || item.isEmpty()) {
            this.currentData = downloadList.get(downloadList.getIndex());
        } else {
            this.currentData = item;
        }
        currentAddress = result;

        if (currentData == null || currentData.isEmpty() || currentAddress == null) {
            next(false);
            return;
        }

        // Missing or unknown type strings map to ERROR and reach the default branch.
        DataItem.Type type = getType(currentData);
        switch (type) {
            case LISTEN:
            case MUSIC:
                mHandler.sendEmptyMessage(DOWNLOAD_AUDIO);
                break;
            case NOVEL:
                mHandler.sendEmptyMessage(GET_RULE);
                break;
            default:
                next(false);
                break;
        }
    }

    @Override
    public void onResult(boolean result, String message) {
        // Called when an audio transfer ends; the flag feeds straight into the retry-or-advance
        // logic of next.
        next(result);
    }

    @Override
    public void onProgress(int percent) {
        // Drops updates within INTERVAL_TIME of the last one sent; for example, updates 1000 ms
        // and 3200 ms after a send give only the 3200 ms one.
        if (System.currentTimeMillis() - currentTime < INTERVAL_TIME) {
            return;
        }
        if (null != currentData) {
            sendProgress(currentData.getName(), percent);
            currentTime = System.currentTimeMillis();
        }
    }

    /**
     * Broadcasts the percent for in-app listeners and refreshes the ongoing notification, whose
     * tap opens DownloadTaskActivity.
     */
    private void sendProgress(String name, int percent) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra(KEY_NAME, name);
        intent.putExtra(KEY_PERCENT, percent);
        sendBroadcast(intent);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                DownloadTaskActivity.newIntent(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.notify(this,
                R.integer.download,
                NotificationHelper.getNotificationBuilder(
                        this,
                        NotificationHelper.Channel.CHANNEL_BACKGROUND,
                        null,
                        pIntent,
                        getString(R.string.download_progress, name, percent),
                        null,
                        null,
                        true)
        );
    }

    /**
     * Chapter variant: carries the chapter name instead of a percent.
     */
    private void sendProgress(String name, String chapter) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra(KEY_NAME, name);
        intent.putExtra(KEY_CHAPTER, chapter);
        sendBroadcast(intent);
        PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                DownloadTaskActivity.newIntent(getApplicationContext()), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper.notify(this,
                R.integer.download,
                NotificationHelper.getNotificationBuilder(
                        this,
                        NotificationHelper.Channel.CHANNEL_BACKGROUND,
                        null,
                        pIntent,
                        getString(R.string.download_novel_progress, name, chapter),
                        null,
                        null,
                        true)
        );
    }

    /**
     * Runs once from onCreate and sets up the state the other methods rely on: a Download
     * reporting to this service, a Novel built from the logged-in user's credentials, the handler,
     * and the DownloadList singleton with this service as callback. current() is called only after
     * the callback is set, and the stop receiver is registered last.
     */
    private void initial() {
        download = new Download();
        download.setListener(this);
        download.setIsShow(false);
        novel = new Novel(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        mHandler = new DownloadHandler(this);
        downloadList = DownloadList.getInstance();
        downloadList.setCallback(this);
        downloadList.current();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP);
        registerReceiver(DownloadBroadcast, filter);
    }

    private void download() {
        // currentData may already have been set by getResult; only a missing or empty one is
        // reloaded from the list.
        if (currentData == null || currentData.isEmpty()) {
            currentData = downloadList.get(downloadList.getIndex());
        }
        if (currentData == null || currentData.isEmpty() || currentAddress == null) {
            next(false);
            return;
        }
        // sbPath is a relative directory for Download; fileName is the file inside it.
        StringBuffer sbPath = new StringBuffer();
        StringBuffer fileName = new StringBuffer();
        DataItem.Type type = getType(currentData);
        switch (type) {
            case LISTEN:
                sbPath.append(getString(R.string.app_old_name));
                sbPath.append(File.separator);
                sbPath.append(getString(R.string.title_activity_listen));
                // Listen items become name-albumName.mp3, e.g. name Song and album Best give
                // Song-Best.mp3.
                fileName.append(currentData.getName());
                fileName.append("-");
                fileName.append(currentData.get("albumName"));
                fileName.append(".mp3");
                break;
            case MUSIC:
                sbPath.append(getString(R.string.app_old_name));
                sbPath.append(File.separator);
                sbPath.append(getString(R.string.title_activity_music));
                // Author and album parts are added only when present, each after a dash and a
                // localized label, so an entry with neither is just name.mp3.
                fileName.append(currentData.getName());
                String author = currentData.get("authorName");
                if (!TextUtils.isEmpty(author)) {
                    fileName.append("-");
                    fileName.append(getString(R.string.play_list_item_author));
                    fileName.append(author);
                }
                String album = currentData.get("albumName");
                if (!TextUtils.isEmpty(album)) {
                    fileName.append("-");
                    fileName.append(getString(R.string.play_list_item_album));
                    fileName.append(album);
                }
                fileName.append(".mp3");
                break;
            default:
                next(false);
                return;
        }
        // Reports 0% so the notification appears at once; this call does not update currentTime,
        // so the onProgress throttle is unaffected.
        sendProgress(currentData.getName(), 0);
        // The address must be set before the transfer starts; the outcome comes back through
        // onResult and onProgress.
        download.setAddress(currentAddress.toString());
        download.download(sbPath.toString(), fileName.toString());
    }

    private void getRule() {
        if (currentData == null || currentData.isEmpty()) {
            currentData = downloadList.get(downloadList.getIndex());
        }
        if (currentData == null || currentData.isEmpty()) {
            next(false);
            return;
        }

        // Fetches the parsing rule for the book's site; the answer arrives later in onFinish,
        // which reads it through getRuleData and ignores the result code.
        novel.getRule(this, currentData.getWeb(), new Module2.ResultListener() {
            @Override
            public void onFinish(int result, String message) {
                rule = novel.getRuleData();
                if (rule == null || rule.isEmpty()) {
                    next(false);
                    return;
                }
                // resume from the first chapter not yet saved
                String temp = currentData.get("succcount");
                // Example: succcount 5 gives count 4, so path4 and name4 are fetched next; an
                // empty value gives 0, and a non-numeric one makes Integer.valueOf throw.
                count = Integer.valueOf(TextUtils.isEmpty(temp) ? "1" : currentData.get("succcount")) - 1;
                mHandler.sendEmptyMessage(DOWNLOAD_NOVEL);
            }
        });
    }

    /**
     * Fetches and saves the chapter at count, then hands the outcome to nextChapter, which either
     * schedules another call through the handler or ends the book.
     */
    private void executeDownloadNovel() {
        if (rule == null || rule.isEmpty()) {
            next(false);
            return;
        }

        // A missing or unconvertible chapter address counts as a chapter failure, not a book
        // failure.
        String path = currentData.get("path" + count);
        if (TextUtils.isEmpty(path)) {
            nextChapter(false);
            return;
        }
        path = Novel.convertAddress(path);
        if (TextUtils.isEmpty(path)) {
            nextChapter(false);
            return;
        }
        // Shares currentTime with audio progress, so at most one update per INTERVAL_TIME,
        // labelled with the book's albumName and the chapter's name.
        if (System.currentTimeMillis() - currentTime > INTERVAL_TIME) {
            sendProgress(currentData.get("albumName"),
                    currentData.get("name" + count));
            currentTime = System.currentTimeMillis();
        }
        // The page is decoded with the rule's charset and loaded asynchronously; onFinished does
        // extraction and saving.
        final HandleWeb hw = new HandleWeb(path, rule.get("charset"));
        hw.loadContent(new HandleWeb.ResultListener() {
            @Override
            public void onFinished() {
                String rl = rule.get("expcontent_text");
                String father = hw.getWebContent();
                String con_target;

                if (TextUtils.isEmpty(father)) {
                    nextChapter(false);
                    return;
                }
                // Extraction runs in stages: expcontent_text cuts the chapter out of the page,
                // then expcontent_filter is applied to that result and again to its own output
                // before HTML is stripped. A null rule entry becomes an empty pattern.
                con_target = hw.patternString(father, rl == null ? "" : rl);

                rl = rule.get("expcontent_filter");
                father = hw.patternString(con_target, rl == null ? "" : rl);

                if (TextUtils.isEmpty(father)) {
                    nextChapter(false);
                    return;
                }
                rl = rule.get("expcontent_filter");
                father = hw.patternString(father, rl == null ? "" : rl);
                String content = HandleWeb.replaceHTML(father);

                // Each book is one albumName.txt under the app folder on external storage, and
                // every chapter is appended to it.
                String novelDir = FileUtil.getExternalStorageDirectory() + "/" +
                        getString(R.string.app_old_name) + "/"
                        + getString(R.string.title_activity_novel);
                String path = novelDir + "/"
                        + currentData.get("albumName")
                        + ".txt";
                // Skips a chapter whose target resolves outside novelDir, such as an albumName
                // with ../ segments.
                if (!isInsideDirectory(new File(novelDir), new File(path))) {
                    nextChapter(false);
                    return;
                }
                // Each chapter is written as two newlines, the chapter name, a newline and the
                // text, appended after whatever the file already holds.
                FileUtil.appendContent(path, "\n\n" + currentData.get("name" + count) + "\n" + content);
                nextChapter(true);
            }
        });
    }

    /**
     * Central outcome handler for the queue. A failure while errorCount is at most MAX_ERROR_COUNT
     * only raises the counter and asks the list for the current item again, so it is retried.
     * Otherwise the item is tagged done=true or false, moved to the done list, removed and
     * announced, and the service advances or stops. Example: starting from 0, failures at counts 0
     * to 3 retry and the fifth gives the item up.
     */
    private void next(boolean isSuccessful) {
        // An empty queue ends the service before any item is touched.
        if (downloadList.size() == 0) {
            stopSelf();
            return;
        }
        if (!isSuccessful && errorCount <= MAX_ERROR_COUNT) {
            errorCount++;
            downloadList.current();
            return;
        }
        String name = "";
        if (downloadList.get(downloadList.getIndex()) != null) {
            downloadList.get(downloadList.getIndex()).put("done", Boolean.toString(isSuccessful));
            name = downloadList.get(downloadList.getIndex()).getName();
        }
        // addDone and remove both use the current index, so they must run before next() moves it.
        downloadList.addDone(downloadList.get(downloadList.getIndex()));
        downloadList.remove(downloadList.getIndex());
        sendComplete(name);
        if (downloadList.isNext()) {
            errorCount = 0;
            downloadList.next();
        } else {
            stopSelf();
        }
    }

    /**
     * Announces a finished item by name; the name is empty when the list had no entry at the
     * index.
     */
    private void sendComplete(String name) {
        Intent intent = new Intent(ACTION_COMPLETE);
        intent.putExtra(KEY_NAME, name);
        sendBroadcast(intent);
    }

    /**
     * Chapter outcome handler. A failure while chapterErrorCount is at most MAX_ERROR_COUNT
     * retries the same chapter; a success moves count on while chapters remain; otherwise the book
     * ends, succcount is stored and next gets the result. Example: a count value of 10 gives
     * webCount 10, so chapters 0 to 9 are fetched, and after chapter 9 succeeds succcount becomes
     * 10.
     */
    private void nextChapter(boolean isSuccessful) {
        if (!isSuccessful && chapterErrorCount <= MAX_ERROR_COUNT) {
            chapterErrorCount++;
            mHandler.sendEmptyMessage(DOWNLOAD_NOVEL);
        } else {
            if (isSuccessful) {
                String temp = currentData.get("count");
                // An empty count value is read as one chapter, so only chapter 0 is fetched.
                int webCount = Integer.valueOf(TextUtils.isEmpty(temp) ? "1" : currentData.get("count"));
                if (count < webCount - 1) {
                    count++;
                    mHandler.sendEmptyMessage(DOWNLOAD_NOVEL);
                    return;
                }
            }
            chapterErrorCount = 0;
            // Stored on success and on final failure alike, so a later run resumes after the last
            // chapter attempted.
            currentData.put("succcount", "" + (count + 1));
            next(isSuccessful);
        }
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links; the trailing
     * separator stops a sibling such as Novel2 from matching a directory named Novel. An
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String dirPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null or an unknown name makes valueOf throw, which is turned into ERROR, so callers never
     * see an exception here.
     */
    private DataItem.Type getType(DataItem data) {
        DataItem.Type type;
        try {
            type = DataItem.Type.valueOf(data.getType());
        } catch (Exception e) {
            type = DataItem.Type.ERROR;
        }
        return type;
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates it, here onCreate's main
     * thread, so download, getRule and chapter steps run one after another there. The
     * WeakReference keeps queued messages from holding the service alive; once it is collected,
     * messages are dropped.
     */
    private static class DownloadHandler extends Handler {
        WeakReference<DownloadService> mReference;

        public DownloadHandler(DownloadService mReference) {
            this.mReference = new WeakReference<DownloadService>(mReference);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService service = mReference.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case DOWNLOAD_AUDIO:
                    service.download();
                    break;
                case GET_RULE:
                    service.getRule();
                    break;
                case DOWNLOAD_NOVEL:
                    service.executeDownloadNovel();
                    break;
            }
        }
    }
}
