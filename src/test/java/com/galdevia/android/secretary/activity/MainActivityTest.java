package com.galdevia.android.secretary.activity;

import android.view.View;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import com.galdevia.android.secretary.AppTest;
import com.galdevia.android.secretary.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest
{
    @Test
    public void startsOnMainScreenAndEachTabOpens()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.main_container);
        assertEquals(4, pager.getAdapter().getCount());

        int[] tabs = {R.id.main_tab_secretary, R.id.main_tab_amusement, R.id.main_tab_find, R.id.main_tab_mine};
        int[] buttons = {R.id.secretary_button_weather, R.id.amusement_button_news, R.id.find_button_forum,
                R.id.mine_button_login};
        for (int i = 0; i < tabs.length; i++)
        {
            ((RadioButton) activity.findViewById(tabs[i])).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, pager.getCurrentItem());
            View button = activity.findViewById(buttons[i]);
            assertNotNull(button);
            assertTrue(button.isShown());
        }
    }
}
