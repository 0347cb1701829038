/*
 * Single callback through which one screen asks another to reload its data.
 */
package com.galdevia.android.secretary.tool;

/**
 * Activity向Fragment、Fragment向Activity传递刷新数据的接口
 */

public interface RefreshListener {
    void refresh();
}
