/*
 * Speaks text through one of two engines, the iFlytek cloud synthesizer or an Android system
 * TextToSpeech service, chosen from the "tts_engine" preference on every call. speaking() splits
 * the text into a queue of chunks under the length limit, and speakInternal() speaks the chunk at
 * the head of that queue. Each engine's completion callback removes the head and speaks the next
 * chunk until the queue is empty. Engines are created lazily, and their init callbacks start the
 * head chunk if text was queued before they were ready. Voice, speed, pitch, volume, stream and
 * focus settings live in default SharedPreferences, and progress is reported through
 * SpeakingListener.
 */
package com.galdevia.android.secretary.module;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 合成语音，支持两种合成引擎
 */

public class Speaking {
	/**
	 * Separator between engine label and package in each getEngines entry; splitting an entry on
	 * it gives the label at ENGINE_NAME_INDEX and the package at ENGINE_PACKAGE_INDEX.
	 */
	public static final String PACKAGE_SPLIT = "--";
	public static int ENGINE_NAME_INDEX = 0;
	public static int ENGINE_PACKAGE_INDEX = 1;
	private static final String KEY_TTS_FIRST = "tts_first";
	/**
	 * Fixed utterance ID shared by every system chunk; the system engine reports progress to an
	 * UtteranceProgressListener only for utterances that carry an ID.
	 */
	private static final String UTTERANCE_ID = "system_tts_abcid";
	private static final int ENGINE_TYPE_XUNFEI = 0;
	private static final int ENGINE_TYPE_SYSTEM = 1;
	// 最大长度
	private static final int MAX_CHARACTER = 1000;
	private Context currentContext;
	// 合成的文本内容
	private String content;
	// 划分讯飞最大字数的序列
	private List<String> datas;
	// 监听器
	private SpeakingListener mListener;
	// 合成语音引擎
	SpeechSynthesizer tts_xunfei;
	TextToSpeech tts_system;
	// xml数据读取
	private SharedPreferences preference;
	// 讯飞合成出错，恢复时重新合成当前片段
	private boolean xunfeiFailed;

	/**
	 * Without a context no preferences or engine are created, so every getter returns its default
	 * and every setter does nothing until setContext supplies one. The engine built here starts
	 * initialising at once, and its init listener speaks only if chunks are already queued.
	 */
	public Speaking(Context context) {
		currentContext = context;
		content = "";
		datas = new ArrayList<>();
		mListener = null;
		if (currentContext != null) {
			preference = PreferenceManager.getDefaultSharedPreferences(currentContext);
			switch (checkEngineType()) {
				case ENGINE_TYPE_XUNFEI:
					tts_xunfei = SpeechSynthesizer.createSynthesizer(currentContext, mInitListener);
					break;
				case ENGINE_TYPE_SYSTEM:
					tts_system = new TextToSpeech(currentContext, mOnInitListener, getPackage());
			}
		}
	}

	/**
	 * Lists installed services answering the TTS_SERVICE intent as "label--package" strings; e.g.
	 * a service labelled Voice in package p.tts gives "Voice--p.tts". The package part has the
	 * form that getPackage hands to the TextToSpeech constructor.
	 */
	public static List<String> getEngines(Context context) {
		List<String> engines = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentServices(new Intent("android.intent.action.TTS_SERVICE"),
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : list) {
			engines.add(resolveInfo.serviceInfo.loadLabel(pm) + PACKAGE_SPLIT + resolveInfo.serviceInfo.packageName);
		}
		return engines;
	}

	/**
	 * Works like the constructor but keeps the current listener; the queue is emptied and a new
	 * engine of the selected type is built for the new context.
	 */
	public void setContext(Context context) {
		currentContext = context;
		content = "";
		datas = new ArrayList<>();
		if (currentContext != null) {
			preference = PreferenceManager.getDefaultSharedPreferences(currentContext);
			switch (checkEngineType()) {
				case ENGINE_TYPE_XUNFEI:
					tts_xunfei = SpeechSynthesizer.createSynthesizer(currentContext, mInitListener);
					break;
				case ENGINE_TYPE_SYSTEM:
					tts_system = new TextToSpeech(currentContext, mOnInitListener, getPackage());
			}
		}
	}

	public String getVoicer() {
		String voicger = "xiaoyan";
		if (preference != null) {
			voicger = preference.getString("tts_voicer", "xiaoyan");
		}
		return voicger;
	}

	public void setVoicer(String voicger) {
		if (preference != null) {
			preference.edit().putString("tts_voicer", voicger).apply();
		}
	}

	/**
	 * The stored value is passed to the TextToSpeech constructor as the engine package name, so it
	 * selects which system engine is bound.
	 */
	public String getPackage() {
		String packageName = "";
		if (preference != null) {
			packageName = preference.getString("tts_package", "");
		}
		return packageName;
	}

	public void setPackage(String packageName) {
		if (preference != null) {
			preference.edit().putString("tts_package", packageName).apply();
		}
	}

	private String getEngine() {
		String engine = "cloud";
		if(preference !=null){
			engine = preference.getString("tts_engine", "cloud");
		}
		return engine;
	}
	/**
	 * Nothing is rebuilt here; the next speakInternal sees the other type and creates that engine
	 * if its field is still null.
	 */
	public void setEngine(String engine){
		if(preference !=null){
			preference.edit().putString("tts_engine", engine).apply();
		}
	}

	public String getSpeed() {
		String speed = "50";
		if (preference != null) {
			speed = preference.getString("tts_speed", "50");
		}
		return speed;
	}

	public void setSpeed(String speed) {
		if (preference != null) {
			preference.edit().putString("tts_speed", speed).apply();
		}
	}

	public String getPitch() {
		String pitch = "50";
		if (preference != null) {
			pitch = preference.getString("tts_pitch", "50");
		}
		return pitch;
	}

	public void setPitch(String pitch) {
		if (preference != null) {
			preference.edit().putString("tts_pitch", pitch).apply();
		}
	}

	/**
	 * Returned as the string "true" or "false" because setParams passes it as an iFlytek parameter
	 * value.
	 */
	public String getRequestFocus() {
		boolean foucus = true;
		if (preference != null) {
			foucus = preference.getBoolean("tts_focus", true);
		}
		return String.valueOf(foucus);
	}

	public void setRequestFocus(boolean foucus) {
		if (preference != null) {
			preference.edit().putBoolean("tts_focus", foucus).apply();
		}
	}

	public String getVolume() {
		String volume = "50";
		if (preference != null) {
			volume = preference.getString("tts_volume", "50");
		}
		return volume;
	}

	public void setVolume(String volume) {
		if (preference != null) {
			preference.edit().putString("tts_volume", volume).apply();
		}
	}

	public String getStreamType() {
		String type = "3";
		if (preference != null) {
			type = preference.getString("tts_stream", "3");
		}
		return type;
	}

	public void setStreamType(String stream) {
		if (preference != null) {
			preference.edit().putString("tts_stream", stream).apply();
		}
	}

	public void setListener(SpeakingListener listener) {
		mListener = listener;
	}

	/**
	 * Read from preferences on every call, so any value other than "cloud" selects the system
	 * engine. Changing the preference mid-speech makes pause, resume and stop act on the other
	 * engine.
	 */
	public int checkEngineType() {
		int type = ENGINE_TYPE_XUNFEI;
		String engine = getEngine();
		if (engine.equals("cloud")) {
			type =  ENGINE_TYPE_XUNFEI;
		} else {
			type = ENGINE_TYPE_SYSTEM;
		}
		return type;
	}

	public boolean isFirst() {
		boolean first = true;
		if (preference != null) {
			first = preference.getBoolean(KEY_TTS_FIRST, true);
		}
		return first;
	}

	private void setFirst(boolean first) {
		if (preference != null) {
			preference.edit().putBoolean(KEY_TTS_FIRST, first).apply();
		}
	}

	/**
	 * Shows the one-time notice as a dialog for an Activity or as a toast for a Service, then
	 * clears the flag; a context of any other kind clears the flag without showing anything.
	 */
	public void first() {
		if (isFirst() && currentContext != null) {
			if (currentContext instanceof Activity) {
				showOnceDialog();
			}
			if(currentContext instanceof Service){
				Toast.makeText(currentContext,currentContext.getString(R.string.dialog_message_once), Toast.LENGTH_SHORT).show();
			}
			setFirst(false);
		}
	}

	// 讯飞初始化监听
	private InitListener mInitListener = new InitListener() {
		// Covers text that was queued while the synthesizer was still initialising, such as a
		// speakInternal call that had to create it. Only the head chunk is started here; the rest
		// follow through onCompleted.
		@Override
		public void onInit(int code) {
			if (code == ErrorCode.SUCCESS) {
				if (datas != null && !datas.isEmpty()) {
					tts_xunfei.startSpeaking(datas.get(0), mTtsListener);
				}
			}
		}
	};
	// 系统初始化监听
	private TextToSpeech.OnInitListener mOnInitListener = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {
			// On failure only a toast is shown and the queue is left untouched; on success any
			// queued head chunk is spoken.
			if (status != TextToSpeech.SUCCESS) {
				Toast.makeText(currentContext, "初始化语音合成器失败", Toast.LENGTH_SHORT).show();
			} else {
				if (datas != null && !datas.isEmpty()) {
					systemSpeak();
				}
			}
		}
	};

	// 讯飞合成监听器
	private final SynthesizerListener mTtsListener = new SynthesizerListener() {
		// Fires for each chunk, so a text queued as several chunks reports onStart(true) once per
		// chunk.
		@Override
		public void onSpeakBegin() {
			if (mListener != null) {
				mListener.onStart(true);
			}
		}

		@Override
		public void onSpeakPaused() {
			if (mListener != null) {
				mListener.onStop(2);
			}
		}

		@Override
		public void onSpeakResumed() {
			if (mListener != null) {
				mListener.onStart(false);
			}
		}

		@Override
		public void onSpeakProgress(int i, int i1, int i2) {

		}

		@Override
		public void onBufferProgress(int i, int i1, int i2, String s) {

		}

		// On error the head chunk is kept and xunfeiFailed is set, so resume speaks that chunk
		// again. On success the head is removed; e.g. with three chunks queued, the first two
		// completions each start the next chunk and the third reports onStop(0).
		@Override
		public void onCompleted(SpeechError speechError) {
			if (speechError != null) {
				xunfeiFailed = true;
				if (mListener != null) {
					mListener.onStop(1);
				}
				return;
			}
			// 移除已经合成的字符串
			datas.remove(0);
			if (!datas.isEmpty()) {
				speakInternal();
			} else {
				if (mListener != null) {
					mListener.onStop(0);
				}
			}
		}

		@Override
		public void onEvent(int i, int i1, int i2, Bundle bundle) {

		}
	};
	// 系统合成进展监听器
	private final UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
		@Override
		public void onStart(String utteranceId) {
			if (mListener != null) {
				mListener.onStart(true);
			}
		}

		// Mirrors onCompleted for the system engine: it drops the finished head and either speaks
		// the next chunk or reports the end with code 0.
		@Override
		public void onDone(String utteranceId) {
			datas.remove(0);
			if (!datas.isEmpty()) {
				speakInternal();
			} else {
				if (mListener != null) {
					mListener.onStop(0);
				}
			}
		}

		@Override
		public void onStop(String utteranceId, boolean interrupted) {
			if (mListener != null) {
				mListener.onStop(1);
			}
		}

		@Override
		public void onError(String utteranceId) {
			if (mListener != null) {
				mListener.onStop(1);
			}
		}
	};

	/**
	 * The text must not be null. Text under MAX_CHARACTER becomes one chunk; longer text is split
	 * by ToolUtil.splitSentence, and any segment still at or over the limit is cut further by
	 * spliteString. Any previous queue is discarded first, and speaking starts immediately on the
	 * selected engine.
	 */
	public void speaking(String content) {
		this.content = content;
		if (datas == null) {
			datas = new ArrayList<>();
		} else {
			datas.clear();
		}
		if (this.content.length() < MAX_CHARACTER) {
			datas.add(this.content);
		} else {
			List<String> segments = ToolUtil.splitSentence(content);
			for (String s : segments) {
				if (s.length() < MAX_CHARACTER) {
					datas.add(s);
				} else {
					datas.addAll(spliteString(s));
				}
			}
		}
		speakInternal();
	}

	/**
	 * Cuts the string into pieces of MAX_CHARACTER - 1 characters, with a shorter last piece. For
	 * example, a 2500-character string gives pieces from 0 to 999, 999 to 1998 and 1998 to 2500,
	 * that is 999, 999 and 502 characters.
	 */
	private ArrayList<String> spliteString(String s) {
		ArrayList<String> subLists = new ArrayList<>();
		int fromIndex = 0;
		for (int i = fromIndex; i < s.length(); i = i + MAX_CHARACTER - 1) {
			int toIndex = i + MAX_CHARACTER - 1;
			if (toIndex > s.length()) {
				toIndex = s.length();
			}
			String sub = s.substring(i, toIndex);
			subLists.add(sub);
		}
		return subLists;
	}

	/**
	 * Speaks the head of the queue, so the queue must not be empty when the engine already exists.
	 * If the selected engine has not been created yet, it is only created here, and its init
	 * listener speaks the head once ready. Parameters are reapplied and the failure flag is
	 * cleared before every iFlytek chunk.
	 */
	private void speakInternal() {
		switch (checkEngineType()) {
			case ENGINE_TYPE_XUNFEI:
				if (tts_xunfei != null) {
					setParams();
					xunfeiFailed = false;
					tts_xunfei.startSpeaking(datas.get(0), mTtsListener);
				} else {
					if (currentContext != null) {
						tts_xunfei = SpeechSynthesizer.createSynthesizer(currentContext, mInitListener);
					}
				}
				break;
			case ENGINE_TYPE_SYSTEM:
				if (tts_system != null) {
					systemSpeak();
				} else {
					if (currentContext != null) {
						tts_system = new TextToSpeech(currentContext, mOnInitListener, getPackage());
					}
				}
		}
	}

	/**
	 * TextToSpeech has no pause, so the system engine is stopped instead, and resume restarts the
	 * current chunk from its beginning.
	 */
	public void pause() {
		switch (checkEngineType()) {
			case ENGINE_TYPE_XUNFEI:
				if (tts_xunfei != null && tts_xunfei.isSpeaking()) {
					tts_xunfei.pauseSpeaking();
				}
				break;
			case ENGINE_TYPE_SYSTEM:
				if (tts_system != null && tts_system.isSpeaking()) {
					tts_system.stop();
				}
		}
	}

	/**
	 * For the system engine the head chunk is spoken again with QUEUE_FLUSH, which replaces
	 * anything still playing.
	 */
	public void resume() {
		switch (checkEngineType()) {
			case ENGINE_TYPE_XUNFEI:
				// A chunk that failed has ended its session, so it is spoken again.
				if (xunfeiFailed && !datas.isEmpty()) {
					speakInternal();
				} else if (tts_xunfei != null) {
					tts_xunfei.resumeSpeaking();
				}
				break;
			case ENGINE_TYPE_SYSTEM:
				if (tts_system != null) {
					systemSpeak();
				}
		}

	}

	public boolean isSpeaking() {
		boolean speaking = false;
		switch (checkEngineType()) {
			case ENGINE_TYPE_XUNFEI:
				if (tts_xunfei != null) {
					speaking = tts_xunfei.isSpeaking();
				}
				break;
			case ENGINE_TYPE_SYSTEM:
				if (tts_system != null) {
					speaking = tts_system.isSpeaking();
				}
		}
		return speaking;
	}

	/**
	 * Leaves the queue as it is, so a later resume on the system engine speaks the current chunk
	 * again.
	 */
	public void stop() {
		switch (checkEngineType()) {
			case ENGINE_TYPE_XUNFEI:
				if (tts_xunfei != null) {
					tts_xunfei.stopSpeaking();
				}
				break;
			case ENGINE_TYPE_SYSTEM:
				if (tts_system != null) {
					tts_system.stop();
				}
		}
	}

	/**
	 * Passing null for "params" clears earlier parameters before the new ones are set. Voice,
	 * pitch, speed and volume are applied only when the cloud engine is selected, which is the
	 * only case in which speakInternal calls this method. Stream and focus are applied every time.
	 */
	private void setParams() {
		tts_xunfei.setParameter("params", null);
		if (checkEngineType() == ENGINE_TYPE_XUNFEI) {
			tts_xunfei.setParameter("engine_type", "cloud");
			tts_xunfei.setParameter("voice_name", getVoicer());
			tts_xunfei.setParameter("pitch", getPitch());
			tts_xunfei.setParameter("speed", getSpeed());
			tts_xunfei.setParameter("volume", getVolume());
		}
		tts_xunfei.setParameter("stream_type", getStreamType());
		tts_xunfei.setParameter("request_audio_focus", getRequestFocus());
	}

	/**
	 * Asks the iFlytek SpeechUtility whether its speech service component is installed on the
	 * device.
	 */
	public boolean hasComponent() {
		if (SpeechUtility.getUtility().checkServiceInstalled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only when the component is missing and the context is an Activity; confirming the
	 * dialog opens the component URL from SpeechUtility.
	 */
	public void install() {
		if (!hasComponent()) {
			if (currentContext != null) {
				if (currentContext instanceof Activity) {
					DialogUtil.showDialog((Activity) currentContext, currentContext.getString(R
									.string.dialog_title_download_alert),
							currentContext.getString(R.string.dialog_message_tts_install_query),
							currentContext.getString(R.string.dialog_button_go),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									String apkURL = SpeechUtility.getUtility().getComponentUrl();
									String assetsApk = "SpeechService.apk";
									processInstall(currentContext, apkURL, assetsApk);
								}
							}, currentContext.getString(R.string.dialog_button_not_go), new
									DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int i) {
											dialogInterface.dismiss();
										}
									});
				}
			}
		}
	}

	// 处理语音组件安装
	private boolean processInstall(Context context, String url, String assetsApk) {
		// 打开下载地址
		Uri uri = Uri.parse(url);
		// Opens the URL with ACTION_VIEW from the given context; the method always returns true.
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		context.startActivity(it);
		return true;
	}

	// 第一次使用对话框
	private void showOnceDialog() {
		if (currentContext != null) {
			if (currentContext instanceof Activity) {
				DialogUtil.showDialog((Activity) currentContext, currentContext.getString(R.string
						.dialog_title_once), currentContext.getString(R.string.dialog_message_once),
						currentContext.getString(R.string.dialog_button_ok));
			}
		}
	}

	/**
	 * Registers the progress listener before each utterance so that onDone can advance the queue.
	 * API 21 and later take the utterance ID as an argument; older versions take it in the params
	 * map.
	 */
	private void systemSpeak() {
		tts_system.setOnUtteranceProgressListener(mProgressListener);
		String text = datas.get(0);
		if (Build.VERSION.SDK_INT >= 21) {
			tts_system.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
		} else {
			HashMap<String, String> hashMap = new HashMap<>();
			hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID);
			tts_system.speak(text, TextToSpeech.QUEUE_FLUSH, hashMap);
		}
	}

	/**
	 * onStart receives true when a chunk begins and false when iFlytek speech resumes. onStop
	 * receives 0 when the queue is finished, 1 on an error or stop, and 2 on an iFlytek pause.
	 */
	public interface SpeakingListener {
		void onStart(boolean first);

		void onStop(int stopType);
	}
}
