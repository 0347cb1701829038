/*
 * Downloads the content at a URL into a file under external storage on a worker thread. While it
 * runs it can show a cancellable progress dialog and loop a sound resource. download() prepares
 * the dialog, sound and target folder on the calling thread, then doInBackground starts a thread
 * that runs downloadFile and afterwards posts message 255. During the copy, message 254 is posted
 * after each chunk. The Handler turns those messages into progress bar updates, listener callbacks
 * and cleanup, while the worker and the Handler share percent, downloadResult and isCancelled.
 */
package com.galdevia.android.secretary.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galdevia.android.secretary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 下载的模块，传入url和本地文件路径，开始下载
 */
public class Download {

    /**
     * Base folder with a trailing slash; download() appends its relative path to it, so "music/a"
     * becomes the folder music/a inside external storage.
     */
    private static final String SDCARDPATH = Environment.getExternalStorageDirectory() + "/";

    public interface DownloadListener {
        void onProgress(int percent);

        void onResult(boolean result, String filePath);
    }

    private DownloadListener mListener;

    /**
     * Built with the no-argument constructor, so messages are handled on the Looper of the thread
     * that constructs this Download; building it on the UI thread makes the dialog and listener
     * calls run there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 254 reports progress and 255 ends the download; both are posted from the worker
            // thread.
            switch (msg.what) {
                case 254:
                    if (dialog != null) {
                        // Only multiples of four reach the bar, so 48 redraws it and 49 to 51 are
                        // skipped, while the listener still sees every value. The field is read
                        // when the message is handled, so it can already be newer than when it was
                        // posted.
                        if ((percent % 4) == 0)
                            progressBar.setProgress(percent);
                    }
                    if (mListener != null)
                        mListener.onProgress(percent);
                    break;

                case 255:
                    // Resets shared state, stops and frees the looping sound and closes the dialog
                    // before reporting, so the listener sees a finished object.
                    percent = 0;
                    if (player != null) {
                        player.stop();
                        player.release();
                        player = null;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    isFinished = true;
                    if (mListener != null) {
                        // On failure the listener gets an empty path instead of the file that may
                        // have been partly written.
                        if (!downloadResult)
                            fileSavePath = "";
                        mListener.onResult(downloadResult, fileSavePath);
                    }
                    break;

                default:
                    break;
            }
        }

    };

    private String address = "";

    private int mediaId = 0;

    /**
     * Looping sound played for the whole download; null when no media id or no context was given.
     */
    MediaPlayer player = null;

    private int connectionTimeout = NetworkConnection2.DEFAULT_TIMEOUT;

    private int readTimeout = NetworkConnection2.DEFAULT_TIMEOUT;

    /**
     * False from the start of a worker until message 255 is handled.
     */
    private boolean isFinished = false;

    private boolean isShow = false;

    /**
     * Set by cancel() or the dialog and read by the worker between chunks; nothing here resets it,
     * so after a cancel every later download() on this instance reports false at once.
     */
    private boolean isCancelled = false;

    /**
     * Written by the worker before it posts 255, then read by the Handler.
     */
    public boolean downloadResult = false;

    private AlertDialog dialog = null;
    private ProgressBar progressBar;

    private Context currentContext = null;

    private Thread mThread = null;

    /**
     * Response size from the header, running byte count and last computed percent, all written by
     * the worker.
     */
    private int total = 0;
    private String fileSavePath = "";
    private int count = 0;
    private int percent = 0;

    public Download() {
    }

    public Download(String address) {
        this();
        this.address = address;
    }

    public Download(String address, Context context) {
        this(address);
        this.currentContext = context;
    }

    /**
     * Also builds the looping player from the media id; with a null context or an id of 0 none is
     * made.
     */
    public Download(String address, Context context, int mediaId) {
        this(address, context);
        this.mediaId = mediaId;
        initialMediaPlayer();
    }

    public Download(String address, Context context, int connectionTimeout, int readTimeout) {
        this(address, context);
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    public Download(String address, Context context, int mediaId, int connectionTimeout, int readTimeout) {
        this(address, context, mediaId);
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    public void setListener(DownloadListener listener) {
        mListener = listener;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public int getMediaId() {
        return mediaId;
    }

    /**
     * Rebuilds the player, so setting the context and the id in either order ends with a player
     * once both are present.
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
        initialMediaPlayer();
    }

    public Context getContext() {
        return currentContext;
    }

    public void setContext(Context context) {
        this.currentContext = context;
        initialMediaPlayer();
    }

    public boolean getIsShow() {
        return isShow;
    }

    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean getIsFinished() {
        return isFinished;
    }

    /**
     * Runs on the caller's thread before the worker exists, so the dialog is created and shown
     * there.
     */
    private void onPreDownload() {
        if (isShow)
            initialDialog();
        if (player != null)
            player.start();
        percent = 0;
    }

    private void initialDialog() {
        // Without an Activity context no dialog is made and progress goes only to the listener.
        if (currentContext == null) {
            dialog = null;
            return;
        }

        if (currentContext instanceof Activity == false) {
            dialog = null;
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(currentContext);
        View dialog_progress = inflater.inflate(R.layout.dialog_progress, new LinearLayout(currentContext), false);
        progressBar = (ProgressBar) dialog_progress.findViewById(R.id.dialog_progressbar_progress);
        dialog = new AlertDialog.Builder(currentContext).setView(dialog_progress).create();

        progressBar.setProgress(0);

        dialog.setCancelable(true);

        // The negative button and the dialog's own cancel both set the flag; the worker stops at
        // its next chunk.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isCancelled = true;
            }
        };
        dialog.setMessage(currentContext.getString(R.string.download_dialog_message));
        dialog.setTitle(currentContext.getString(R.string.download_dialog_title));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                currentContext.getString(R.string.download_dialog_cancel_button), buttonListener);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                isCancelled = true;
            }
        });

        dialog.show();
    }

    /**
     * 下载
     * @param path	相对路径
     * @param fileName	文件名
     */
    public void download(String path, String fileName) {
        onPreDownload();
        // A cancel made before this call ends the download here with result false, still passing
        // through message 255 for cleanup.
        if (isCancelled) {
            downloadResult = false;
            mHandler.sendEmptyMessage(255);
            return;
        }

        // mkdirs also creates missing parents, so "a/b" makes both a and b.
        File f = new File(SDCARDPATH + path);
        if (!f.exists())
            f.mkdirs();

        final File file = new File(f, fileName);
        // Stored before the worker starts so message 255 can report it.
        fileSavePath = file.getAbsolutePath();

        doInBackground(file);
    }

    private void doInBackground(final File file) {
        // Cleared here and set again only by the Handler on message 255.
        isFinished = false;
        mThread = new Thread() {

            @Override
            public void run() {
                // A second check catches a cancel made between download() and the thread starting.
                if (isCancelled) {
                    downloadResult = false;
                    mHandler.sendEmptyMessage(255);
                    return;
                }

                downloadFile(file);
                // Sent on every path, including the early returns inside downloadFile, so cleanup
                // and onResult run once per worker.
                mHandler.sendEmptyMessage(255);
            }

        };
        mThread.start();
    }

    /**
     * Error paths print the stack trace and return with downloadResult false; they post nothing
     * themselves and leave message 255 to the caller.
     */
    private void downloadFile(final File file) {
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            System.out.print("url error");
            downloadResult = false;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            downloadResult = false;
            return;
        }

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.print("open connection i/o error");
            downloadResult = false;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            downloadResult = false;
            return;
        }

        // Set before getContentLength, which opens the connection, so both timeouts already apply
        // to it.
        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);

        total = connection.getContentLength();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean result = false;

        try {
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int size = 0;

            // Copies the body in chunks of up to 1024 bytes.
            while ((size = inputStream.read(buffer)) != -1) {
                // After this break, the flush and the final 100 percent message below still run,
                // but result stays false.
                if (isCancelled) {
                    result = false;
                    break;
                }

                outputStream.write(buffer, 0, size);

                count += size;
                // Float division keeps fractions: 300 of 1000 bytes gives 0.3 * 100 = 30, where
                // int division would give 0.
                int newPercent = (int) ((float) count / total * 100);
                mHandler.sendEmptyMessage(254);
                percent = newPercent;

                // Becomes true only once a chunk has been written, so an empty body ends with
                // false.
                result = true;
            }
            outputStream.flush();

            // Reset so a later download on this object counts from zero.
            count = 0;
            percent = 100;
            mHandler.sendEmptyMessage(254);

        } catch (IOException e) {
            result = false;
            e.printStackTrace();
            System.out.print("read result data error");
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            // Set in finally so every exception path also leaves a result before the streams are
            // closed.
            downloadResult = result;
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
                if (connection != null)
                    connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initialMediaPlayer() {
        if (mediaId != 0 && currentContext != null) {
            player = MediaPlayer.create(currentContext, mediaId);
            player.setLooping(true);
        }
    }

    /**
     * Only raises the flag; the worker notices it between chunks, and the outcome arrives through
     * onResult as false.
     */
    public void cancel() {
        isCancelled = true;
    }
}
