/*
 * Wraps MediaRecorder to record microphone audio to one AAC file with ADTS headers,
 * tempRecord.aac, in the directory given on the first getInstance call. Callers call start, then
 * stop; getData then reads the whole file into memory and getTime gives the length in seconds. The
 * recorder, recording flag, start time and duration live in the one shared instance, so all
 * callers share a single recording.
 */
package com.galdevia.android.secretary.tool;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 简单封装的录音类
 */
public class RecorderUtil {
    private static final String TAG = RecorderUtil.class.getSimpleName();
    private static RecorderUtil mInstance = null;
    private MediaRecorder mRecorder = null;

    private final static String NAME = "tempRecord.aac";
    private String mFileName;

    private int mSampleRate = 44100; //录音的采样频率
    private int mChannelCount = AudioFormat.CHANNEL_IN_MONO; //录制通道，单通道
    private int mAudioSource = MediaRecorder.AudioSource.MIC;//录制音频来源
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int mMinBufferSize = AudioRecord.getMinBufferSize(mSampleRate, mChannelCount, audioFormat);

    private boolean isRecording;
    private long timeInterval;
    private long startTime;

    //只允许本类实例化
    private RecorderUtil(File path) {
        File temp = new File(path, NAME);
        mFileName = temp.getPath();

    }

    /**
     * The path only counts on the first call; the arguments of later calls are ignored.
     */
    public static RecorderUtil getInstance(File path) {
        if (mInstance == null) {
            mInstance = new RecorderUtil(path);
        }
        return mInstance;
    }

    /**
     * 开始录制
     */
    public void start() {
        if (mFileName == null) {
            return;
        }
        // A start during a recording drops the running recorder without stopping it, and the new
        // one writes to the same file.
        if (isRecording) {
            //如果正在录音
            mRecorder.release();
            mRecorder = null;
        }
        mRecorder = new MediaRecorder();//实例化

        //设置录音来源为设备麦克风
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //设置音频文件输出格式
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        //设置保存录音文件地址
        mRecorder.setOutputFile(mFileName);
        // 设置音频采样率，44100是目前的标准，但是某些设备仍然支持22050，16000，11025
        mRecorder.setAudioSamplingRate(mSampleRate);
        // 设置音频编码方式
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        mRecorder.setAudioChannels(2);//音频合成通道

        mRecorder.setAudioEncodingBitRate(96000);//音频编码质量

        // The start time is taken before prepare, so the duration includes setup time.
        startTime = System.currentTimeMillis();

        // prepare and start failures are logged and the recorder is released; isRecording then stays false.
        try {
            // 准备、开始
            mRecorder.prepare();
            mRecorder.start();
            // Set only after start succeeds; on failure mRecorder is null, and stop sees this as a
            // zero-length recording.
            isRecording = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare/start failed", e);
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * 停止录制
     */
    public void stop() {
        if (mFileName == null) {
            return;
        }

        // A recorder that did not start has recorded nothing, so the duration is 0.
        if (mRecorder == null) {
            timeInterval = 0;
            return;
        }
        // Duration counts from when start was called.
        timeInterval = System.currentTimeMillis() - startTime;

        try {
            // 录制不足1秒时不调用stop，直接释放
            if (timeInterval > 1000) {
                // For a recording of one second or less, stop is not called before release.
                mRecorder.stop();
            }
            mRecorder.release();
            mRecorder = null;
            isRecording = false;
        } catch (Exception e) {
        }
    }

    /**
     * 获取录制音频
     *
     * @return buf 字节缓冲区
     */
    public byte[] getData() {
        if (mFileName == null) {
            return null;
        }

        try {
            return readFile(new File(mFileName));
        } catch (IOException e) {
        }
        // A missing file or a read error gives null.
        return null;
    }

    private static byte[] readFile(File file) throws IOException {
        byte[] buf;
        RandomAccessFile fis = new RandomAccessFile(file, "r");
        try {
            long size = fis.length();
            int n = (int) size;
            // Files of 2^31 bytes or more do not fit an int; 2147483648 casts to -2147483648, so
            // the two values differ.
            if (size != n) {
                throw new IOException("File size >= 2 GB");
            }
            buf = new byte[n];
            // readFully fills the whole array or throws, so a file that shrinks while being read
            // cannot return a half-filled buffer.
            fis.readFully(buf);
        } finally {
            fis.close();
        }
        return buf;
    }

    /**
     * 获取录音文件地址
     */
    public String getFilePath() {
        return mFileName;
    }

    /**
     * 获取录音时长
     */
    public long getTime() {
        // Integer division cuts the value down, so 1999 ms gives 1.
        return timeInterval / 1000;
    }

}
