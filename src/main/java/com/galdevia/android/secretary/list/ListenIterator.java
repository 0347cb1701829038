/*
 * Resolves LISTEN-type entries to a playable address and records them as favorites. get reads the
 * entry's web and category id, configures the Listen module and asks it to play. When that
 * finishes, get turns the fileLink value of the play data into a Uri; any missing field or nonzero
 * event yields a null address instead. update copies the given credentials into a lazily created
 * Favorite and submits the entry's album, page, track, progress and love fields, ignoring the
 * outcome.
 */
package com.galdevia.android.secretary.list;

import android.net.Uri;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.module.Favorite;
import com.galdevia.android.secretary.module.Listen;
import com.galdevia.android.secretary.module.Module2;

import java.util.HashMap;

public class ListenIterator extends AbsIterator {

	private Listen listen;
	private Favorite favorite;

	public ListenIterator() {
		type = DataItem.Type.LISTEN;
		// Built once per iterator from the MineApp user, with the user id passed as both of the
		// first two arguments.
		listen = new Listen(MineApp.user.getUserId(),
				MineApp.user.getUserId(), MineApp.user.getPassword());
	}

	@Override
	public void get(final DataItem data, final AbsList.Callback callback) {

		if (data == null) {
			feedback(callback, data, null);
			return;
		}

		String web = data.getWeb();
		String categoryId = data.getSong();
		if (web == null || web.equals("")) { //接口
			feedback(callback, data, null);
			return;
		}
		if (categoryId == null || categoryId.equals("")) { //音频分类id
			feedback(callback, data, null);
			return;
		}
		if (categoryId == null || categoryId.equals("")) {
			feedback(callback, data, null);
			return;
		}

		listen.setWeb(web);
        listen.setId(categoryId);
		listen.play(null, new Module2.ResultListener() {

			@Override
			public void onFinish(int event, String result) {
				HashMap<String, String> hashMap = listen.getPlayData();
				// The play data is read only once the listener fires, and 0 is the only event
				// value accepted as success.
				if (event != 0) {
					feedback(callback, data, null);
					return;
				}
				if (hashMap == null) {
					feedback(callback, data, null);
					return;
				}
				String link = hashMap.get("fileLink");
				if (link == null || link.equals("")) {
					feedback(callback, data, null);
					return;
				}
				feedback(callback, data, Uri.parse(link));
			}
		});
	}

	@Override
	public void update(DataItem dataItem, String username, String userId, String password) {
		if (dataItem == null) {
			return;
		}

		// Stops when the password is empty, or when both user id and username are empty. Because
		// && binds tighter than ||, one identifier is enough, e.g. an empty username with a user
		// id and password still proceeds.
		if (password == null || password.equals("")
				|| (userId == null || userId.equals(""))
				&& (username == null || username.equals(""))) {
			return;
		}

		if (favorite == null) {
			favorite = new Favorite(username, userId, password);
		}

		favorite.setPassword(password);
		favorite.setUserId(userId);
		favorite.setUsername(username);

		String web = dataItem.getWeb();
		String name = dataItem.get("albumName");
		String categoryId = dataItem.get("albumId");
		String anchorId = dataItem.get("pageId");
		String trackName = dataItem.getName();
		String trackId = dataItem.getSong();
        String progress = dataItem.get("progress");
        // Boolean.valueOf gives false for a missing love value or for any text other than "true".
        boolean love = Boolean.valueOf(dataItem.get("love"));
        favorite.add(null, "audio", web, name, categoryId, anchorId, trackName, trackId, progress, love, new Module2.ResultListener() {
            @Override
            public void onFinish(int event, String result) {
            }
        });
	}

}
