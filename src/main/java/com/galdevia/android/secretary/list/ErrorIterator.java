/*
 * Serves ERROR-type entries by reporting each one back through the callback with a null address;
 * update does nothing.
 */
package com.galdevia.android.secretary.list;

public class ErrorIterator extends AbsIterator {

    public ErrorIterator() {
        type = DataItem.Type.ERROR;
    }

    @Override
    public void get(DataItem data, AbsList.Callback callback) {
        feedback(callback, data, null);
    }

    @Override
    public void update(DataItem data, String username, String userId, String password) {

    }
}
