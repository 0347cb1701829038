/*
 * Abstract contract for a media source: the browse methods add MediaItem lists to a
 * caller-supplied map keyed by media id, getPlayData fills a string map for one queue item, and
 * each reports completion through a PlayList.Callback.
 */
package com.galdevia.android.secretary.media;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;

import java.util.List;
import java.util.Map;

public abstract class DataHelper {

    abstract public void getRootData(Context context, Map<String,List<MediaBrowser.MediaItem>> data, PlayList.Callback callback);

    abstract public void getData(Context context, String mediaId, MediaBrowser.MediaItem parent, Map<String, List<MediaBrowser.MediaItem>> data, PlayList.Callback callback);

    abstract public void getPlayData(Context context, String key, MediaSession.QueueItem queueItem, Map<String, String> data,
                                     final PlayList.Callback callback);

    /**
     * Takes the account credentials as arguments instead of reading them from a shared user.
     */
    abstract public void updateProgress(MediaSession.QueueItem queueItem, String username, String userId, String password);

    abstract public MediaMetadata convertMetadata(Map<String, String> data);

}
