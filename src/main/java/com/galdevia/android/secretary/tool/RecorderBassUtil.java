/*
 * Records from the default input device with the BASS engine and encodes the stream straight to an
 * MP3 file, record.mp3, in a chosen directory. One shared instance holds that directory, the
 * record and encoder handles, and the timing. Callers call initial before start and stop, and
 * release when done. Failures go to an optional ErrorListener instead of being thrown, and the
 * record callback only keeps capture going while the encoder on the channel writes the file.
 */
package com.galdevia.android.secretary.tool;

import android.os.Environment;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSenc;
import com.un4seen.bass.BASSenc_MP3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 使用BASS音频引擎录音
 */
public class RecorderBassUtil {

    private final static int SAMPLE_RATE = 44100;//采样率
    private static int CHANNEL = 1; //单声道
    private final static String FILENAME = "record.mp3";

    private int encode_channel;
    private File path;
    private ByteBuffer record_buffer;
    private int record_channel;
    private int playback_channel;
    private long startTime;
    private long time;
    private ErrorListener errorListener;
    private static RecorderBassUtil mInstance = null;

    private RecorderBassUtil(File path) {
        // A null, missing or file path falls back to the external storage root.
        if (path == null || !path.exists() || path.isFile())
            this.path = Environment.getExternalStorageDirectory();
        else
            this.path = path;
    }

    public static RecorderBassUtil getInstance(File path){
        if(mInstance == null) {
            mInstance = new RecorderBassUtil(path);
        }
        // Each call applies its path again, so the last caller's directory is used by the shared
        // instance.
        mInstance.setPath(path);
        return mInstance;
    }

    /**
     * 初始化录音类
     */
    public void initial() {
        // 确保录音设备可用
        if (!BASS.BASS_RecordInit(-1)) {
            // If the recording device fails, output setup is skipped.
            error("不能初始化录音设备。");
            return;
        }
        // 初始化输出设备
        if (!BASS.BASS_Init(-1, SAMPLE_RATE, 0)) {
            error("不能初始化输出设备。");
        }
    }

    /**
     * 释放录音和输出资源
     */
    public void release() {
        BASS.BASS_RecordFree();
        BASS.BASS_Free();
    }

    /**
     * 设置错误回调
     */
    public void setErrorLIstener(ErrorListener l) {
        errorListener = l;
    }


    private void error(String msg) {
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    /**
     * 开始录制
     */
    public void start() {
        startTime = System.currentTimeMillis();
        BASS.BASS_RecordSetInput(-1, 0, 1);
        // Captures 44100 Hz mono; a handle of 0 means recording did not start, so no encoder is
        // attached.
        record_channel = BASS.BASS_RecordStart(SAMPLE_RATE, CHANNEL, 0, RecordingCallback, 0);

        if (record_channel == 0) {
            error("不能开始录音。");
        } else {
            //开始编码为MP3
            File filepath = new File(path, FILENAME);
            // The encoder is attached to the record channel and writes the file as samples come
            // in.
            encode_channel = BASSenc_MP3.BASS_Encode_MP3_StartFile(record_channel, null, 0, filepath.getPath());
        }
    }

    /**
     * 停止录制
     */
    public void stop() {
        BASS.BASS_ChannelStop(record_channel);
        record_channel = 0;
        // Clearing record_channel to 0 marks that no recording is active.
        BASSenc.BASS_Encode_Stop(encode_channel);

        // Duration is in whole seconds, cut down, so 2.9 s of recording gives 2.
        time = ((System.currentTimeMillis() - startTime) / 1000);
    }


    private static final int BUFSTEP = 200000;

    // 录音回调，数据由编码器写入文件，这里只让录音继续
    private BASS.RECORDPROC RecordingCallback = new BASS.RECORDPROC() {
        @Override
        public boolean RECORDPROC(int handle, ByteBuffer buffer, int length, Object user) {
            // Returning true keeps the recording going; the data itself goes to the encoder.
            return true;
        }
    };

    private void save() {
        File filepath = new File(path, FILENAME);
        try {
            FileChannel wChannel = new FileOutputStream(filepath).getChannel();
            ((Buffer) record_buffer).position(0);
            wChannel.write(record_buffer);
            wChannel.close();
        } catch (IOException e) {

            error("保存录音文件发生错误。");
        }
    }


    public void setPath(File path) {
        if (path == null || !path.exists() || path.isFile()) {
            // An unusable path leaves the current directory as it is.
            Environment.getExternalStorageDirectory();
        } else {
            this.path = path;
        }
    }
    public String getFilePath(){
        // The file name is fixed, so every recording targets the same file in the current
        // directory.
        File temp = new File(path, FILENAME);
        return temp.getPath();

    }
    public long getTime() {
        return time;
    }

    /**
     * Receives the messages passed to error from initial and start.
     */
    public interface ErrorListener {
        void onError(String msg);
    }
}
