/*
 * Defines the media-id scheme shared by every module helper. An id is made of segments joined by
 * "__": module, method, value, web, page. generateChildId builds ids and getValue reads one
 * segment back by its TYPE_ index. The page segment itself holds a tag and a value joined by "--",
 * added by mediaIdAddPageNumber or mediaIdAddPageId and read by hasPage and getPageValue. The
 * roots map connects the module segment to a DataHelper class, which generateHelper instantiates.
 * Error results are lists holding one item titled ERROR_TITLE, checked by isErrorMessage.
 */
package com.galdevia.android.secretary.media;

import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media ID 格式：module__method__value__web__page
 */
public class MediaIdHelper {
    /**
     * Separates id segments; a value that itself contains "__" would shift every later segment
     * when read back by getValue.
     */
    private static final String SEGMENT = "__";
    /**
     * Separates a tag or name from its value inside one segment, e.g. "pageInfo--2".
     */
    private static final String PAGE_SEGMENT = "--";
    public static final String LIST_ID = "list";
    public static final String PLAY_ID = "play";
    public static final String PAGE_INFO = "pageInfo";
    public static final String PAGE_LIST = "pageList";

    public static final String MEDIA_ID_ROOT = "~~root~~";
    public static final String MUSIC_ROOT_ID = "~~music~~";
    public static final String LISTEN_ROOT_ID = "~~listen~~";
    public static final String LISTEN_FAVORITE_ROOT_ID = "~~listenFavorite~~";
    public static final String MUSIC_FAVORITE_ROOT_ID = "~~musicFavorite~~";
    public static final String LOCAL_ROOT_ID = "~~local~~";
    public static final String CATEGORY_ID = "category";
    public static final String SUBCATEGORY_ID = "subcategory";
    public static final String ALBUM_ID = "album";
    public static final String CHAPTER_ID = "chapter";
    public static final String AUTHOR_ID = "author";
    public static final String SEARCH_ID = "search";

    /**
     * Paired by index with rootTitles; generateRootList walks both together, so the two arrays
     * must stay the same length.
     */
    private static final String[] rootIds = new String[]{MUSIC_ROOT_ID, LISTEN_ROOT_ID, LISTEN_FAVORITE_ROOT_ID, MUSIC_FAVORITE_ROOT_ID, LOCAL_ROOT_ID};
    private static final String[] rootTitles = new String[] {"音乐", "听吧", "听吧收藏", "音乐收藏", "本地音乐"};
    /**
     * Indexes into the array produced by splitting an id on SEGMENT, e.g. TYPE_VALUE 2 picks "all"
     * from "~~local~~__category__all".
     */
    public static final int TYPE_MODULE = 0;
    public static final int TYPE_METHOD = 1;
    public static final int TYPE_VALUE = 2;
    public static final int TYPE_WEB = 3;
    public static final int TYPE_PAGE = 4;

    /**
     * Title of the single item that marks a failed list; isErrorMessage and isErrorItem compare
     * against it with equals.
     */
    public static final CharSequence ERROR_TITLE = "__error__错误__";

    // 数据结构
    public static final String KEY_WEB_NAME = "android.media.metadata.GENRE";
    public static final String KEY_WEB_ID = "webId";
    public static final String KEY_ALBUM_NAME = "android.media.metadata.ALBUM";
    public static final String KEY_ALBUM_ID = "albumId";
    public static final String KEY_AUTHOR_NAME = "android.media.metadata.AUTHOR";
    public static final String KEY_AUTHOR_ID = "authorId";
    public static final String KEY_SONG_NAME = "android.media.metadata.TITLE";
    public static final String KEY_SONG_ID = "songId";
    public static final String KEY_SONG_SIZE = "songSize";
    public static final String KEY_SONG_LINK = "android.media.metadata.MEDIA_URI";
    public static final String KEY_SONG_RATE = "songRate";
    public static final String KEY_SONG_TYPE = "fileType";
    public static final String KEY_REQUIRE_URL = "requrl";
    public static final String KEY_LYRICS_ID = "lrcId";
    public static final String KEY_COUNT = "count";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_TAG = "tag";
    public static final String KEY_PAGE = "page";
    public static final String KEY_SONG_TIME = "songTime";
    public static final String KEY_MODULE = "moduleType";
    public static final String KEY_EXPIRED = "expired";
    /**
     * Order matters: MusicFavoriteHelper maps its internalKeys onto this array by index, so the
     * two must keep equal length and matching positions.
     */
    public static final String[] keys = new String[]{KEY_WEB_NAME, KEY_WEB_ID, KEY_ALBUM_NAME, KEY_ALBUM_ID, KEY_AUTHOR_NAME, KEY_AUTHOR_ID, KEY_SONG_NAME, KEY_SONG_ID, KEY_SONG_SIZE, KEY_SONG_LINK, KEY_SONG_RATE, KEY_SONG_TYPE, KEY_REQUIRE_URL, KEY_LYRICS_ID, KEY_COUNT, KEY_PROGRESS, KEY_TAG, KEY_PAGE, KEY_SONG_TIME, KEY_MODULE};

    /**
     * Maps a module segment to a DataHelper class; generateHelper creates it with newInstance, so
     * each class needs an accessible no-argument constructor.
     */
    public static final Map<String, Class> roots = new HashMap<>();

    static {
        // 生成模块的helper
        roots.put(MUSIC_ROOT_ID, MusicHelper.class);
        roots.put(LISTEN_ROOT_ID, ListenHelper.class);
        roots.put(LISTEN_FAVORITE_ROOT_ID, ListenFavoriteHelper.class);
        roots.put(MUSIC_FAVORITE_ROOT_ID, MusicFavoriteHelper.class);
        roots.put(LOCAL_ROOT_ID, LocalHelper.class);
    }

    public static void generateRootList(Map<String, List<MediaBrowser.MediaItem>> data) {
        List<MediaBrowser.MediaItem> list = new ArrayList<>();
        for (int i = 0;i < rootIds.length;++i) {
            // Root children get the method MEDIA_ID_ROOT, e.g. "~~music~~__~~root~~", which
            // isRootId treats as a module root.
            MediaDescription description = new MediaDescription.Builder().setMediaId(generateChildId(rootIds[i], MEDIA_ID_ROOT, "", "")).setTitle(rootTitles[i]).build();
            MediaBrowser.MediaItem item = new MediaBrowser.MediaItem(description, MediaBrowser.MediaItem.FLAG_BROWSABLE);
            list.add(item);
        }
        data.put(MEDIA_ID_ROOT, list);
    }

    public static boolean isRootId(final String id) {
        // A bare "~~root~~" has no method segment, so getValue gives "" and it also counts as
        // root.
        String root = getValue(id, MediaIdHelper.TYPE_METHOD);
        return TextUtils.isEmpty(root) || TextUtils.equals(MediaIdHelper.MEDIA_ID_ROOT, root);
    }

    /**
     * 通过播放列表中的id获取处理模块
     */
    public static DataHelper generateHelper(final String id) {
        // Falls back to MusicHelper when the module segment is not in roots or reflection fails.
        DataHelper result = new MusicHelper();
        String module = getValue(id, MediaIdHelper.TYPE_MODULE);
        for (String key : roots.keySet()) {
            if (TextUtils.equals(key, module)) {
                try {
                    result = (DataHelper)roots.get(key).newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    result = new MusicHelper();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    result = new MusicHelper();
                }
                break;
            }
        }
        return result == null ? new MusicHelper() : result;
    }

    /**
     * 获取传入的值
     */
    public static String getValue(final String id, final int type) {
        // The split pattern has no regex metacharacters. Trailing empty segments are dropped, and
        // an id made only of separators, such as "__", yields an empty array.
        String[] strings = id.split(SEGMENT);
        if (strings.length == 0) return "";
        boolean value = type == TYPE_MODULE || type == TYPE_METHOD || type == TYPE_VALUE || type == TYPE_WEB || type == TYPE_PAGE;
        if (!value) return "";

        // Missing segments read as "": for "~~local~~__category" TYPE_VALUE needs 3 parts, finds
        // 2, and returns "".
        if (strings.length >= type + 1) return strings[type];
        else return "";
    }


    public static String generateChildId(final String root, final String method, final String value, final String localWebId) {

        StringBuilder builder = new StringBuilder();
        // An empty root is replaced by MUSIC_ROOT_ID, because roots has no empty key; a non-empty
        // root is appended as given.
        if (!TextUtils.isEmpty(root) || roots.keySet().contains(root)) builder.append(root);
        else builder.append(MUSIC_ROOT_ID); // 设置默认值
        builder.append(SEGMENT);
        if (TextUtils.isEmpty(method)) builder.append(MEDIA_ID_ROOT);
        else builder.append(method);
        // Empty value and web id are omitted rather than left as empty segments, so an empty value
        // with a non-empty web id puts the web id in the value position.
        if (!TextUtils.isEmpty(value)) {
            builder.append(SEGMENT);
            builder.append(value);
        }
        if (!TextUtils.isEmpty(localWebId)) {
            builder.append(SEGMENT);
            builder.append(localWebId);
        }
        return builder.toString();
    }

    public static boolean isErrorMessage(final List<MediaBrowser.MediaItem> list) {
        // True only for a list of exactly one item whose title equals ERROR_TITLE, the shape the
        // helpers' handleError methods build.
        return list.size() == 1 && list.get(0).getDescription().getTitle().equals(ERROR_TITLE);
    }

    public static String getErrorMessage(final List<MediaBrowser.MediaItem> data) {
        if (data == null || data.isEmpty()) return "";
        // Reads the message that handleError stored as the first item's description.
        return data.get(0).getDescription().getDescription().toString();
    }

    public static String generatePageInfo(String pId, String page) {
        // e.g. ("Pop", "12") gives "Pop--12"; getPageName and getPageId split it back into "Pop"
        // and "12".
        return pId + PAGE_SEGMENT + page;
    }

    public static String[] getPageIds(String[] result) {
        String[] page = new String[result.length];
        for (int i = 0;i < result.length;++i) {
            page[i] = getPageId(result[i]);
        }
        return page;
    }

    public static String getPageId(String value) {
        String[] values = value.split(PAGE_SEGMENT);
        // Text with no "--" yields one part, so the id is "" while getPageName still returns the
        // whole text.
        if (values == null || values.length < 2) return "";
        return values[1];
    }

    public static String[] getPageNames(String[] result) {
        String[] page = new String[result.length];
        for (int i = 0;i < result.length;++i) {
            page[i] = getPageName(result[i]);
        }
        return page;
    }

    public static String getPageName(String value) {
        String[] values = value.split(PAGE_SEGMENT);
        if (values == null || values.length < 1) return "";
        return values[0];
    }

    /**
     * 设置页码
     */
    public static String mediaIdAddPageNumber(String mediaId, String page) {
        // The tag lands at TYPE_PAGE only if mediaId already has four segments:
        // "~~music~~__category__pop__w1" becomes "...__w1__pageInfo--2", and getPageValue then
        // returns "2".
        return mediaId + SEGMENT + PAGE_INFO + PAGE_SEGMENT + page;
    }

    /**
     * 加入页面id
     */
    public static String mediaIdAddPageId(String mediaId, String page) {
        return mediaId + SEGMENT + PAGE_LIST + PAGE_SEGMENT + page;
    }

    /**
     * 是否有页面id
     */
    public static boolean hasPageId(final String mediaId) {
        return hasPage(mediaId, PAGE_LIST);
    }

    /**
     * 此页面有页码
     */
    public static boolean hasPageNumber(final String mediaId) {
        return hasPage(mediaId, PAGE_INFO);
    }

    private static boolean hasPage(final String mediaId, final String tag) {
        String value = getValue(mediaId, TYPE_PAGE);
        if (TextUtils.isEmpty(value)) return false;
        // Only the prefix is compared, so "pageInfo--3" counts for PAGE_INFO and "pageList--x" for
        // PAGE_LIST.
        if (value.startsWith(tag)) return true;
        else return false;
    }

    /**
     * 获取tag对应的值
     */
    public static String getPageValue(final String mediaId) {
        String value = getValue(mediaId, MediaIdHelper.TYPE_PAGE);
        if (TextUtils.isEmpty(value)) return "";
        else  {
            String[] strings = value.split(PAGE_SEGMENT);
            if (strings == null || strings.length < 2) return "";

            return strings[1];
        }
    }

    public static boolean isErrorItem(MediaBrowser.MediaItem item) {
        return item.getDescription().getTitle().equals(ERROR_TITLE);
    }

    public static String mediaIdAddWebId(String mediaId, String webId) {
        // Appends one more segment, normally the web segment after module, method and value.
        return mediaId + SEGMENT + webId;
    }
}
