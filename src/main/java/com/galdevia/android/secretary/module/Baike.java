/*
 * Queries an encyclopedia service through the inherited Module2 request helpers and turns its JSON
 * replies into lists of string maps. A caller sets a keyword or item id, then calls go or search
 * with a listener. Each call registers the listener under the method name, builds the request from
 * fixParams plus one encoded parameter, and sends it. The reply comes back through onFinish, which
 * fills list (and polysemant for go) before calling sendMessage. Each request clears the keyword
 * or item id it used, so it must be set again before the next request.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 百度百科
 */
public class Baike extends Module2 {
	/** name的键 */
	public static final String KEY_NAME="name";
	/** text的键 */
	public static final String KEY_TEXT="text";
	/** 项目名的键 */
	public static final String KEY_ITEMNAME="itemName";
	/** 项目id的键 */
	public static final String KEY_ITEMID="itemId";
	/** 搜索关键字 */
	private String keyword;
	/** 项目id */
	private String itemId;
	/** 结果列表 */
	private ArrayList<HashMap<String, String>> list;
	/** 多义词列表 */
	private ArrayList<HashMap<String, String>> polysemant;
	
	/**
	 * Shared defaults; both lists start empty, so the getters and hasPolysemant see a non-null
	 * list before the first request.
	 */
	private Baike(){
		this.moduleName="BDBaike";
		this.address = "http://api.example/";
		this.keyword="";
		this.itemId = "";
		this.list = new ArrayList<HashMap<String,String>>();
		this.polysemant = new ArrayList<HashMap<String,String>>();
	}
	
	/**
	 * Stores the context and media id in inherited fields before any request is made.
	 */
	private Baike(Context context, int mediaId){
		this();
		this.currentContext = context;
		this.mediaId = mediaId;
	}
	
	/**
	 * The key argument is stored in the inherited password field.
	 */
	public Baike(String username, String userid, String key){
		this();
		this.userId = userid;
		this.username = username;
		this.password = key;
	}
	
	public void setKeyword(String key){
		this.keyword=key;
	}
	
	public void setItemId(String itemId){
		this.itemId=itemId;
	}
	
	/**
	 * Returns the live list object, which go and search replace with a new list, so a reference
	 * held from an earlier call keeps the old results.
	 */
	public ArrayList<HashMap<String,String>> getList(){
		return this.list;
	}
	
	public ArrayList<HashMap<String,String>> getPolysemant(){
		return this.polysemant;
	}
	
	public boolean hasPolysemant(){
		//已有多义词
		if(this.polysemant!=null){
			// A list that exists but is empty still counts as having no polysemant entries.
			return !this.polysemant.isEmpty();
		}
		//不存在多义词
		return false;
	}
	
	@Override
	public void onFinish(String methodName, String jsonText) {
		// Only "go" and "search" are parsed; any other method name skips parsing but still reaches
		// sendMessage.
		if(methodName.equals("go")){
			this.resolveGo(jsonText);
		}else if(methodName.equals("search")){
			this.resolveSearch(jsonText);
		}
		this.sendMessage(methodName);
	}
	
	/**
	 * 查询百科信息
	 * @param context
	 * @param byItem
	 * @param listener
	 */
	public void go(Context context, boolean byItem, ResultListener listener){
		// Both lists are replaced before sending, so results from a previous request can't mix
		// with this one, even when the call stops early below.
		this.list = new ArrayList<HashMap<String,String>>();
		this.polysemant = new ArrayList<HashMap<String,String>>();
		this.currentContext = context;
		this.method = "go";
		this.addListener(this.method,listener);
		String parameter = this.fixParams();
		String value;
		// byItem picks the parameter: true sends itemid from setItemId, false sends kw from
		// setKeyword; only the field that was used is cleared.
		if(byItem){
			value=this.encodeParam("itemid", this.itemId, false, "项目id不能为空");
			this.itemId = "";
			
		}else{
			value=this.encodeParam("kw", this.keyword, false, "搜索关键词不能为空");
			this.keyword = "";
		}
		// An empty encoded value ends the call without sending; the message passed to encodeParam
		// describes that case.
		if(TextUtils.isEmpty(value)){
			return;
		}
		this.send(parameter+value, false);
	}
	
	/**
	 * 搜索
	 * @param context
	 * @param listener
	 */
	public void search(Context context, ResultListener listener){
		this.list = new ArrayList<HashMap<String,String>>();
		this.polysemant = new ArrayList<HashMap<String,String>>();
		this.currentContext = context;
		this.method = "search";
		this.addListener(this.method,listener);
		String parameter = this.fixParams();
		String value=this.encodeParam("kw", this.keyword, false, "搜索关键词不能为空");
		this.keyword = "";
		if(TextUtils.isEmpty(value)){
			return;
		}
		this.send(parameter+value, false);
	}
		
	/**
	 * 解析百科信息
	 * @param jsonText
	 */
	private void resolveGo(String jsonText){
		this.resolveErrorCode(jsonText);
		// A non-zero code from resolveErrorCode leaves both lists as the empty ones go created.
		if(this.errorCode!=0){
			return;
		}

		try{
			JSONObject o = new JSONObject(jsonText);
			// The polysemant array is read only inside this branch, so a reply without "list" also
			// yields no polysemant entries.
			if(!o.isNull("list")){
				/*主体信息*/
				JSONArray alist=o.getJSONArray("list");
				if(alist!=null){
					for(int i=0;i<alist.length();i++){
						HashMap<String, String> m = new HashMap<String, String>();
						JSONObject entry = alist.getJSONObject(i);
						// A missing or JSON-null field becomes an empty string, so every entry map
						// has both name and text keys; for example, {"name":"A"} gives name "A"
						// and text "".
						if(!entry.isNull(KEY_NAME)){
							m.put(KEY_NAME, entry.getString(KEY_NAME));
						}else{
							m.put(KEY_NAME, "");
						}
						if(!entry.isNull(KEY_TEXT)){
							m.put(KEY_TEXT, entry.getString(KEY_TEXT));
						}else{
							m.put(KEY_TEXT, "");
						}
						this.list.add(m);	
					}
				}
				
				/*多义词*/
				if(!o.isNull("polysemant")){
					JSONArray plist = o.getJSONArray("polysemant");
					if(plist!=null){
						for(int i=0; i<plist.length(); i++){
							HashMap<String, String> m = new HashMap<String, String>();
							JSONObject entry = plist.getJSONObject(i);
							if(!entry.isNull(KEY_ITEMNAME)){
								m.put(KEY_ITEMNAME, entry.getString(KEY_ITEMNAME));
							}else{
								m.put(KEY_ITEMNAME, "");
							}
							if(!entry.isNull(KEY_ITEMID)){
								m.put(KEY_ITEMID, entry.getString(KEY_ITEMID));
							}else{
								m.put(KEY_ITEMID, "");
							}
							this.polysemant.add(m);
						}
					}
				}
				
			}
		}catch(JSONException e){
			// A malformed part throws away everything parsed so far: errorCode becomes 1 and both
			// lists are replaced with empty ones, so callers never get a partial result.
			this.errorCode=1;
			e.printStackTrace();
			this.errorMessage="返回数据中没有json文本。";
			this.list = new ArrayList<HashMap<String,String>>();
			this.polysemant = new ArrayList<HashMap<String,String>>();
		}
	}
	
	/**
	 * 解析百科搜索结果
	 * @param jsonText
	 */
	private void resolveSearch(String jsonText){
		this.resolveErrorCode(jsonText);
		if(this.errorCode!=0){
			return;
		}
		
		try{
			JSONObject o = new JSONObject(jsonText);
			if(!o.isNull("list"))
			{
				/*百科列表*/
				JSONArray alist=o.getJSONArray("list");
				if(alist!=null){
					for(int i=0;i<alist.length();i++){
						HashMap<String, String> m = new HashMap<String, String>();
						JSONObject entry = alist.getJSONObject(i);
						// Search entries use four keys, itemId, itemName, summary and date, and
						// each defaults to "" when absent.
						if(!entry.isNull("itemId")){
							m.put("itemId", entry.getString("itemId"));
						}else{
							m.put("itemId", "");
						}
						if(!entry.isNull("itemName")){
							m.put("itemName", entry.getString("itemName"));
						}else{
							m.put("itemName", "");
						}
						if(!entry.isNull("summary")){
							m.put("summary", entry.getString("summary"));
						}else{
							m.put("summary", "");
						}
						if(!entry.isNull("date")){
							m.put("date", entry.getString("date"));
						}else{
							m.put("date", "");
						}
						this.list.add(m);	
					}
				}
			}
				
		}catch(JSONException e){
			this.errorCode=1;
			e.printStackTrace();
			this.errorMessage="返回数据中没有json文本。";
			// Only list is reset here; search already emptied polysemant, and this parse never
			// fills it.
			this.list = new ArrayList<HashMap<String,String>>();
		}
	}

}
