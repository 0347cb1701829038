/*
 * Binds a QQ login to an existing account: the user types a username and password, and bindQQ
 * sends them through User.bindQQ together with the QQ unionid read from ShareSDK's stored platform
 * data. On status 0 the host activity is given RESULT_OK and finishes; the cancel button finishes
 * it without setting a result.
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

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.User;

/**
 * @Purpose 绑定QQ的Fragment
 */
public class BindQQFragment extends Fragment implements View.OnClickListener {
    private EditText account;   //账号输入
    private EditText password;  //密码输入
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //填充视图
        View v = inflater.inflate(R.layout.fragment_bind_qq,container,false);
        //按钮点击监听
        v.findViewById(R.id.bindqq_button_cancel).setOnClickListener(this);
        v.findViewById(R.id.bindqq_button_bindqq).setOnClickListener(this);
        //获取视图
        account = v.findViewById(R.id.bindqq_edittext_account);
        // Both inputs are kept so bindQQ can read them when the bind button is tapped.
        password = v.findViewById(R.id.bindqq_edittext_password);
        return v;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.bindqq_button_bindqq:
                //开始绑定
                bindQQ();
                break;
            // Finishes without setResult, so the calling activity receives the default cancelled
            // result.
            case R.id.bindqq_button_cancel:
                //取消绑定
                getActivity().finish();
                break;
            default:
                break;
        }
    }
    /**
     * 传递绑定信息到服务器，进行QQ绑定的实际操作
     */
    private void bindQQ() {
        //获取输入
        String username = account.getText().toString();
        // Unlike the reset screen these values are not trimmed, so an input of only spaces passes
        // the empty checks below.
        String pwd = password.getText().toString();
        //基本判定
        if(username.equals("")) {
            //用户名为空
            Toast.makeText(getActivity(),R.string.bindqq_username_empty,Toast.LENGTH_SHORT).show();
            return;
        }
        if(pwd.equals("")) {
            //密码为空
            Toast.makeText(getActivity(),R.string.bindqq_password_empty,Toast.LENGTH_SHORT).show();
            return;
        }
        //创建用户
        User user = new User(getActivity(), 0);
        user.setUsername(username);
        user.setPassword(pwd);
        //获取QQ unionId
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        // unionid comes from the QQ platform's local data store kept by ShareSDK, not from
        // anything typed on this screen.
        user.setUnionId(qq.getDb().get("unionid"));
        //开始绑定
        user.bindQQ(getActivity(), new Module2.ResultListener() {
            @Override
            public void onFinish(int status, String result) {
                // The result may arrive after the fragment has left its activity; returning early
                // avoids calling methods on a null activity.
                if (getActivity() == null) {
                    return;
                }
                //Toast显示
                Toast.makeText(getActivity(),result,Toast.LENGTH_SHORT).show();
                //成功则返回
                if(status == 0) {
                    //返回主页面
                    getActivity().setResult(Activity.RESULT_OK);
                    //销毁此Activity
                    getActivity().finish();
                }
            }
        });
    }
}
