/*
 * Maps LOCAL-type entries to a file Uri built from the path held in the song field. It reports a
 * null address when the entry or the path is missing, and update does nothing.
 */
package com.galdevia.android.secretary.list;

import android.net.Uri;

import java.io.File;

public class LocalIterator extends AbsIterator {

    public LocalIterator() {
        type = DataItem.Type.LOCAL;
    }

    @Override
    public void get(DataItem data, AbsList.Callback callback) {
        if(data == null) {
            feedback(callback, data, null);
            return;
        }
        String song = data.getSong();
        if(song == null || song.equals("")) {
            feedback(callback, data, null);
            return;
        }
        feedback(callback, data, Uri.fromFile(new File(song)));
    }

    @Override
    public void update(DataItem data, String username, String userId, String password) {

    }
}
