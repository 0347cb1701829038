/*
 * Hosts MusicFavoriteFragment, which shows either the favorites or the play history depending on a
 * boolean passed in the intent. The static helpers carry out adding a song to a playlist, as a
 * chain of asynchronous calls on one MusicFavorite instance. addPlaylist() first loads the user's
 * playlists and shows a picker. Choosing an existing playlist calls addSong(); choosing the first
 * entry goes to newPlaylist(), which asks for a name, creates the playlist with addTag, and then
 * adds the song to it. Credentials are read from MineApp.user each time addPlaylist() is called.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadata;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.MusicFavoriteFragment;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.MusicFavorite;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 音乐收藏、播放历史和歌单界面，下方带播放控制条
 */
public class MusicFavoriteActivity1 extends BasePlayerActivity1 {

    /**
     * Intent extra key; ARG_LOVE is the key the fragment reads from its arguments.
     */
    private static final String EXTRA_LOVE = "com.galdevia.android.secretary.musicfavoriteactivity.love";
    public static final String ARG_LOVE = "love";

    @Override
    protected Fragment createFragment() {
        // love为true时显示收藏，否则显示播放历史
        Fragment fragment = new MusicFavoriteFragment();
        Bundle args = new Bundle();
        // An intent without the extra, for example one built by hand, opens the play history
        // because the default is false.
        args.putBoolean(ARG_LOVE, getIntent().getBooleanExtra(EXTRA_LOVE, false));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 得到Intent
     * @param love true:收藏 false:播放历史
     * @return Intent
     */
    public static Intent newIntent(Context context, boolean love) {
        Intent intent = new Intent(context, MusicFavoriteActivity1.class);
        intent.putExtra(EXTRA_LOVE, love);
        return intent;
    }

    /**
     * 把歌曲加入歌单：先获取我的歌单，再选择歌单，第一项为新建歌单
     * @param activity 界面
     * @param song 歌曲信息，键为 webId、albumId、authorId、songId、lrcId、progress 及标准的专辑、歌手、曲名键
     */
    public static void addPlaylist(final Activity activity, final HashMap<String, String> song) {
        // One MusicFavorite object is shared by every callback in the chain, so getMyList() and
        // getTagId() read the results of earlier calls made on this same object.
        final MusicFavorite favorite = new MusicFavorite(MineApp.user.getUsername(), MineApp.user.getUserId(), MineApp.user.getPassword());
        favorite.my(activity, "", new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                // Any non-zero code counts as failure: the server message is shown and the flow
                // stops before the picker opens.
                if (code != 0) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The list is captured as final so the click handler can map the chosen row back
                // to a playlist id.
                final ArrayList<HashMap<String, String>> playlist = favorite.getMyList();
                MusicFavoriteFragment.showPlaylist(activity, activity.getString(R.string.dialog_select_playlist), playlist,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // 第0项为新建歌单，其后为已有歌单
                                if (which == 0) {
                                    newPlaylist(activity, favorite, "", false, song);
                                } else {
                                    // Row 0 of the picker is the new-playlist entry, so which - 1
                                    // indexes the list; for example which = 1 picks
                                    // playlist.get(0).
                                    addSong(activity, favorite, playlist.get(which - 1).get(MusicFavorite.KEY_TAG_ID), song);
                                }
                            }
                        }, null, true);
            }
        });
    }

    /**
     * 新建歌单并把歌曲加入其中
     * @param activity 界面
     * @param favorite 音乐收藏模块
     * @param name 歌单名称
     * @param create true:直接用name新建歌单 false:先弹出输入歌单名称的对话框，name为默认名称
     * @param song 要加入新歌单的歌曲
     */
    public static void newPlaylist(final Activity activity, final MusicFavorite favorite, final String name,
                                   boolean create, final HashMap<String, String> song) {
        if (create) {
            // The playlist is created against the song's webId; on success the new playlist id
            // comes from favorite.getTagId().
            favorite.addTag(activity, song.get("webId"), name, new Module2.ResultListener() {
                @Override
                public void onFinish(int code, String message) {
                    if (code != 0) {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        // 新建失败时重新输入
                        newPlaylist(activity, favorite, name, false, song);
                        return;
                    }
                    addSong(activity, favorite, favorite.getTagId(), song);
                }
            });
            return;
        }

        // 只在界面处于前台时显示对话框
        if (!ToolUtil.isActivityForeground(activity, activity.getClass().getName())) {
            return;
        }
        // Passing a throwaway FrameLayout as parent with attachToRoot false lets the layout's
        // params resolve without attaching the view anywhere.
        View view = activity.getLayoutInflater().inflate(R.layout.new_playlist_dialog, new FrameLayout(activity), false);
        final EditText edit = (EditText) view.findViewById(R.id.playlist_name);
        // A null or empty default name leaves the field blank.
        if (name != null && !name.equals("")) {
            edit.setText(name);
        }
        DialogUtil.showDialog(activity, activity.getString(R.string.new_playlist), "", view,
                activity.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String nameString = edit.getText().toString().trim();
                        // Whitespace-only input is trimmed to empty and rejected; the handler
                        // returns before calling dismiss.
                        if (nameString.equals("")) {
                            Toast.makeText(activity, R.string.playlist_name_empty, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        // Calls back with create set to true, which takes the addTag branch using
                        // the trimmed name.
                        newPlaylist(activity, favorite, nameString, true, song);
                    }
                }, activity.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 把歌曲加入指定歌单
     */
    private static void addSong(final Activity activity, MusicFavorite favorite, String tagId, HashMap<String, String> song) {
        // Keys that are missing from the song map give null arguments, because HashMap.get returns
        // null for absent keys.
        favorite.addSong(activity, song.get("webId"), tagId,
                song.get(MediaMetadata.METADATA_KEY_ALBUM), song.get("albumId"),
                song.get(MediaMetadata.METADATA_KEY_AUTHOR), song.get("authorId"),
                song.get(MediaMetadata.METADATA_KEY_TITLE), song.get("songId"),
                song.get("lrcId"), song.get("progress"), new Module2.ResultListener() {
                    @Override
                    public void onFinish(int code, String message) {
                        // The server message is shown whether the code signals success or failure.
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
