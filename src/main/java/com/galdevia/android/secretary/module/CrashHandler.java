/*
 * Catches uncaught exceptions for the whole process, writes a crash log with the app version,
 * Build fields and stack trace, then restarts or ends the app. initial must be called first: it
 * stores the context used by every later step, keeps the previous default handler, installs this
 * one and removes old logs. On a crash, handleException shows a toast on a helper thread and saves
 * the log. uncaughtException then waits, may schedule MainActivity through AlarmManager, finishes
 * tracked activities and kills the process, with restarts limited by a timestamp kept in default
 * SharedPreferences.
 */
package com.galdevia.android.secretary.module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.MainActivity;
import com.galdevia.android.secretary.tool.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误日志.
 */
public class CrashHandler implements UncaughtExceptionHandler {

	// 系统默认的UncaughtException处理类
	private UncaughtExceptionHandler mDefaultHandler;
	// CrashHandler实例
	private static CrashHandler mInstance;
	// 程序的Context对象
	private Context mContext;
	/**
	 * Optional; when set, its activities are finished before the process is killed.
	 */
	private MyActivityLifecycleCallbacks mCallback;
	// 用来存储设备信息和异常信息
	private final Map<String, String> infos = new HashMap<String, String>();

	// 用来格式化日期,作为日志文件名的一部分,同时用作自动清除日志文件夹里过旧的文件
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

	// 版本信息的键
	private static final String KEY_VERSION_NAME = "versionName";
	private static final String KEY_VERSION_CODE = "versionCode";

	// 记录崩溃时间
	private static final String CRASH_TIME = "crash_time";
	// 强制关闭的短时间间隔
	private static final long CRASH_INTERVAL = 60000;

	// 日志路径
	private static final String LOG_PATH = "/log";
	// 日志文件后缀名
	private static final String LOG_SUFFIX = ".log";

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		// Created on the first call and reused after that.
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Falls back to the previous handler only when handleException returns false (a null ex or
		// a failed log write) and a previous handler exists; otherwise the restart path below
		// runs.
		if (!handleException(ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
			return;
		}
		// 睡眠1500ms，确保弹出提示
		SystemClock.sleep(1500);

		// Runs after a 1500 ms pause that gives the toast thread time to show its message.
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// The default of 0 means a first crash always counts as far enough from the last restart.
		Long old_time = sp.getLong(CRASH_TIME, 0);// 上一次崩溃的时间
		long current_time = System.currentTimeMillis();// 当前时间
		long crash_interval = current_time - old_time;// 计算时差
		// 如果时差大于阈值，则重新启动当前APP
		if (crash_interval >= CRASH_INTERVAL) {
			// Example: with a stored time T, a crash at T+30000 gives 30000 < 60000, so no alarm
			// is set and the process simply ends; a crash at T+90000 relaunches the app.
			android.app.AlarmManager am = (android.app.AlarmManager) mContext
					.getSystemService(Context.ALARM_SERVICE);
			try {
				/** 重新启动这个应用程序 */
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						mContext,
						0,
						intent,
						PendingIntent.FLAG_ONE_SHOT
								| PendingIntent.FLAG_IMMUTABLE);
				// The alarm fires 100 ms from now, after this process has been killed;
				// FLAG_ONE_SHOT allows the PendingIntent to be used only once, and FLAG_IMMUTABLE
				// prevents the receiver from changing it.
				am.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
						pendingIntent);
				// The time is stored only when a restart is scheduled, so the 60 s window counts
				// from the last restart, not the last crash; commit writes synchronously, before
				// the kill below.
				sp.edit()
						.putLong(CRASH_TIME, System.currentTimeMillis())
						.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (mCallback != null) {
			mCallback.finishAllActivitys();
		}
		// killProcess ends the process, so the lines after it may not run.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
		System.gc();// 显式调用系统GC
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void initial(Context context) {
		// The context is later needed for the toast, preferences, package lookup and log path, so
		// initial must run before any crash.
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		// Each time the handler is installed, logs dated more than five days ago are deleted.
		autoClear(5);
	}

	public void setLifecycleCallback(MyActivityLifecycleCallbacks callback) {
		mCallback = callback;
	}

	/**
	 * 自定义错误处理,收集错误信息并保存日志.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		try {
			// The crashing thread may be the main thread, so the toast gets its own thread with a
			// prepared Looper; Looper.loop keeps that thread alive so the toast can appear.
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					Toast.makeText(mContext,
							mContext.getString(R.string.crash_message), Toast.LENGTH_SHORT)
							.show();
					Looper.loop();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 收集设备参数信息
		collectDeviceInfo(mContext);

		// 保存日志文件
		return saveLogInfo(ex);
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 */
	private void collectDeviceInfo(Context ctx) {
		// 清空存储的信息
		infos.clear();

		try {
			PackageManager pm = ctx.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					// A missing version name or a failed lookup stores the string "null", so both
					// version keys are present after each call.
					String versionName = pi.versionName == null ? "null"
							: pi.versionName;
					String versionCode = pi.versionCode + "";
					infos.put(KEY_VERSION_NAME, versionName);
					infos.put(KEY_VERSION_CODE, versionCode);
				} else {
					infos.put(KEY_VERSION_NAME, "null");
					infos.put(KEY_VERSION_CODE, "null");
				}
			} else {
				infos.put(KEY_VERSION_NAME, "null");
				infos.put(KEY_VERSION_CODE, "null");
			}
		} catch (PackageManager.NameNotFoundException e) {
			infos.put(KEY_VERSION_NAME, "null");
			infos.put(KEY_VERSION_CODE, "null");
			e.printStackTrace();
		}

		// 获取设备相关参数
		for (Field field : Build.class.getDeclaredFields()) {

			// Every declared field of Build is read statically; a field that throws, for example
			// on toString of a null value, is skipped.
			try {
				field.setAccessible(true);
				infos.put(field.getName(), field.get(null).toString());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 保存错误信息到文件中
	 * 
	 * @param ex
	 * @return
	 */
	private boolean saveLogInfo(Throwable ex) {
		// The log body is one key=value line per collected entry, followed by the stack trace and
		// each nested cause.
		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\n");
		}

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		sb.append(writer.toString());
		try {
			long timestamp = System.currentTimeMillis();
			String time = sdf.format(new Date());
			// The file name is the formatted local time, a hyphen, the millisecond timestamp and
			// .log; autoClear reads the part before the first hyphen.
			String fileName = time + "-" + timestamp + LOG_SUFFIX;
			// When external storage isn't mounted, nothing is written, yet true is still returned
			// below, so the crash is treated as handled.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path = getGlobalPath();
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(new File(dir,
						fileName));
				fos.write(sb.toString().getBytes());
				fos.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 自动清除 N 天前的日志
	 * 
	 * @param autoClearDay
	 *            天
	 */
	public void autoClear(final int autoClearDay) {
		FileUtil.delete(getGlobalPath(), new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// A day count of zero or less sets the cutoff to now, so logs stamped before the
				// current second are accepted.
				int sinceDay = autoClearDay > 0 ? -autoClearDay : 0;
				Calendar calendar = Calendar.getInstance();
				// Calendar rolls a day below 1 back into the previous month, so subtracting 5 from
				// day 3 gives a date in the previous month.
				calendar.set(Calendar.DATE, calendar.get(Calendar.DATE)
						+ sinceDay);
				String sinceDate = sdf.format(calendar.getTime());
				int loc = filename.indexOf("-");
				// A name without a hyphen is always accepted for deletion.
				if (loc == -1) {
					return true;
				} else {
					String fileDate = filename.substring(0, loc);
					// Compares the fixed-width stamps as text: a name stamped before the cutoff, N
					// days before now, is accepted.
					if (fileDate.compareTo(sinceDate) < 0) {
						return true;
					} else {
						return false;
					}
				}
			}
		});
	}

	/**
	 * 获取 日志 路径
	 * 
	 * @return
	 */
	private String getGlobalPath() {
		// Logs are stored under external storage, in a folder named by the app_old_name string
		// resource, inside the log subfolder.
		return Environment.getExternalStorageDirectory().getPath()
				+ File.separator + mContext.getString(R.string.app_old_name)
				+ File.separator + LOG_PATH;
	}
}
