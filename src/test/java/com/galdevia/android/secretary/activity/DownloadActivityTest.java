package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.list.DownloadList;
import com.galdevia.android.secretary.module.Download;
import com.galdevia.android.secretary.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadActivityTest extends MediaTestBase
{
    @Before
    public void allowStorage()
    {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the download service that the screen started until its queue is empty. */
    private static void runDownloads(Activity from)
    {
        Intent service = shadowOf(from).getNextStartedService();
        while (!DownloadService.class.getName().equals(service.getComponent().getClassName()))
        {
            service = shadowOf(from).getNextStartedService();
        }
        Robolectric.buildService(DownloadService.class, service).create();
        waitUntil(() -> DownloadList.getInstance().size() == 0);
    }

    /** A file the downloads saved on external storage, under the folder module/Download writes to. */
    private static String saved(String path) throws Exception
    {
        File file = new File(ReflectionHelpers.<String>getStaticField(Download.class, "SDCARDPATH") + path);
        assertTrue(file.getPath(), file.exists());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static HashMap<String, String> chapter(String name, String fileId)
    {
        HashMap<String, String> one = new HashMap<>();
        one.put("name", name);
        one.put("value", fileId);
        one.put("web", "ximalaya");
        one.put("albumName", "三国演义");
        one.put("albumId", "b1");
        one.put("authorName", "单田芳");
        return one;
    }

    @Test
    public void favouritesAreDownloadedAllAtOnceAndWatchedInTheDownloadCentre() throws Exception
    {
        logIn("dlmusic");
        addSong("0", "m7", "晴天", "周杰伦", "叶惠美");
        addSong("0", "m8", "稻香", "周杰伦", "魔杰座");
        MusicFavoriteActivity1 favourites = open(MusicFavoriteActivity1.class,
                MusicFavoriteActivity1.newIntent(RuntimeEnvironment.getApplication(), true));
        chooseFromContextMenu(listShowing(favourites, "晴天"), 0, "全部下载");
        DownloadActivity activity = open(favourites, DownloadActivity.class);
        ListView list = activity.findViewById(R.id.download_listview_list);
        assertEquals("稻香，歌手：周杰伦，专辑：魔杰座", row(list, 0));
        activity.findViewById(R.id.download_checkbox_all).performClick();
        assertEquals(activity.getString(R.string.download_button_download) + 2,
                ((Button) activity.findViewById(R.id.download_button_download)).getText().toString());
        activity.findViewById(R.id.download_button_download).performClick();
        assertTrue(activity.isFinishing());

        DownloadTaskActivity centre = clickAndOpen(openMine(), R.id.mine_button_download, DownloadTaskActivity.class);
        ListView tasks = centre.findViewById(R.id.downloadtask_listview_list);
        assertEquals("稻香", row(tasks, 0));
        assertEquals("晴天", row(tasks, 1));
        runDownloads(activity);
        assertEquals(centre.getString(R.string.downloadtask_textview_progress) + "晴天" + centre.getString(R.string.downloadtask_done_done),
                ((TextView) centre.findViewById(R.id.downloadtask_textview_progress)).getText().toString());
        assertEquals(0, tasks.getCount());
        centre.findViewById(R.id.downloadtask_done).performClick();
        assertEquals("[成功]晴天", row(tasks, tasks.getCount() - 1));
        assertEquals("ID3 qq/m7", saved("秘书/音乐/晴天-作者周杰伦-专辑叶惠美.mp3"));
    }

    @Test
    public void chaptersAreChosenOneByOneAndNothingChosenDownloadsNothing() throws Exception
    {
        ArrayList<HashMap<String, String>> chapters = new ArrayList<>();
        chapters.add(chapter("第一回", "c1"));
        chapters.add(chapter("第二回", "c2"));
        DownloadActivity activity = open(DownloadActivity.class,
                DownloadActivity.newIntent(RuntimeEnvironment.getApplication(), DownloadActivity.MODULE_LISTEN, chapters));
        ListView list = activity.findViewById(R.id.download_listview_list);
        Button download = activity.findViewById(R.id.download_button_download);
        assertFalse(download.isEnabled());

        shadowOf(list).performItemClick(1);
        assertTrue(download.isEnabled());
        assertEquals(activity.getString(R.string.download_button_download) + 1, download.getText().toString());
        shadowOf(list).performItemClick(0);
        assertTrue(((CheckBox) activity.findViewById(R.id.download_checkbox_all)).isChecked());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        assertFalse(download.isEnabled());
        assertEquals(activity.getString(R.string.download_button_download), download.getText().toString());

        shadowOf(list).performItemClick(1);
        download.performClick();
        runDownloads(activity);
        assertEquals("ID3 ximalaya/c2", saved("秘书/听书/第二回-三国演义.mp3"));
        assertFalse(requested("Audio", "play", "fileid", "c1"));
    }
}
