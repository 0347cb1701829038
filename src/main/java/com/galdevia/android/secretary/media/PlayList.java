/*
 * Keeps a media tree for a browser in one static map from parent media id to child items, filled
 * by a helper that MediaIdHelper picks from the id. It also loads play data for a queue item,
 * through a second helper picked from the item's moduleType extra. getInstance returns a new
 * object on every call. The child map and the browse helper are static and shared, while the
 * play-data helper and its result map belong to one instance. So getData and updateProgress only
 * work on the instance that ran getPlayData.
 */
package com.galdevia.android.secretary.media;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放列表实体类
 */
public class PlayList {
    private static Map<String,List<MediaBrowser.MediaItem>> mList = null;
    private static DataHelper helper = null;
    private DataHelper tool = null;
    private Map<String,String> mPlayData = null;
    public interface Callback{
        void onFinish(boolean success);
    }
    /**
     * Each construction re-runs MediaIdHelper.generateRootList on the shared map without clearing
     * it first.
     */
    private PlayList() {
        if (mList == null) {
            mList = new HashMap<>();
        }
        MediaIdHelper.generateRootList(mList);
    }

    public List<MediaBrowser.MediaItem> getDataList(String mediaId){
        return mList.get(mediaId);
    }

    public void updateProgress(MediaSession.QueueItem item,String username,String userId,String password){
        if(tool != null){
            tool.updateProgress(item,username,userId, password);
        }
    }

    public static PlayList getInstance(){
        return new PlayList();
    }


    public void retrieveMedia(Context context, String parentMediaId, MediaBrowser.MediaItem parentItem, Callback callback) {
        // The top root needs no loading, so the callback reports success at once. A root id clears
        // every cached child list before the helper refills the roots. Any other id lets the
        // helper load children under that id into the shared map.
        if ("~~root~~".equals(parentMediaId)) {
            callback.onFinish(true);
        }else if(MediaIdHelper.isRootId(parentMediaId)){
            helper = MediaIdHelper.generateHelper(parentMediaId);
            mList.clear();
            MediaIdHelper.generateRootList(mList);
            helper.getRootData(context, mList, callback);
        }else{
            helper = MediaIdHelper.generateHelper(parentMediaId);
            helper.getData(context, parentMediaId, parentItem, mList, callback);
        }
    }

    public void getPlayData(Context context,String mediaId, MediaSession.QueueItem item,Callback callback){
        if(mPlayData == null){
            mPlayData = new HashMap<>();
        }
        // Without a moduleType extra no helper can be picked, and the method returns without ever
        // calling the callback.
        if (item == null || item.getDescription().getExtras() == null || TextUtils.isEmpty(item.getDescription().getExtras().getString("moduleType"))) {
            return;
        }else{
            tool = MediaIdHelper.generateHelper(item.getDescription().getExtras().getString("moduleType"));
        }
        tool.getPlayData(context,mediaId,item,mPlayData,callback);
    }


    /**
     * Needs a prior getPlayData on this instance that set tool; before that, tool is null.
     */
    public MediaMetadata getData(){
        return tool.convertMetadata(mPlayData);
    }

}
