/*
 * Hosts one fragment in R.id.fragment_container. onCreate sets the layout held in content_res and,
 * if no fragment is already there, places the one from createFragment(). addFragmentToStack()
 * instead swaps in a new fragment on the back stack. The up arrow goes through
 * ToolUtil.performClickBack, and refresh is forwarded to the current fragment when it implements
 * FragmentGetData.
 */
package com.galdevia.android.secretary.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.fragment.FragmentGetData;
import com.galdevia.android.secretary.tool.ToolUtil;

public abstract class BaseFragmentActivity extends BaseActivity
{
    /**
     * Layout applied in initial(); a subclass can change it before onCreate reaches that call, and
     * every fragment method here targets its fragment_container view.
     */
    protected int content_res = R.layout.activity_base_fragment;

    protected abstract Fragment createFragment();

    /**
     * Reflective helper: a blank name, or any failure to load or instantiate the class, including
     * one that is not a Fragment, gives null.
     */
    protected Fragment createFragment(String class_name)
    {
        if (class_name == null || class_name.equals("")) return null;

        try
        {
            return (Fragment) Class.forName(class_name).newInstance();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initial(savedInstanceState);
    }

    protected void showFragment()
    {
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(
                R.id.fragment_container);

        // Skipped when the container already holds a fragment, as when the fragment manager
        // restores one after recreation, so it is not replaced by a fresh one.
        if (fragment == null)
        {
            fragment = createFragment();

            if (fragment == null) return;

            manager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public void addFragmentToStack()
    {
        //显示页面
        Fragment fragment = createFragment();

        if (fragment == null) return;

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.fragment_container, fragment);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        // Committing while allowing state loss lets this run after state is saved, but such a
        // transaction may then be lost on recreation.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void returnOption()
    {
        ToolUtil.performClickBack(this);
    }

    @Override
    protected boolean refreshOption()
    {
        refresh();
        return true;
    }

    protected void initial(Bundle savedInstanceState)
    {
        setContentView(content_res);
        showFragment();
    }

    protected void refresh()
    {
        FragmentGetData ui = getInterface();
        if (ui != null)
        {
            ui.refreshData();
        }
    }

    protected FragmentGetData getInterface()
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById
                (R.id.fragment_container);

        if (fragment != null && fragment instanceof FragmentGetData)
        {
            return (FragmentGetData) fragment;
        }
        return null;
    }

    public Fragment currentFragment()
    {
        return getSupportFragmentManager().findFragmentById
                (R.id.fragment_container);
    }
}
