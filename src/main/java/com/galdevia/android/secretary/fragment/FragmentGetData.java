/*
 * Lets a host ask a fragment to reload its data.
 */
package com.galdevia.android.secretary.fragment;

public interface FragmentGetData {
    void refreshData();
}
