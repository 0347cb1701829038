/*
 * A test screen that lists the installed TTS engines from Speaking.getEngines, runs two
 * TextToSpeech instances side by side and shows results in a text view. onCreate creates both
 * instances on the default engine. A list tap rebuilds tts1 on the chosen engine the first time,
 * and tts2 after that. The play button queues an earcon and speech on each live instance. The
 * synthesize button writes each instance's text to a WAV file in the cache dir and plays it with
 * MediaPlayer when the completion callback fires. A field set to null after a failed init makes
 * every later use skip that instance.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Speaking;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 测试界面
 */
public class TestActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Entries exactly as Speaking.getEngines returns them, shown as-is in the list; index i here
     * matches enginePackageValue[i].
     */
    private String[] enginePackageName;

    /**
     * Parallel to enginePackageName: the piece of each entry at Speaking.ENGINE_PACKAGE_INDEX
     * after splitting on "--". For an entry "a--b" and index 1 that is "b". A list tap passes this
     * value as the engine when it creates a TextToSpeech.
     */
    private String[] enginePackageValue;

    /**
     * Engine value picked for tts1; while it is null or empty, the next list tap goes to tts1,
     * otherwise to tts2. Tapping the information view clears it.
     */
    private String selected1;

    private String selected2;

    /**
     * Starts on the default engine in onCreate, is replaced by the first list tap, and becomes
     * null if its init fails.
     */
    private TextToSpeech tts1;

    private TextToSpeech tts2;

    private TextView information;

    public static Intent newIntent(Context context) {
        return new Intent(context, TestActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);

        List<String> engineList = Speaking.getEngines(this);
        this.enginePackageName = engineList.toArray(new String[0]);

        this.enginePackageValue =
                new String[enginePackageName.length];
        for (int i = 0; i < enginePackageName.length; i++) {
            // An entry with no "--" splits into a one-element array, so any index above 0 would
            // throw ArrayIndexOutOfBoundsException here.
            this.enginePackageValue[i] =
                    enginePackageName[i].split("--")[Speaking.ENGINE_PACKAGE_INDEX];
        }
        // Work inside onInit runs only after the engine has bound, so the earcon and speech
        // mappings below exist only once init succeeds.
        this.tts1 = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i("testactivity", "tts1 initial status is " + status);
                if (status != TextToSpeech.SUCCESS) {
                    // A failed init nulls the field so every later use is skipped by the null
                    // checks.
                    tts1 = null;
                } else {
                    // addEarcon returns SUCCESS or ERROR, and the code is shown in a toast. Here
                    // "complete" maps to R.raw.dice, while a tts1 picked from the list maps it to
                    // R.raw.complete.
                    int result = tts1.addEarcon("complete", getPackageName(), R.raw.dice);
                    Toast.makeText(TestActivity.this, "添加结果" + result, Toast.LENGTH_SHORT).show();
                    // Maps this exact text to a raw sound, so speaking that text on this instance
                    // plays the resource instead of synthesizing. A tts1 created from the list
                    // lacks this mapping.
                    tts1.addSpeech("倒计时", getPackageName(), R.raw.countdown_start);
                }
            }
        });
        // No earcon is registered on this instance; only a tts2 created by a list tap registers
        // "complete".
        this.tts2 = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.i("testactivity", "tts2 initial status is " + status);
                if (status != TextToSpeech.SUCCESS) {
                    tts2 = null;
                }
            }
        });

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop and then shutdown release each engine binding; a field left null by a failed init
        // is skipped.
        if (this.tts1 != null) {
            this.tts1.stop();
            this.tts1.shutdown();
        }
        if (this.tts2 != null) {
            this.tts2.stop();
            this.tts2.shutdown();
        }
    }

    private void initView() {
        ListView list = (ListView) this.findViewById(R.id.list);
        this.information = (TextView) this.findViewById(R.id.information);
        Button play = (Button) this.findViewById(R.id.button1);
        Button synthesize = (Button) this.findViewById(R.id.button2);
        // button3 shares the click handler but has no case in onClick, so it falls to default and
        // does nothing.
        this.findViewById(R.id.button3).setOnClickListener(this);

        list.setAdapter(new ArrayAdapter<String>(this,
                                                 android.R.layout.simple_list_item_1,
                                                 enginePackageName));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // isEmpty treats null and "" alike, so the first tap after start or reset fills
                // engine 1 and every later tap overwrites engine 2.
                if (TextUtils.isEmpty(selected1)) {
                    selected1 = enginePackageValue[position];
                    information.append("引擎1" + selected1);
                    // The third constructor argument binds this instance to the chosen engine
                    // instead of the default.
                    tts1 = new TextToSpeech(TestActivity.this, new TextToSpeech.OnInitListener() {

                        @Override
                        public void onInit(int status) {
                            if (status != TextToSpeech.SUCCESS) {
                                tts1 = null;
                            } else {
                                tts1.addEarcon("complete", getPackageName(), R.raw.complete);
                            }
                        }
                    }, selected1);
                } else {
                    selected2 = enginePackageValue[position];
                    information.append("引擎2" + selected2);
                    tts2 = new TextToSpeech(TestActivity.this, new TextToSpeech.OnInitListener() {

                        @Override
                        public void onInit(int status) {
                            if (status != TextToSpeech.SUCCESS) {
                                tts2 = null;
                            } else {
                                tts2.addEarcon("complete", getPackageName(), R.raw.countdown_start);
                            }
                        }
                    }, selected2);
                }
            }
        });

        play.setOnClickListener(this);
        synthesize.setOnClickListener(this);
        // The information view also works as a reset control; see its case in onClick.
        information.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button1:
                if (tts1 != null) {
                    // QUEUE_FLUSH drops anything still queued on this instance, and the QUEUE_ADD
                    // calls then queue behind the earcon. Each tap therefore restarts the
                    // sequence: earcon, poem, then the countdown text.
                    tts1.playEarcon("complete", TextToSpeech.QUEUE_FLUSH, null, null);
                    int status1 = tts1.speak("千山鸟飞绝，万径人踪灭。孤舟蓑笠翁，独钓寒江雪。",
                                             TextToSpeech.QUEUE_ADD,
                                             null,
                                             "complete");
                    // This plays the mapped sound only on the instance from onCreate; on a
                    // list-created tts1 the text is synthesized.
                    tts1.speak("倒计时", TextToSpeech.QUEUE_ADD, null, "abc");
                    // speak returns SUCCESS or ERROR for queuing only; just the poem's status is
                    // logged and shown.
                    Log.i("testactivity", "tts1 speaking status is " + status1);
                    information.append("开始播放text文本" + status1);
                }
                if (tts2 != null) {
                    // tts2 has its own queue, so its output can overlap with tts1's.
                    tts2.playEarcon("complete", TextToSpeech.QUEUE_FLUSH, null, null);
                    int status2 = tts2.speak("床前明月光，疑是地上霜。举头望明月，低头思故乡。",
                                             TextToSpeech.QUEUE_ADD,
                                             null,
                                             "complete1");
                    Log.i("testactivity", "tts2 initial speaking status is " + status2);
                    information.append("开始播放text1 错误码" + status2);
                }
                break;
            case R.id.information:
                information.setText("信息");
                // Clearing the selections leaves tts1 and tts2 as they are; the next list tap
                // replaces tts1 again.
                selected1 = null;
                selected2 = null;
                break;
            case R.id.button2:
                File cacheDir = getCacheDir();
                this.information.append("缓存目录" + cacheDir.getAbsolutePath());
                // Fixed file names in the app cache dir, so every tap targets the same two files.
                final File file = new File(cacheDir, "temp.wav");
                this.information.append("文件目录" + file.getAbsolutePath());
                // As on the play button, an engine whose init failed (field null) is skipped.
                if (this.tts1 != null) {
                    // The listener must be set before synthesizeToFile, or the completion for
                    // "create_file" could arrive unseen; it is called off the main thread, so its
                    // work runs on the UI thread.
                    this.tts1.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(final String utteranceId) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    information.append("生成id为" + utteranceId);
                                    try {
                                        MediaPlayer player = new MediaPlayer();
                                        player.setDataSource(file.getAbsolutePath());
                                        // prepare is synchronous and throws IOException if the
                                        // file is missing or unreadable; the catch reports that in
                                        // the view.
                                        player.prepare();
                                        player.start();
                                        information.append("开始播放合成音频1");
                                    } catch (IOException e) {
                                        information.append("播放文件发生错误");
                                    }
                                }
                            });
                        }
                    });
                    String text = "千山鸟飞绝，万径人踪灭。孤舟蓑笠翁，独钓寒江雪。"
                            + "床前明月光，疑是地上霜。举头望明月，低头思故乡。";
                    String utteranceId = "create_file";
                    // The status covers only the queuing of the request; the file is ready once
                    // the listener fires with "create_file".
                    int status = this.tts1.synthesizeToFile(text, null, file, utteranceId);
                    this.information.append("结果" + status);
                }

                // Built and shown even when tts2 is null.
                final File file1 = new File(cacheDir, "temp1.wav");
                this.information.append("文件目录1" + file1.getAbsolutePath());
                if (this.tts2 != null) {
                    this.tts2.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                        @Override
                        public void onUtteranceCompleted(final String utteranceId) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    information.append("\n生成id1为" + utteranceId);
                                    try {
                                        MediaPlayer player = new MediaPlayer();
                                        player.setDataSource(file1.getAbsolutePath());
                                        player.prepare();
                                        player.start();
                                        information.append("开始播放合成音频1");
                                    } catch (IOException e) {
                                        information.append("播放文件1发生错误");
                                    }
                                }
                            });
                        }
                    });
                    // The same two poems as tts1's text, in the other order and repeated, so this
                    // text is twice as long.
                    String text1 = "床前明月光，疑是地上霜。举头望明月，低头思故乡。"
                            + "千山鸟飞绝，万径人踪灭。孤舟蓑笠翁，独钓寒江雪。"
                            + "千山鸟飞绝，万径人踪灭。孤舟蓑笠翁，独钓寒江雪。"
                            + "床前明月光，疑是地上霜。举头望明月，低头思故乡。";
                    String utteranceId1 = "create_file1";
                    int status1 = this.tts2.synthesizeToFile(text1, null, file1, utteranceId1);
                    this.information.append("结果1" + status1);
                }
                break;
            default:
                break;
        }
    }
}
