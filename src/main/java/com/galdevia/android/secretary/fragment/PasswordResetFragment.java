/*
 * Collects a new password, its confirmation and a check code, and submits them through the host
 * ResetActivity's tempUser; a second button opens a chooser of installed mail apps. onAttach keeps
 * the host only when it is a ResetActivity, and the reset branch does nothing without one. The
 * submit checks the fields in order and stops at the first one that fails, each with its own
 * toast. The callback shows the returned text and closes the activity only on resultCode 0.
 */
package com.galdevia.android.secretary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.activity.ResetActivity;
import com.galdevia.android.secretary.module.Module2;

import java.util.ArrayList;
import java.util.List;

public class PasswordResetFragment extends Fragment implements View.OnClickListener
{
    private ResetActivity mActivity;    //活动
    private EditText password;          //密码
    private EditText confirm;           //确认密码
    private EditText check;             //校验码

    @Override
    @Deprecated
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (activity instanceof ResetActivity)
        {
            mActivity = (ResetActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_password_reset, container, false);

        //设置按钮的监听事件
        view.findViewById(R.id.reset_button_open).setOnClickListener(this);
        view.findViewById(R.id.reset_button_reset).setOnClickListener(this);

        //取得编辑框
        password = view.findViewById(R.id.reset_edittext_password);
        confirm = view.findViewById(R.id.reset_edittext_confirm);
        check = view.findViewById(R.id.reset_edittext_check);

        return view;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.reset_button_open:    //打开电子邮件
                openEmail();
                break;
            case R.id.reset_button_reset:   //重置密码
                //判断是否有活动
                if (mActivity == null)
                {
                    return;
                }
                //取得密码
                String pass = password.getText().toString().trim();
                //判断密码是否为空
                if (pass == null || pass.equals(""))
                {
                    // Each field is trimmed first, so input made only of spaces counts as empty.
                    Toast.makeText(mActivity, R.string.reset_password_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                //取得确认密码
                String con = confirm.getText().toString().trim();
                //判断确认密码是否为空
                if (con == null || con.equals(""))
                {
                    Toast.makeText(mActivity, R.string.reset_confirm_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                //判断两次密码是否一致
                if (!pass.equals(con))
                {
                    // The two values are compared after trimming, so "abc " and "abc" count as the
                    // same password.
                    Toast.makeText(mActivity, R.string.reset_difference_password, Toast.LENGTH_SHORT).show();
                    return;
                }
                //取得校验码
                String chk = check.getText().toString().trim();
                //判断校验码是否为空
                if (chk == null || chk.equals(""))
                {
                    Toast.makeText(mActivity, R.string.reset_check_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                //设置新密码和校验码
                mActivity.tempUser.setNewPassword(pass);
                // Both values are stored on the activity's tempUser before reset is called on that
                // same object.
                mActivity.tempUser.setCheckCode(chk);
                //请求服务器重置用户密码
                mActivity.tempUser.reset(mActivity, true, new Module2.ResultListener() {
                    @Override
                    public void onFinish(int resultCode, String result)
                    {
                        // The returned text is shown whether the reset succeeded or not; only
                        // resultCode 0 finishes the activity.
                        if (mActivity != null)
                        {
                            //显示重置结果
                            Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
                            //重置成功，退出
                            if (resultCode == 0)
                            {
                                mActivity.finish();
                            }
                        }
                    }
                });
                //显示正在处理的消息
                Toast.makeText(mActivity, R.string.reset_handling, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * 打开电子邮件
     */
    private void openEmail()
    {
        //从系统取得邮件应用程序
        Uri uri = Uri.parse("mailto:" + "service@support.example");
        // The mailto intent is built only to ask PackageManager which apps can handle it; the
        // chooser later gets each app's launch intent, not the mailto intent itself.
        PackageManager packageManager = mActivity.getPackageManager();
        Intent email = new Intent(Intent.ACTION_SENDTO, uri);
        //取得邮件应用
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(email, 0);
        //构造 Intent
        List<Intent> targetIntents = new ArrayList<Intent>();
        //取得包名
        List<String> utilPackage = new ArrayList<String>();
        for (int i = 0; i < resInfo.size(); i++)
        {
            String packageName = resInfo.get(i).activityInfo.packageName;
            //排除重复应用
            if (utilPackage.contains(packageName))
            {
                // Removing and adding again keeps each package once, ordered by its last match;
                // for example, A, B, A ends as B, A.
                utilPackage.remove(packageName);
            }
            utilPackage.add(packageName);
        }
        for (int i = 0; i < utilPackage.size(); i++)
        {
            // Adds one launch intent for each distinct package, in the order kept in utilPackage.
            targetIntents.add(packageManager.getLaunchIntentForPackage(utilPackage.get(i)));
        }
        //没有邮件应用
        if (targetIntents.isEmpty())
        {
            // When no mail app is found, the button does nothing.
            return;
        }
        //取得选择器
        Intent target = Intent.createChooser(targetIntents.remove(0), "Select app!");
        if (target != null)
        {
            // The first intent was removed to become the chooser's main target and the rest are
            // offered as initial intents, so a single mail app gives a chooser with one entry.
            target.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[]{}));
            //打开电子邮件程序
            startActivity(target);
        }
    }
}
