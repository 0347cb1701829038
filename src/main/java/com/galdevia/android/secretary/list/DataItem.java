/*
 * Serializable item that stores everything as string pairs in one map. The "type" entry holds a
 * Type constant name, which AbsList turns into the matching iterator class name. Static generators
 * copy selected keys from a source map, or from a File, into a new item for the music, listen,
 * novel and local lists. Reads return "" for an absent key, while puts lazily create the map if
 * needed.
 */
package com.galdevia.android.secretary.list;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 存储歌曲数据的容器,内部调用KEY_TYPE,用以判断实现类
 */

@SuppressWarnings({"unused", "SameParameterValue", "UnusedDeclaration"})
public class DataItem implements Serializable {
    private static final long serialVersionUID = 8939009882661183066L;

    // Backing store for every field, including the type; it is replaced only by a non-empty map
    // passed to setData.
    private Map<String, String> mData = new HashMap<>();

    private static final String KEY_TYPE = "type";

    public static final String KEY_NAME = "name";
    public static final String KEY_SONG = "path";
    public static final String KEY_COUNT = "count";
    public static final String KEY_SUCCESS_COUNT = "succcount";
    public static final String KEY_DONE = "done";

    public static final String KEY_WEB = "web";
    public static final String KEY_VALUE = "value";

    public static final String KEY_AUTHOR_ID = "authorId";
    public static final String KEY_AUTHOR_NAME = "authorName";
    public static final String KEY_ALBUM_NAME = "albumName";
    public static final String KEY_ALBUM_ID = "albumId";

    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_TAG = "tag";
    public static final String KEY_LYRICS_ID = "lrcId";
    public static final String KEY_WEB_NAME = "webName";
    public static final String KEY_PAGE_ID = "pageId";
    public static final String KEY_FILE_TYPE = "filetype";
    public static final String KEY_ISLOVE = "love";

    /**
     * 名称为同包下对应迭代器的类名，由{@link AbsList}通过反射加载
     */
    public static enum Type {
        ERROR("ErrorIterator"),
        MUSIC("MusicIterator"),
        LISTEN("ListenIterator"),
        LOCAL("LocalIterator"),
        NOVEL("NovelIterator");
        private String name;

        private Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    // Kept private so every public instance gets a type and name through the two-argument
    // constructor or a generator.
    private DataItem() {
        super();
    }

    public DataItem(Type type, String name) {
        this();
        putType(type);
        putName(name);
    }

    /**
     * 初始化{@link Type#MUSIC}
     *
     * @param param 所需要的数据
     * @return 生成的数据元素
     */
    public static DataItem generateMusicData(HashMap<String, String> param) {
        // Keys missing from param are still stored with null values, so get on those keys returns
        // null rather than "".
        DataItem result = new DataItem(Type.MUSIC, param.get(KEY_NAME));
        result.putWeb(param.get(KEY_WEB));
        result.putSong(param.get(KEY_VALUE));
        result.put(KEY_AUTHOR_ID, param.get(KEY_AUTHOR_ID));
        result.put(KEY_AUTHOR_NAME, param.get(KEY_AUTHOR_NAME));
        result.put(KEY_ALBUM_NAME, param.get(KEY_ALBUM_NAME));
        result.put(KEY_ALBUM_ID, param.get(KEY_ALBUM_ID));
        result.put(KEY_PROGRESS, param.get(KEY_PROGRESS));
        result.put(KEY_TAG, param.get(KEY_TAG));
        result.put(KEY_LYRICS_ID, param.get(KEY_LYRICS_ID));
        result.put(KEY_WEB_NAME, param.get(KEY_WEB_NAME));
        result.put(KEY_FILE_TYPE, param.get(KEY_FILE_TYPE));
        return result;
    }

    /**
     * 初始化{@link Type#LISTEN}
     *
     * @param param 所需要的数据
     * @return 生成的数据元素
     */
    public static DataItem generateListenData(HashMap<String, String> param) {
        DataItem result = new DataItem(Type.LISTEN, param.get(KEY_NAME));
        result.putWeb(param.get(KEY_WEB));
        result.putSong(param.get(KEY_VALUE));
        result.put(KEY_ALBUM_NAME, param.get(KEY_ALBUM_NAME));
        result.put(KEY_ALBUM_ID, param.get(KEY_ALBUM_ID));
        result.put(KEY_PAGE_ID, param.get(KEY_PAGE_ID));
        result.put(KEY_PROGRESS, param.get(KEY_PROGRESS));
        result.put(KEY_ISLOVE, param.get(KEY_ISLOVE));
        result.put(KEY_WEB_NAME, param.get(KEY_WEB_NAME));
        result.put(KEY_AUTHOR_NAME, param.get(KEY_AUTHOR_NAME));
        result.put(KEY_FILE_TYPE, param.get(KEY_FILE_TYPE));
        return result;
    }

    /**
     * 初始化{@link Type#NOVEL}
     *
     * @param param 所需要的数据
     * @return 生成的数据元素
     */
    public static DataItem generateNovelData(HashMap<String, String> param) {
        // Stores the single chapter as name0/path0 with count "1", the same layout that
        // AbsList.generateNovelData extends for several chapters.
        DataItem result = new DataItem(Type.NOVEL, param.get(KEY_NAME));
        result.putWeb(param.get(KEY_WEB));
        result.putSong(param.get(KEY_VALUE));
        result.put(KEY_NAME + 0, param.get(KEY_NAME));
        result.put(KEY_SONG + 0, param.get(KEY_VALUE));
        result.put(KEY_COUNT, "1");
        result.put(KEY_ALBUM_NAME, param.get(KEY_ALBUM_NAME));
        return result;
    }

    /**
     * 初始化{@link Type#LOCAL}
     *
     * @param file 所需要的数据
     * @return 生成的数据元素
     */
    public static DataItem generateLocalData(File file) {
        // The name is the file name alone, for example "a.mp3", and the song entry holds the full
        // path.
        DataItem result = new DataItem(Type.LOCAL, file.getName());
        result.putSong(file.getPath());
        return result;
    }

    /**
     * 获取封装的所有数据
     */
    public Map<String, String> getData() {
        // Returns the backing map itself, so changes made through it change this item.
        return mData;
    }

    /**
     * 设置封装的所有数据
     */
    public void setData(Map<String, String> data) {
        // A null or empty map is ignored and the old data is kept, so use clear to empty an item.
        if (data != null && !data.isEmpty()) {
            mData = data;
        }
    }

    public String getType() {
        return getInternal(KEY_TYPE);
    }

    public String getName() {
        return getInternal(KEY_NAME);
    }

    public String getSong() {
        return getInternal(KEY_SONG);
    }

    public String getWeb() {
        return getInternal(KEY_WEB);
    }

    public String get(String key) {
        return getInternal(key);
    }

    public void putType(Type type) {
        // Stores the enum constant name, not the iterator name, so Type.valueOf can read it back.
        putInternal(KEY_TYPE, type.name());
    }

    public void putName(String name) {
        putInternal(KEY_NAME, name);
    }

    public void putSong(String song) {
        putInternal(KEY_SONG, song);
    }

    public void putWeb(String web) {
        putInternal(KEY_WEB, web);
    }

    public void put(String key, String param) {
        putInternal(key, param);
    }

    public void clear() {
        if (mData != null) {
            mData.clear();
        }
    }

    private void putInternal(String key, String param) {
        if (mData == null) {
            mData = new HashMap<>();
        }
        mData.put(key, param);
    }

    private String getInternal(String key) {
        // Returns "" for an empty map or an absent key; a key present with a null value returns
        // null.
        if (mData == null || mData.isEmpty()) return "";
        String result = "";
        if (!mData.containsKey(key)) return result;

        result = mData.get(key);
        return result;
    }

    @Override
    public String toString() {
        // Prints the raw map, including the type entry.
        return mData.toString();
    }

    public boolean isEmpty() {
        return mData.isEmpty();
    }
}
