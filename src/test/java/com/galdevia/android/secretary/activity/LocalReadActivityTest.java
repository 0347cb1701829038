/*
 * Checks the local reading flow: choosing a folder in BrowseFileActivity, picking a text file in
 * it, reading in ReadActivity, and coming back to a history row that reopens at the page reached.
 * The static helpers write files of numbered pages to external storage and read the reader's text;
 * LocalNovelActivityTest reuses them.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalReadActivityTest extends AppTest
{
    /** 一页 2048 个字符，以“第n页”开头 */
    static String pages(int count)
    {
        StringBuilder all = new StringBuilder();
        for (int n = 1; n <= count; n++)
        {
            // Each page begins with its own marker, such as 第2页。, followed by filler text repeated
            // until the builder holds at least 2048 chars.
            StringBuilder page = new StringBuilder("第" + n + "页。");
            while (page.length() < 2048) page.append("床前明月光，疑是地上霜。举头望明月，低头思故乡。");
            // Copies exactly 2048 chars and cuts the last repeat, so page n starts at char
            // (n-1)*2048; two pages make 4096 chars.
            all.append(page, 0, 2048);
        }
        return all.toString();
    }

    /**
     * Writes pages(count) to <storage>/dir/name in the given charset, creating the folder if
     * needed, and returns the file. The charset parameter lets a test write GBK as well as UTF-8.
     */
    static File write(String dir, String name, int count, String charset) throws IOException
    {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), pages(count).getBytes(Charset.forName(charset)));
        return file;
    }

    static String text(ReadActivity read)
    {
        return ((TextView) read.findViewById(R.id.read_textview_content)).getText().toString();
    }

    private static String row(ListView list, int i)
    {
        // valueOf turns any adapter item into text, even when it is not a String.
        return String.valueOf(list.getAdapter().getItem(i));
    }

    @Test
    public void opensAGbkFileFromAChosenFolderAndListsThePageReached() throws IOException
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Two GBK pages go into the folder 书.
        write("书", "静夜思.txt", 2, "GBK");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.secretary_button_local_read).performClick();
        ActivityController<LocalReadActivity> controller =
                Robolectric.buildActivity(LocalReadActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        LocalReadActivity local = controller.get();

        // 打开：选文件夹，再选其中的文本文件
        local.findViewById(R.id.localRead_button_open).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(local).getNextStartedActivityForResult();
        BrowseFileActivity folders = Robolectric.buildActivity(BrowseFileActivity.class, browse.intent).setup().get();
        ListView folderList = folders.findViewById(R.id.file_list);
        // Searches every row for the folder 书 and clicks it, since its position depends on
        // whatever else is on storage.
        for (int i = 0; i < folderList.getAdapter().getCount(); i++)
        {
            if (row(folderList, i).equals("书")) shadowOf(folderList).performItemClick(i);
        }
        // action_select ends the browser with the chosen folder, and receiveResult hands that
        // result to the local screen.
        shadowOf(folders).clickMenuItem(R.id.action_select);
        shadowOf(local).receiveResult(browse.intent, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        // Entry 0 is the only text file in the chosen folder.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent intent = shadowOf(local).getNextStartedActivity();
        assertEquals("静夜思", intent.getStringExtra("name"));
        // A newly opened file starts at page 1, and its name is passed without .txt.
        assertEquals("1", intent.getStringExtra("page"));
        ActivityController<ReadActivity> reading = Robolectric.buildActivity(ReadActivity.class, intent).setup();
        ReadActivity read = reading.get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 文本模式
        assertTrue(text(read).startsWith("第1页。床前明月光"));
        read.findViewById(R.id.read_button_next).performClick();
        assertTrue(text(read).startsWith("第2页。"));
        // The reader goes through pause, stop and destroy before the local screen resumes.
        reading.pause().stop().destroy();

        // 回到本地阅读：记录里是读到的页，点击从该页打开
        controller.pause().resume();
        ListView history = local.findViewById(R.id.localRead_listview_history);
        // The newest record is the last row and shows page 2, the page reached with the next
        // button.
        assertEquals("静夜思 读到第2页", row(history, history.getAdapter().getCount() - 1));
        shadowOf(history).performItemClick(history.getAdapter().getCount() - 1);
        // Clicking the record reopens the file at the saved page.
        assertEquals("2", shadowOf(local).getNextStartedActivity().getStringExtra("page"));
    }
}
