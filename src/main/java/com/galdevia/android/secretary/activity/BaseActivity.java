/*
 * Common base for the app's screens. On start it turns on the action bar's up arrow and begins an
 * interface_event through GetuiTool, named after the concrete class, and on stop it ends that
 * event. Menu handling is split into overridable hooks: subclasses supply the menu and may claim
 * refresh, search or other items. The up arrow calls returnOption(), which finishes the activity
 * by default.
 */
package com.galdevia.android.secretary.activity;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.tool.GetuiTool;

public class BaseActivity extends AppCompatActivity
{
    @Override
    protected void onStart()
    {
        super.onStart();
        // getSupportActionBar() is used without a null check, so each subclass needs a theme that
        // provides an action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        GetuiTool.onBeginEvent("interface_event", this.getClass().getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_refresh)
        {
            // A hook that returns false lets the item fall through to the later checks and finally
            // to the default handler.
            if (refreshOption())
            {
                return true;
            }
        }
        if (item.getItemId() == R.id.action_search)
        {
            if (searchOption())
            {
                return true;
            }
        }
        if (item.getItemId() == android.R.id.home)
        {
            returnOption();
            return true;
        }
        if (handleOptionItem(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        createOptionMenu(menu);
        return true;
    }

    protected void createOptionMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.refresh, menu);
    }

    protected void returnOption()
    {
        finish();
    }

    protected boolean handleOptionItem(MenuItem item)
    {
        return false;
    }

    protected boolean refreshOption()
    {
        return false;
    }

    protected boolean searchOption()
    {
        return false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GetuiTool.onEndEvent("interface_event", this.getClass().getName());
    }
}
