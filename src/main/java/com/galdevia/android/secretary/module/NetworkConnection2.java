/*
 * Runs HTTP GET, form POST and multipart file-upload requests on background threads and hands each
 * response body as a string to listeners on the thread that created the object. A call to connect
 * normalizes the key, registers the listener, starts an optional looping sound and starts a
 * ConnectThread named after the key. That thread posts its result or cancel through a Handler,
 * which finds the listener by the thread's name. Workers, listeners and cancel listeners are kept
 * in maps by key, so starting a key again flags the older worker as cancelled. A looping
 * MediaPlayer and a progress AlertDialog live in static fields shared by all instances; any result
 * stops the sound and closes the dialog, and a request still running after 30 seconds asks for the
 * dialog.
 */
package com.galdevia.android.secretary.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

/**
 * <p>Provide asynchronous connection to the server in a separate thread.</p>
 * <p>At present all methods only support Get and post methods of submitting results.</p>
 * <p>Name and defaultKey index thr connection thread and relative results and cancel operation.
 *      If you want to mark the thread,
 *       defaultKey value can not be equal to the defaultKey.</p>
 * <p>目前所有方法都只支持Get和post方法提交结果。</p>
 * <p>每个连接都能够取消。</p>
 * <p>在使用时最好给每个连接都添加标记。
 *      name和defaultKey可用于标记连接线程和相关结果与取消操作
 *          （在可以确保当前使用时只执行连接一次或顺序执行连接时可以将其忽略）。
 *          但是如果需要标记线程，defaultKey值不能与defaultKey相等。
 * </p>
 */
public class NetworkConnection2 {
    // notify UI
    private static final String KEY_RESULT = "result";
    /**
     * Bundle key carrying the worker thread's name, which equals the connection key, so a posted
     * result or cancel can be routed back to the listener stored under that key.
     */
    private static final String KEY_NAME = "name";
    /**
     * Slot used whenever a caller passes a null or empty key; connect, the listener setters,
     * onResult and handleCancel all map such keys here, so they share one entry.
     */
    private static final String DEFAULT_KEY = "default";
    /**
     * Message codes for mHandler; they only need to differ from one another.
     */
    private static final int RETURN_RESULT = 0xff;
    private static final int CANCEL_CONNECT = 0xfd;
    private static final int SHOW_DIALOG = 0xfe;

    // default timeout value for connection
    public static final int DEFAULT_TIMEOUT = 30 * 1000;

    // server address
    private String address = "";
    // used for InputStreamReader, if value is not defined
    // content will encode according to the default encoding of platform
    private String charset = "";

    // looping sound played while a connection is running
    private int mediaId = 0, connectionTimeout, readTimeout;
    /**
     * Static, so shared by every instance: the no-argument constructor, which every other
     * constructor reaches, resets it to null, and a result from any instance stops and releases
     * it.
     */
    private static MediaPlayer player = null;

    // use Get method if flag equal false, else use Post
    private boolean flag = false;
    /**
     * Whether a progress dialog may appear once a worker has run longer than DEFAULT_TIMEOUT;
     * changed only through setShow.
     */
    private boolean show = false;
    /**
     * True while the dialog is on screen; keeps repeated SHOW_DIALOG messages from building a
     * second dialog and is cleared when a result arrives.
     */
    private boolean isShow = false;
    // connect file
    private File file;
    // progress dialog and current context
    private static AlertDialog dialog = null;
    private Context currentContext = null;

    // listen the result
    private HashMap<String, NetworkConnectionListener> listeners = new HashMap<String, NetworkConnectionListener>();
    private HashMap<String, CancelListener> cancelListeners = new HashMap<String, CancelListener>();
    /**
     * Workers by key. An entry is replaced when the same key starts again but is never removed, so
     * cancel and cancelAll may flag threads that have already finished, which then has no effect.
     */
    private HashMap<String, ConnectThread> threads = new HashMap<String, ConnectThread>();

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates this object; that thread must have a Looper, and all listener calls, sound and
     * dialog work run on it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case RETURN_RESULT:
                    onResult(msg.getData().getString(KEY_NAME), msg.getData().getString(KEY_RESULT));
                    break;
                case SHOW_DIALOG:
                    // SHOW_DIALOG requests from workers are ignored unless setShow(true) was
                    // called.
                    if (show) initialDialog();
                    break;
                case CANCEL_CONNECT:
                    handleCancel(msg.getData().getString(KEY_NAME));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the response body with its line breaks removed, or an empty string after any
     * failure, cancel or missing file; key is the normalized connection key.
     */
    public interface NetworkConnectionListener {
        void onResult(String key, String result);
    }

    /**
     * Called when a worker stops because it was cancelled; the same key then also receives an
     * empty result through NetworkConnectionListener.
     */
    public interface CancelListener {
        void onCancel(String key);
    }

    // address: Server address except parameters
    public NetworkConnection2(String address) {
        // this() runs first, clearing the shared player and dialog references and setting both
        // timeouts to DEFAULT_TIMEOUT before the address is stored.
        this();
        this.address = address;
    }

    public NetworkConnection2(String address, Context context) {
        this(address);
        currentContext = context;
    }

    /**
     * Builds the looping player at once, since both the context and the media id are known here.
     */
    public NetworkConnection2(String address, Context context, int mediaId) {
        this(address, context);
        this.mediaId = mediaId;
        initMediaPlayer();
    }

    public NetworkConnection2(String address, Context context, int connectionTimeout, int readTimeout) {
        this(address, context);
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    public NetworkConnection2(String address, Context context, int mediaId, int connectionTimeout, int readTimeout) {
        this(address, context, mediaId);
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    /**
     * Every constructor reaches this one. Because player and dialog are static, creating any
     * instance drops the references held for earlier instances; it does not stop or dismiss them.
     */
    public NetworkConnection2() {
        player = null;
        dialog = null;
        connectionTimeout = DEFAULT_TIMEOUT;
        readTimeout = DEFAULT_TIMEOUT;
    }

    /**
     * Read by each worker when it opens its connection, so it applies to requests whose workers
     * open their connection after this call; per HttpURLConnection, zero means no limit.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    // if media is set, context is needed
    public void setContext(Context context) {
        // setContext and setMediaId both rebuild the player, so either order ends with a player
        // once both are set; with only one of them set the player is null.
        this.currentContext = context;
        initMediaPlayer();
    }

    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
        initMediaPlayer();
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * Returns the show setting, not whether the dialog is currently displayed, which isShow
     * tracks.
     */
    public boolean getIsShow() {
        return show;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean getFlag() {
        return flag;
    }

    /**
     * Read when connect with a String parameter is called: true sends the parameters as a POST
     * body, false appends them to the address for GET. File uploads ignore it.
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Only flags the worker. It stops after its next chunk or line is read, then posts a cancel
     * and an empty result; a worker waiting inside connect or a read is not interrupted by this
     * call and runs on until its timeout.
     */
    public void cancel(String name) {
        if (TextUtils.isEmpty(name)) return;
        if (threads != null && !threads.isEmpty()) {
            if (threads.get(name) != null)
                threads.get(name).cancel();
        }
    }

    /**
     * Flags every stored worker of this instance, finished ones included; used by the dialog's
     * cancel handler.
     */
    public void cancelAll() {
        if (threads != null && !threads.isEmpty()) {
            for (String key : threads.keySet()) {
                if (threads.get(key) != null)
                    threads.get(key).cancel();
            }
        }
    }

    /**
     * Registers under DEFAULT_KEY, so it hears cancels of connections started with a null or empty
     * key.
     */
    public void setCancelListener(CancelListener listener) {
        addCancelListener(DEFAULT_KEY, listener);
    }

    public void setCancelListener(String key, CancelListener listener) {
        addCancelListener(key, listener);
    }

    // set listener be notified when result comes
    public void setConnectionListener(NetworkConnectionListener listener) {
        addConnectionListener(DEFAULT_KEY, listener);
    }

    /**
     * A later call with the same key replaces the earlier listener; a null listener is stored but
     * skipped by onResult.
     */
    public void setConnectionListener(String key, NetworkConnectionListener listener) {
        addConnectionListener(key, listener);
    }

    /**
     * Only the GET path decodes with this; POST and file responses use the platform default. An
     * unknown charset name makes the GET end with an empty result, because the resulting exception
     * is caught like any IOException.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }


    // do some interface update relative operations when starting connect
    private void onPrevious() {
        // Starts the looping sound. If an earlier result already released the player it is rebuilt
        // first; with no media id nothing happens.
        if (mediaId > 0 && player != null) {
            if (!player.isPlaying()) {
                player.start();
            }
        } else if (mediaId > 0 && player == null) {
            initMediaPlayer();
            if (player != null)
                player.start();
        }
    }

    // args used for connect server; also used for Get method
    private void doInBackground(String key, String args, Type type) {
        if (threads == null)
            threads = new HashMap<String, ConnectThread>();
        // A worker still running under the same key is flagged before the new one replaces it in
        // the map. Its cancel and result messages carry the same key, so they reach the listener
        // stored for that key at delivery time, which connect has already replaced with the new
        // one.
        cancel(key);
        ConnectThread thread = new ConnectThread();
        // The thread name is the key: sendResult and sendCancel read it back with
        // Thread.currentThread().getName() to address their messages.
        thread.setName(key);
        thread.setParam(args);
        thread.setFlag(type);
        thread.start();
        threads.put(key, thread);
    }

    /**
     * Runs on the handler's thread for each finished worker. Sound and dialog are shared, so they
     * are stopped and closed even while other connections of this or another instance are still
     * running.
     */
    private void onResult(String key, String result) {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            isShow = false;
            dialog = null;
        }

        if (listeners == null || listeners.isEmpty()) return;
        // Same normalization as connect, so a worker named "default" and a null key meet in the
        // same slot.
        key = (key == null || key.equals("")) ? DEFAULT_KEY : key;
        if (listeners.get(key) != null) {
            listeners.get(key).onResult(key, result);
        }
    }

    private void initialDialog() {
        // Guards against stacking dialogs while one is visible; the flag is reset in onResult.
        if (isShow) return;
        if (currentContext == null) {
            dialog = null;
            return;
        }
        // A dialog needs an Activity context; any other context gets a toast instead, and because
        // isShow stays false, every later SHOW_DIALOG message shows another toast.
        if (!(currentContext instanceof Activity)) {
            dialog = null;
            Toast.makeText(currentContext, currentContext.getString(R.string.connection_dialog_message), Toast.LENGTH_SHORT).show();
            return;
        }

        dialog = new AlertDialog.Builder(currentContext).
                setMessage(currentContext.getString(R.string.connection_dialog_message)).
                setTitle(currentContext.getString(R.string.connection_dialog_title)).
                setNegativeButton(currentContext.getString(R.string.connection_dialog_cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing does not fire the cancel listener below, so this button only
                        // hides the dialog and the connections keep running.
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Runs when the dialog is cancelled, for example with the back key; this
                        // flags every worker of this instance, not only the slow one.
                        cancelAll();
                        dialog.dismiss();
                    }
                })
                .create();
        // Shown only when ToolUtil.isActivityForeground returns true for the context and its class
        // name; otherwise isShow stays false and the next SHOW_DIALOG message builds a new dialog.
        if (currentContext != null &&
                ToolUtil.isActivityForeground(currentContext, currentContext.getClass().getName())) {
            dialog.show();
            isShow = true;
        }
    }

    // connect server
    public void connect(String key, String param, NetworkConnectionListener listener) {
        // Registers the listener, starts the sound, then starts a worker whose type is taken from
        // flag at this moment; the result later reaches onResult under the same key.
        key = (key == null || key.equals("")) ? DEFAULT_KEY : key;
        addConnectionListener(key, listener);
        onPrevious();
        doInBackground(key, param, flag ? Type.POST : Type.GET);
    }

    public void connect(String key, File file, NetworkConnectionListener listener) {
        key = (key == null || key.equals("")) ? DEFAULT_KEY : key;
        addConnectionListener(key, listener);
        // Only one file is held at a time: the worker reads this shared field when it runs, not
        // when it is started.
        this.file = file;
        onPrevious();
        doInBackground(key, "", Type.FILE);
    }

    /**
     * Replaces the shared player without releasing the previous one; with no media id or no
     * context it becomes null.
     */
    private void initMediaPlayer() {
        if (mediaId > 0 && currentContext != null) {
            player = MediaPlayer.create(this.currentContext.getApplicationContext(), this.mediaId);
            player.setLooping(true);
        } else {
            player = null;
        }
    }

    private void addCancelListener(String key, CancelListener listener) {
        key = (key == null || key.equals("")) ? DEFAULT_KEY : key;
        if (cancelListeners == null)
            cancelListeners = new HashMap<String, CancelListener>();
        cancelListeners.put(key, listener);
    }

    private void addConnectionListener(String key, NetworkConnectionListener listener) {
        key = (key == null || key.equals("")) ? DEFAULT_KEY : key;
        if (listeners == null)
            listeners = new HashMap<String, NetworkConnectionListener>();
        listeners.put(key, listener);
    }


    /**
     * Runs on the handler's thread; the empty result posted after every cancel is handled
     * separately by onResult.
     */
    private void handleCancel(String key) {
        if (cancelListeners == null || cancelListeners.isEmpty()) return;
        key = (key == null || key.equals("")) ? DEFAULT_KEY : key;
        if (cancelListeners.get(key) != null) {
            cancelListeners.get(key).onCancel(key);
        }
    }

    /**
     * Called on the worker thread. The message carries the thread's name, set to the key in
     * doInBackground, so onResult can find the right listener.
     */
    private void sendResult(String result) {
        android.os.Message msg = android.os.Message.obtain();
        msg.what = RETURN_RESULT;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_RESULT, result);
        bundle.putString(KEY_NAME, Thread.currentThread().getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Posted before the worker returns from its loop, so the handler always receives the cancel
     * ahead of the empty result sent from finally.
     */
    private void sendCancel() {
        android.os.Message msg = android.os.Message.obtain();
        msg.what = CANCEL_CONNECT;
        Bundle bundle = new Bundle();
        bundle.putString(KEY_NAME, Thread.currentThread().getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    // connect data
    private class ConnectThread extends Thread {
        private String param;
        private Type flag = Type.GET;
        /**
         * Written by cancel() and polled once per file chunk or response line in the worker's
         * loops.
         */
        private boolean isCancel;
        /**
         * Start time of run(), used to decide when the slow-request dialog is asked for.
         */
        private long time;

        public ConnectThread() {
        }

        public void setFlag(Type type) {
            this.flag = type;
        }


        public void setParam(String param) {
            this.param = param;
        }

        @Override
        public void run() {
            time = System.currentTimeMillis();
            switch (flag) {
                case POST:
                    doPost(param);
                    break;
                case GET:
                    doGet(param);
                    break;
                case FILE:
                    doFile();
                    break;
            }
        }

        /**
         * A missing path or a directory yields an empty result without any network access.
         */
        private void doFile() {
            StringBuilder builder;
            if (file.exists() && file.isFile()) {
                URL url = null;
                try {
                    url = new URL(address);
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                    sendResult("");
                    return;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    sendResult("");
                    return;
                }
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                    sendResult("");
                    return;
                }
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("accept_charset", "utf-8");
                connection.setRequestProperty("accept", "application/json");
                connection.setConnectTimeout(connectionTimeout);
                connection.setReadTimeout(readTimeout);
                // Ten dashes followed by the current time in milliseconds, for example
                // ----------12345; the same string frames the part and ends the body.
                String boundary = "----------" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try {
                    connection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    sendResult("");
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult("");
                    return;
                }

                // Body layout: --boundary CRLF, the part headers, a blank line, the raw file
                // bytes, then CRLF --boundary-- CRLF.
                builder = new StringBuilder();
                builder.append("--"); // 固定的开头
                builder.append(boundary);
                builder.append("\r\n");
                builder.append("Content-Disposition: form-data;name=\"file\";filename=\"" + file.getName() + "\"\r\n");
                builder.append("Content-Type:application/octet-stream\r\n\r\n");
                StringBuilder endBoundary = new StringBuilder("\r\n--");
                endBoundary.append(boundary);
                endBoundary.append("--\r\n");
                byte[] start_boundary, end_boundary;
                try {
                    start_boundary = builder.toString().getBytes("utf-8");
                    end_boundary = endBoundary.toString().getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    sendResult("");
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    sendResult("");
                    return;
                }
                // Sum of the framing bytes and the file size; with 150 header bytes, a 5000-byte
                // file and 20 closing bytes it is 5170.
                connection.setRequestProperty("Content-length", String.valueOf(start_boundary.length + file.length() + end_boundary.length));

                DataOutputStream dataOutputStream = null;
                BufferedReader reader = null;
                DataInputStream dataInputStream = null;
                try {
                    dataOutputStream = new DataOutputStream(connection.getOutputStream());
                    dataOutputStream.write(start_boundary);
                    dataInputStream = new DataInputStream(new FileInputStream(file));
                    byte[] buffer = new byte[1024];
                    // Copies the file in 1024-byte chunks; the cancel flag is checked after each
                    // read and before that chunk is written, so a cancelled upload stops with a
                    // partial body.
                    while (true) {
                        int length;
                        if ((length = dataInputStream.read(buffer)) == -1)
                            break;
                        if (isCancel) {
                            builder.delete(0, builder.length());
                            sendCancel();
                            return;
                        }
                        // Uses the fixed DEFAULT_TIMEOUT, not the configured timeouts: after 30
                        // seconds every further chunk posts SHOW_DIALOG, and initialDialog ignores
                        // repeats while the dialog is visible.
                        if ((System.currentTimeMillis() - time) > DEFAULT_TIMEOUT) {
                            mHandler.sendEmptyMessage(SHOW_DIALOG);
                        }
                        dataOutputStream.write(buffer, 0, length);
                    }
                    dataOutputStream.write(end_boundary);
                    dataOutputStream.flush();
                    // The response is decoded with the platform default charset and its lines are
                    // joined without separators.
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (isCancel) {
                            builder.delete(0, builder.length());
                            sendCancel();
                            return;
                        }
                        if ((System.currentTimeMillis() - time) > DEFAULT_TIMEOUT) {
                            mHandler.sendEmptyMessage(SHOW_DIALOG);
                        }
                        builder.append(line);
                    }
                } catch (IOException e) {
                    // Any failure clears what was read, so the listener gets an empty string
                    // rather than a partial body.
                    e.printStackTrace();
                    builder.delete(0, builder.length());
                } catch (Exception e) {
                    e.printStackTrace();
                    builder.delete(0, builder.length());
                } finally {
                    // a result is delivered on every path, also after a cancel
                    sendResult(builder.toString());
                    try {
                        if (dataOutputStream != null) dataOutputStream.close();
                        if (reader != null) reader.close();
                        if (dataInputStream != null) dataInputStream.close();
                        if (connection != null) connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Still posts a result, so the sound stops and the listener hears back.
                sendResult("");
            }
        }

        private void doGet(String param) {
            if (param == null)
                param = "";
            String str;
            // Adds a single '?' when needed: "a=1" becomes address + "?a=1", "?a=1" is used as is,
            // and an empty string leaves the address unchanged.
            if (param.equals("") || param.startsWith("?"))
                str = param;
            else
                str = "?" + param;
            URL url = null;
            try {
                url = new URL(address + str);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                sendResult("");
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                sendResult("");
                return;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                sendResult("");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                sendResult("");
                return;
            }
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);
            BufferedReader reader = null;
            StringBuffer buffer = new StringBuffer();
            String line = null;
            try {
                // Failures from here on are caught below, and finally still posts the emptied
                // buffer.
                connection.connect();
                if (charset == null || charset.equals("")) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
                }
                // Lines are joined without separators, so a body "ok\nyes" arrives as "okyes".
                while ((line = reader.readLine()) != null) {
                    if (isCancel) {
                        buffer.delete(0, buffer.length());
                        sendCancel();
                        // Returning here still runs finally, which posts the emptied buffer, so a
                        // cancel yields a cancel message followed by an empty result.
                        return;
                    }
                    if ((System.currentTimeMillis() - time) > DEFAULT_TIMEOUT) {
                        mHandler.sendEmptyMessage(SHOW_DIALOG);
                    }
                    buffer.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                buffer.delete(0, buffer.length());
            } catch (Exception e) {
                e.printStackTrace();
                buffer.delete(0, buffer.length());
            } finally {
                // Exactly one result per worker reaches the handler here, whether reading ended
                // normally, failed or was cancelled.
                sendResult(buffer.toString());
                try {
                    if (reader != null)
                        reader.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void doPost(String args) {
            if (args == null)
                args = "";
            URL url = null;
            try {
                url = new URL(address);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                sendResult("");
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                sendResult("");
                return;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                sendResult("");
                return;
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("accept_charset", "utf-8");
            // Both header values are sent exactly as written; content_length counts the characters
            // of args, not encoded bytes.
            connection.setRequestProperty("content_type", "application/x_www_form_urlencode");
            connection.setRequestProperty("content_length", String.valueOf(args.length()));
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(readTimeout);

            try {
                connection.setRequestMethod("POST");
                // The connection is opened before the body is written; a failure here posts an
                // empty result and returns without reaching finally below.
                connection.connect();
            } catch (IOException e) {
                e.printStackTrace();
                sendResult("");
                return;
            } catch (Exception e) {
                e.printStackTrace();
                sendResult("");
                return;
            }

            OutputStreamWriter osw = null;
            BufferedReader reader = null;
            StringBuffer buffer = new StringBuffer();
            String line = null;
            try {
                // The body is written and the response read with the platform default charset; the
                // charset field is not used on this path.
                osw = new OutputStreamWriter(connection.getOutputStream());
                osw.write(args);
                osw.flush();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while ((line = reader.readLine()) != null) {
                    if (isCancel) {
                        buffer.delete(0, buffer.length());
                        sendCancel();
                        return;
                    }
                    if ((System.currentTimeMillis() - time) > DEFAULT_TIMEOUT) {
                        mHandler.sendEmptyMessage(SHOW_DIALOG);
                    }
                    buffer.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                buffer.delete(0, buffer.length());
            } catch (Exception e) {
                e.printStackTrace();
                buffer.delete(0, buffer.length());
            } finally {
                sendResult(buffer.toString());
                try {
                    if (osw != null)
                        osw.close();
                    if (reader != null)
                        reader.close();
                    if (connection != null)
                        connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * May be called from any thread; it only sets the flag that the loops in doFile, doGet and
         * doPost check.
         */
        public void cancel() {
            isCancel = true;
        }
    }

    /**
     * Chooses the worker's request path in run(); FILE is only produced by the file overload of
     * connect.
     */
    private enum Type {
        GET, POST, FILE
    }
}
