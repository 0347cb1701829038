/*
 * Sends the massage statistics requests to the general server address and keeps the parsed replies
 * for callers to read. Each public request method first resets the result field it fills, then
 * runs prepare to store the context and method name, register the listener and check the user
 * info. It then builds the query from fixParams plus its own parameters and calls send. When a
 * reply arrives, onFinish picks the parser by method name and stores the lists or counter before
 * sendMessage is called for that method.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按摩统计模块。所有请求都是 GET 通用地址?c=Anmo&method=方法名&m=API&client=adsec&deviceid=..
 * &uid=..&username=..&password=..，再加各方法的参数；回复都带 errno（0为成功）和 errmsg（提示语，
 * 成功时也会显示给用户）。
 * <pre>
 * showCounter   参数 filter（today、yesterday、thisweek、lastweek、thismonth、lastmonth、thisyear、
 *               lastyear、all，自定义时间段时为空）、startdate、enddate（自定义时为 yyyy.MM.dd）
 *               回复 counter:{title,income,servicenumber,servicetime}
 *                    list:[{id,name,price,usetime,createtime,income,servicenumber,servicetime}]
 * projectList   无参数          回复 list:[{id,name,price,usetime,createtime}]
 * addProject    参数 name、price、usetime
 * editProject   参数 id、name、price、usetime
 * deleteProject 参数 id
 * addRecord     参数 projectid、createtime（yyyy-MM-dd HH:mm:ss）
 * records       参数 projectid      回复 list:[{id,createtime}]
 * days          无参数          回复 list:[{day,income,servicenumber,servicetime}]
 * </pre>
 */
public class Anmo extends Module2 {

	/**
	 * Reply field names; resolveCounter stores the counter values under these same strings, and
	 * resolveList passes them to JSONUtils.resolveList.
	 */
	public final static String KEY_ID = "id";
	public final static String KEY_NAME = "name";
	public final static String KEY_PRICE = "price";
	public final static String KEY_USETIME = "usetime";
	public final static String KEY_CREATETIME = "createtime";
	public final static String KEY_INCOME = "income";
	public final static String KEY_SERVICENUMBER = "servicenumber";
	public final static String KEY_SERVICETIME = "servicetime";
	public final static String KEY_TITLE = "title";
	public final static String KEY_DAY = "day";

	// 服务器请求用的方法名
	private final static String METHOD_SHOW_COUNTER = "showCounter";
	private final static String METHOD_PROJECT_LIST = "projectList";
	private final static String METHOD_ADD_PROJECT = "addProject";
	private final static String METHOD_EDIT_PROJECT = "editProject";
	private final static String METHOD_DELETE_PROJECT = "deleteProject";
	private final static String METHOD_ADD_RECORD = "addRecord";
	private final static String METHOD_RECORDS = "records";
	private final static String METHOD_DAYS = "days";

	private final static String MODULE_NAME = "Anmo";

	private final static String KEY_LIST = "list";
	private final static String KEY_COUNTER = "counter";

	// 调用者用的变量
	private ArrayList<HashMap<String, String>> projectList;
	private HashMap<String, String> counter;
	private ArrayList<HashMap<String, String>> recordList;
	private ArrayList<HashMap<String, String>> dayList;

	/**
	 * The public constructor chains here, so every instance has the module name and the general
	 * address before its first request.
	 */
	private Anmo() {
		super();
		moduleName = MODULE_NAME;
		address = GENERAL_ADDRESS;
	}

	/**
	 * 指定身份信息，发送请求时会自动填入
	 * @param username 用户名
	 * @param userId 用户id
	 * @param password 密码
	 */
	public Anmo(String username, String userId, String password) {
		this();
		this.username = username;
		this.userId = userId;
		this.password = password;
	}

	/**
	 * 统计数字和各项目的统计
	 * @param filter 时间段，自定义时为空
	 * @param startDate 自定义的开始日期
	 * @param endDate 自定义的结束日期
	 */
	public void showCounter(Context context, String filter, String startDate,
			String endDate, ResultListener listener) {
		// Both fields are cleared before the user check, so a rejected request leaves them empty
		// rather than holding an older result.
		projectList = new ArrayList<HashMap<String, String>>();
		counter = new HashMap<String, String>();
		if (!prepare(context, METHOD_SHOW_COUNTER, listener)) {
			return;
		}
		// The three values are encoded with true and an empty message and appended without
		// checking the result, unlike the required ids in deleteProject and records.
		StringBuffer params = new StringBuffer(fixParams());
		params.append(encodeParam("filter", filter, true, ""));
		params.append(encodeParam("startdate", startDate, true, ""));
		params.append(encodeParam("enddate", endDate, true, ""));
		send(params.toString(), false);
	}

	/**
	 * 项目列表
	 */
	public void projectList(Context context, ResultListener listener) {
		projectList = new ArrayList<HashMap<String, String>>();
		if (!prepare(context, METHOD_PROJECT_LIST, listener)) {
			return;
		}
		send(fixParams(), false);
	}

	/**
	 * 添加项目
	 */
	public void addProject(Context context, String name, String price,
			String usetime, ResultListener listener) {
		if (!prepare(context, METHOD_ADD_PROJECT, listener)) {
			return;
		}
		StringBuffer params = new StringBuffer(fixParams());
		// When encodeParams returns false, the request stops here and nothing is sent.
		if (!encodeParams(new String[] { "name", "price", "usetime" },
				new String[] { name, price, usetime }, false, params)) {
			return;
		}
		send(params.toString(), false);
	}

	/**
	 * 修改项目
	 */
	public void editProject(Context context, String id, String name,
			String price, String usetime, ResultListener listener) {
		if (!prepare(context, METHOD_EDIT_PROJECT, listener)) {
			return;
		}
		StringBuffer params = new StringBuffer(fixParams());
		if (!encodeParams(new String[] { "id", "name", "price", "usetime" },
				new String[] { id, name, price, usetime }, false, params)) {
			return;
		}
		send(params.toString(), false);
	}

	/**
	 * 删除项目
	 */
	public void deleteProject(Context context, String id, ResultListener listener) {
		if (!prepare(context, METHOD_DELETE_PROJECT, listener)) {
			return;
		}
		// An empty string back from encodeParam is treated as a rejected id, and nothing is sent.
		String temp = encodeParam("id", id, false, "项目id不能为空。");
		if (TextUtils.isEmpty(temp)) {
			return;
		}
		send(fixParams() + temp, false);
	}

	/**
	 * 添加一次服务记录
	 * @param projectId 项目id
	 * @param createTime 服务时间
	 */
	public void addRecord(Context context, String projectId, Date createTime,
			ResultListener listener) {
		if (!prepare(context, METHOD_ADD_RECORD, listener)) {
			return;
		}
		// A null createTime leaves time empty, and it is handed to encodeParams like any other
		// value; otherwise the date uses the yyyy-MM-dd HH:mm:ss form and the device's default
		// locale.
		String time = "";
		if (createTime != null) {
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
					.format(createTime);
		}
		StringBuffer params = new StringBuffer(fixParams());
		if (!encodeParams(new String[] { "projectid", "createtime" },
				new String[] { projectId, time }, false, params)) {
			return;
		}
		send(params.toString(), false);
	}

	/**
	 * 某个项目的服务记录
	 * @param projectId 项目id
	 */
	public void records(Context context, String projectId, ResultListener listener) {
		recordList = new ArrayList<HashMap<String, String>>();
		if (!prepare(context, METHOD_RECORDS, listener)) {
			return;
		}
		String temp = encodeParam("projectid", projectId, false, "项目id不能为空。");
		if (TextUtils.isEmpty(temp)) {
			return;
		}
		send(fixParams() + temp, false);
	}

	/**
	 * 按天统计
	 */
	public void days(Context context, ResultListener listener) {
		dayList = new ArrayList<HashMap<String, String>>();
		if (!prepare(context, METHOD_DAYS, listener)) {
			return;
		}
		send(fixParams(), false);
	}

	// 设置方法名和监听，检查用户信息
	private boolean prepare(Context context, String methodName, ResultListener listener) {
		currentContext = context;
		method = methodName;
		addListener(method, listener);
		// Returns false when checkUserInfo fails, and every caller then returns before building
		// parameters or sending.
		return checkUserInfo();
	}

	@Override
	protected void onFinish(String name, String result) {
		if (TextUtils.equals(name, METHOD_SHOW_COUNTER)) {
			projectList = resolveList(result, new String[] { KEY_ID, KEY_NAME,
					KEY_PRICE, KEY_USETIME, KEY_CREATETIME, KEY_INCOME,
					KEY_SERVICENUMBER, KEY_SERVICETIME });
			counter = resolveCounter(result);
		} else if (TextUtils.equals(name, METHOD_PROJECT_LIST)) {
			projectList = resolveList(result, new String[] { KEY_ID, KEY_NAME,
					KEY_PRICE, KEY_USETIME, KEY_CREATETIME });
		} else if (TextUtils.equals(name, METHOD_RECORDS)) {
			recordList = resolveList(result, new String[] { KEY_ID, KEY_CREATETIME });
		} else if (TextUtils.equals(name, METHOD_DAYS)) {
			dayList = resolveList(result, new String[] { KEY_DAY, KEY_INCOME,
					KEY_SERVICENUMBER, KEY_SERVICETIME });
		}
		sendMessage(name);
	}

	/**
	 * Returns an empty list, never null, when errorCode is not success, when the reply has no list
	 * array, or when JSONUtils.resolveList returns null.
	 */
	private ArrayList<HashMap<String, String>> resolveList(String result, String[] keys) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		if (errorCode != ERROR_CODE_SUCCESS) {
			return list;
		}
		JSONObject root = JSONUtils.createJSONObject(result);
		JSONArray jsonArray = JSONUtils.resolveJSONArray(root, KEY_LIST);
		if (jsonArray == null) {
			return list;
		}
		// Each wanted key is paired with itself before being handed to JSONUtils.resolveList; for
		// example, days asks only for day, income, servicenumber and servicetime.
		HashMap<String, String> map = new HashMap<String, String>();
		for (String key : keys) {
			map.put(key, key);
		}
		list = JSONUtils.resolveList(jsonArray, map);
		return list == null ? new ArrayList<HashMap<String, String>>() : list;
	}

	private HashMap<String, String> resolveCounter(String result) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (errorCode != ERROR_CODE_SUCCESS) {
			return map;
		}
		JSONObject counterObject = JSONUtils.resolveJSONObject(
				JSONUtils.createJSONObject(result), KEY_COUNTER);
		if (counterObject == null) {
			return map;
		}
		for (String key : new String[] { KEY_TITLE, KEY_INCOME,
				KEY_SERVICENUMBER, KEY_SERVICETIME }) {
			// Every key is put even when the field is absent from the reply, holding whatever
			// JSONUtils.resolveString returns for it.
			map.put(key, JSONUtils.resolveString(counterObject, key));
		}
		return map;
	}

	/**
	 * The getters return the stored collections themselves, not copies, and return null until the
	 * matching request has been started once.
	 */
	public ArrayList<HashMap<String, String>> getProjectList() {
		return projectList;
	}

	public HashMap<String, String> getCounter() {
		return counter;
	}

	public ArrayList<HashMap<String, String>> getRecordList() {
		return recordList;
	}

	public ArrayList<HashMap<String, String>> getDayList() {
		return dayList;
	}
}
