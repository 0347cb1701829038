/*
 * Hosts one of four reset fragments chosen by the int type field, starting on the selection
 * fragment. createFragment returns whatever getFragmentByType builds for the current type, and
 * tempUser is a fresh User kept public on the activity.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.fragment.AccountResetFragment;
import com.galdevia.android.secretary.fragment.EmailResetFragment;
import com.galdevia.android.secretary.fragment.PasswordResetFragment;
import com.galdevia.android.secretary.fragment.SelectResetFragment;
import com.galdevia.android.secretary.module.User;

public class ResetActivity extends BaseFragmentActivity {

    /**
     * The four values setType accepts; each selects one fragment in getFragmentByType.
     */
    public static final int TYPE_SELECT = 0;
    public static final int TYPE_EMAIL = 1;
    public static final int TYPE_ACCOUNT = 2;
    public static final int TYPE_PASSWORD = 3;

    private int type;

    public User tempUser;

    @Override
    protected Fragment createFragment() {
        return getFragmentByType();
    }

    /**
     * 设置碎片类型
     * @param resetType 这里只用到0-3
     */
    public void setType(int resetType){
        // Only stores the value; it affects the next createFragment call and does not replace a
        // fragment already shown.
        type = resetType;
    }

    /**
     * 根据类型新建fragment
     * @return fragment对象
     */
    private Fragment getFragmentByType(){
        // Any value outside 0-3 falls back to the selection fragment, e.g. 7 gives
        // SelectResetFragment.
        switch (type){
            case TYPE_EMAIL:
                return new EmailResetFragment();
            case TYPE_ACCOUNT:
                return new AccountResetFragment();
            case TYPE_PASSWORD:
                return new PasswordResetFragment();
            case TYPE_SELECT:
                return new SelectResetFragment();
            default:
                return new SelectResetFragment();
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {
    }

    @Override
    protected void initial(Bundle savedInstanceState) {
        //初始化临时用户
        tempUser = new User(this, 0);
        //默认为选择更改的碎片
        setType(TYPE_SELECT);
        // tempUser and type are both set before the base initialisation runs.
        super.initial(savedInstanceState);
    }

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext, ResetActivity.class);
    }

}
