/*
 * Tests the local audio screen against a fake media store. AudioStore is an in-memory SQLite
 * content provider registered under the MediaStore authority before each test. scan inserts rows
 * as the media scanner would, with paths under external storage. The tests check that the music
 * and listen modes of LocalMusicActivity each list only their own folder, that a tap plays that
 * path, and that search matches titles in every folder.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static com.galdevia.android.secretary.activity.AccountTestBase.clickAndOpen;
import static com.galdevia.android.secretary.activity.AccountTestBase.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocalMusicActivityTest extends MediaAppTest
{
    /** The device's media store: the audio files on external storage, as the media scanner lists them. */
    public static class AudioStore extends ContentProvider
    {
        /**
         * In-memory database that lives only as long as this provider instance.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            db = SQLiteDatabase.create(null);
            // Columns use the MediaStore.Audio.Media names that scan fills.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, title_key TEXT,"
                    + " _display_name TEXT, artist TEXT, album TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Ignores the uri and applies the caller's projection, selection and sort to the one
            // table, so every audio query reaches the same rows.
            return db.query("audio", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            // Appends the new row id to the caller's uri.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    private static String path(String folder, String file)
    {
        // Builds an absolute path under external storage; folder 秘书/音乐 and file a.mp3 give
        // <storage>/秘书/音乐/a.mp3.
        return Environment.getExternalStorageDirectory().getPath() + "/" + folder + "/" + file;
    }

    private static void scan(String path, String title, String artist)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        // title_key is stored as the title itself.
        values.put(MediaStore.Audio.Media.TITLE_KEY, title);
        // The display name is the text after the last slash, the bare file name that list rows
        // show.
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, "");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Before
    public void storeAudioFiles()
    {
        // The provider is registered first so that the resolver in scan reaches it. Two files go
        // in the music folder, one in the listen folder, and one outside both.
        Robolectric.setupContentProvider(AudioStore.class, MediaStore.AUTHORITY);
        scan(path("秘书/音乐", "晴天.mp3"), "晴天", "周杰伦");
        scan(path("秘书/音乐", "稻香.mp3"), "稻香", "周杰伦");
        scan(path("秘书/听书", "第一回.mp3"), "第一回", "单田芳");
        scan(path("Download", "稻草人.mp3"), "稻草人", "未知");
    }

    @Test
    public void amusementLocalMusicListsTheMusicFolderAndPlaysASong()
    {
        // The storage permission is granted before the screen is opened from the main activity.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_tab_amusement).performClick();
        // Lets the tab switch settle before the local music button is clicked.
        ShadowLooper.idleMainLooper();
        LocalMusicActivity activity = clickAndOpen(main, R.id.mine_button_local_music, LocalMusicActivity.class);
        assertEquals(activity.getString(R.string.local_music_title), activity.getTitle().toString());
        ListView list = listShowing(activity, "晴天.mp3");
        // Only the two files in 秘书/音乐 are listed; the listen and Download files are left out.
        assertEquals(2, list.getCount());
        assertEquals("稻香.mp3", row(list, 1));

        shadowOf(list).performItemClick(1);
        // Waits for the session's playback state to reach STATE_PLAYING; the media URI is then the
        // file path itself.
        waitUntil(() -> state() != null && state().getState() == PlaybackState.STATE_PLAYING);
        assertEquals(path("秘书/音乐", "稻香.mp3"), metadata().getString(MediaMetadata.METADATA_KEY_MEDIA_URI));
    }

    @Test
    public void listenShowsItsOwnFolderAndSearchFindsAnyLocalAudioByTitle()
    {
        // Mode 1 selects the listen folder, which holds a single file.
        LocalMusicActivity activity = open(LocalMusicActivity.class, LocalMusicActivity.newIntent(RuntimeEnvironment.getApplication(), 1));
        ListView list = listShowing(activity, "第一回.mp3");
        assertEquals(1, list.getCount());

        shadowOf(activity).clickMenuItem(R.id.action_search);
        // The search screen is built from the intent the local screen started, and its result is
        // handed back by hand below.
        ShadowActivity.IntentForResult search = shadowOf(activity).peekNextStartedActivityForResult();
        SearchActivity searching = open(SearchActivity.class, search.intent);
        ((EditText) searching.findViewById(R.id.search_edittext_search)).setText("稻");
        searching.findViewById(R.id.search_button_search).performClick();
        // Delivers the search screen's result to the local screen as if it had returned.
        shadowOf(activity).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(searching).getResultIntent());

        // A search for 稻 matches titles in any folder, including Download, and 稻草人 is listed
        // before 稻香.
        waitUntil(() -> list.getCount() == 2 && row(list, 0).equals("稻草人.mp3"));
        assertEquals("稻香.mp3", row(list, 1));
        // The title becomes the search button's text followed by the query.
        assertEquals(activity.getString(R.string.search_button_search) + "稻", activity.getTitle().toString());
    }
}
