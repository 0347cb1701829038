/*
 * Base for server modules: builds the common query, sends it through a lazily created
 * NetworkConnection2 and turns the raw reply into error state plus a subclass callback. A subclass
 * sets method, calls addListener, builds parameters with fixParams and encodeParam(s), then calls
 * send. connectionListener gets the reply, trims it to the outermost braces, runs
 * resolveErrorCode, then calls onFinish, which subclasses end with sendMessage. errorCode,
 * errorMessage and result are shared instance state that each request and each validation failure
 * overwrite, and listeners are keyed by method name, so a newer registration under the same name
 * replaces the older one.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galdevia.android.secretary.tool.JSONUtils;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/** 模块抽象父类，提供网络通讯的基础功能 */
public abstract class Module2 {
	/**
	 * 用于不在意方法名时如何区分网络连接，一般来说只有一个网络请求时就是default
	 */
	protected final static String DEFAULT_NAME = "default";
	/** 通讯成功 */
	public final static int ERROR_CODE_SUCCESS = 0;
	/** 初始化 */
	protected final static int ERROR_CODE_INITIAL = -1;
	/** 取消 */
	protected final static int ERROR_CODE_CANCEL = -2;
	/** json为空 */
	protected final static int ERROR_CODE_JSON_EMPTY = 1;
	/** 没有json */
	protected final static int ERROR_CODE_NO_JSON = 1;
	/** 返回数据为空 */
	protected final static int ERROR_CODE_RESULT_EMPTY = 1;
	/** 参数为空 */
	protected final static int ERROR_CODE_PARAM_EMPTY = 2;
	/** 参数名为空 */
	protected final static int ERROR_CODE_PARAM_NAME_EMPTY = 2;
	/** 编码参数异常 */
	protected final static int ERROR_CODE_ENCODE_EXCEPTION = 2;
	/** 编码参数错误 */
	protected final static int ERROR_CODE_ENCODE_ERROR = 2;

	/**
	 * resolveErrorCode reads errno and errmsg from every reply; a missing errno counts as 0, which
	 * means success.
	 */
	protected final static String KEY_JSON_ERROR_NUMBER = "errno";
	protected final static String KEY_JSON_ERROR_MESSAGE = "errmsg";
	protected final static String KEY_JSON_PAGER = "pager";
	protected final static String KEY_JSON_LIST = "list";
	protected final static String ERROR_MESSAGE_WEB_EMPTY = "站点id不能为空。";
	protected final static String ERROR_MESSAGE_CATEGORY_EMPTY = "分类id不能为空。";

	protected final static String ERROR_MESSAGE_PARAM_NAME_EMPTY = "参数名称为空。";
	protected final static String ERROR_MESSAGE_ENCODE_ERROR = "编码参数时发生错误。";
	protected final static String ERROR_MESSAGE_ENCODE_EXCEPTION = "编码参数时发生异常。";
	protected final static String ERROR_MESSAGE_PARAM_EMPTY = "参数值为空。";

	protected final static String ERROR_MESSAGE_JSON_EMPTY = "生成的json对象为空。";
	protected final static String ERROR_MESSAGE_NO_JSON = "返回数据中没有json文本。";
	protected final static String ERROR_MESSAGE_RESULT_EMPTY = "返回数据为空。";
	protected final static String ERROR_MESSAGE_CANCEL = "你已经取消网络连接。";
	protected final static String ERROR_MESSAGE_INITIAL = "初始化";

	/**
	 * Default base address; send restores it whenever address is empty.
	 */
	protected final static String GENERAL_ADDRESS = "http://service.example/";

	/** 客户端名称 */
	protected final static String CLIENT_NAME = "adsec";
	/**
	 * Filled on first use by fixParams and cached after that.
	 */
	protected String deviceid;

	// 处理多个网络请求的监听对象
	private HashMap<String, ResultListener> listeners;
	// 用户id、用户名与密码
	protected String userId;
	/**
	 * Credentials are appended to every query; an empty one is still sent as a bare name=.
	 */
	protected String username;
	protected String password;

	// 之前网络请求的错误码
	protected int errorCode = ERROR_CODE_INITIAL;
	// 之前网络请求的错误返回的错误信息
	protected String errorMessage = ERROR_MESSAGE_INITIAL;
	// 之前网络请求的结果
	protected String result = "";
	// 模块名
	protected String moduleName = "";
	// 方法名
	protected String method = "";

	// 网络连接的地址
	protected String address = GENERAL_ADDRESS;
	// 主程序的上下文
	protected Context currentContext = null;
	// 传给连接对象的媒体id
	protected int mediaId = 0;
	// 连接对象
	private NetworkConnection2 connection = null;
	// 连接超时
	protected int connectionTimeout = NetworkConnection2.DEFAULT_TIMEOUT;
	// 读取超时
	protected int readTimeout = NetworkConnection2.DEFAULT_TIMEOUT;
	// 是否显示进度条
	protected boolean isShow = true;
	// 是否有声音
	protected boolean isPlay = true;

	/**
	 * 网络请求结果回调接口
	 */
	public interface ResultListener {
		/**
		 * 网络请求结束回调函数
		 * 
		 * @param errorCode
		 *            错误码 0表示成功
		 * @param errorMessage
		 *            错误字符串
		 */
		public void onFinish(int errorCode, String errorMessage);
	}

	/*********************** 用户信息的get/set方法 ***********************/
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/*********************** 结果信息的get方法 ***********************/
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getResult() {
		return result;
	}

	/**
	 * 设置连接超时的值
	 * 
	 * @param connectionTimeout
	 */
	public void setTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * 设置读取超时的值
	 * 
	 * @param readTimeout
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * 用于设置显示弹出框
	 * 
	 * @param isShow
	 */
	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * 用于设置有声音
	 * 
	 * @param isPlay
	 */
	public void setIsPlay(boolean isPlay) {
		this.isPlay = isPlay;
	}

	/**
	 * 发送网络请求结果回调
	 * 
	 * @param methodName
	 *            网络请求方法名称
	 */
	protected void sendMessage(String methodName) {
		// An empty name maps to DEFAULT_NAME, as in addListener, so both sides use the same key.
		if (TextUtils.isEmpty(methodName)) {
			methodName = DEFAULT_NAME;
		}
		if (listeners == null) {
			return;
		}
		// With no listener the result goes unreported, though errorCode and errorMessage stay
		// readable through the getters.
		if (listeners.get(methodName) == null) {
			return;
		}
		// 回调注册的监听函数
		listeners.get(methodName).onFinish(errorCode, errorMessage);
	}

	/**
	 * 添加方法名对应的监听函数，一般在发送网络请求之前调用
	 * 
	 * @param methodName
	 *            方法名
	 * @param listener
	 *            监听函数，没有时可传null
	 */
	protected void addListener(String methodName, final ResultListener listener) {
		// Null listeners are allowed; sendMessage then finds null and does nothing.
		if (listeners == null) {
			listeners = new HashMap<String, ResultListener>();
		}
		if (TextUtils.isEmpty(methodName)) {
			methodName = DEFAULT_NAME;
		}
		listeners.put(methodName, listener);
	}

	/**
	 * 网络请求结束后获取结果，之后通过此方法进行后续处理
	 * 
	 * @param methodName
	 *            网络请求方法名称
	 * @param result
	 *            网络请求结果
	 */
	protected abstract void onFinish(String methodName, String result);

	/**
	 * 解析返回结果中的errorCode和errorString
	 * 
	 * @param result
	 */
	protected void resolveErrorCode(String result) {
		// A reply that is not JSON sets code 1, and the old message is replaced.
		JSONObject jsonObject = JSONUtils.createJSONObject(result);
		if (jsonObject == null) {
			this.errorCode = ERROR_CODE_JSON_EMPTY;
			this.errorMessage = ERROR_MESSAGE_JSON_EMPTY;
			return;
		}
		// 获取错误码
		errorCode = JSONUtils.resolveInt(jsonObject, KEY_JSON_ERROR_NUMBER, 0);
		// 获取错误信息
		String error = JSONUtils.resolveString(jsonObject, KEY_JSON_ERROR_MESSAGE);
		// A missing or empty errmsg is replaced with a generic "unknown error" text, so
		// errorMessage is never null after parsing.
		errorMessage = error == null || error.isEmpty() ? "错误信息未知，服务器未返回错误信息。" : error;
	}

	/**
	 * 处理模块通讯中的参数问题
	 * 
	 * @return 组装好的参数字符串
	 */
	protected String fixParams() {
		// The device id is looked up once and cached; when no context is set or the lookup yields
		// nothing, "Android" is used.
		if (TextUtils.isEmpty(deviceid)) {
			if (currentContext != null) {
				this.deviceid = ToolUtil.getDeviceId(currentContext);
			}
			if (TextUtils.isEmpty(deviceid)) {
				deviceid = "Android";
			}
		}
		StringBuffer result = new StringBuffer("?c=" + moduleName + "&method=" + method + "&m=API&client=" + CLIENT_NAME + "&deviceid=" + deviceid);
		// With isSpecial true, missing credentials never abort here. Example: userId "7" and no
		// username give "...&uid=7&username=&password=...".
		result.append(encodeParam("uid", userId, true, "用户id不能为空"));
		result.append(encodeParam("username", username, true, "用户名不能为空"));
		result.append(encodeParam("password", password, true, "密码不能为空"));
		return result.toString();
	}

	/**
	 * 连接网络
	 * 
	 * @param params
	 *            参数字符串
	 * @param isPost
	 *            是否用post方法
	 */
	protected void send(String params, boolean isPost) {
		// 设置默认通讯地址
		if (TextUtils.isEmpty(address)) {
			address = GENERAL_ADDRESS;
		}
		// A single connection is reused, so every call sets all of its settings again rather than
		// relying on earlier values.
		if (connection == null) {
			connection = new NetworkConnection2();
		}
		connection.setAddress(address);
		connection.setContext(currentContext);
		connection.setMediaId(mediaId);
		connection.setConnectionTimeout(this.connectionTimeout);
		connection.setReadTimeout(this.readTimeout);
		connection.setFlag(isPost);
		connection.setShow(this.isShow);
		connection.setCancelListener(this.cancelListener);
		// method is passed as the request name; onResult and onCancel look up the listener by the
		// name they receive.
		connection.connect(method, params, connectionListener);
	}

	protected void send(String params, String body) {
		// 设置默认通讯地址
		if (TextUtils.isEmpty(address)) {
			address = GENERAL_ADDRESS;
		}
		// Adds the "?" so that address plus params forms a valid URL.
		if (!TextUtils.isEmpty(params) && !params.startsWith("?")) {
			params = "?" + params;
		}
		// address holds the query only for this call and is restored after it. Example: base "A"
		// and params "c=x" send to "A?c=x", then address is "A" again.
		String base = address;
		address = address + params;
		this.send(body, true);
		address = base;
	}

	protected void send(String params, File file) {
		// 设置默认通讯地址
		if (TextUtils.isEmpty(address)) {
			address = GENERAL_ADDRESS;
		}
		if (!TextUtils.isEmpty(params) && !params.startsWith("?")) {
			params = "?" + params;
		}
		// Builds the URL in a local, so address is never changed by uploads.
		String url = address + params;
		if (connection == null) {
			connection = new NetworkConnection2();
		}
		connection.setAddress(url);
		connection.setContext(currentContext);
		connection.setMediaId(mediaId);
		connection.setConnectionTimeout(this.connectionTimeout);
		connection.setReadTimeout(this.readTimeout);
		connection.setFlag(true);
		connection.setShow(this.isShow);
		connection.setCancelListener(this.cancelListener);
		connection.connect(method, file, connectionListener);
	}

	/**
	 * 网络请求回调处理
	 */
	private NetworkConnection2.NetworkConnectionListener connectionListener = new NetworkConnection2.NetworkConnectionListener() {
		@Override
		public void onResult(String name, String result) {
			// The raw reply is stored before trimming, so getResult returns the text as received.
			Module2.this.result = result;
			StringBuffer temp = new StringBuffer(result);
			Log.i("weathermethod", "获取结果 name:" + name);
			// If trimming fails, splitHead has already set the error, onFinish is skipped, and the
			// listener is told directly.
			if (splitHead(temp)) {
				Log.i("weathermethod", "去掉开头 name:" + name);
				// Parsed before onFinish so that subclasses can check errorCode first.
				resolveErrorCode(temp.toString());
				onFinish(name, temp.toString());
			} else {
				sendMessage(name);
			}
		}
	};

	/**
	 * 处理中断网络连接的接口
	 */
	private NetworkConnection2.CancelListener cancelListener = new NetworkConnection2.CancelListener() {
		@Override
		public void onCancel(String name) {
			// A cancelled request reaches the listener with code -2 and never reaches onFinish.
			errorCode = ERROR_CODE_CANCEL;
			errorMessage = ERROR_MESSAGE_CANCEL;
			sendMessage(name);
		}
	};

	/**
	 * 砍掉服务端返回数据的开头
	 * 
	 * @param temp
	 * @return
	 */
	private boolean splitHead(StringBuffer temp) {
		// 去头结尾，砍头
		if (TextUtils.isEmpty(temp)) {
			this.errorMessage = ERROR_MESSAGE_RESULT_EMPTY;
			this.errorCode = ERROR_CODE_RESULT_EMPTY;
			return false;
		}
		// Cuts everything outside the first "{" and the last "}". Example: abc{"a":1}xyz gives
		// head 3 and end 9, leaving {"a":1}; text such as "}{" is rejected because head is greater
		// than end.
		int head = temp.indexOf("{");
		int end = temp.lastIndexOf("}");
		if(head == -1||end  == -1||head>end){
			this.errorMessage = ERROR_MESSAGE_NO_JSON;
			this.errorCode = ERROR_CODE_NO_JSON;
			return false;
		}
		temp.delete(0, temp.indexOf("{"));
		temp.delete(temp.lastIndexOf("}") + 1, temp.length());
		return true;
	}

	/**
	 * 编码单个参数
	 * 
	 * @param paramName
	 *            参数名，不能为空
	 * @param paramValue
	 *            参数值，为空时只设置参数名
	 * @param isSpecial
	 *            是否不进行提示当为ture时不进行错误提示，也不发送错误回调，一般由接口内部使用需要自己检查返回值
	 * @param emptyMessage
	 *            参数值为空时的提示语
	 * @return isSpecial为true时总是返回数据；为false时有错误就返回空字符串并发出错误回调
	 */
	protected String encodeParam(String paramName, String paramValue,
			boolean isSpecial, String emptyMessage) {
		// An empty name yields "", and an error callback only when isSpecial is false.
		if (TextUtils.isEmpty(paramName)) {
			if (isSpecial) {
				return "";
			}
			this.errorCode = ERROR_CODE_PARAM_NAME_EMPTY;
			this.errorMessage = ERROR_MESSAGE_PARAM_NAME_EMPTY;
			this.sendMessage(method);
			return "";
		}
		// An empty optional value is sent as "&name="; an empty required value reports
		// emptyMessage and returns "".
		if (TextUtils.isEmpty(paramValue)) {
			// 当可选时提供空值
			if (isSpecial) {
				return "&" + paramName + "=";
			}
			this.errorCode = ERROR_CODE_PARAM_EMPTY;
			this.errorMessage = emptyMessage;
			this.sendMessage(method);
			return "";
		}
		String result = "";
		try {
			// URL-encodes the value as UTF-8; for example "a b" becomes "a+b".
			result = URLEncoder.encode(paramValue, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// An empty encoding result is reported as an encoding exception only for required
			// parameters.
			if (!isSpecial&&TextUtils.isEmpty(result)) {
				this.errorCode = ERROR_CODE_ENCODE_EXCEPTION;
				this.errorMessage = ERROR_MESSAGE_ENCODE_EXCEPTION;
				this.sendMessage(emptyMessage);
				return "";
			}
		}
		return "&" + paramName + "=" + result;
	}

	/**
	 * 编码数个参数，当某个参数有错误，就全盘放弃，直接返回
	 * 
	 * @param paramName
	 *            参数名
	 * @param paramValue
	 *            参数值
	 * @param isSpecial
	 *            是否不进行提示当为ture时不进行错误提示，也不发送错误回调，一般由接口内部使用需要自己检查返回值
	 * @param params
	 *            追加编码结果的缓冲
	 * @return 是否全部编码成功
	 */
	protected boolean encodeParams(String[] paramName, String[] paramValue,
			boolean isSpecial, StringBuffer params) {
		// All three shape checks set the same code and message, so callers cannot tell them apart.
		if (paramName == null || paramName.length == 0) {
			this.errorMessage = ERROR_MESSAGE_ENCODE_ERROR;
			this.errorCode = ERROR_CODE_ENCODE_ERROR;
			if (!isSpecial) {
				this.sendMessage(method);
			}
			return false;
		}
		if (paramValue == null || paramValue.length == 0) {
			this.errorMessage = ERROR_MESSAGE_ENCODE_ERROR;
			this.errorCode = ERROR_CODE_ENCODE_ERROR;
			if (!isSpecial) {
				this.sendMessage(method);
			}
			return false;
		}
		if (paramName.length != paramValue.length) {
			this.errorMessage = ERROR_MESSAGE_ENCODE_ERROR;
			this.errorCode = ERROR_CODE_ENCODE_ERROR;
			if (!isSpecial) {
				this.sendMessage(method);
			}
			return false;
		}
		if (params == null) {
			params = new StringBuffer();
		}
		// Stops at the first failed required value; entries before it are already appended to
		// params, so a caller should drop the buffer when this returns false.
		for (int i = 0; i < paramName.length; i++) {
			String temp = encodeParam(paramName[i], paramValue[i], isSpecial,
					paramName[i] + "参数值为空。");
			if (!isSpecial && TextUtils.isEmpty(temp)) {
				return false;
			}
			params.append(temp);
		}
		return true;
	}

	/**
	 * Requires a user id or a username, plus a password; each failure is reported to the listener
	 * of the current method.
	 */
	protected boolean checkUserInfo() {
		if (TextUtils.isEmpty(this.userId) && TextUtils.isEmpty(this.username)) {
			this.errorCode = ERROR_CODE_PARAM_EMPTY;
			this.errorMessage = "没有用户id货用户名，此模块需要先登录";
			this.sendMessage(method);
			return false;
		}
		if (TextUtils.isEmpty(this.password)) {
			this.errorCode = ERROR_CODE_PARAM_EMPTY;
			this.errorMessage = "没有用户密码,此模块需要先登录";
			this.sendMessage(method);
			return false;
		}
		return true;
	}
}
