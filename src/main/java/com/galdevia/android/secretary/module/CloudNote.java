/*
 * Sends note requests (list, add, edit, move, delete) to a remote note service through Module2
 * helpers and turns the list reply into string maps. Each public action stores the context and
 * method name, registers the listener under that name, checks user info, and sends fixParams plus
 * encoded parameters. Only the list reply is parsed, in onFinish, where response keys are renamed
 * and Unix-second times are formatted; every reply then goes to sendMessage. Most actions clear
 * the text or keyword they used, so those fields must be set again before the next request.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudNote extends Module2 {

	/**
	 * Method names that are sent with each request and used as listener keys in onFinish.
	 */
	private final static String ALL_list = "all_list";// 获得所有笔记
	private final static String ADD_NOTE = "note_add";// 添加笔记
	private final static String DELETE = "delete";// 删除记事
	private final static String EDIT_NOTE = "note_edit";// 编辑笔记
	private final static String MOVING = "moving";// 移动
	private final static String FILE_LIST = "fileList";
	
	/**
	 * Map keys that callers read from the entries of getCloudList.
	 */
	public final static String KEY_ID = "id";
	public final static String KEY_TIME = "time";
	public final static String KEY_TEXT = "text";

	/** 记事内容 */
	private String text;
	/** 记事id */
	private String noteId;
	/** 搜索关键字 */
	private String keyword;
	/** 云笔记列表 */
	private ArrayList<HashMap<String, String>> cloudList;

	/**
	 * All string fields start empty; cloudList stays null until list() is first called.
	 */
	private CloudNote() {
		this.username = "";
		this.userId = "";
		this.password = "";
		this.text = "";
		this.noteId = "";
		this.address = "http://api.example/";
		this.keyword = "";
		this.moduleName = "CloudNotes";
	}

	private CloudNote(Context context, int mediaId) {
		this();
		this.currentContext = context;
		this.mediaId = mediaId;
	}
	
	public CloudNote(String username, String userid, String key){
		this();
		this.username = username;
		this.userId = userid;
		this.password = key;
	}
	
	public void setNoteId(String noteId){
		this.noteId = noteId;
	}
	
	public void setText(String text){
		this.text = text;
	}
	
	public void setKeyword(String keyword){
		this.keyword = keyword;
	}

	@Override
	public void onFinish(String methodName, String jsonText) {
		if (methodName.equals(ALL_list)) {
			// Replaces the list created by list() with the parsed one, which is empty on any
			// error.
			this.cloudList = this.resolveJSON(methodName, jsonText);
		}
		this.sendMessage(methodName);
	}
	
	/**
	 * Returns null until list() has been called at least once.
	 */
	public ArrayList<HashMap<String, String>> getCloudList(){
		return this.cloudList;
	}
	
	/**
	 * 列出云笔记
	 * @param context
	 * @param listener
	 */
	public void list(Context context, ResultListener listener){
		// The list is reset before the user check, so a failed check still leaves a non-null empty
		// list.
		this.cloudList = new ArrayList<HashMap<String, String>>();
		this.currentContext = context;
		this.method = ALL_list;
		this.addListener(this.method, listener);
		// If checkUserInfo fails, the call ends without sending.
		if(!this.checkUserInfo()){
			return;
		}
		String parameter = this.fixParams();
		String value = this.encodeParam("kw", this.keyword, true, "搜索关键词不能为空");
		this.keyword = "";
		if(TextUtils.isEmpty(value)){
			return;
		}
		// send receives both the fixed parameters and the full parameter string with the keyword
		// appended.
		this.send(parameter, parameter+value);
	}

	/**
	 * 增加便签
	 * @param context
	 * @param listener
	 */
	public void add(Context context, ResultListener listener){
		this.currentContext = context;
		this.method = ADD_NOTE;
		this.addListener(this.method, listener);
		//检查用户信息
		if(!this.checkUserInfo()){ return; }
		String parameter = this.fixParams();
		String value = this.encodeParam("content", this.text, false, "内容不能为空");
		this.text = "";
		if(TextUtils.isEmpty(value)){
			return;
		}
		this.send(parameter, parameter+value);
	}
	
	/**
	 * 移动云笔记
	 * @param context
	 * @param listener
	 */
	public void move(Context context, ResultListener listener){
		this.currentContext = context;
		this.method = MOVING;
		this.addListener(this.method, listener);
		// 检查用户信息
		if(!this.checkUserInfo()){
			return;
		}
		// Move sends only the fixed parameters; no note id or target is added here.
		this.send(this.fixParams(), false);
	}
	
	/**
	 * 编辑记事
	 * @param context
	 * @param listener
	 */
	public void edit(Context context, ResultListener listener){
		this.currentContext = context;
		this.method = EDIT_NOTE;
		this.addListener(this.method, listener);
		if(!this.checkUserInfo()){
			return;
		}
		String parameter = this.fixParams();
		// The id is checked before the content; an empty id stops the call before the content is
		// encoded, so text stays set.
		String value = this.encodeParam("id", this.noteId, false, "记事id不能为空");
		this.noteId = "";
		if(TextUtils.isEmpty(value)){
			return;
		}
		// path accumulates both encoded values, so the request carries the id followed by the
		// content.
		String path = parameter+value;
		value = this.encodeParam("content", this.text, false, "内容不能为空");
		this.text = "";
		if(TextUtils.isEmpty(value)){
			return;
		}
		this.send(parameter, path+value);
	}
	
	/**
	 * 删除记事
	 * @param context
	 * @param listener
	 */
	public void delete(Context context, ResultListener listener){
		this.currentContext = context;
		this.method = DELETE;
		this.addListener(this.method, listener);
		if(!this.checkUserInfo()){
			return;
		}
		String parameter = this.fixParams();
		String value;
		if(this.noteId!=null&&!this.noteId.equals("")){
			// The id is placed unquoted in a one-element JSON array with isDir 0; for example, id
			// 42 gives [{"isDir":0, "id":42}]. noteId is not cleared by this method.
			value = this.encodeParam("json", "[{\"isDir\":0, \"id\":"+noteId+"}]", false, "生成json数据失败");
		}else{
			// An empty id sets errorCode 2 and returns without sending.
			this.errorCode = 2;
			this.errorMessage = "记事id为空。";
			return;
		}
		if(TextUtils.isEmpty(value)){
			return;
		}
		this.send(parameter, parameter+value);
	}

	/**
	 * 解析云笔记列表
	 * 
	 * @param methodname
	 * @param jsontext
	 */
	private ArrayList<HashMap<String, String>> resolveJSON(String methodname,
			String jsontext) {
		ArrayList<HashMap<String, String>> alist = new ArrayList<HashMap<String,String>>();
		
		this.resolveErrorCode(jsontext);
		// Each failed step returns an empty list rather than null.
		if (this.errorCode != 0) {
			return alist;
		}

		JSONObject jo = JSONUtils.createJSONObject(jsontext);
		if (jo == null) {
			return alist;
		}

		JSONArray ja = JSONUtils.resolveJSONArray(jo, FILE_LIST);
		if (ja == null) {
			return alist;
		}

		// Renames response keys to the keys callers read: content becomes text and create_time
		// becomes time, while the others keep their names.
		HashMap<String, String> mapTranslate = new HashMap<String, String>();
		mapTranslate.put("id", KEY_ID);
		mapTranslate.put("uid", "uid");
		mapTranslate.put("content", KEY_TEXT);
		mapTranslate.put("dir_id", "dir_id");
		mapTranslate.put("create_time", KEY_TIME);
		mapTranslate.put("update_time", "update_time");
		alist = JSONUtils.resolveList(ja, mapTranslate);
		for(HashMap<String, String> notes : alist){
			// After the rename, each time value is replaced by its formatted string.
			notes.put(KEY_TIME, this.formatTime(notes.get(KEY_TIME)));
		}
		return alist;
	}
	
	private String formatTime(String time){
		if(time!=null&&!time.equals("")){
			// The value is in seconds, so it is multiplied by 1000 for Date: "1000" becomes
			// 1000000 ms. A non-numeric value throws NumberFormatException. The output pattern
			// ends with a tab character.
			long unixTime=Long.valueOf(time);
			Date date = new Date(unixTime*1000);
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss\t");
			return sdf.format(date);
		}
		return "";
	}
}
