/*
 * Wraps the server's private-message API: check for new messages, send, delete, list conversations
 * and view one conversation. Each request method stores the context, sets the shared method name,
 * registers the listener under that name, builds a query from fixParams plus its own encoded
 * arguments and hands it to Module2's send. When a reply arrives, Module2 trims it to its JSON
 * body and calls onFinish. onFinish parses it by method name into isNew, messageList or viewList
 * before the listener fires, so callers should read those getters inside the callback. A
 * validation failure reports through the same listener and returns before any network call.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the parsed result of the latest check, list and view replies in separate fields, so a list
 * reply does not overwrite view data and the reverse.
 */
public class Message extends Module2 {
	/**
	 * Keys of the per-message maps from getMessageList and getViewList; KEY_NOW_PAGE and
	 * KEY_TOTAL_PAGE are copied into every map from the reply's pageInfo object.
	 */
	public final static String KEY_MESSAGE_ID = "pmid";
	public final static String KEY_UID = "touid";
	public final static String KEY_USERNAME = "tousername";
	public final static String KEY_SENDER_ID = "msgfromid";
	public final static String KEY_SENDER_NAME = "msgfrom";
	public final static String KEY_RECEIVER_ID = "msgtoid";
	public final static String KEY_SUBJECT = "subject";
	public final static String KEY_MESSAGE = "message";
	public final static String KEY_NUMBER = "pmnum";
	public final static String KEY_DATE = "dateline";
	public final static String KEY_TOTAL_PAGE = "totalPage";
	public final static String KEY_NOW_PAGE = "nowPage";

	// 服务器请求用的参数名和方法名
	// 检查新短讯
	private final static String METHOD_CHECK = "msg_check";
	// 发送短信
	private final static String METHOD_SEND = "msg_add";
	// 获取短信列表
	private final static String METHOD_LIST = "msg_list";
	// 获取短信内容
	private final static String METHOD_VIEW = "msg_view";
	// 删除短信
	private final static String METHOD_DELETE = "msg_del";

	// 通讯用的参数名
	private final static String PARAM_PASSWORD = "password";
	/**
	 * PARAM_UID and PARAM_USERNAME hold the same strings as KEY_UID and KEY_USERNAME, so list maps
	 * carry the other party as "touid" and "tousername".
	 */
	private final static String PARAM_USERID = "uid";
	private final static String PARAM_USERNAME = "tousername";
	private final static String PARAM_UID = "touid";
	private final static String PARAM_SUBJECT = "subject";
	private final static String PARAM_MESSAGE = "message";

	private final static String PARAM_PAGE = "page";

	private static final String MODULE_NAME = "message";

	private final static String KEY_NEW = "new";
	private final static String KEY_LIST = "list";
	private final static String KEY_PAGE_INFO = "pageInfo";

	// 调用者用的变量
	private boolean isNew;
	private ArrayList<HashMap<String, String>> messageList;
	private ArrayList<HashMap<String, String>> viewList;
	private String toUid;
	private String toUsername;

	// 错误信息
	private final static String ERROR_MESSAGE_UID_ERROR = "用户id不能为空。";
	private final static String ERROR_MESSAGE_USERINFO_ERROR = "用户id和用户名至少提供一个。";

	/**
	 * moduleName becomes the c= value of every query that fixParams builds.
	 */
	public Message() {
		super();
		moduleName = MODULE_NAME;
	}

	/**
	 * mediaId is handed to the connection on every send.
	 */
	public Message(Context context, int mediaId) {
		this();
		this.currentContext = context;
		this.mediaId = mediaId;
	}

	/**
	 * 检查短讯是否有新短讯。
	 */
	public void check(Context context, ResultListener listener) {
		// Reset first so a failed or unparseable check reports false rather than the previous
		// result.
		isNew = false;
		this.currentContext = context;
		method = METHOD_CHECK;
		addListener(method, listener);
		// A check sends only the common parameters, with no extra arguments.
		String params = this.fixParams();
		super.send(params, false);
	}

	/**
	 * 发送短讯。
	 */
	public void sendMSG(Context context, String uid, String username,
			String subject, String message, ResultListener listener) {
		this.currentContext = context;
		method = METHOD_SEND;
		addListener(method, listener);

		// The receiver is named by uid or by username; uid wins when both are given. With
		// isSpecial false, encodeParam has already reported an empty result to the listener, so
		// the method only returns.
		StringBuffer params = new StringBuffer(fixParams());
		if (!TextUtils.isEmpty(uid)) {
			String temp = this.encodeParam("touid", uid, false,
					ERROR_MESSAGE_USERINFO_ERROR);
			if (TextUtils.isEmpty(temp)) {
				return;
			}
			params.append(temp);
		} else {
			// Neither uid nor username was given: the error is reported directly with code 2, and
			// nothing is sent.
			if (TextUtils.isEmpty(username)) {
				errorCode = ERROR_CODE_PARAM_EMPTY;
				errorMessage = ERROR_MESSAGE_USERINFO_ERROR;
				super.sendMessage(method);
				return;
			}
			String temp = this.encodeParam("tousername", username, false,
					ERROR_MESSAGE_USERINFO_ERROR);
			if (TextUtils.isEmpty(temp)) {
				return;
			}
			params.append(temp);
		}

		// The message body is required; on an empty value encodeParams reports the error and
		// returns false.
		if (!this.encodeParams(new String[] { "message" },
				new String[] { message }, false, params)) {
			return;
		}

		// The subject is optional; with isSpecial true, encodeParam never fires an error callback.
		if (!TextUtils.isEmpty(subject)) {
			params.append(this.encodeParam("subject", subject, true, ""));
		}
		// Uses the POST overload: the common parameters go on the URL, and params, which also
		// begins with the common parameters, becomes the request body.
		super.send(super.fixParams(), params.toString());
	}

	/**
	 * 删除短讯。
	 */
	public void delete(Context context, String uid, ResultListener listener) {
		this.currentContext = context;
		method = METHOD_DELETE;
		addListener(method, listener);
		StringBuffer params = new StringBuffer(fixParams());
		// The uid is sent as touid; an empty uid reports ERROR_MESSAGE_UID_ERROR and aborts the
		// delete.
		String temp = this.encodeParam(PARAM_UID, uid, false, ERROR_MESSAGE_UID_ERROR);
		if (TextUtils.isEmpty(temp)) {
			return;
		}
		params.append(temp);
		super.send(params.toString(), false);
	}

	/**
	 * 获取短讯列表。
	 */
	public void list(Context context, String page, ResultListener listener) {
		this.currentContext = context;
		method = METHOD_LIST;
		addListener(method, listener);
		StringBuffer params = new StringBuffer(fixParams());
		// When page is blank it is left out, and the server picks the page.
		if (!TextUtils.isEmpty(page)) {
			params.append(this.encodeParam(Message.PARAM_PAGE, page, true, ""));
		}
		super.send(params.toString(), false);
	}

	/**
	 * 获取和某一个用户的短讯内容列表。
	 */
	public void view(Context context, String uid, String page,
			ResultListener listener) {
		this.currentContext = context;
		method = METHOD_VIEW;
		addListener(method, listener);
		StringBuffer params = new StringBuffer(fixParams());
		// The same touid rule as delete: an empty uid aborts before sending.
		String temp = this.encodeParam(PARAM_UID, uid, false, ERROR_MESSAGE_UID_ERROR);
		if (TextUtils.isEmpty(temp)) {
			return;
		}
		params.append(temp);
		if (!TextUtils.isEmpty(page)) {
			params.append(this.encodeParam(Message.PARAM_PAGE, page, true, ""));
		}
		super.send(params.toString(), false);
	}

	@Override
	protected void onFinish(String name, String result) {
		// Dispatches on the name the connection returns. Replies to send and delete are not
		// parsed, so the listener sees only the errorCode that Module2 already resolved.
		if (TextUtils.equals(name, METHOD_CHECK)) {
			isNew = resolveCheck(name, result);
		} else if (TextUtils.equals(name, METHOD_LIST)) {
			messageList = resolveList(name, result);
		} else if (TextUtils.equals(name, METHOD_VIEW)) {
			viewList = resolveList(name, result);
		}
		super.sendMessage(name);
	}

	/**
	 * Returns an empty list, never null, when errno is not 0, when the reply is not JSON or when
	 * it has no "list" array. JSONUtils.resolveList receives a map in which each wanted field name
	 * is mapped to itself.
	 */
	private ArrayList<HashMap<String, String>> resolveList(String name,
			String result) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		this.resolveErrorCode(result);
		if (errorCode != ERROR_CODE_SUCCESS) {
			return list;
		}
		JSONObject root = JSONUtils.createJSONObject(result);
		if (root == null) {
			return list;
		}
		JSONArray jsonArray = JSONUtils.resolveJSONArray(root, KEY_LIST);
		if (jsonArray == null) {
			return list;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		// For any name other than list or view the map stays empty, and so does the result.
		if (TextUtils.equals(name, Message.METHOD_LIST)) {
			map.put(PARAM_UID, PARAM_UID);
			map.put(PARAM_USERNAME, PARAM_USERNAME);
			map.put(KEY_NUMBER, KEY_NUMBER);
			map.put(KEY_SUBJECT, KEY_SUBJECT);
			map.put(KEY_MESSAGE, KEY_MESSAGE);
			map.put(KEY_DATE, KEY_DATE);
			list = JSONUtils.resolveList(jsonArray, map);
		} else if (TextUtils.equals(name, METHOD_VIEW)) {
			map.put(KEY_MESSAGE_ID, KEY_MESSAGE_ID);
			map.put(KEY_SUBJECT, KEY_SUBJECT);
			map.put(KEY_MESSAGE, KEY_MESSAGE);
			map.put(KEY_SENDER_ID, KEY_SENDER_ID);
			map.put(KEY_SENDER_NAME, KEY_SENDER_NAME);
			map.put(KEY_RECEIVER_ID, KEY_RECEIVER_ID);
			map.put(KEY_DATE, KEY_DATE);
			list = JSONUtils.resolveList(jsonArray, map);
		}

		// If pageInfo is missing, every map gets empty page strings. Example: pageInfo
		// {"nowPage":"2","totalPage":"5"} puts nowPage=2 and totalPage=5 into each message map.
		JSONObject pageInfo = JSONUtils.resolveJSONObject(root, KEY_PAGE_INFO);
		String nowPage = "";
		String totalPage = "";
		if (pageInfo != null) {
			nowPage = JSONUtils.resolveString(pageInfo, KEY_NOW_PAGE);
			totalPage = JSONUtils.resolveString(pageInfo, KEY_TOTAL_PAGE);
		}
		for (HashMap<String, String> hashMap : list) {
			hashMap.put(KEY_NOW_PAGE, nowPage);
			hashMap.put(KEY_TOTAL_PAGE, totalPage);
		}

		return list;
	}

	/**
	 * Returns true only when errno is 0 and "new" parses as true; Boolean.valueOf ignores case and
	 * yields false for anything else, such as "1".
	 */
	private boolean resolveCheck(String name, String result) {
		this.resolveErrorCode(result);
		if (errorCode != ERROR_CODE_SUCCESS) {
			return false;
		}
		JSONObject root = JSONUtils.createJSONObject(result);
		if (root == null) {
			// Unlike resolveList, an unparseable reply is marked here with code 1 and the no-JSON
			// message.
			super.errorCode = ERROR_CODE_NO_JSON;
			super.errorMessage = ERROR_MESSAGE_NO_JSON;
			return false;
		}
		String temp = JSONUtils.resolveString(root, KEY_NEW);
		if (temp == null || temp.equals("")) {
			return false;
		}
		try {
			return Boolean.valueOf(temp);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Meaningful only after a check reply has arrived; it stays false until then.
	 */
	public boolean isNew() {
		return isNew;
	}

	/**
	 * Null until the first list reply has been parsed.
	 */
	public ArrayList<HashMap<String, String>> getMessageList() {
		return messageList;
	}

	public ArrayList<HashMap<String, String>> getViewList() {
		return viewList;
	}

	/**
	 * 用于保存待发短信的用户id。
	 */
	public String getToUid() {
		return toUid;
	}

	public void setToUid(String toUid) {
		this.toUid = toUid;
	}

	/**
	 * 用于保存待发短信的用户名。
	 */
	public String getToUsername() {
		return toUsername;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

	/**
	 * Passes through to Module2; the password is sent with every request by fixParams.
	 */
	public String getPassword() {
		return super.getPassword();
	}

	public void setPassword(String password) {
		super.setPassword(password);
	}
}
