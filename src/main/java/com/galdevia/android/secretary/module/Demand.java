/*
 * Client for a demand-posting web API: it builds request strings for listing, searching, posting
 * and editing entries and their comments, sends them through the inherited send call, and parses
 * the JSON reply into string maps. Every public request method follows one pattern: store the
 * context, set the shared method field, register the listener under that method name, start from
 * fixParams (which carries the stored identity), append method-specific pieces and send. When the
 * reply arrives, onFinish picks a parser by method name, fills one of the cached result fields,
 * and then calls sendMessage so the listener can read it through a getter. Identity, state filter
 * and infoid are instance state that persists across calls, so one instance should carry one
 * request at a time.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;

import com.galdevia.android.secretary.tool.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All request methods write to the shared method and currentContext fields, and replies are parsed
 * from the inherited result and errorCode fields, so a second request started before the first
 * finishes overwrites what onFinish will see.
 */
public class Demand extends Module2 {

	/**
	 * 数据列表
	 */
	public static final String KEY_CATEGORY_ID   = "cateId";
	public static final String KEY_CATEGORY_NAME = "cateName";
	public static final String KEY_INFO_ID = "infoId";
	public static final String KEY_INFO_NAME = "infoName";
	public static final String KEY_CLICK = "click";
	public static final String KEY_COMMENT = "comment";
	public static final String KEY_STATE = "state";
	public static final String KEY_EXPIRE = "expire";
	/**
	 * 详细
	 */
	public static final String KEY_AUTHOR_ID = "authorId";
	public static final String KEY_AUTHOR_NAME = "authorName";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_CONTACT = "contacts";
	public static final String KEY_MAIN_NUMBER = "main_number";
	public static final String KEY_OTHER_NUMBER = "other_number";
	public static final String KEY_QQ = "qq";
	public static final String KEY_WEIXIN = "weixin";
	public static final String KEY_EXPIRE_TIME = "expireTime";
	public static final String KEY_CREATE_TIME = "createTime";
	public static final String KEY_UPDATE_TIME = "updateTime";
	public static final String KEY_TEXT = "text";
	/**
	 * 分页列表
	 */
	public static final String KEY_PAGE_ID = "pageId";
	public static final String KEY_PAGE_NAME = "pageName";
	/**
	 * 评论列表
	 */
	public static final String KEY_COMMENT_ID = "commentId";
	public static final String KEY_COMMENT_NAME = "commentName";
	/**
	 * 其他
	 */
	public static final String KEY_COUNT = "count";
	public static final String KEY_RATE = "rate";
	public static final String KEY_LYRICS_ID = "lrcId";
	public static final String KEY_ALBUM_NAME = "albumName";
	public static final String KEY_SONG_LINK = "songLink";
	public static final String KEY_SONG_SIZE = "songSize";
	public static final String KEY_REQUIRE_URL = "requrl";
	public static final String KEY_SUBCATEGORY = "subcate";
	
	/**
	 * Category id value kept alongside the real category ids; no method in this class sends or
	 * checks it.
	 */
	public static final String CATEGORY_MY = "0";
	
	/**
	 * State codes as strings, matching the values parsed into KEY_STATE; positive codes are live
	 * stages, negative ones are withdrawn, rejected or expired.
	 */
	public static final String STATE_AUDIT = "1";
	public static final String STATE_SHOW = "2";
	public static final String STATE_COMPLETE = "3";
	public static final String STATE_OFFLINE = "-1";
	public static final String STATE_REJECT = "-2";
	public static final String STATE_TIMEOUT = "-3";
	
	/**
	 * Maps each STATE_* code to its display label; a code not listed here gives null from get.
	 */
	public static final HashMap<String, String> stateMap = new HashMap<String, String>();
	
	static {
		stateMap.put(STATE_AUDIT, "审核中");
		stateMap.put(STATE_SHOW, "展示中");
		stateMap.put(STATE_COMPLETE, "已完成");
		stateMap.put(STATE_OFFLINE, "待发布");
		stateMap.put(STATE_REJECT, "未通过");
		stateMap.put(STATE_TIMEOUT, "已过期");
	}
	private static final String DEFAULT_ADDRESS = "http://api.service.example";
	private static final String POST_ADDRESS = "http://api.service.example?m=API&c=Demand";
	// json 用到的字段
	private final String PAGER = "pager";
	private final String DATA = "data";
	private final String LIST = "list";
	// 接口方法名
	private final String METHOD_CATEGORY = "cate";
	private final String METHOD_ADD = "add";
	private final String METHOD_LIST = "list";
	private final String METHOD_TEXT = "text";
	private final String METHOD_OPERATE = "adopt"; // 采纳操作
	private final String METHOD_OFFLINE = "offline";
	private final String METHOD_ONLINE = "online";
	private final String METHOD_SEARCH = "search";
	private final String METHOD_MY = "my";
	private final String METHOD_ADD_COMMENT = "comment_add";
	private final String METHOD_EDIT = "edit";
	private final String METHOD_DELETE_COMMENT = "comment_delete";
	private final String METHOD_COMMENT_LIST = "comment_list";
	private final String METHOD_EDIT_COMMENT = "comment_edit";
	private final String METHOD_COMPLETE = "complete";
	private final String METHOD_DELETE = "delete";
	// 请求返回的数据
	private ArrayList<HashMap<String, String>> pageList = null;
	/**
	 * Result caches filled by onFinish and returned by the getters; each request method resets its
	 * own cache first, so a getter returns an empty collection rather than stale rows until the
	 * new reply is parsed.
	 */
	private ArrayList<HashMap<String, String>> categoryList = null;
	private ArrayList<HashMap<String, String>> commentList = null;
	private ArrayList<HashMap<String, String>> dataList = null;
	private HashMap<String, String> info = null;
	
	/**
	 * Identity pieces that fixParams appends to every request; they start empty until set through
	 * the constructor or the setters.
	 */
	private String username = "";
	private String userid = "";
	private String password = "";
	/**
	 * Optional filter added only by list, and only when non-empty; it stays set for later list
	 * calls until setState changes it.
	 */
	private String state = "";
	/**
	 * Entry id used only by edit, which reads it from here rather than from a parameter, so
	 * setInfoid must be called before edit.
	 */
	private String infoid;
	
	/**
	 * Base setup shared by the other constructors: names the module and points requests at the
	 * default address.
	 */
	private Demand() {
		moduleName = "Demand";
		address = DEFAULT_ADDRESS;
	}
	
	private Demand(Context context, int entrance) {
		this();
		currentContext = context;
		mediaId = entrance;
	}
	
	/**
	 * 这个构造函数指定身份信息，发送请求时会自动将其填入
	 * @param uname 用户名
	 * @param uid 用户id
	 * @param upass 密码
	 */
	public Demand(String uname, String uid, String upass) {
		// Runs the base setup first so moduleName and address are set before the identity fields
		// are filled.
		this();
		username = uname;
		userid = uid;
		password = upass;
	}
	
	/**
	 * Called when a reply is ready; method names the request it belongs to, and every branch ends
	 * in sendMessage, so the listener is notified even when the method name matches no parser.
	 */
	@Override
	public void onFinish(String method, String identification) {
		// Category replies carry only a name and id per row; the fields map uses each key as both
		// the JSON name and the output name.
		if (method.equals(METHOD_CATEGORY)) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put(KEY_CATEGORY_NAME, KEY_CATEGORY_NAME);
			fields.put(KEY_CATEGORY_ID, KEY_CATEGORY_ID);
			categoryList = resolveByHash(fields);
		} else if (method.equals(METHOD_LIST) || this.method.equals(METHOD_MY) || this.method.equals(METHOD_SEARCH)) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put(KEY_INFO_NAME, KEY_INFO_NAME);
			fields.put(KEY_INFO_ID, KEY_INFO_ID);
			fields.put(KEY_CATEGORY_NAME, KEY_CATEGORY_NAME);
			fields.put(KEY_CATEGORY_ID, KEY_CATEGORY_ID);
			fields.put(KEY_AUTHOR_NAME, KEY_AUTHOR_NAME);
			fields.put(KEY_AUTHOR_ID, KEY_AUTHOR_ID);
			fields.put(KEY_CLICK, KEY_CLICK);
			fields.put(KEY_COMMENT, KEY_COMMENT);
			fields.put(KEY_STATE, KEY_STATE);
			fields.put(KEY_EXPIRE_TIME, KEY_EXPIRE_TIME);
			fields.put(KEY_CREATE_TIME, KEY_CREATE_TIME);
			// The list branch parses the rows and then the pager. If resolveByHash fails and sets
			// errorCode to 1, resolvePager sees the nonzero code and leaves pageList empty.
			dataList = resolveByHash(fields);
			resolvePager();
		} else if (method.equals(METHOD_COMMENT_LIST)) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put(KEY_COMMENT_NAME, KEY_COMMENT_NAME);
			fields.put(KEY_COMMENT_ID, KEY_COMMENT_ID);
			fields.put(KEY_AUTHOR_NAME, KEY_AUTHOR_NAME);
			fields.put(KEY_AUTHOR_ID, KEY_AUTHOR_ID);
			fields.put(KEY_INFO_NAME, KEY_INFO_NAME);
			fields.put(KEY_INFO_ID, KEY_INFO_ID);
			fields.put(KEY_CREATE_TIME, KEY_CREATE_TIME);
			fields.put(KEY_TEXT, KEY_TEXT);
			fields.put(KEY_CONTENT, KEY_CONTENT);
			commentList = resolveByHash(fields);
			resolvePager();
		} else if (method.equals(METHOD_TEXT)) {
			// Detail replies are parsed into one map; info ends up null on error or when the reply
			// has no data object.
			info = resolveInfo();
		}
		
		// Notifies the listener registered under this method name; it runs after parsing so
		// getters already hold the new data.
		sendMessage(method);
	}
	
	public ArrayList<HashMap<String, String>> getCategoryList() {
		return categoryList;
	}
	
	public ArrayList<HashMap<String, String>> getPageList() {
		return pageList;
	}
	
	/**
	 * 当前显示的页：最后输入的页码，否则选中的页，起初是第一页
	 * 
	 * @param pages 非空的分页列表
	 */
	public static String getCurrentPage(ArrayList<HashMap<String, String>> pages, String pageId, String pageNumber) {
		// A page number typed by the user wins over any selection. For example, pageNumber "3"
		// returns "3" without reading pages.
		if (pageNumber != null && !pageNumber.equals("")) {
			return pageNumber;
		}
		// The default is the first page's name, so pages must hold at least one entry or get(0)
		// throws. With pages [{pageId a, pageName 1}, {pageId b, pageName 2}], pageId b gives "2",
		// and a null or unknown pageId gives "1".
		String now = pages.get(0).get(KEY_PAGE_NAME);
		// The loop does not break, so if several pages share the id, the last one's name wins.
		for (HashMap<String, String> page : pages) {
			if (pageId != null && pageId.equals(page.get(KEY_PAGE_ID))) now = page.get(KEY_PAGE_NAME);
		}
		return now;
	}
	
	public ArrayList<HashMap<String, String>> getCommentList() {
		return commentList;
	}
	
	public ArrayList<HashMap<String, String>> getDataList() {
		return dataList;
	}
	
	public HashMap<String, String> getInfoData() {
		return info;
	}
	
	/***********************************************************************
	 * Accessing Restful API
	 * ***********************************************************************/
	public void category(Context context, ResultListener listener) {
		// Cleared before sending so getCategoryList never returns the previous reply's rows while
		// this request is pending.
		categoryList = new ArrayList<HashMap<String, String>>();
		currentContext = context;
		method = METHOD_CATEGORY;
		addListener(method, listener);
		// Every request string starts with the base and identity parameters from fixParams.
		String params = fixParams();
		
		// An empty string from fixParams means no parameters could be built, so the network is
		// skipped and the listener is told at once; the same check opens every request method
		// below.
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		// Read-only requests pass false to send, while posts and edits pass true and switch to the
		// post address.
		send(params, false);
	}
	
	/**
	 * 修改
	 * 
	 * @param context
	 * @param categoryId
	 * @param title
	 * @param content
	 * @param expire
	 * @param contacts
	 * @param mainNumber
	 * @param otherNumber
	 * @param qq
	 * @param weixin
	 * @param listener
	 */
	public void edit(Context context, String categoryId, String title, String content, int expire, String contacts,
			String mainNumber, String otherNumber, String qq, String weixin, boolean isOffline, ResultListener listener) {
		// Same path as add, but with isAdd false, which selects the edit method and also requires
		// the stored infoid.
		addInternal(context, false, categoryId, title, content, expire, contacts, mainNumber, otherNumber, qq, weixin,
				isOffline, listener);
	}
	
	/**
	 * 添加接口
	 * 
	 * @param context
	 * @param categoryId
	 * @param title
	 * @param content
	 * @param expire
	 * @param contacts
	 * @param mainNumber
	 * @param otherNumber
	 * @param qq
	 * @param weixin
	 * @param isOffline
	 *            true时ispost为1，false时ispost为0
	 * @param listener
	 */
	public void add(Context context, String categoryId, String title, String content, int expire, String contacts,
			String mainNumber, String otherNumber, String qq, String weixin, boolean isOffline, ResultListener listener) {
		addInternal(context, true, categoryId, title, content, expire, contacts, mainNumber, otherNumber, qq, weixin,
				isOffline, listener);
	}
	
	/**
	 * Builds the post body piece by piece in a fixed order: category, title, infoid (edit only),
	 * content, expire, contacts, main number, the optional extras, then the ispost flag. Each
	 * required piece that comes back empty from encodeParam stops the request at that point
	 * without sending.
	 */
	private void addInternal(Context context, boolean isAdd, String categoryId, String title, String content,
			int expire, String contacts, String mainNumber, String otherNumber, String qq, String weixin,
			boolean isOffline, ResultListener listener) {
		currentContext = context;
		if (isAdd) {
			method = METHOD_ADD;
		} else {
			method = METHOD_EDIT;
		}
		
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		// encodeParam returns the encoded piece for one name and value; this method treats an
		// empty result as a rejected field.
		String temp = "";
		temp = encodeParam("cateid", categoryId, false, "分类id不能为空。");
		if (temp.equals("")) {
			return;
		}
		params += temp;
		
		temp = encodeParam("name", title, false, "标题不能为空。");
		if (temp.equals("")) {
			return;
		}
		params += temp;
		
		// Only edit sends infoid, taken from the field set by setInfoid, not from an argument;
		// both null and empty results stop the request.
		if (!isAdd) {
			temp = encodeParam("infoid", infoid, false, "信息id不能为空。");
			if (temp == null || temp.equals("")) {
				return;
			}
			params += temp;
		}
		
		temp = encodeParam("content", content, false, "内容不能为空。");
		if (temp.equals("")) {
			return;
		}
		params += temp;
		
		// expire is an int turned into text, so it is never null; its result is appended without
		// an empty check.
		params += encodeParam("expire", expire + "", true, "有效期不能为空。");
		
		temp = encodeParam("contacts", contacts, false, "联系人不能为空。");
		if (temp.equals("")) {
			return;
		}
		params += temp;
		
		temp = encodeParam("main_number", mainNumber, false, "主要号码不能为空。");
		if (temp.equals("")) {
			return;
		}
		params += temp;
		
		// Optional contact fields are sent only when non-empty, so blank values are left out of
		// the body instead of being sent empty.
		if (otherNumber != null && !otherNumber.equals("")) {
			params += encodeParam("other_number", otherNumber, true, "其他号码不能为空。");
		}
		
		if (qq != null && !qq.equals("")) {
			params += encodeParam("qq", qq, false, "qq不能为空。");
		}
		
		if (weixin != null && !weixin.equals("")) {
			params += encodeParam("weixin", weixin, false, "微信不能为空。");
		}
		
		// isOffline true sends ispost=1 and false sends ispost=0, as the add doc states.
		if (isOffline) {
			params += encodeParam("ispost", "1", false, "是否发布不能为空。");
		} else {
			params += encodeParam("ispost", "0", false, "是否发布不能为空。");
		}
		
		// address is switched to the post address only for this send call and set back right
		// after, so later read requests go to the default address again.
		address = POST_ADDRESS;
		send(params, true);
		address = DEFAULT_ADDRESS;
	}
	
	/**
	 * Fetches one page of entries in a category; the reply fills dataList and pageList through
	 * onFinish.
	 */
	public void list(Context context, String categoryId, String pageId, String page, ResultListener listener) {
		dataList = new ArrayList<HashMap<String, String>>();
		currentContext = context;
		method = METHOD_LIST;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("cateid", categoryId, true, "分类id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		// Page arguments are optional; encodePage adds nothing when both are empty, which fetches
		// the server's default page.
		params += encodePage(pageId, page);
		
		// The state filter comes from setState, not from an argument, so a filter set for an
		// earlier call still applies here.
		if (this.state != null && !this.state.equals("")) {
			params += encodeParam("state", this.state, false, "状态不能为空。");
		}
		
		send(params, false);
	}
	
	/**
	 * Same as list, but with no category or state; the user is identified only by the fixParams
	 * identity pieces.
	 */
	public void myList(Context context, String pageId, String page, ResultListener listener) {
		dataList = new ArrayList<HashMap<String, String>>();
		currentContext = context;
		method = METHOD_MY;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += encodePage(pageId, page);
		
		send(params, false);
	}
	
	/**
	 * Posts a comment on an entry: infoid and content are required, and the title is sent only
	 * when non-empty.
	 */
	public void addComment(Context context, String infoId, String title, String content, ResultListener listener) {
		currentContext = context;
		method = METHOD_ADD_COMMENT;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("infoid", infoId, true, "信息id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		temp = encodeParam("content", content, true, "内容不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		// The optional title's encoded piece is appended without an empty check, since it was
		// already confirmed non-empty.
		if (title != null && !title.equals("")) {
			temp = encodeParam("name", title, false, "标题不能为空。");
			params += temp;
		}
		
		address = POST_ADDRESS;
		send(params, true);
		address = DEFAULT_ADDRESS;
	}
	
	/**
	 * Same shape as addComment, but it targets an existing comment by commentid instead of an
	 * entry by infoid.
	 */
	public void editComment(Context context, String commentId, String title, String content, ResultListener listener) {
		currentContext = context;
		method = METHOD_EDIT_COMMENT;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("commentid", commentId, true, "评论id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		temp = encodeParam("content", content, true, "内容不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		if (title != null && !title.equals("")) {
			temp = encodeParam("name", title, false, "标题不能为空。");
			params += temp;
		}
		
		address = POST_ADDRESS;
		send(params, true);
		address = DEFAULT_ADDRESS;
	}
	
	/**
	 * Deletes one comment by id, sent as a post to the post address.
	 */
	public void deleteComment(Context context, String commentId, ResultListener listener) {
		currentContext = context;
		method = METHOD_DELETE_COMMENT;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("commentid", commentId, true, "评论id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		address = POST_ADDRESS;
		send(params, true);
		address = DEFAULT_ADDRESS;
	}
	
	/**
	 * Fetches one page of comments for an entry; the reply fills commentList and pageList.
	 */
	public void commentList(Context context, String infoId, String pageId, String page, ResultListener listener) {
		commentList = new ArrayList<HashMap<String, String>>();
		currentContext = context;
		method = METHOD_COMMENT_LIST;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("infoid", infoId, true, "信息id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		params += encodePage(pageId, page);
		
		send(params, false);
	}
	
	/**
	 * Sends the adopt method with an entry id and a caller-chosen value, both required; it goes
	 * out as a read request, not a post.
	 */
	public void adopt(Context context, String id, String value, ResultListener listener) {
		currentContext = context;
		method = METHOD_OPERATE;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("infoid", id, true, "信息id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		temp = encodeParam("value", value, true, "操作值不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		send(params, false);
	}
	
	/**
	 * Marks an entry complete; the value parameter is always 1 here.
	 */
	public void complete(Context context, String infoId, ResultListener listener) {
		currentContext = context;
		method = METHOD_COMPLETE;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("infoid", infoId, true, "信息id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		// Appended as literal text because it is constant, so no encoding is needed.
		params += "&value=1";
		
		send(params, false);
	}
	
	/**
	 * Sends the online method with only the entry id and no extra flags.
	 */
	public void online(Context context, String infoId, ResultListener listener) {
		currentContext = context;
		method = METHOD_ONLINE;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("infoid", infoId, true, "信息id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		send(params, false);
	}
	
	/**
	 * isGaveup becomes the complete flag: true sends complete=1.
	 */
	public void offline(Context context, String infoId, boolean isGaveup, ResultListener listener) {
		deleteInternal(context, false, infoId, isGaveup, listener);
	}
	
	/**
	 * The same flag is named isTimeout here but is sent identically as complete=1 or 0.
	 */
	public void delete(Context context, String infoId, boolean isTimeout, ResultListener listener) {
		deleteInternal(context, true, infoId, isTimeout, listener);
	}
	
	/**
	 * Shared body of offline and delete; isDelete picks the method name, and everything else is
	 * identical, including value=1 and the complete flag.
	 */
	public void deleteInternal(Context context, boolean isDelete, String infoId, boolean isGiveup, ResultListener listener) {
		currentContext = context;
		if (isDelete) {
			method = METHOD_DELETE;
		} else {
			method = METHOD_OFFLINE;
		}
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("infoid", infoId, true, "信息id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		params += "&value=1";
		// For example, offline(ctx, "7", true, l) ends with "&value=1&complete=1" after the
		// identity and infoid pieces.
		if (isGiveup) {
			params += "&complete=1";
		} else {
			params += "&complete=0";
		}
		
		send(params, false);
	}
	
	/**
	 * Keyword search; kw is required, and the category and page are added only when given. Unlike
	 * list, it does not reset dataList before sending.
	 */
	public void search(Context context, String kw, String categoryId, String pageId, String page,
			ResultListener listener) {
		currentContext = context;
		method = METHOD_SEARCH;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("kw", kw, true, "搜索关键词不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		// Category narrows the search only when non-empty; an empty id searches all categories.
		if (categoryId != null && !categoryId.equals("")) {
			temp = encodeParam("cateid", categoryId, false, "分类不能为空。");
			params += temp;
		}
		
		params += encodePage(pageId, page);
		
		send(params, false);
	}
	
	/**
	 * 获取信息详细内容接口
	 * 
	 * @param context
	 * @param infoId
	 * @param listener
	 */
	public void text(Context context, String infoId, ResultListener listener) {
		// Reset before the request; after onFinish it may become null, so callers of getInfoData
		// must handle null.
		info = new HashMap<String, String>();
		currentContext = context;
		method = METHOD_TEXT;
		addListener(method, listener);
		
		String params = fixParams();
		
		if (params.equals("")) {
			sendMessage(method);
			return;
		}
		
		String temp = "";
		temp = encodeParam("infoid", infoId, true, "信息id不能为空。");
		if (temp.equals("")) {
			sendMessage(method);
			return;
		}
		
		params += temp;
		
		send(params, false);
	}
	
	/**
	 * 解析返回的列表字符串
	 * 
	 * @return
	 */
	private ArrayList<HashMap<String, String>> resolveByHash(HashMap<String, String> fields) {
		// This local shadows the dataList field; it is only the return value, and onFinish assigns
		// it to whichever cache applies.
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		// 把错误返回
		if (errorCode != 0) {
			// A failed request yields an empty list, not null, so list getters never return null
			// after a reply.
			return dataList;
		}
		
		try {
			// Parses the raw reply text kept in the inherited result field; a reply that is not a
			// JSON object throws and is handled below.
			JSONObject json = new JSONObject(result);
			
			// A missing or null list member leaves the empty list, so an empty page and an absent
			// array look the same to callers.
			if (!json.isNull(LIST)) {
				JSONArray data = json.getJSONArray(LIST);
				if (data != null) {
					dataList = JSONUtils.resolveList(data, fields);
				}
			}
		} catch (JSONException e) {
			// 出现异常，返回空列表
			errorCode = 1;
			e.printStackTrace();
			errorMessage = "返回数据中没有json文本。";
			// On a parse failure, errorCode is set to 1 so resolvePager, which runs next in
			// onFinish, skips parsing too.
			return new ArrayList<HashMap<String, String>>();
		}
		
		return dataList;
	}
	
	/**
	 * Unlike resolveByHash, this returns null rather than an empty value on any failure, including
	 * a nonzero errorCode on entry.
	 */
	private HashMap<String, String> resolveInfo() {
		HashMap<String, String> info = new HashMap<String, String>();
		// 把错误返回
		if (errorCode != 0) {
			return null;
		}
		
		try {
			JSONObject json = new JSONObject(result);
			
			// Detail fields are read from the data object, not from list.
			if (!json.isNull(DATA)) {
				JSONObject data = json.getJSONObject(DATA);
				
				String[] fields = new String[] { KEY_INFO_ID, KEY_INFO_NAME, KEY_AUTHOR_ID, KEY_AUTHOR_NAME,
						KEY_CONTENT, KEY_CONTACT, KEY_QQ, KEY_WEIXIN, KEY_MAIN_NUMBER, KEY_OTHER_NUMBER, KEY_EXPIRE,
						KEY_CLICK, KEY_COMMENT, KEY_EXPIRE_TIME, KEY_CREATE_TIME, KEY_UPDATE_TIME, KEY_STATE, KEY_TEXT };
				// Every listed key is always present in the map: a null or missing JSON value
				// becomes "", so callers can read any key without a null check.
				for (String f : fields) {
					if (!data.isNull(f)) {
						info.put(f, data.getString(f));
					} else {
						info.put(f, "");
					}
				}
			} else {
				// A reply without data gives null while errorCode stays 0, so the listener cannot
				// tell it from success by the code alone.
				info = null;
			}
		} catch (JSONException e) {
			// 出现异常，返回null
			errorCode = 1;
			e.printStackTrace();
			errorMessage = "编码参数时发生错误。";
			return null;
		}
		
		return info;
	}
	
	/**
	 * Fills pageList from the pager array; it runs only after list, my, search and comment_list
	 * replies.
	 */
	private void resolvePager() {
		// Reset first, so every early return below leaves an empty list rather than the previous
		// reply's pages.
		pageList = new ArrayList<HashMap<String, String>>();
		// 把错误返回
		if (errorCode != 0) {
			return;
		}
		
		try {
			JSONObject json = new JSONObject(result);
			// A reply with no pager leaves the list empty; getCurrentPage must not be given this
			// empty list.
			if (json.isNull(PAGER)) {
				return;
			}
			
			JSONArray data = json.getJSONArray(PAGER);
			if (data != null) {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put(KEY_PAGE_NAME, KEY_PAGE_NAME);
				fields.put(KEY_PAGE_ID, KEY_PAGE_ID);
				// Each page row keeps its name and id, which getCurrentPage compares against the
				// selected pageId.
				pageList = JSONUtils.resolveList(data, fields);
			}
		} catch (JSONException e) {
			// 出现异常，返回空列表
			errorCode = 1;
			e.printStackTrace();
			errorMessage = "返回数据中没有json文本。";
			// On a parse failure, errorCode becomes 1 and the page list is left empty.
			pageList = new ArrayList<HashMap<String, String>>();
		}
	}
	
	/**
	 * Sets the filter that later list calls send; an empty or null value removes it.
	 */
	public void setState(String st) {
		state = st;
	}
	
	/**
	 * 把页码参数编码
	 * 
	 * @param pageId
	 * @param page
	 * @return
	 */
	private String encodePage(String pageId, String page) {
		// Builds the optional paging pieces; each is added only when non-empty, so two empty
		// values give "".
		String param = "";
		String temp = "";
		// pageid names a page chosen from pageList, while page carries a page number to jump to;
		// both may be sent together.
		if (pageId != null && !pageId.equals("")) {
			temp = encodeParam("pageid", pageId, false, "页码不能为空。");
			param += temp;
		}
		
		if (page != null && !page.equals("")) {
			temp = encodeParam("page", page, false, "要跳转的页码不能为空。");
			param += temp;
		}
		
		return param;
	}
	
	@Override
	public void setUsername(String uname) {
		username = uname;
	}
	
	@Override
	public void setUserId(String uid) {
		userid = uid;
	}
	
	@Override
	public void setPassword(String upwd) {
		password = upwd;
	}
	
	/**
	 * Every request string starts here: the base module's parameters followed by uid, username and
	 * password.
	 */
	@Override
	protected String fixParams() {
		String params = "";
		
		// Base parameters come first so the identity pieces are appended after them.
		params += super.fixParams();
		
		// The identity results are appended without empty checks, so the total is "" only when the
		// base and all three pieces are empty, which callers treat as failure.
		params += encodeParam("uid", userid, false, "用户id不能为空。");
		params += encodeParam("username", username, false, "用户名不能为空。");
		params += encodeParam("password", password, false, "密码不能为空。");
		
		return params;
	}
	
	/**
	 * Must be called before edit, which reads this field; add ignores it.
	 */
	public void setInfoid(String infoid) {
		this.infoid = infoid;
	}
}
