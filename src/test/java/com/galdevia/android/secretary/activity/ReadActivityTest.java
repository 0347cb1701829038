/*
 * Tests the reader for local text files: paging, jumping, copying and sharing. It also covers
 * read-aloud on both the cloud engine and the system TextToSpeech engine, a missing file, and list
 * mode. LocalReadActivityTest.write creates a book with a given number of pages, and text reads
 * the reader's current text. open goes through LocalReadActivity so the reader gets the same
 * intent a real open would. Preferences such as local_content_list and tts_engine are set with
 * commit so they apply to the next activity built.
 */
package com.galdevia.android.secretary.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static com.galdevia.android.secretary.activity.LocalReadActivityTest.text;
import static com.galdevia.android.secretary.activity.LocalReadActivityTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadActivityTest extends AppTest
{
    /** 像本地阅读那样打开文件，第一次时选文本模式 */
    private static ReadActivity open(File file)
    {
        // Builds the local screen and lets openFile record the reader intent, which is then
        // started by hand.
        LocalReadActivity local = Robolectric.buildActivity(LocalReadActivity.class).setup().get();
        LocalReadActivity.openFile(local, file);
        Intent intent = shadowOf(local).getNextStartedActivity();
        // Checked before the reader is built. When the display-mode preference is missing, the
        // reader asks for a mode and item 0 picks text mode.
        boolean first = !PreferenceManager.getDefaultSharedPreferences(local).contains("local_content_list");
        ReadActivity read = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        if (first) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return read;
    }

    private static String title(ReadActivity read)
    {
        return ((TextView) read.findViewById(R.id.read_textview_title)).getText().toString();
    }

    private static String button(ReadActivity read, int id)
    {
        return ((Button) read.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesJumpsCopiesAndShares() throws IOException
    {
        ReadActivity read = open(write("书", "春晓.txt", 3, "UTF-8"));
        assertEquals("春晓 第1页", title(read));
        // Page 1 of 3 disables previous. After two next clicks, page 3 disables next.
        assertFalse(read.findViewById(R.id.read_button_previous).isEnabled());
        read.findViewById(R.id.read_button_next).performClick();
        read.findViewById(R.id.read_button_next).performClick();
        assertTrue(text(read).startsWith("第3页。"));
        assertFalse(read.findViewById(R.id.read_button_next).isEnabled());
        read.findViewById(R.id.read_button_previous).performClick();
        assertEquals("春晓 第2页", title(read));
        // The next button's label carries the page it leads to, here 3 from page 2.
        assertEquals("下一页3", button(read, R.id.read_button_next));

        // 跳页：超出范围时提示，输入 1 跳到第一页
        read.findViewById(R.id.read_button_jump).performClick();
        Dialog jump = ShadowDialog.getLatestDialog();
        ((EditText) jump.findViewById(R.id.edit)).setText("4");
        jump.findViewById(R.id.ok).performClick();
        // 4 is beyond the 3 pages, so only a toast shows and the dialog takes a second entry.
        assertEquals("输入的页码超出范围。请重新输入。", ShadowToast.getTextOfLatestToast());
        ((EditText) jump.findViewById(R.id.edit)).setText("1");
        jump.findViewById(R.id.ok).performClick();
        assertEquals("春晓 第1页", title(read));
        assertTrue(text(read).startsWith("第1页。"));

        read.findViewById(R.id.read_button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) read.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds exactly the text on screen.
        assertEquals(text(read), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

        // 分享由菜单处理；其他菜单项交回基类，不再来回调用
        assertTrue(read.onOptionsItemSelected(new RoboMenuItem(R.id.action_share)));
        // Refresh is not handled here, so the base class returns false.
        assertFalse(read.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh)));
    }

    @Test
    public void readsAloudOnTheCloudEngineTurningPagesAutomaticallyAndOnTheSystemEngine() throws IOException
    {
        // 云端引擎（讯飞）：开启自动朗读，读完一页翻到下一页接着读，读到最后一页为止
        ReadActivity read = open(write("书", "登鹳雀楼.txt", 3, "UTF-8"));
        read.findViewById(R.id.read_checkbox_auto).performClick();
        assertTrue(((CheckBox) read.findViewById(R.id.read_checkbox_auto)).isChecked());
        read.findViewById(R.id.read_button_read).performClick();
        assertEquals("停止", button(read, R.id.read_button_read));
        // With auto on, reading from page 1 turns the pages on to page 3 and then stops, so the
        // button goes back to its idle label.
        waitUntil(() -> title(read).equals("登鹳雀楼 第3页") && button(read, R.id.read_button_read).equals("朗读"));
        read.finish();

        // 系统引擎：TextToSpeech 朗读本页，读完翻到下一页
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("tts_engine", "system").commit();
        // auto is kept in the reader's own activity preferences. With it off, the system engine
        // reads page 1, turns to page 2 and stops, so nothing from page 2 is spoken.
        read.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("auto", false).commit();
        ReadActivity system = open(write("书", "江雪.txt", 2, "UTF-8"));
        system.findViewById(R.id.read_button_read).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        waitUntil(() -> title(system).equals("江雪 第2页"));
        // Joins every utterance the shadow engine received, so the page-2 check covers all of
        // them.
        String spoken = String.join("", shadowOf(tts).getSpokenTextList());
        assertTrue(spoken.startsWith("第1页。") && !spoken.contains("第2页"));
        assertEquals("朗读", button(system, R.id.read_button_read));
    }

    @Test
    public void withoutABookJumpDoesNothingAndCopyTakesThePageTextInListModeToo() throws IOException
    {
        // 文件不存在：跳页什么也不做，复制得到提示文字
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class).putExtra("page", "1")
                .putExtra("file", new File(Environment.getExternalStorageDirectory(), "没有这本书.txt"));
        ReadActivity missing = Robolectric.buildActivity(ReadActivity.class, intent).setup().get();
        // With no book, the jump click must not open a dialog or fail.
        missing.findViewById(R.id.read_button_jump).performClick();
        missing.findViewById(R.id.read_button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) missing.getSystemService(Context.CLIPBOARD_SERVICE);
        // The reader shows the file-missing message, and copy takes that text.
        assertEquals("文件不存在。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // 列表模式：复制的是本页文字，不是隐藏的文本框
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("local_content_list", true).commit();
        ReadActivity list = open(write("书", "静夜思.txt", 2, "UTF-8"));
        list.findViewById(R.id.read_button_copy).performClick();
        // In list mode, copy takes the page text, which starts with the page-1 marker.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("第1页。"));
    }
}
