/*
 * Drives the encyclopedia lookup screen through Robolectric. A keyword is typed and one of two
 * buttons is clicked, then each test polls the list adapter with waitUntil until rows arrive from
 * the server. The row helper reads adapter items as strings. baikeRequests counts recorded server
 * calls whose c parameter is BDBaike, so a test can prove that no request went out. The tests
 * cover section lookup, switching meaning, opening a section with copy, share and read, search
 * results surviving recreation, and the empty and unknown keyword paths.
 */
package com.galdevia.android.secretary.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.FindFragmentTest;
import com.galdevia.stub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaikeActivityTest extends AppTest
{
    /**
     * Returns "" instead of failing when there is no adapter yet or no row at index i, so
     * waitUntil conditions can poll before data arrives. For example, with a one-row list, i=1
     * gives "".
     */
    private static String row(BaikeActivity a, int i)
    {
        ListView list = a.findViewById(R.id.baike_listview_list);
        if (list.getAdapter() == null || list.getAdapter().getCount() <= i) return "";
        return String.valueOf(list.getAdapter().getItem(i));
    }

    private static long baikeRequests()
    {
        // Counts over every request recorded so far, so callers compare a count taken before and
        // after an action rather than an absolute number.
        return StubServer.requests().stream().filter(r -> r.param("c").equals("BDBaike")).count();
    }

    private static void type(BaikeActivity a, String word, int button)
    {
        ((EditText) a.findViewById(R.id.baike_edittext_search)).setText(word);
        // The text is set before the click so that the click handler reads the new word.
        a.findViewById(button).performClick();
    }

    @Test
    public void lookUpShowsSectionsSwitchesMeaningAndOpensASection()
    {
        Intent intent = FindFragmentTest.openFromFind(R.id.find_button_baike);
        BaikeActivity a = Robolectric.buildActivity(BaikeActivity.class, intent).setup().get();
        type(a, "苹果", R.id.baike_button_into);
        // Polling on row 1 rather than row 0 makes sure the whole section list has loaded, not
        // just its first entry.
        waitUntil(() -> row(a, 1).equals("营养价值"));
        assertEquals("概述", row(a, 0));
        assertTrue(a.findViewById(R.id.baike_button_polysemant).isShown());

        a.findViewById(R.id.baike_button_polysemant).performClick();
        // Picking item 0 in the meaning dialog reloads the list. Waiting for row 1 to become empty
        // shows that the chosen meaning has a single section.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitUntil(() -> row(a, 1).isEmpty());
        assertEquals("概述", row(a, 0));

        ((ListView) a.findViewById(R.id.baike_listview_list)).performItemClick(null, 0, 0);
        // Robolectric only records the intent from the item click, so the content screen is built
        // by hand from that intent.
        BaikeContentActivity c = Robolectric.buildActivity(BaikeContentActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        String text = "一家设计和销售电子产品与软件的科技公司，总部位于加利福尼亚州。";
        assertEquals("概述", c.getTitle().toString());
        assertEquals(text, ((TextView) c.findViewById(R.id.baikecontent_textview_content)).getText().toString());
        c.findViewById(R.id.baikeContent_button_copy).performClick();
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(shadowOf(c).clickMenuItem(R.id.action_share));
        Button read = c.findViewById(R.id.baikeContent_button_read);
        read.performClick();
        // While reading, the button shows the stop label. Waiting for it to return to the read
        // label confirms that playback ended on its own.
        assertEquals(c.getString(R.string.button_stop), read.getText().toString());
        waitUntil(() -> read.getText().toString().equals(c.getString(R.string.button_read)));
    }

    @Test
    public void searchListsEntriesAndOpensOne()
    {
        ActivityController<BaikeActivity> controller = Robolectric.buildActivity(BaikeActivity.class).setup();
        BaikeActivity first = controller.get();
        type(first, "苹果", R.id.baike_button_search);
        // Search results are entry titles. Row 0 and row 1 are two different entries for the same
        // word, in this fixed order.
        waitUntil(() -> row(first, 1).equals("苹果（美国科技公司）"));
        assertEquals("苹果（蔷薇科苹果属植物）", row(first, 0));

        // 转屏后点搜索结果，仍打开这个词条
        BaikeActivity a = controller.recreate().get();
        ((ListView) a.findViewById(R.id.baike_listview_list)).performItemClick(null, 0, 0);
        // After recreate, clicking the result still opens its entry's sections. This is proven by
        // the 营养价值 row and by the visible meaning button.
        waitUntil(() -> row(a, 1).equals("营养价值"));
        assertTrue(a.findViewById(R.id.baike_button_polysemant).isShown());
    }

    @Test
    public void emptyKeywordAndUnknownWordAreReported()
    {
        BaikeActivity a = Robolectric.buildActivity(BaikeActivity.class).setup().get();
        long sent = baikeRequests();
        type(a, "", R.id.baike_button_into);
        // Idling the main looper lets the toast post. The unchanged BDBaike count then proves that
        // an empty keyword is rejected before any request.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.search_edittext_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(sent, baikeRequests());

        type(a, "火星", R.id.baike_button_into);
        // An unknown word yields a single row holding the empty-list string. The same text is
        // toasted, and the meaning button stays hidden.
        waitUntil(() -> row(a, 0).equals(a.getString(R.string.baike_list_empty)));
        assertEquals(a.getString(R.string.baike_list_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(a.findViewById(R.id.baike_button_polysemant).isShown());
    }
}
