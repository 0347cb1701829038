/*
 * Requests survey data through Module2's request methods. newSurvey and detail set the method
 * name, pass the listener to addListener and send the parameters; onFinish receives the reply for
 * that method and notifies through sendMessage. Only the new-survey reply is parsed, into a string
 * array kept for getSurveyList. Static helpers check SharedPreferences for whether a survey ID was
 * saved on the current day.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class Survey extends Module2 {
	/**
	 * Saved dates use this pattern, so they parse to midnight local time.
	 */
	private static final String DATE_FORMAT_STRING = "yyyy-MM-dd";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_DESCRIPTION = "desc";
	private static final String KEY_START = "startdate";
	private static final String KEY_END = "enddate";
	private static final String KEY_LOWER_NUMBER = "lowerlimit";
	private static final String KEY_OPTION = "upperlimit";
	private static final String KEY_PUBLIC = "pubtime";
	private static final String KEY_ENTRY_PASSWORD = "enterpwd";
	private static final String KEY_ONLY = "iponly";
	private static final String KEY_QUESTION_ID = "qid";
	private static final String KEY_QUESTION_INFO = "qinfo";
	private static final String KEY_QUESTION = "question";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ANSWER = "answer";
	private static final String KEY_OTHER = "otherput";
	private static final String KEY_SURVEY_ID = "sid";
	/**
	 * Preference holding the saved survey IDs as one comma-separated string.
	 */
	private static final String KEY_SAVED_ID = "key_survey_id";
	private static final String KEY_SAVED_DATE = "survey_saved_date";
	private static final String METHOD_LIST = "getquestion";
	private static final String METHOD_NEW = "getqid";
	private static final String METHOD_SUBMIT = "submit";
	// 调查列表项
	private String[] surveyArray;
	// 最新每项调查内容信息
	private HashMap<String,String> surveyInfo;
	private Survey(){
		moduleName = "Survey";
	}
	private Survey(Context context,int type){
		this();
		currentContext = context;
		mediaId = type;
	}
	public Survey(String username,String userId,String password){
		this();
		this.username = username;
		this.userId = userId;
		this.password = password;
	}
	/**
	 * True only when the saved date is today and id equals one entry of the comma-separated list
	 * exactly; e.g. a saved "3,7" matches "7" but not "77". Null arguments give false.
	 */
	public static boolean checkSavedSurveyId(SharedPreferences preferences, String id) {
		if (preferences != null && id != null) {
			if(!Survey.checkSavedDate(preferences)){
				return false;
			}
			String savedIds = preferences.getString(KEY_SAVED_ID, "");
			String[] ids = savedIds.split(",");
			for (String s : ids) {
				if (TextUtils.equals(id, s)) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * The saved date parses to midnight, so the number of elapsed whole days is 0 for any time on
	 * that same day and 1 from the next midnight on. A missing or unparsable date, or one in the
	 * future, gives false.
	 */
	private static boolean checkSavedDate(SharedPreferences preferences) {
		if (preferences == null) {
			return false;
		}
		String lastSavedDate = preferences.getString(Survey.KEY_SAVED_DATE, "");
		SimpleDateFormat dateFormat = new SimpleDateFormat(Survey.DATE_FORMAT_STRING);
		Date savedDate;
		try {
			savedDate = dateFormat.parse(lastSavedDate);
		} catch (Exception e) {
			return false;
		}
		Date currentDate = new Date();
		if ((currentDate.getTime() - savedDate.getTime()) < 0) {
			return false;
		}
		long day = (currentDate.getTime() - savedDate.getTime()) / (24 * 60 * 60 * 1000);
		if (day == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the new-survey reply is parsed; the listeners for every method are notified after the
	 * switch.
	 */
	@Override
	public void onFinish(String method, String result) {
		switch (method) {
			case METHOD_LIST:
				break;
			case METHOD_NEW:
				surveyArray = resolveSurveryArray(result);
				break;
			case METHOD_SUBMIT:
				break;
		}
		sendMessage(method);
	}

	public String[] getSurveyList(){
		return surveyArray;
	}

	public HashMap<String, String> getSurveyInfo() {
		return surveyInfo;
	}

	/**
	 * Clears the previous list first, so getSurveyList returns null until this reply arrives.
	 */
	public void newSurvey(Context context,ResultListener listener){
		surveyArray = null;
		currentContext = context;
		method = METHOD_NEW;
		addListener(method,listener);
		String params = fixParams();
		send(params,false);
	}
	/**
	 * Adds the qid parameter to the common parameters built by fixParams.
	 */
	public void detail(Context context,String qid,ResultListener listener){
		currentContext = context;
		method = METHOD_LIST;
		addListener(method,listener);
		String params = fixParams() +"&"+ KEY_QUESTION_ID + "=" + qid;
		send(params,false);
	}
	/**
	 * Returns null for unparsable or empty JSON; otherwise it returns one string per array
	 * element, in order.
	 */
	private String[] resolveSurveryArray(String jsonData){
		JSONArray jsonArray = JSONUtils.createJSONArray(jsonData);
		if(jsonArray == null){
			return null;
		}
		if(jsonArray.length() == 0){
			return null;
		}
		String[] surveyArray = new String[jsonArray.length()];
		for(int i = 0 ;i<jsonArray.length();i++ ){
			surveyArray[i] = JSONUtils.resolveString(jsonArray,i);
		}
		return surveyArray;
	}
}
