/*
 * Static helpers that turn browsable media items into a session play queue and move around in it.
 * They cover lookups by media id or queue id, a bounds check, and next, previous or random index
 * choice by play style. Lookups return -1 or null when nothing matches. The stepping methods jump
 * to the other end of the queue instead of going out of range.
 */
package com.galdevia.android.secretary.media;

import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.util.Log;

import com.galdevia.android.secretary.service.MediaService;

import java.util.ArrayList;
import java.util.List;

public class QueueHelper {

    /**
     * Only checks bounds: an index equal to the size, or a null queue, is not playable.
     */
    public static boolean isIndexPlayable(int index, List<MediaSession.QueueItem> queue){
        Log.i("isplayable","index:"+index+" list size:"+(queue == null?"null":queue.size()));
        return (queue != null && index >= 0 && index < queue.size());
    }

    public static int getRandom(MediaService.Style style,List<MediaSession.QueueItem> list){
        if(style == null || list == null || list.isEmpty()){
            return -1;
        }
        // Random style picks an index below the list size; every other style starts at 0.
        if(style == MediaService.Style.STYLE_RANDOM){
            return (int)((Math.random() * 100) % list.size());
        }else {
            return 0;
        }
    }

    public static List<MediaSession.QueueItem> getPlayQueue(List<MediaBrowser.MediaItem> list){
        List<MediaSession.QueueItem> queue = new ArrayList<>();
        // An error-message list yields an empty queue.
        if(MediaIdHelper.isErrorMessage(list))return queue;
        int index = 0;
        for(MediaBrowser.MediaItem item:list){
            // Queue ids count only playable items, so each id equals its position in the returned
            // queue. Items [folder, song, song] become queue ids 0 and 1.
            if(item.isPlayable()) {
                queue.add(new MediaSession.QueueItem(item.getDescription(), index));
                index++;
            }
        }
        return queue;
    }

    public static int getIndexFromMediaId(List<MediaSession.QueueItem> list,String mediaId){
        for(int i = 0; i < list.size();i++){
            // Matching compares the value part of both media ids, so "12" does not match "112".
            // Matching also relies on MediaIdHelper.getValue returning a non-null value.
            String currentId = MediaIdHelper.getValue(mediaId,MediaIdHelper.TYPE_VALUE);
            if(MediaIdHelper.getValue(list.get(i).getDescription().getMediaId(),MediaIdHelper.TYPE_VALUE).equals(currentId)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike getIndexFromMediaId, this compares the whole media id, so ids that share only the
     * value part do not match.
     */
    public static MediaSession.QueueItem getItemFromMediaId(List<MediaSession.QueueItem> list, String mediaId){
        for(MediaSession.QueueItem item:list){
            if(item.getDescription().getMediaId().equals(mediaId)){
                return item;
            }
        }
        return null;
    }

    public static String getMediaIdFromQueueId(List<MediaSession.QueueItem> list,long queueId){
        for(MediaSession.QueueItem item:list){
            if(item.getQueueId() == queueId){
                return item.getDescription().getMediaId();
            }
        }
        return null;
    }

    public static int getIndexFromQueueId(List<MediaSession.QueueItem> list, long queueId){
        for(int i=0;i < list.size();i++){
            if(list.get(i).getQueueId() == queueId){
                return i;
            }
        }
        return -1;
    }

    public static int next(int currentIndex,MediaService.Style style,List<MediaSession.QueueItem> list){
        if(list == null || list.isEmpty()){
            return -1;
        }
        if(style == null){
            style = MediaService.Style.STYLE_ORDER;
        }
        int random = 1;
        if(style.equals(MediaService.Style.STYLE_RANDOM)){
            // (x % 6) gives 0 to 5, and a 0 step becomes 1 below, so random mode moves 1 to 5
            // ahead.
            random = (int)((Math.random() * 100) % 6);
        }

        int next = currentIndex + random;
        if(next == currentIndex){
            next += 1;
        }
        // Overshooting the end restarts at 0 rather than wrapping by the remainder. With size 4,
        // current 3 and step 2, next is 5, which becomes 0.
        if(next >= list.size()){
            next = 0;
        }
        // The step is always positive, so only a negative currentIndex lands here, and it jumps to
        // the last index.
        if(next < 0){
            next = list.size() - 1;
        }
        return next;
    }

    public static int previous(int currentIndex,MediaService.Style style,List<MediaSession.QueueItem> list){
        if(list == null || list.isEmpty()){
            return -1;
        }
        if(style == null){
            style = MediaService.Style.STYLE_ORDER;
        }
        int random = 1;
        if(style.equals(MediaService.Style.STYLE_RANDOM)){
            // (x / 6) gives 0 to 16, so after the zero case below, random mode steps back 1 to 16.
            random = (int)((Math.random() * 100) / 6);
        }

        int previous = currentIndex - random;
        if(previous == currentIndex){
            previous -= 1;
        }
        if(previous >= list.size()){
            previous = 0;
        }
        // Stepping before the start jumps to the last index. In order mode, current 0 gives -1,
        // then size - 1.
        if(previous < 0){
            previous = list.size() - 1;
        }
        return previous;
    }
}
