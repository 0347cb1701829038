/*
 * Checks that a novel saved as a text file under 秘书/小说 on external storage is listed by
 * LocalNovelActivity, which is reached from the amusement tab, and opens in ReadActivity. The file
 * is written with LocalReadActivityTest's write helper as two 2048-character pages in UTF-8. The
 * list shows the name without the .txt extension.
 */
package com.galdevia.android.secretary.activity;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;

import static com.galdevia.android.secretary.activity.LocalReadActivityTest.text;
import static com.galdevia.android.secretary.activity.LocalReadActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalNovelActivityTest extends AppTest
{
    @Test
    public void listsDownloadedNovelsAndOpensOneInTheReader() throws IOException
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // DownloadService 保存小说的目录：<存储卡>/秘书/小说/
        File novel = write("秘书/小说", "三国演义.txt", 2, "UTF-8");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_amusement)).performClick();
        // Runs pending main-looper work so the amusement page's buttons exist before the click.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.mine_button_local_novel).performClick();
        // Builds the novel list from the intent that the main screen recorded as started.
        LocalNovelActivity novels =
                Robolectric.buildActivity(LocalNovelActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = novels.findViewById(R.id.localNovel_listview_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("三国演义", list.getAdapter().getItem(0));

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(novels).getNextStartedActivity();
        // A listed novel opens at page 1, and the File itself travels as a serializable extra.
        assertEquals("1", intent.getStringExtra("page"));
        assertEquals(novel, intent.getSerializableExtra("file"));
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        // Picks entry 0 of the reader's first dialog, which LocalReadActivityTest marks as text
        // mode.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The content starts with the page 1 marker that pages() writes.
        assertTrue(text(read).startsWith("第1页。"));
    }
}
