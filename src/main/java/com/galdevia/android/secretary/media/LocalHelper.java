/*
 * Serves the local-music module of the media browser. getRootData offers three browsable folder
 * entries. getData answers category and search ids by querying MediaStore's external audio table
 * and turning each row into a playable item whose extras use the MediaIdHelper keys. Results go
 * into the caller's map under the requested id and are announced through the callback. Any failure
 * becomes a single error item from handleError, which still reports success, so the browser shows
 * the message. getPlayData later copies an item's extras back into a string map, and
 * convertMetadata turns that map into MediaMetadata.
 */
package com.galdevia.android.secretary.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galdevia.android.secretary.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalHelper extends DataHelper {


    /**
     * Value segment meaning every audio file; category maps it to an empty prefix, so the LIKE
     * pattern becomes "%" and matches any path.
     */
    public static final String LOCAL_ALL = "all";

    @Override
    public void getRootData(Context context, Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {

        // The LIKE match on DATA takes each folder path below as a prefix.
        String path = Environment.getExternalStorageDirectory().getPath();
        // Paired by index with catensTitles: entry i gets title i and folder value i, so both
        // arrays must keep the same length and order.
        String[] titles = new String[] {"音乐", "听吧", "所有音乐"};
        // The first two values are absolute folders under external storage, built from two app
        // strings; the last is LOCAL_ALL. A path containing "__" would be cut apart by
        // MediaIdHelper.getValue.
        String[] catensTitles = new String[]{path + "/" + context.getString(R.string.app_old_name) + "/" + context.getString(R.string.title_activity_music),
                path + "/" + context.getString(R.string.app_old_name) + "/" + context.getString(R.string.title_activity_listen),
                LOCAL_ALL};

        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        for (int i = 0;i < titles.length;++i) {
            // Produces ids such as "~~local~~__category__all", so getData later reads "category"
            // as the method and the folder or LOCAL_ALL as the value.
            MediaDescription description = new MediaDescription.Builder().setMediaId(MediaIdHelper.generateChildId(MediaIdHelper.LOCAL_ROOT_ID, MediaIdHelper.CATEGORY_ID, catensTitles[i], "")).setTitle(titles[i]).build();
            MediaBrowser.MediaItem item = new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_BROWSABLE);
            list.add(item);
        }
        data.put(MediaIdHelper.LOCAL_ROOT_ID, list);
        callback.onFinish(true);
    }

    @Override
    public void getData(final Context context, final String id, MediaBrowser.MediaItem item, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {


        // The method segment picks the branch; any other method returns without writing to data or
        // calling the callback.
        String flag = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_METHOD);
        if (MediaIdHelper.CATEGORY_ID.equals(flag)) {
            category(context, id, data, callback);
        } else if (MediaIdHelper.SEARCH_ID.equals(flag)) {
            search(context, id, data, callback);
        }
    }

    @Override
    public void getPlayData(Context context, String id, MediaSession.QueueItem item, Map<String, String> data, PlayList.Callback callback) {
        // A missing queue item or missing extras reports failure; there is nothing to copy.
        if (item == null) {
            callback.onFinish(false);
            return;
        }
        Bundle bundle = item.getDescription().getExtras();
        if (bundle == null) {
            callback.onFinish(false);
            return;
        }

        // Collects into a temporary map first, then clears data, so keys left from a previously
        // played item don't remain beside the new ones.
        Map<String, String> temp = new HashMap<>();
        for (String key : bundle.keySet()) temp.put(key, bundle.getString(key));
        data.clear();
        data.putAll(temp);
        callback.onFinish(true);
    }

    /**
     * Left empty: nothing about local playback progress is sent anywhere.
     */
    @Override
    public void updateProgress(MediaSession.QueueItem item, String username, String userId, String password) {
    }

    @Override
    public MediaMetadata convertMetadata(Map<String, String> data) {
        // Each entry is written as text; keys that equal android.media.metadata names, such as the
        // title or media URI keys, land on the standard metadata fields.
        MediaMetadata.Builder builder = new MediaMetadata.Builder();
        for (String key : data.keySet()) builder.putString(key, data.get(key));
        return builder.build();
    }

    /**
     * 获取目录下的歌曲，暂不做层级目录
     */
    private void category(Context context, final String id, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        // The value segment holds the folder prefix chosen in getRootData.
        String dirPath = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (TextUtils.equals(LOCAL_ALL, dirPath)) dirPath = "";
        else if (TextUtils.isEmpty(dirPath)) {
            // 错误操作
            handleError(id, "文件路径为空，不能获取歌曲", data, callback);
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            // Null projection fetches all columns for convert; rows are ordered by TITLE_KEY.
            // Because the match is a prefix, files in nested subfolders are returned too, in one
            // flat list.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " LIKE ?", new String[] {dirPath + "%"}, MediaStore.Audio.Media.TITLE_KEY);
        } catch (Exception e) {
            // 错误操作
            handleError(id, "获取音乐列表失败。", data, callback);
            return;
        }

        // ContentResolver.query can return null instead of throwing, so this is handled separately
        // from the exception.
        if (cursor == null) {
            // 错误操作
            handleError(id, "获取音乐文件失败。", data, callback);
            return;
        }
        List<MediaBrowser.MediaItem> list = new ArrayList<>();

        int count = cursor.getCount();
        if (count > 0) {
            // Rows are read in order: move to the first row, convert it, then advance once per
            // iteration until count rows are taken.
            cursor.moveToFirst();
            for (int i = 0;i < count;++i) {
                MediaBrowser.MediaItem item = convert(cursor);
                list.add(item);
                cursor.moveToNext();
            }
        }
        // Closed before the result is published, on both the empty and the non-empty path.
        cursor.close();
        // No matching file is shown as an error item rather than an empty list.
        if (list.isEmpty()) {
            // 错误操作
            handleError(id, "没有歌曲", data, callback);
        } else {
            data.put(id, list);
            callback.onFinish(true);
        }
    }

    private void search(Context context, final String id, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        // The value segment is the keyword, for example "love" in "~~local~~__search__love".
        String value = MediaIdHelper.getValue(id, MediaIdHelper.TYPE_VALUE);
        if (TextUtils.isEmpty(value)) {
            // 错误操作
            handleError(id, "搜索关键词为空不能搜索歌曲", data, callback);
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor;
        try {
            // The keyword is wrapped as "%love%", a substring match on TITLE only; the file name
            // is not searched.
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.TITLE + " LIKE ?", new String[] {"%" + value + "%"}, MediaStore.Audio.Media.TITLE_KEY);
        } catch (Exception e) {
            // 错误操作
            handleError(id, "搜索音乐文件失败。", data, callback);
            return;
        }

        if (cursor == null) {
            // 错误操作
            handleError(id, "搜索音乐文件失败。", data, callback);
            return;
        }
        List<MediaBrowser.MediaItem> list = new ArrayList<>();

        int count = cursor.getCount();
        if (count > 0) {
            cursor.moveToFirst();
            for (int i = 0;i < count;++i) {
                MediaBrowser.MediaItem item = convert(cursor);
                list.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();

        if (list.isEmpty()) {
            // 错误操作
            handleError(id, "没有歌曲", data, callback);
        } else {
            data.put(id, list);
            callback.onFinish(true);
        }
    }

    /**
     * 将游标当前行转换为可播放项
     */
    private MediaBrowser.MediaItem convert(Cursor cursor) {
        // Every metadata key is set, with "" where the local file has no value, so readers of the
        // extras see an empty string instead of a missing key.
        Bundle bundle = new Bundle();
        bundle.putString(MediaIdHelper.KEY_WEB_NAME, "本地音乐");
        bundle.putString(MediaIdHelper.KEY_WEB_ID, "");
        bundle.putString(MediaIdHelper.KEY_ALBUM_NAME, getStringFromCursor(cursor, MediaStore.Audio.Media.ALBUM));
        bundle.putString(MediaIdHelper.KEY_ALBUM_ID, "");
        bundle.putString(MediaIdHelper.KEY_AUTHOR_NAME, getStringFromCursor(cursor, MediaStore.Audio.Media.ARTIST));
        bundle.putString(MediaIdHelper.AUTHOR_ID, "");
        String str_temp = getStringFromCursor(cursor, MediaStore.Audio.Media.DISPLAY_NAME);
        String title = getStringFromCursor(cursor, MediaStore.Audio.Media.TITLE);
        // The display name is preferred and the tag title is the fallback; the same choice is used
        // for the item title below.
        bundle.putString(MediaIdHelper.KEY_SONG_NAME,TextUtils.isEmpty(str_temp) ?  title : str_temp);
        // The file path serves as song id, playable link and the value segment of the media id,
        // e.g. "~~local~~__play__/sdcard/a.mp3".
        String data = getStringFromCursor(cursor, MediaStore.Audio.Media.DATA);
        bundle.putString(MediaIdHelper.KEY_SONG_ID, data);
        bundle.putString(MediaIdHelper.KEY_SONG_SIZE, "");
        bundle.putString(MediaIdHelper.KEY_SONG_LINK, data);
        bundle.putString(MediaIdHelper.KEY_SONG_RATE, "");
        bundle.putString(MediaIdHelper.KEY_SONG_TYPE, "");
        bundle.putString(MediaIdHelper.KEY_REQUIRE_URL, "");
        bundle.putString(MediaIdHelper.KEY_LYRICS_ID, "");
        bundle.putString(MediaIdHelper.KEY_COUNT, "");
        bundle.putString(MediaIdHelper.KEY_PROGRESS, "");
        bundle.putString(MediaIdHelper.KEY_TAG, "");
        bundle.putString(MediaIdHelper.KEY_PAGE, "");
        bundle.putString(MediaIdHelper.KEY_SONG_TIME, "");
        // Marks the item as belonging to the local module.
        bundle.putString(MediaIdHelper.KEY_MODULE, MediaIdHelper.LOCAL_ROOT_ID);

        MediaDescription description = new MediaDescription.Builder().setMediaId(MediaIdHelper.generateChildId(MediaIdHelper.LOCAL_ROOT_ID, MediaIdHelper.PLAY_ID, data, "")).setTitle(TextUtils.isEmpty(str_temp) ? title : str_temp).setExtras(bundle).build();
        return new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * 错误显示
     */
    private void handleError(String id, String message, final Map<String, List<MediaBrowser.MediaItem>> data, final PlayList.Callback callback) {
        // The error is one item titled ERROR_TITLE carrying the message as its description;
        // MediaIdHelper.isErrorMessage and getErrorMessage recognise this shape. The callback
        // still gets true, because the error is delivered as list content.
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        MediaDescription.Builder description = new MediaDescription.Builder().setMediaId(id).setTitle(MediaIdHelper.ERROR_TITLE).setDescription(message);
        MediaBrowser.MediaItem item = new MediaBrowser.MediaItem(description.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
        list.add(item);
        data.put(id, list);
        callback.onFinish(true);
    }

    private String getStringFromCursor(Cursor cursor, String columnName) {
        // Returns "" when the column is absent or reading fails; Cursor.getString can still yield
        // null for an SQL NULL, which the TextUtils.isEmpty checks in convert accept.
        String result = "";
        try {
            result = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
        } catch (Exception e) {

        }
        return result;
    }
}
