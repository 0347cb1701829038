/*
 * Base class for playlists of DataItem elements. Each public final method forwards to an abstract
 * or overridable *Internal method that a subclass supplies. last and next move the position and
 * then call current, so playback of the new position always runs through currentInternal. Results
 * flow from an AbsIterator through myCallback to getResultInternal, and then to the Callback set
 * by setCallback. checkIterator picks the iterator class by reflection from the item's type name.
 * The static generate* helpers turn raw maps or files into items for a subclass to add.
 */
package com.galdevia.android.secretary.list;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 列表虚类
 */
@SuppressWarnings({"UnusedDeclaration", "unused", "SameParameterValue"})
public abstract class AbsList {
    public static final int INVALID_INDEX = -100;
    public static final int START_INDEX = 0;

    /**
     * 定义{@link #getResult(DataItem, Uri)}方法的动作接收接口
     */
    public interface Callback {
        /**
         * 具体数据的get方法中定义的回调，回调方法
         */
        void getResult(DataItem data, Uri type);
    }

    // Internal callback that a subclass can hand to an iterator; it routes results through
    // getResultInternal, which a subclass may override before they reach mCallback.
    protected Callback myCallback = new Callback() {
        @Override
        public void getResult(DataItem data, Uri type) {
            getResultInternal(data, type);
        }
    };
    // External receiver set by setCallback; while it is null, every feedback call is dropped.
    protected Callback mCallback = null;

    protected AbsIterator iterator = null;

    protected AbsList() {
        super();
    }

    /**
     * 在外部生成Novel Data，并调用此方法
     *
     * @param params 所需要的参数
     * @return 生成的数据元素
     */
    public static DataItem generateNovelData(ArrayList<HashMap<String, String>> params) {
        // Unlike the list generators, empty or null input yields null here rather than an empty
        // result.
        if (params == null || params.isEmpty()) {
            return null;
        }
        // The first map seeds the item's name, web and album; the loop then rewrites count and the
        // name/path pairs. For three maps, count becomes "3", and name0..name2 and path0..path2
        // take each map's name and value.
        DataItem result = DataItem.generateNovelData(params.get(AbsList.START_INDEX));
        result.put(DataItem.KEY_COUNT, String.valueOf(params.size()));
        for (int i = 0; i < params.size(); i++) {
            result.put(DataItem.KEY_NAME + i, params.get(i).get(DataItem.KEY_NAME));
            result.put(DataItem.KEY_SONG + i, params.get(i).get(DataItem.KEY_VALUE));
        }
        return result;
    }

    /**
     * 在外部生成Music Data，并调用此方法
     *
     * @param params 所需要的参数
     * @return 生成的数据元素
     */
    public static ArrayList<DataItem> generateMusicData(ArrayList<HashMap<String, String>> params) {
        ArrayList<DataItem> list = new ArrayList<>();
        if (params == null || params.isEmpty()) {
            return list;
        }
        for (HashMap<String, String> map : params) {
            list.add(DataItem.generateMusicData(map));
        }
        return list;
    }

    /**
     * 在外部生成Listen Data，并调用此方法
     *
     * @param params 所需要的参数
     * @return 生成的数据元素
     */
    public static ArrayList<DataItem> generateListenData(ArrayList<HashMap<String, String>> params) {
        ArrayList<DataItem> list = new ArrayList<>();
        if (params == null || params.isEmpty()) {
            return list;
        }
        for (HashMap<String, String> map : params) {
            list.add(DataItem.generateListenData(map));
        }
        return list;
    }

    /**
     * 在外部生成Local Data，并调用此方法
     *
     * @param params 所需要的参数
     * @return 生成的数据元素
     */
    public static ArrayList<DataItem> generateLocalData(File[] params) {
        ArrayList<DataItem> list = new ArrayList<>();
        if (params == null || params.length == 0) {
            return list;
        }
        for (File file : params) {
            list.add(DataItem.generateLocalData(file));
        }
        return list;
    }

    /**
     * 增加新的数据项<br>
     * 取决于实际的类的定义
     *
     * @param item 添加的数据项
     */
    public final void add(DataItem item) {
        addInternal(item);
    }

    /**
     * 增加新的数据项<br>
     * 取决于实际的类的定义
     *
     * @param list 添加的数据项
     */
    public final void add(List<DataItem> list) {
        addInternal(list);
    }

    /**
     * 移除指定位置的数据项<br>
     *
     * @param index 数据的索引
     */
    public final void remove(int index) {
        removeInternal(index);
    }

    /**
     * 移除所有的数据项
     */
    public final void removeAll() {
        removeAllInternal();
    }

    /**
     * 设置列表的反馈回调<br>
     *
     * @param callback 反馈的回调
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * 播放上一首歌曲
     */
    public final void last() {
        // Moves back first, then plays through current, so a subclass's lastInternal should only
        // change the position.
        lastInternal();
        current();
    }

    /**
     * 播放当前的歌曲
     */
    public final void current() {
        currentInternal();
    }

    /**
     * 播放下一首歌曲
     */
    public final void next() {
        // Same order as last: advance the position, then play.
        nextInternal();
        current();
    }

    /**
     * 获取当前的播放索引
     */
    public final int getIndex() {
        return getIndexInternal();
    }

    /**
     * 设置当前的播放索引
     */
    public final void setIndex(int id) {
        setIndexInternal(id);
    }

    /**
     * 获取指定索引的歌曲
     */
    public final DataItem get(int id) {
        return getInternal(id);
    }

    /**
     * 获取的当前列表的大小
     */
    public final int size() {
        return sizeInternal();
    }

    /**
     * 获取当前的播放控制是否到达末尾
     */
    public final boolean isLast() {
        return isLastInternal();
    }

    /**
     * 获取当前的播放控制是否超过末尾
     */
    public final boolean isNext() {
        return isNextInternal();
    }

    /**
     * 将内部数据反馈至外部类
     *
     * @param data 实际的数据
     * @param uri  文件的路径
     */
    protected void feedback(DataItem data, Uri uri) {
        if (mCallback != null) {
            mCallback.getResult(data, uri);
        }
    }

    /**
     * 将内部空数据反馈至外部类
     */
    protected void feedback() {
        // Sends null data and null uri, which receivers see as "no result".
        feedback(null, null);
    }

    /**
     * 增加新的数据项<br>
     * 取决于实际的类的定义
     *
     * @param item 添加的数据项
     */
    protected abstract void addInternal(DataItem item);

    /**
     * 增加新的数据项<br>
     * 取决于实际的类的定义
     *
     * @param list 添加的数据项
     */
    protected abstract void addInternal(List<DataItem> list);

    /**
     * 移除指定位置的数据项<br>
     * 取决于实际的类的定义
     *
     * @param index 数据的索引
     */
    protected abstract void removeInternal(int index);

    /**
     * 移除所有的数据项<br>
     * 取决于实际的类的定义
     */
    protected abstract void removeAllInternal();

    /**
     * 播放上一首歌曲
     */
    protected abstract void lastInternal();

    /**
     * 播放当前的歌曲
     */
    protected abstract void currentInternal();

    /**
     * 播放下一首歌曲
     */
    protected abstract void nextInternal();

    /**
     * 将{@link #myCallback}收到的数据反馈至外部类
     */
    protected void getResultInternal(DataItem item, Uri uri) {
        feedback(item, uri);
    }

    /**
     * 获取当前的播放索引
     */
    protected abstract int getIndexInternal();

    /**
     * 设置当前的播放索引
     */
    protected abstract void setIndexInternal(int index);

    /**
     * 获取指定索引的歌曲
     */
    protected abstract DataItem getInternal(int index);

    /**
     * 获取的当前列表的大小
     */
    protected abstract int sizeInternal();

    /**
     * 获取当前的播放控制是否到达末尾
     */
    protected boolean isLastInternal() {
        // Defaults to false; subclasses that track an end position override these two checks.
        return false;
    }

    /**
     * 获取当前的播放控制是否超过末尾
     */
    protected boolean isNextInternal() {
        return false;
    }

    /**
     * 根据数据的类型检查迭代器，类型不同时重新创建
     */
    protected void checkIterator(DataItem data) {
        DataItem.Type currentType;
        try {
            // A missing type reads as "" from DataItem, and valueOf then throws; a null item
            // throws too. Either case maps to ERROR, which loads ErrorIterator.
            currentType = DataItem.Type.valueOf(data.getType());
        } catch (Exception exc) {
            currentType = DataItem.Type.ERROR;
        }
        // The iterator is rebuilt only when the type changes, so consecutive items of one type
        // reuse one iterator instance.
        if (iterator == null) {
            initIterator(currentType);
        } else if (currentType != iterator.getType()) {
            initIterator(currentType);
        }
    }

    /**
     * 按类型名通过反射创建迭代器，失败时反馈空数据
     */
    private void initIterator(DataItem.Type inputType) {
        try {
            // Uses the runtime subclass's package plus the enum's class name, for example MUSIC
            // gives "<package>.MusicIterator". The class must sit in that package and have an
            // accessible no-arg constructor.
            iterator = (AbsIterator) Class.forName(getClass().getPackage().getName() + "." + inputType.getName()).newInstance();
        } catch (Exception exc) {
            // On failure the previous iterator, or null, is left in place, and receivers are told
            // with null data.
            feedback();
        }
    }
}
