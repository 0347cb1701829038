/*
 * Resolves MUSIC-type entries to a stream address and saves them as favorite songs. get requires a
 * web value and a song id, hands them to the Music module, and when play finishes takes the
 * songLink value from its play data as the Uri. On any failure it answers with a null address.
 * update checks the credentials, fills a lazily created MusicFavorite with them and submits the
 * entry's stored song details without waiting for the result.
 */
package com.galdevia.android.secretary.list;

import android.net.Uri;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.Music;
import com.galdevia.android.secretary.module.MusicFavorite;

import java.util.HashMap;

public class MusicIterator extends AbsIterator {

    public MusicIterator() {
        type = DataItem.Type.MUSIC;
        music = new Music(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
    }

    private Music music;
    private MusicFavorite favorite;

    @Override
    public void get(final DataItem data, final AbsList.Callback callback) {
        if(data == null) {
            feedback(callback, data, null);
            return;
        }

        String web = data.getWeb();
        String songId = data.getSong();
        if(web == null || web.equals("")) {
            feedback(callback, data, null);
            return;
        }
        if(songId == null || songId.equals("")) {
            feedback(callback, data, null);
            return;
        }

        music.setWeb(web);
        music.play(null, songId, new Module2.ResultListener() {
            @Override
            public void onFinish(int event, String result) {
                // The play data and event are checked only inside the listener: a nonzero event,
                // or an absent or empty songLink, gives a null address.
                HashMap<String, String> hashMap = music.getPlayData();
                if(event != 0) {
                    feedback(callback, data, null);
                    return;
                }
                if(hashMap == null) {
                    feedback(callback, data, null);
                    return;
                }
                String link = hashMap.get("songLink");
                if(link == null || link.equals("")) {
                    feedback(callback, data, null);
                    return;
                }
                feedback(callback, data, Uri.parse(link));
            }
        });
    }

    @Override
    public void update(DataItem data, String username, String userId, String password) {
        if(data == null) {
            return;
        }
        // Needs a password plus at least one of username or user id; otherwise nothing is sent.
        if(password == null || password.equals("") ||
                ((username == null || username.equals("")) &&
                (userId == null || userId.equals("")))) {
            return;
        }
        if(favorite == null) {
            // The constructor takes MineApp's user, but the setters below overwrite those values
            // at once, so each update sends the credentials it was given.
            favorite = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        }
        favorite.setUserId(userId);
        favorite.setUsername(username);
        favorite.setPassword(password);

        String web = data.getWeb();
        String tag = data.get("tag");
        String albumName = data.get("albumName");
        String albumId = data.get("albumId");
        String authorName = data.get("authorName");
        String authorId = data.get("authorId");
        String songName = data.getName();
        String songId = data.getSong();
        String lrcId = data.get("lrcId");
        String progress = data.get("progress");
        favorite.addSong(null, web, tag, albumName, albumId, authorName, authorId, songName, songId, lrcId, progress, new Module2.ResultListener() {
            @Override
            public void onFinish(int event, String result) {

            }
        });
    }

}
