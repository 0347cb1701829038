/*
 * Composes a forum post in one of three modes taken from the intent: a new thread, a reply, or an
 * edit. onCreate reads the intent, builds a Forum module for the signed-in user and the forum
 * address, and restores the chosen plate, recorded audio and loaded flag after recreation. Edit
 * mode fetches the original text once. The record button switches between startRecord and
 * stopRecord, which set audioPath and audioLength. send checks the input, uploads the audio if
 * there is any and adds its code to the message, then post calls the Forum method for the mode and
 * finishes with RESULT_OK. isSending blocks a second send while these async steps run.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Forum;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.RecorderUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 论坛发帖、回帖与编辑帖子界面。
 * 支持语音的论坛可以先录一段语音，发送时先上传语音，再把语音代码附在正文后发帖。
 */
public class ForumEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * KEY_FID and KEY_TITLE are used both as intent extras and as saved-state keys, so the same
     * names serve two bundles.
     */
    private static final String KEY_WEB = "web";
    private static final String KEY_TITLE = "title";
    private static final String KEY_FID = "fid";
    private static final String KEY_TID = "tid";
    private static final String KEY_PID = "pid";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TYPE = "type";
    private static final String KEY_AUDIO = "audio";
    private static final String KEY_AUDIO_PATH = "audio_path";
    private static final String KEY_AUDIO_LENGTH = "audio_length";
    private static final String KEY_LOADED = "loaded";
    /**
     * Matched in onRequestPermissionsResult to tell the microphone request apart from other
     * permission requests.
     */
    private static final int REQUEST_CODE_RECORD = 404;

    /**
     * 操作类型：发新帖、编辑帖子、回复帖子
     */
    public enum OperationType {
        TYPE_NEW, TYPE_EDIT, TYPE_REPLY
    }

    private Forum forum;
    private OperationType mType;
    private String mWeb, mTitle, mFid, mTid, mPid;
    /**
     * isSending stays true from a passed check until the upload or post callback resets it.
     * isLoaded keeps edit mode from fetching the post again after recreation.
     */
    private boolean isAudio, isRecording, isSending, isLoaded;
    private EditText subject, message;
    private Button plate, record, clear;
    private TextView audioState;
    private RecorderUtil recorder;
    // 录好的语音文件地址与时长（秒），为空表示没有语音
    private String audioPath;
    private int audioLength;
    /**
     * Holds only the section-type plates. It is filled on the first choosePlate and reused after
     * that, so the plate list is not fetched again.
     */
    private ArrayList<HashMap<String, String>> plateList;

    /**
     * 发新帖，板块在界面中选择
     */
    public static Intent newIntent(Context context, String web, boolean audio) {
        // No fid is put here, so onCreate shows the plate button and the user must pick a plate
        // before sending.
        Intent intent = new Intent(context, ForumEditActivity.class);
        intent.putExtra(KEY_WEB, web);
        intent.putExtra(KEY_TYPE, OperationType.TYPE_NEW.name());
        intent.putExtra(KEY_AUDIO, audio);
        return intent;
    }

    /**
     * 在指定板块发新帖
     */
    public static Intent newIntent(Context context, String web, String title, String fid, boolean audio) {
        // Builds on the plain new-thread intent, so type and audio flag are set the same way and
        // only title and fid are added.
        Intent intent = newIntent(context, web, audio);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_FID, fid);
        return intent;
    }

    /**
     * 编辑或回复帖子
     */
    public static Intent newIntent(Context context, String web, String tid, String pid, String subject, String message,
                                   OperationType type, boolean audio) {
        Intent intent = new Intent(context, ForumEditActivity.class);
        intent.putExtra(KEY_WEB, web);
        intent.putExtra(KEY_TID, tid);
        intent.putExtra(KEY_PID, pid);
        intent.putExtra(KEY_SUBJECT, subject);
        intent.putExtra(KEY_MESSAGE, message);
        // A null type becomes a reply.
        intent.putExtra(KEY_TYPE, type == null ? OperationType.TYPE_REPLY.name() : type.name());
        intent.putExtra(KEY_AUDIO, audio);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_edit);

        Intent intent = getIntent();
        mWeb = intent.getStringExtra(KEY_WEB);
        mTitle = intent.getStringExtra(KEY_TITLE);
        mFid = intent.getStringExtra(KEY_FID);
        mTid = intent.getStringExtra(KEY_TID);
        mPid = intent.getStringExtra(KEY_PID);
        isAudio = intent.getBooleanExtra(KEY_AUDIO, false);
        try {
            // valueOf throws when the extra is missing or is not an enum name, and that case falls
            // back to a new thread.
            mType = OperationType.valueOf(intent.getStringExtra(KEY_TYPE));
        } catch (Exception e) {
            mType = OperationType.TYPE_NEW;
        }

        // 论坛登录状态由服务端按用户与论坛地址保存，这里只需带上用户信息与论坛地址
        forum = new Forum(this, 0, MineApp.user.getUserId(), MineApp.user.getUsername(), MineApp.user.getPassword());
        forum.setForumAddress(mWeb);

        subject = (EditText) findViewById(R.id.forumEdit_edittext_subject);
        message = (EditText) findViewById(R.id.forumEdit_edittext_message);
        plate = (Button) findViewById(R.id.forumEdit_button_plate);
        plate.setOnClickListener(this);
        record = (Button) findViewById(R.id.forumEdit_button_record);
        record.setOnClickListener(this);
        clear = (Button) findViewById(R.id.forumEdit_button_clear);
        clear.setOnClickListener(this);
        audioState = (TextView) findViewById(R.id.forumEdit_textview_audio);
        findViewById(R.id.forumEdit_button_send).setOnClickListener(this);
        // The whole audio panel is hidden unless the caller turned audio on, so the record and
        // clear buttons cannot be reached without it.
        findViewById(R.id.forumEdit_audio).setVisibility(isAudio ? View.VISIBLE : View.GONE);

        // Saved values replace the intent's fid and title, so a plate picked in the dialog
        // survives recreation.
        if (savedInstanceState != null) {
            // 恢复选择的板块与录好的语音，输入框的文字由系统恢复
            mFid = savedInstanceState.getString(KEY_FID);
            mTitle = savedInstanceState.getString(KEY_TITLE);
            audioPath = savedInstanceState.getString(KEY_AUDIO_PATH);
            audioLength = savedInstanceState.getInt(KEY_AUDIO_LENGTH);
            isLoaded = savedInstanceState.getBoolean(KEY_LOADED);
        } else if (mType != OperationType.TYPE_NEW) {
            // Subject and message are prefilled from the intent only on first creation. In edit
            // mode loadPoet may replace them once the original text arrives.
            subject.setText(intent.getStringExtra(KEY_SUBJECT));
            message.setText(intent.getStringExtra(KEY_MESSAGE));
        }

        switch (mType) {
            case TYPE_EDIT:
                setTitle(R.string.forum_edit_title_edit);
                // 编辑前先获取帖子原始内容
                if (!isLoaded) {
                    // After recreation isLoaded comes back true, so the fetch is skipped and text
                    // edited since then is not overwritten.
                    loadPoet();
                }
                break;
            case TYPE_REPLY:
                setTitle(R.string.forum_edit_title_reply);
                break;
            default:
                setTitle(TextUtils.isEmpty(mTitle) ? getString(R.string.forum_edit_title_new)
                        : getString(R.string.forum_edit_title_new_plate, mTitle));
                // 没有指定板块时需要先选择板块
                if (TextUtils.isEmpty(intent.getStringExtra(KEY_FID))) {
                    // The test reads the intent's fid, not mFid, so the button stays visible after
                    // recreation even when a plate was already chosen, and the restored title is
                    // shown on it.
                    plate.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(mTitle)) {
                        plate.setText(getString(R.string.forum_edit_plate_selected, mTitle));
                    }
                }
                break;
        }
        // Brings the audio label and clear button in line with any audio restored from saved
        // state.
        showAudioState();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        // 编辑界面不需要刷新菜单
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FID, mFid);
        outState.putString(KEY_TITLE, mTitle);
        outState.putString(KEY_AUDIO_PATH, audioPath);
        outState.putInt(KEY_AUDIO_LENGTH, audioLength);
        outState.putBoolean(KEY_LOADED, isLoaded);
    }

    @Override
    protected void onDestroy() {
        // 退出时停止正在进行的录音
        if (isRecording && recorder != null) {
            // Only a recording still in progress is stopped; a finished recording needs no cleanup
            // here.
            recorder.stop();
            isRecording = false;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forumEdit_button_plate:
                choosePlate();
                break;
            case R.id.forumEdit_button_record:
                if (isRecording) {
                    stopRecord();
                } else {
                    startRecord();
                }
                break;
            case R.id.forumEdit_button_clear:
                // Dropping the path is enough: send and showAudioState treat an empty audioPath as
                // no audio.
                audioPath = null;
                audioLength = 0;
                showAudioState();
                break;
            case R.id.forumEdit_button_send:
                send();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_RECORD) {
            return;
        }
        // The result array can be empty when the request is interrupted, and that is treated as a
        // denial. On a grant startRecord runs again and now gets past its check.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecord();
        } else {
            Toast.makeText(this, getString(R.string.permission_deny), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取要编辑的帖子的原始主题与正文
     */
    private void loadPoet() {
        forum.poetContent(this, mTid, mPid, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                // Results that come back after the screen is closing are ignored, so no toast or
                // view update reaches a finishing activity.
                if (isFinishing()) {
                    return;
                }
                if (code != 0) {
                    Toast.makeText(ForumEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Set on any successful reply, even when the data is null, so a successful fetch
                // is never repeated.
                isLoaded = true;
                HashMap<String, String> data = forum.getPoetData();
                if (data == null) {
                    return;
                }
                // Only non-empty fields replace the text, so the prefilled intent values stay when
                // the server leaves a field out.
                if (!TextUtils.isEmpty(data.get(Forum.KEY_SUBJECT))) {
                    subject.setText(data.get(Forum.KEY_SUBJECT));
                }
                if (!TextUtils.isEmpty(data.get(Forum.KEY_MESSAGE))) {
                    message.setText(data.get(Forum.KEY_MESSAGE));
                }
            }
        });
    }

    /**
     * 获取论坛板块列表并选择发帖的板块
     */
    private void choosePlate() {
        if (plateList != null && !plateList.isEmpty()) {
            showPlateDialog();
            return;
        }
        forum.forum(this, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                if (isFinishing()) {
                    return;
                }
                if (code != 0) {
                    Toast.makeText(ForumEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 只有版块分区的条目可以发帖，导读与我的条目不是版块
                plateList = new ArrayList<HashMap<String, String>>();
                if (forum.getPlateList() != null) {
                    for (HashMap<String, String> plate : forum.getPlateList()) {
                        // Only entries whose type is section are kept; every other type is
                        // dropped.
                        if ("section".equals(plate.get(Forum.KEY_TYPE))) {
                            plateList.add(plate);
                        }
                    }
                }
                // An empty result is not cached, so the next tap fetches again.
                if (plateList.isEmpty()) {
                    Toast.makeText(ForumEditActivity.this, getString(R.string.forum_plate_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                showPlateDialog();
            }
        });
    }

    private void showPlateDialog() {
        DialogUtil.showDialog(this, getString(R.string.forum_edit_button_plate),
                ToolUtil.getStringArrayFromList(plateList, Forum.KEY_NAME),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 板块id在列表的url字段中
                        mFid = plateList.get(which).get(Forum.KEY_URL);
                        // The plate name becomes both the button text and the title bar, and it is
                        // saved with mFid for recreation.
                        mTitle = plateList.get(which).get(Forum.KEY_NAME);
                        plate.setText(getString(R.string.forum_edit_plate_selected, mTitle));
                        setTitle(getString(R.string.forum_edit_title_new_plate, mTitle));
                    }
                });
    }

    /**
     * 开始录音，没有录音权限时先申请
     */
    private void startRecord() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD);
            return;
        }
        // The recorder is kept in a field because stopRecord and onDestroy need the same object.
        recorder = RecorderUtil.getInstance(getCacheDir());
        recorder.start();
        isRecording = true;
        // Starting a new recording throws away any audio recorded before. Clear stays disabled
        // until the recording stops.
        audioPath = null;
        audioLength = 0;
        record.setText(R.string.forum_edit_button_stop);
        clear.setEnabled(false);
        audioState.setText(R.string.forum_edit_audio_recording);
    }

    /**
     * 停止录音，不足1秒的录音不保留
     */
    private void stopRecord() {
        if (recorder == null) {
            return;
        }
        recorder.stop();
        isRecording = false;
        record.setText(R.string.forum_edit_button_record);
        // The length is cast to int and kept only if it is at least 1. A 0 clears both path and
        // length, so send treats the post as having no audio.
        audioLength = (int) recorder.getTime();
        if (audioLength < 1) {
            audioPath = null;
            audioLength = 0;
            Toast.makeText(this, getString(R.string.forum_edit_audio_short), Toast.LENGTH_SHORT).show();
        } else {
            audioPath = recorder.getFilePath();
        }
        showAudioState();
    }

    private void showAudioState() {
        // Whether audioPath is empty alone decides the label and whether clear is enabled;
        // audioLength is only shown.
        if (TextUtils.isEmpty(audioPath)) {
            audioState.setText(R.string.forum_edit_audio_none);
            clear.setEnabled(false);
        } else {
            audioState.setText(getString(R.string.forum_edit_audio_length, audioLength));
            clear.setEnabled(true);
        }
    }

    /**
     * 检查输入后发送，有语音时先上传语音
     */
    private void send() {
        // Ignores taps while an upload or post from an earlier send is still pending.
        if (isSending) {
            return;
        }
        if (isRecording) {
            // A recording in progress is stopped first so it is sent with the post, or dropped if
            // it is too short.
            stopRecord();
        }
        final String subjectText = subject.getText().toString().trim();
        final String messageText = message.getText().toString().trim();
        // A plate and a subject are required only for new threads; replies and edits may have an
        // empty subject.
        if (mType == OperationType.TYPE_NEW) {
            if (TextUtils.isEmpty(mFid)) {
                Toast.makeText(this, getString(R.string.forum_edit_plate_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(subjectText)) {
                Toast.makeText(this, getString(R.string.forum_edit_subject_empty), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The message may be empty only when there is audio to stand in for it.
        if (TextUtils.isEmpty(messageText) && TextUtils.isEmpty(audioPath)) {
            Toast.makeText(this, getString(R.string.forum_edit_message_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before any async call, so a second tap during the upload is blocked too.
        isSending = true;
        if (TextUtils.isEmpty(audioPath)) {
            post(subjectText, messageText);
            return;
        }
        forum.upload(this, audioPath, audioLength, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                if (code != 0) {
                    isSending = false;
                    Toast.makeText(ForumEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                // 语音代码附在正文后面，没有代码时用语音地址
                String audio = "";
                HashMap<String, String> data = forum.getAudioData();
                if (data != null) {
                    // Uses the returned code if there is one and falls back to the URL. If neither
                    // is present the send fails with the upload error.
                    audio = TextUtils.isEmpty(data.get(Forum.KEY_CODE)) ? data.get(Forum.KEY_URL) : data.get(Forum.KEY_CODE);
                }
                if (TextUtils.isEmpty(audio)) {
                    isSending = false;
                    Toast.makeText(ForumEditActivity.this, getString(R.string.forum_edit_upload_fail), Toast.LENGTH_SHORT).show();
                    return;
                }
                // With message text "hi" and audio value "A" the body sent is "hi", a newline,
                // then "A". With no text the body is "A" alone.
                post(subjectText, TextUtils.isEmpty(messageText) ? audio : messageText + "\n" + audio);
            }
        });
    }

    /**
     * 根据操作类型发帖、回帖或编辑帖子，未登录论坛等错误由模块返回并提示
     */
    private void post(String subjectText, String messageText) {
        Module2.ResultListener listener = new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String msg) {
                // Reset before checking the code, so after a failure the user can send again.
                isSending = false;
                if (code != 0) {
                    Toast.makeText(ForumEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(ForumEditActivity.this, getString(R.string.forum_edit_success), Toast.LENGTH_SHORT).show();
                // The caller gets RESULT_OK only after the server accepts the post, and the screen
                // then closes.
                setResult(RESULT_OK);
                finish();
            }
        };
        switch (mType) {
            case TYPE_EDIT:
                // Edit needs both tid and pid, a reply needs only tid, and a new thread posts to
                // the chosen fid.
                forum.editThread(this, mTid, mPid, subjectText, messageText, listener);
                break;
            case TYPE_REPLY:
                forum.replyThread(this, mTid, subjectText, messageText, listener);
                break;
            default:
                forum.newThread(this, mFid, subjectText, messageText, listener);
                break;
        }
    }
}
