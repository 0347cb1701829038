/*
 * Checks the download paths: downloading all favourite songs, picking audiobook chapters one by
 * one, and saving ticked novel chapters as one text file. Each test queues items through a screen
 * and then starts DownloadService from the intent the screen sent. It waits until DownloadList is
 * empty and compares the saved file on external storage with what the server returns for the same
 * link. The download centre's finished list is then read for the result rows. The storage
 * permission is granted before each test, so the screens can queue downloads.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdevia.android.secretary.MediaAppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.list.DownloadList;
import com.galdevia.android.secretary.module.Download;
import com.galdevia.android.secretary.service.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import static com.galdevia.android.secretary.activity.AccountTestBase.clickAndOpen;
import static com.galdevia.android.secretary.activity.AccountTestBase.open;
import static com.galdevia.android.secretary.activity.AccountTestBase.openMine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadActivityTest extends MediaAppTest
{
    @Before
    public void allowStorage()
    {
        // Saving to external storage needs this permission, which the test grants up front.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the download service that the screen started until its queue is empty. */
    private static void runDownloads(Activity from)
    {
        Intent service = shadowOf(from).getNextStartedService();
        // Screens can start other services first, so intents are skipped until the one for
        // DownloadService is found.
        while (!DownloadService.class.getName().equals(service.getComponent().getClassName()))
        {
            service = shadowOf(from).getNextStartedService();
        }
        // Creating the service makes it work through the shared DownloadList, which empties as the
        // items finish.
        Robolectric.buildService(DownloadService.class, service).create();
        waitUntil(() -> DownloadList.getInstance().size() == 0);
    }

    /** A file the downloads saved on external storage, under the folder module/Download writes to. */
    private static String saved(String path) throws Exception
    {
        // The folder is read from Download's private static field, so the test uses the same root
        // the module writes to.
        File file = new File(ReflectionHelpers.<String>getStaticField(Download.class, "SDCARDPATH") + path);
        assertTrue(file.getPath(), file.exists());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** What the stand-in server serves at a media link. */
    private static String served(String link) throws Exception
    {
        // Fetches the link again so the saved bytes can be compared with what the server sends.
        try (InputStream in = new URL(link).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HashMap<String, String> chapter(String name, String fileId)
    {
        // The same keys the download screen reads for a chapter; "value" holds the file id that
        // goes into the audio request.
        HashMap<String, String> one = new HashMap<>();
        one.put("name", name);
        one.put("value", fileId);
        one.put("web", "shuyuan");
        one.put("albumName", "西游记");
        one.put("albumId", "xiyou");
        one.put("authorName", "张三");
        return one;
    }

    @Test
    public void favouritesAreDownloadedAllAtOnceAndWatchedInTheDownloadCentre() throws Exception
    {
        login("dlmusic");
        // Two favourite songs; the context menu on either row can start "download all".
        addSong("0", "112", "月光下", "linyu", "林雨", "yueguang", "月光");
        addSong("0", "21", "花开", "linyu", "林雨", "chuntian", "春天");
        MusicFavoriteActivity1 favourites = open(MusicFavoriteActivity1.class,
                MusicFavoriteActivity1.newIntent(RuntimeEnvironment.getApplication(), true));
        chooseFromContextMenu(listShowing(favourites, "月光下"), 0, "全部下载");
        DownloadActivity activity = open(favourites, DownloadActivity.class);
        ListView list = activity.findViewById(R.id.download_listview_list);
        // Row 0 is the second song added, so the list shows newest first.
        assertEquals("花开，歌手：林雨，专辑：春天", row(list, 0));
        activity.findViewById(R.id.download_checkbox_all).performClick();
        // The button label ends with the number chosen, for example the base text plus "2" after
        // select all.
        assertEquals(activity.getString(R.string.download_button_download) + 2,
                ((Button) activity.findViewById(R.id.download_button_download)).getText().toString());
        activity.findViewById(R.id.download_button_download).performClick();
        // Starting the downloads closes the chooser screen.
        assertTrue(activity.isFinishing());

        DownloadTaskActivity centre = clickAndOpen(openMine(), R.id.mine_button_download, DownloadTaskActivity.class);
        ListView tasks = centre.findViewById(R.id.downloadtask_listview_list);
        // The queued tasks appear in the centre in the same order as the chooser.
        assertEquals("花开", row(tasks, 0));
        assertEquals("月光下", row(tasks, 1));
        runDownloads(activity);
        assertEquals(centre.getString(R.string.downloadtask_textview_progress) + "月光下" + centre.getString(R.string.downloadtask_done_done),
                ((TextView) centre.findViewById(R.id.downloadtask_textview_progress)).getText().toString());
        // After the service runs, no task is pending, and the progress text names the last file
        // done.
        assertEquals(0, tasks.getCount());
        centre.findViewById(R.id.downloadtask_done).performClick();
        // The done tab lists finished tasks with a success prefix; the last row is the last one to
        // finish.
        assertEquals("[成功]月光下", row(tasks, tasks.getCount() - 1));
        assertTrue(requested("Music2", "audio", "songid", "112"));
        // The saved name is built from song, singer and album, and the file holds exactly what the
        // audio link serves.
        assertEquals(served("http://api.service.example/?c=Music2&method=audio&songid=112"), saved("秘书/音乐/月光下-作者林雨-专辑月光.mp3"));
    }

    @Test
    public void chaptersAreChosenOneByOneAndNothingChosenDownloadsNothing() throws Exception
    {
        ArrayList<HashMap<String, String>> chapters = new ArrayList<>();
        chapters.add(chapter("第一回 灵根育孕源流出", "101"));
        chapters.add(chapter("第二回 悟彻菩提真妙理", "102"));
        DownloadActivity activity = open(DownloadActivity.class,
                DownloadActivity.newIntent(RuntimeEnvironment.getApplication(), DownloadActivity.MODULE_LISTEN, chapters));
        ListView list = activity.findViewById(R.id.download_listview_list);
        Button download = activity.findViewById(R.id.download_button_download);
        // With nothing ticked, the download button is disabled and its label has no count.
        assertFalse(download.isEnabled());

        // Ticking row 1 enables download with a count of 1; ticking row 0 as well ticks the
        // select-all box; unticking both goes back to disabled.
        shadowOf(list).performItemClick(1);
        assertTrue(download.isEnabled());
        assertEquals(activity.getString(R.string.download_button_download) + 1, download.getText().toString());
        shadowOf(list).performItemClick(0);
        assertTrue(((CheckBox) activity.findViewById(R.id.download_checkbox_all)).isChecked());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        assertFalse(download.isEnabled());
        assertEquals(activity.getString(R.string.download_button_download), download.getText().toString());

        // Only the second chapter is ticked, so only file 102 is requested and 101 never is.
        shadowOf(list).performItemClick(1);
        download.performClick();
        runDownloads(activity);
        assertTrue(requested("Audio", "audio", "fileid", "102"));
        assertEquals(served("http://audio.example/?c=Audio&method=audio&fileid=102"), saved("秘书/听书/第二回 悟彻菩提真妙理-西游记.mp3"));
        assertFalse(requested("Audio", "play", "fileid", "101"));
    }

    @Test
    public void tickedChaptersAreSavedOnThePhoneAsOneNovel() throws Exception
    {
        NovelChapterActivity book = open(NovelChapterActivity.class,
                NovelChapterActivity.newIntent(RuntimeEnvironment.getApplication(), "2", "1002", "长河落日", true));
        ListView chapters = book.findViewById(R.id.novelChapter_listview_list);
        Button local = book.findViewById(R.id.novelChapter_button_local);
        // Waits for both chapters and for the local-save button before ticking.
        waitUntil(() -> chapters.getAdapter().getCount() == 2 && local.isShown());
        shadowOf(chapters).performItemClick(0);
        shadowOf(chapters).performItemClick(1);
        local.performClick();
        runDownloads(book);
        // 文海阁 sends its chapter pages in gbk
        assertEquals("\n\n第一章 渡口\n黄昏时分，老船夫把最后一位客人送过了河。\n\n第二章 来信\n一封从京城寄来的信，让渡口的平静被打破了。",
                new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "秘书/小说/长河落日.txt").toPath()),
                        StandardCharsets.UTF_8));

        MainActivity main = openMine();
        DownloadTaskActivity centre = clickAndOpen(main, R.id.mine_button_download, DownloadTaskActivity.class);
        centre.findViewById(R.id.downloadtask_done).performClick();
        ListView tasks = centre.findViewById(R.id.downloadtask_listview_list);
        // The done row gives the novel title and the number of chapters saved.
        assertEquals("[成功]长河落日（共2章）", row(tasks, tasks.getCount() - 1));
        ((RadioButton) main.findViewById(R.id.main_tab_amusement)).performClick();
        ShadowLooper.idleMainLooper();
        LocalNovelActivity novels = clickAndOpen(main, R.id.mine_button_local_novel, LocalNovelActivity.class);
        // The local novel list shows the saved book under its title.
        assertEquals("长河落日", row((ListView) novels.findViewById(R.id.localNovel_listview_list), 0));
    }
}
