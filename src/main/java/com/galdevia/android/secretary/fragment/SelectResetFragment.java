/*
 * Lets the user choose between resetting the password by account or by email. Each button sets the
 * matching type on the host ResetActivity and then asks it to push the next fragment. The type is
 * set before addFragmentToStack, so it is already in place when the next fragment is added.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ResetActivity;

public class SelectResetFragment extends Fragment implements View.OnClickListener
{
    private ResetActivity mActivity;    //活动

    @Override
    @Deprecated
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        //取得活动
        if (activity instanceof ResetActivity)
        {
            // Kept only for a ResetActivity host; with any other host both buttons do nothing.
            mActivity = (ResetActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_select_reset, container, false);

        //设置按钮监听事件
        view.findViewById(R.id.reset_button_account).setOnClickListener(this);
        view.findViewById(R.id.reset_button_email).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.reset_button_account:    //通过账号重置密码
                //判断是否有活动
                if (mActivity != null)
                {
                    //设置重置类型
                    mActivity.setType(ResetActivity.TYPE_ACCOUNT);
                    //跳转到重置界面
                    mActivity.addFragmentToStack();
                }
                break;
            // Same steps as the account branch, differing only in TYPE_EMAIL.
            case R.id.reset_button_email:               //通过邮箱重置密码
                //判断是否有活动
                if (mActivity != null)
                {
                    //设置重置类型
                    mActivity.setType(ResetActivity.TYPE_EMAIL);
                    //跳转到重置界面
                    mActivity.addFragmentToStack();
                }
                break;
        }
    }
}
