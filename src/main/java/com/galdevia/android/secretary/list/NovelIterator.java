/*
 * Turns NOVEL-type entries into a Uri by passing the link held in the song field through
 * Novel.convertAddress. An empty link, either before or after conversion, gives a null address;
 * update does nothing.
 */
package com.galdevia.android.secretary.list;

import android.net.Uri;
import android.text.TextUtils;

import com.galdevia.android.secretary.module.Novel;

public class NovelIterator extends AbsIterator {

    public NovelIterator() {
        type = DataItem.Type.NOVEL;
    }

    @Override
    public void get(DataItem data, AbsList.Callback callback) {
        if(data == null) {
            feedback(callback, data, null);
            return;
        }

        String link = data.getSong();
        if(TextUtils.isEmpty(link)) {
            feedback(callback, data, null);
            return;
        }

        link = Novel.convertAddress(link);
        if(TextUtils.isEmpty(link)) {
            feedback(callback, data, null);
            return;
        }

        feedback(callback, data, Uri.parse(link));
    }

    @Override
    public void update(DataItem data, String username, String userId, String password) {

    }
}
