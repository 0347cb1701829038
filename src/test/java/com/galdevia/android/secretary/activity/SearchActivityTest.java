/*
 * Tests the keyword search screen and its per-type history. A search finishes the activity with
 * RESULT_OK and puts the keyword in the result intent, where SearchActivity.getKeyword reads it.
 * Reopening the screen for the same type lists earlier keywords, newest first. Note and news
 * histories are kept apart, both when listed and when cleared, and each open() builds a new
 * activity, so history only carries over through what SearchActivity stores.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends AppTest
{
    private static SearchActivity open(String type)
    {
        // The intent from newIntent tells the activity which type's history to show and record.
        return Robolectric.buildActivity(SearchActivity.class,
                SearchActivity.newIntent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static SearchActivity search(String type, String keyword)
    {
        SearchActivity activity = open(type);
        ((EditText) activity.findViewById(R.id.search_edittext_search)).setText(keyword);
        // Pressing search finishes the activity at once, so the returned activity is already
        // finishing.
        activity.findViewById(R.id.search_button_search).performClick();
        return activity;
    }

    private static ListView history(SearchActivity activity)
    {
        return activity.findViewById(R.id.search_listview_history);
    }

    @Test
    public void keepsTheKeywordsOfEachTypeNewestFirst()
    {
        SearchActivity first = search(SearchActivity.TYPE_NOTE, "会议");
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertEquals("会议", SearchActivity.getKeyword(shadowOf(first).getResultIntent()));
        search(SearchActivity.TYPE_NOTE, "牛奶");
        search(SearchActivity.TYPE_NEWS, "天气");

        SearchActivity note = open(SearchActivity.TYPE_NOTE);
        assertEquals(View.VISIBLE, note.findViewById(R.id.search_history).getVisibility());
        // The news keyword is not counted: the note history holds 2 entries, with the later search
        // "牛奶" at index 0 and "会议" at index 1.
        assertEquals(2, history(note).getAdapter().getCount());
        assertEquals("牛奶", history(note).getAdapter().getItem(0));
        assertEquals("会议", history(note).getAdapter().getItem(1));

        // Clicking a history row returns that keyword just as a typed search does; row 1 gives
        // "会议".
        shadowOf(history(note)).performItemClick(1);
        assertTrue(note.isFinishing());
        assertEquals("会议", SearchActivity.getKeyword(shadowOf(note).getResultIntent()));
    }

    @Test
    public void clearsTheHistoryOfItsOwnType()
    {
        search(SearchActivity.TYPE_NOTE, "旧词");
        search(SearchActivity.TYPE_NEWS, "新闻词");

        SearchActivity note = open(SearchActivity.TYPE_NOTE);
        note.findViewById(R.id.search_button_delete).performClick();
        // The confirmation dialog's positive button clears the history, and idling the main looper
        // runs the posted work before the toast is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("搜索记录已清空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, note.findViewById(R.id.search_history).getVisibility());

        // A freshly opened note screen also hides the history, while the news history still has
        // its single keyword.
        assertEquals(View.GONE, open(SearchActivity.TYPE_NOTE).findViewById(R.id.search_history).getVisibility());
        assertEquals(1, history(open(SearchActivity.TYPE_NEWS)).getAdapter().getCount());
    }
}
