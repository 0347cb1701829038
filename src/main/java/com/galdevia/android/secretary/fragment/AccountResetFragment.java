/*
 * First step of a password reset: reads a username, stores it on the host ResetActivity's tempUser
 * and asks that object to run reset. Tapping the OK button leads to getCheckByAccount, and when
 * the reset listener reports status 0 the fragment switches the activity to TYPE_PASSWORD and asks
 * it to push the next fragment. The host reference is set in onAttach only when the host is a
 * ResetActivity, so with any other host the button does nothing.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ResetActivity;
import com.galdevia.android.secretary.module.Module2;

/**
 * @Purpose 重置密码第一步时，根据用户名确认账号的Fragment
 */
public class AccountResetFragment extends Fragment implements View.OnClickListener {

    private EditText account;   //用户名
    /**
     * Stays null unless attached to a ResetActivity; getCheckByAccount and its callback both check
     * it before use.
     */
    private ResetActivity mActivity;    //宿主Activity
    @Override
    @Deprecated
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof ResetActivity) {
            this.mActivity = (ResetActivity) activity;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //填充视图
        View v = inflater.inflate(R.layout.fragment_account_reset,container,false);
        //设置点击监听器
        v.findViewById(R.id.reset_button_account_ok).setOnClickListener(this);
        // Kept so getCheckByAccount can read the typed username at click time.
        account = v.findViewById(R.id.reset_edittext_account);
        return v;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_button_account_ok:
                getCheckByAccount();
                break;
            default:
                break;
        }
    }
    /**
     * 开始重置操作，设置Fragment此时的状态
     */
    private void getCheckByAccount() {
        //如果Activity不存在直接退出
        if(mActivity == null) {
            return;
        }
        //获取用户名
        String username = account.getText().toString().trim();
        //先检测用户名是否为空
        if(username == null || username.equals("")) {
            //Toast提示
            Toast.makeText(mActivity, R.string.reset_account_empty, Toast.LENGTH_SHORT).show();
            // Returns before tempUser is touched, so no reset starts; trim turns an input of only
            // spaces into "" so it is caught here too.
            return;
        }
        //设置重置操作用户对象的用户名
        mActivity.tempUser.setUsername(username);
        //开始重置
        mActivity.tempUser.reset(mActivity, false, new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String result) {
                //操作结束
                if(mActivity != null) {
                    Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                    // Only status 0 moves to the password step; any other status just shows the
                    // result text and leaves the user on this step.
                    if(status == 0) {
                        //成功则进入下一步
                        mActivity.setType(ResetActivity.TYPE_PASSWORD);
                        //触发Activity操作
                        mActivity.addFragmentToStack();
                    }
                }
            }
        });
        //开始重置通知
        Toast.makeText(mActivity, R.string.reset_handling, Toast.LENGTH_SHORT).show();
    }
}
