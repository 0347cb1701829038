/*
 * A dialog button listener that queues one media item for download through DownloadActivity, using
 * the fragment's generateData map wrapped as music data. When isPlay is true, a click does
 * nothing, and which button was pressed is never read.
 */
package com.galdevia.android.secretary.fragment;

import android.content.DialogInterface;
import android.media.browse.MediaBrowser;

import com.galdevia.android.secretary.activity.DownloadActivity;
import com.galdevia.android.secretary.list.DataItem;

import java.util.HashMap;

class DownloadConfirmListener implements DialogInterface.OnClickListener{
    final ListenListModeFragment fragment;
    final boolean isPlay;
    final MediaBrowser.MediaItem item;

    DownloadConfirmListener(ListenListModeFragment fragment, boolean isPlay, MediaBrowser.MediaItem item){
        this.fragment = fragment;
        this.isPlay = isPlay;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the non-play case reaches the download queue; the fragment's map is reused so keys
        // match those built elsewhere.
        if(!isPlay) {
            HashMap<String, String> data = fragment.generateData(item);
            DownloadActivity.addDownloadItem(fragment.getActivity(), DataItem.generateMusicData(data));
        }
    }
}
