package com.galdevia.android.secretary.list;

import android.net.Uri;

/**
 * 不同列表的状态
 */
@SuppressWarnings({"WeakerAccess"})
public abstract class AbsIterator {
    /**
     * 对应列表的类型
     */
    protected DataItem.Type type;

    /**
     * 获取应用不同列表的枚举
     *
     * @return 应用中列表的枚举
     */
    public final DataItem.Type getType() {
        return type;
    }

    /**
     * 将内部数据反馈至外部类代理的接口方法
     *
     * @param callback 外部类代理
     * @param data     实际的数据
     * @param uri      文件的路径
     */
    protected void feedback(AbsList.Callback callback, DataItem data, Uri uri) {
        // A null callback is skipped silently, so get may produce no result at all.
        if (callback != null) {
            callback.getResult(data, uri);
        }
    }

    /**
     * 更新当前的实际数据的具体操作方法
     */
    public abstract void update(DataItem item, String username, String userId, String password);

    /**
     * 获取内部实际数据的具体操作方法
     *
     * @param callback 外部类代理
     * @param current  列表中当前的数据
     */
    public abstract void get(DataItem current, AbsList.Callback callback);
}
