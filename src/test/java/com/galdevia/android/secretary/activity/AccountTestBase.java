/*
 * Static helpers for tests that move between activities under Robolectric. A click records the
 * activity it starts, open builds that activity from the recorded intent, and returnResult hands
 * the finished activity's result back to its starter. Helpers that click also idle the main
 * looper, so posted work runs before the caller checks anything. open only peeks at the started
 * intent, which leaves it for returnResult to consume, so open must come before returnResult for
 * the same start.
 */
package com.galdevia.android.secretary.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the account screens' tests. */
public abstract class AccountTestBase extends AppTest
{
    /** Opens the main screen on the Mine tab. */
    protected static MainActivity openMine()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.main_tab_mine)).performClick();
        // Idling runs any work the tab click posted before main is returned.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Clicks a view of the activity and builds the activity that the click started. */
    protected static <T extends Activity> T clickAndOpen(Activity from, int viewId, Class<T> cls)
    {
        from.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return open(from, cls);
    }

    /** Builds the activity that from started last (it stays recorded for returnResult). */
    protected static <T extends Activity> T open(Activity from, Class<T> cls)
    {
        // Peeking leaves the intent recorded; returnResult later removes it with
        // getNextStartedActivity.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull(intent);
        // Fails at once if the click started a different screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Builds and shows the activity of cls with the intent. */
    protected static <T extends Activity> T open(Class<T> cls, Intent intent)
    {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the result of finished back to from, which started it last. */
    protected static void returnResult(Activity from, Activity finished)
    {
        // Consumes the intent that open peeked at and delivers the finished activity's result code
        // and data for it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        shadowOf(from).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Idling lets the starter's handling of the result run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    protected static void type(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
