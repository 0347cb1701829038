/*
 * Fetches advertisements through the Module2 request machinery, parses the JSON replies into
 * string maps, and shows an ad in a dialog that can chain a second one. list and detail each set
 * the method, register a listener under it and send. onFinish then parses the reply into
 * advertisementList or advertisementInfo and notifies the listeners for that method. Ads the user
 * acknowledges are remembered per day in default SharedPreferences as a date plus a
 * comma-separated id list, which checkSavedAdvertisementId reads back.
 */
package com.galdevia.android.secretary.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdevia.android.secretary.tool.JSONUtils;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Advertisement  extends Module2{
    private static final String KEY_DATA = "data";
    private static final String KEY_LIST = "list";

    private static final String KEY_SORT = "sort";
    /** 标题 */
    public static final String KEY_TITLE = "title";
    /** 卖家*/
    public static final String KEY_SELLER = "seller";
    /** qq */
    private static final String KEY_QQ = "qq";
    /** 每天限制*/
    private static final String KEY_DAY_LIMITED = "daylimit";
    /** 开始时间 */
    private static final String KEY_START_DATE = "startdate";
    /** 结束日期 */
    private static final String KEY_END_DATE = "enddate";
    /** 播放的音乐 */
    private static final String KEY_MUSIC = "bgmusic";
    /** 跳转链接 */
    private static final String KEY_URL = "url";
    /** 正文 */
    public static final String KEY_TEXT = "text";
    /** 广告类型 */
    public static final String KEY_TYPE = "type";
    /** 广告id */
    public static final String KEY_ID = "id";

    /**
     * Preference keys for the date of the last acknowledgement in yyyy-MM-dd, and for the ids
     * acknowledged on that date, each followed by a comma.
     */
    public static final String KEY_SAVED_DATE = "advertisement_date";
    public static final String KEY_SAVED_ID = "advertisement_id";

    private static final String DATE_FORMAT_STRING = "yyyy-MM-dd";

    private static final String TYPE_TEXT = "text";
    private static final String TYPE_MEDIA = "media";
    public static final String TYPE_POPUP = "popup";

    private static final String METHOD_LIST = "list";
    private static final String METHOD_TEXT = "text";

    private static final String DEFAULT_TITLE = "微秘广告位招商，点此查看";
    private static final String DEFAULT_TEXT = "即日起，我们的微秘安卓版广告位开始面向广大用户招商啦！" +
            "不仅限于安卓端，也可以选择其他平台哦！" +
            "多端同步广告展示，让您的产品已最大限度进行曝光，全面覆盖我们的个平台产品。快来定制你的独家广告吧！\n广告投放联系：\n示例联系人 QQ：10000000";
    private static final String DEFAULT_SELLER = "微秘团队";
    /**
     * Holds only title, text and seller and no id, so showing it sends no detail request.
     */
    public static final HashMap<String,String> DEFAULT_ADVERTISEMENT = new HashMap<>();
    static{
        DEFAULT_ADVERTISEMENT.put(KEY_TITLE,DEFAULT_TITLE);
        DEFAULT_ADVERTISEMENT.put(KEY_TEXT,DEFAULT_TEXT);
        DEFAULT_ADVERTISEMENT.put(KEY_SELLER,DEFAULT_SELLER);
    }
    /**
     * Replaced with an empty list when list() is called and replaced again when the reply is
     * parsed, so it reads empty while a request is pending.
     */
    private ArrayList<HashMap<String,String>> advertisementList;
    /**
     * Null until the first detail reply is parsed.
     */
    private HashMap<String,String> advertisementInfo;

    private Advertisement(){
        this.moduleName = "Ads";
    }
    /**
     * Used by showAdvertisementDialog to send a detail request, with a mediaId of 0.
     */
    private Advertisement(Context context, int mediaId){
        this();
        this.currentContext = context;
        this.mediaId = mediaId;
    }
    public Advertisement(String username,String userid,String passgord){
        this();
        this.username = username;
        this.userId = userid;
        this.password = passgord;
    }
    public static void showAdvertisementDialog(final Context context, final HashMap<String,String> info, final HashMap<String,String> extra){
        if(context == null)return;
        // Ads built by resolveAdvertisement carry every key, so these checks reject only maps
        // built elsewhere that lack a title or text.
        if(info == null || !info.containsKey(KEY_TEXT) || !info.containsKey(KEY_TITLE)){
            return;
        }
        // The empty listener ignores the detail reply, and the dialog is shown without waiting for
        // it.
        if(!TextUtils.isEmpty(info.get(KEY_ID))){
            Advertisement clickAdvertisement = new Advertisement(context,0);
            clickAdvertisement.detail(context, info.get(KEY_ID), new ResultListener() {
                @Override
                public void onFinish(int type, String result) {

                }
            });
        }
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // With no seller, the title starts with a plain label; otherwise the seller name prefixes
        // it.
        String seller = TextUtils.isEmpty(info.get(KEY_SELLER)) ?
                "广告 ":info.get(KEY_SELLER) + "的广告 ";

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(seller + info.get(KEY_TITLE))
                .setMessage(info.get(KEY_TEXT))
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The chained ad is shown with a null extra, so one call leads to at most
                        // two dialogs.
                        if(extra != null && extra.containsKey(KEY_TITLE) && extra.containsKey(KEY_TEXT)){
                            showAdvertisementDialog(context,extra,null);
                        }
                        Date date = new Date();
                        SimpleDateFormat stringDateFommat = new SimpleDateFormat(DATE_FORMAT_STRING);
                        String id = info.get(KEY_ID) == null ? "" : info.get(KEY_ID);
                        // On a new day the saved list restarts with this id; on the same day the
                        // id is appended. Saved "3," and id 5 give "3,5,". A missing id still adds
                        // a bare comma.
                        if(!checkSavedDate(sp)){// 说明是新的一天
                            id += ",";
                        }else{
                            id = sp.getString(KEY_SAVED_ID,"") + id + ",";
                            // 在sp中追加保存id,逗号隔开
                        }
                        // Stamping today's date means the next acknowledgement today appends
                        // instead of restarting the list.
                        sp.edit().putString(KEY_SAVED_DATE,stringDateFommat.format(date)).apply();
                        sp.edit().putString(KEY_SAVED_ID,id).apply();
                    }
                }).setNegativeButton("复制联系QQ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String qq = info.get(KEY_QQ);
                        if(TextUtils.isEmpty(qq)){
                            Toast.makeText(context,"商家没有留下Qq号码哦！可以到广告正文中寻找联系方式。",Toast.LENGTH_SHORT).show();
                        }else{
                            ToolUtil.copyToClipboard(context, qq, "联系QQ复制成功，快去QQ中添加好友吧！", "复制联系QQ失败。");
                        }
                    }
                }).setNeutralButton("打开链接", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = info.get(KEY_URL);
                        if(TextUtils.isEmpty(url)){
                            Toast.makeText(context,"本商家没有提供外部链接可以打开哦。",Toast.LENGTH_SHORT).show();
                        }else{
                            ToolUtil.openLink(context,url);
                        }
                    }
                }).setCancelable(false).create();
        dialog.show();
    }

    public static boolean checkSavedAdvertisementId(SharedPreferences sp,String clickId){
        if(sp == null || clickId == null)return false;
        // Ids saved on an earlier day no longer count.
        if(!checkSavedDate(sp)){
            return false;
        }else{
            // Entries are compared whole, so id 1 does not match a saved 12.
            String idArray[] = sp.getString(KEY_SAVED_ID,"").split(",");
            for(String savedId:idArray){
                if(TextUtils.equals(clickId,savedId)){
                    return true;
                }
            }
            return false;
        }
    }

    private static boolean checkSavedDate(SharedPreferences sp){
        if(sp == null){
            return false;
        }
        String savedDate = sp.getString(KEY_SAVED_DATE,"");
        SimpleDateFormat stringDateFommat = new SimpleDateFormat(DATE_FORMAT_STRING);
        Date date;
        try {
            // A missing or unparsable saved date counts as not today.
            date = stringDateFommat.parse(savedDate);
        }catch (Exception e){
            return false;
        }
        Date now = new Date();
        // A saved date later than now also counts as not today.
        if(now.getTime() - date.getTime() < 0){
            return false;
        }
        // Counts whole days from the saved date's midnight to now. Saved today with now at 15:00
        // gives 15 hours / 24 = 0, so true; saved yesterday gives at least 1.
        long diff = (now.getTime() - date.getTime()) / (1000 * 60 * 60 * 24);
        return diff == 0;
    }

    @Override
    public void onFinish(String method, String result) {
        // Replies for any other method are not parsed but still notify their listeners.
        switch (method){
            case METHOD_LIST:
                advertisementList = resolveAdvertisementList(method,result);
                break;
            case METHOD_TEXT:
                advertisementInfo = resolveAdvertisementInfo(method,result);
                break;
        }
        sendMessage(method);
    }

    public ArrayList<HashMap<String, String>> getAdvertisementList() {
        return advertisementList;
    }

    public HashMap<String, String> getAdvertisementInfo() {
        return advertisementInfo;
    }

    public void list(Context context,ResultListener listener){
        advertisementList = new ArrayList<>();
        this.currentContext = context;
        method = METHOD_LIST;
        addListener(method,listener);
        send(fixParams(), false);
    }

    public void detail(Context context,String id,ResultListener listener){
        this.currentContext = context;
        method = METHOD_TEXT;
        addListener(method,listener);
        // The ad id is appended to the shared parameters as an adsid parameter.
        send(fixParams() + "&adsid=" + id,false);
    }

    private ArrayList<HashMap<String,String>> resolveAdvertisementList(String method,String data){
        ArrayList<HashMap<String,String>> list = new ArrayList<>();
        // resolveErrorCode sets errorCode from the reply, and a nonzero code leaves the list
        // empty.
        resolveErrorCode(data);
        // On a server error, onFinish notifies the listeners.
        if (errorCode != 0) {
            return list;
        }
        JSONObject resultJ = JSONUtils.createJSONObject(data);
        if (resultJ == null) {
            this.errorMessage = "返回数据中没有json文本。";
            errorCode = 1;
            return list;
        }
        JSONArray listJ = JSONUtils.resolveJSONArray(resultJ,KEY_LIST);
        if(listJ == null){
            this.errorMessage = "json数据中没有广告列表";
            errorCode = 1;
            return list;
        }

        // An element that resolves to null still adds an empty map, so the list length matches the
        // array length.
        for(int index = 0;index < listJ.length();index ++){
            JSONObject itemJ = JSONUtils.resolveJSONObject(listJ,index);
            HashMap<String,String> item = resolveAdvertisement(itemJ);
            list.add(item);
        }
        return list;
    }

    private HashMap<String,String> resolveAdvertisement(JSONObject data){
        HashMap<String,String> item = new HashMap<>();
        if(data == null){
            return item;
        }
        // All twelve keys are put even when the JSON lacks them, so containsKey is true for each
        // of them on any parsed ad.
        String keyArray[] = {KEY_SORT,KEY_QQ,KEY_SELLER,KEY_DAY_LIMITED,KEY_END_DATE,KEY_START_DATE,KEY_MUSIC,KEY_URL,KEY_TEXT,KEY_TITLE,KEY_TYPE,KEY_ID};
        for(String key:keyArray){
            item.put(key,JSONUtils.resolveString(data,key));
        }
        return item;
    }
    private HashMap<String,String> resolveAdvertisementInfo(String method,String data){
        HashMap<String,String> item = new HashMap<>();
        resolveErrorCode(data);
        if (errorCode != 0) {
            sendMessage(method);
            return item;
        }
        JSONObject resultJ = JSONUtils.createJSONObject(data);
        if (resultJ == null) {
            this.errorMessage = "返回数据中没有json文本。";
            errorCode = 1;
            return item;
        }

        // The single ad sits under a data object; if that resolves to null, an empty map is
        // returned.
        JSONObject listJ = JSONUtils.resolveJSONObject(resultJ,KEY_DATA);
        return resolveAdvertisement(listJ);
    }

}
