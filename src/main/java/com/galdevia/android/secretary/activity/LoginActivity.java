/*
 * Logs the shared MineApp.user object in, either with a typed account and password or through QQ
 * authorization. On success it returns RESULT_OK and finishes. If a password is remembered, one
 * automatic login runs when the screen is first created. QQ login first authorizes through
 * ShareSDK to obtain a unionid, then asks the server to log in with it. If that fails, the user
 * can bind the QQ account to an existing one in BindQQActivity, and a successful bind triggers
 * another QQ login. Failure dialogs appear only while this activity is in the foreground.
 */
package com.galdevia.android.secretary.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.HashMap;

/**
 * 登录界面：帐号密码登录（可记住密码）或QQ登录，成功后 MineApp.user 已登录，返回 RESULT_OK。
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    // onActivityResult 请求码
    private final int BIND_QQ_REQUIRE_CODE = 1;

    private EditText account;
    private EditText password;
    private CheckBox remember;

    public static Intent newIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initial();
        // 已记住密码时直接用保存的密码登录
        if (savedInstanceState == null && MineApp.user.isRememberPassword(this)) {
            // The checkbox mirrors the remembered state. The automatic login runs only on a fresh
            // creation, not after the activity is recreated.
            remember.setChecked(true);
            MineApp.user.loginUseExistPassword(this, new Module2.ResultListener() {
                @Override
                public void onFinish(int code, String message) {
                    // Passing null tells loginFinish to leave the saved password and the remember
                    // setting untouched.
                    loginFinish(null);
                }
            });
        }
    }

    @Override
    protected void createOptionMenu(Menu menu) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button_login:
                login();
                break;
            case R.id.login_button_qqlogin:
                getQQInformation();
                break;
            case R.id.login_button_forget:
                startActivity(ResetActivity.newIntent(this));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 绑定成功后用同一个QQ再登录一次
        if (requestCode == BIND_QQ_REQUIRE_CODE && resultCode == RESULT_OK) {
            // qqLogin reuses whatever unionid MineApp.user holds, which was set when QQ
            // authorization completed.
            qqLogin();
        }
    }

    private void initial() {
        findViewById(R.id.login_button_login).setOnClickListener(this);
        findViewById(R.id.login_button_qqlogin).setOnClickListener(this);
        findViewById(R.id.login_button_forget).setOnClickListener(this);
        account = (EditText) findViewById(R.id.login_edittext_account);
        password = (EditText) findViewById(R.id.login_edittext_password);
        remember = (CheckBox) findViewById(R.id.login_checkbox_remember);
        // 刚注册成功时 MineApp.user 里带着注册的帐号和密码
        if (MineApp.user.getUsername() != null && !MineApp.user.getUsername().equals("")) {
            account.setText(MineApp.user.getUsername());
        }
        if (MineApp.user.getPassword() != null && !MineApp.user.getPassword().equals("")) {
            password.setText(MineApp.user.getPassword());
        }
    }

    /**
     * 帐号密码登录
     */
    private void login() {
        String str_account = account.getText().toString();
        // Only the empty string is rejected; input made only of spaces is sent as it is.
        if (str_account.equals("")) {
            Toast.makeText(this, getString(R.string.dialog_message_account_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final String str_password = password.getText().toString();
        if (str_password.equals("")) {
            Toast.makeText(this, getString(R.string.dialog_message_password_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        ToolUtil.hideSoftInput(this, password);
        // Credentials go onto the shared user object first, because login takes no credentials as
        // arguments. They stay set if the login fails.
        MineApp.user.setUsername(str_account);
        MineApp.user.setPassword(str_password);
        MineApp.user.login(this, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                // str_password is final so this callback can hand the typed text to loginFinish.
                loginFinish(str_password);
            }
        });
    }

    /**
     * 登录结束
     * @param typedPassword 输入的密码；用保存的密码登录时为null
     */
    private void loginFinish(String typedPassword) {
        // Success needs both the logged-in state and error code 0; anything else goes to the
        // failure branch.
        if (MineApp.user.isLogin() && MineApp.user.getErrorCode() == 0) {
            if (typedPassword != null) {
                // login 发送前清空了密码，这里恢复为输入的密码，与注册、编辑资料时保存的一致
                MineApp.user.setPassword(typedPassword);
                // The remember choice is applied only for typed logins, after the password is
                // restored, so the stored copy is the typed password.
                if (remember.isChecked()) {
                    MineApp.user.rememberPassword(this);
                } else {
                    MineApp.user.notRememberPassword(this);
                }
            }
            Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            //登录失败，仅在界面处于前台时提示
            if (ToolUtil.isActivityForeground(LoginActivity.this,
                    LoginActivity.this.getClass().getName())) {
                // The message is the failure text, then the error label, then the server's error
                // message from MineApp.user.
                DialogUtil.showDialog(LoginActivity.this,
                        getString(R.string.dialog_title_alert),
                        getString(R.string.login_fail) + " " + getString(R.string.dialog_error_message) +
                                MineApp.user.getErrorMessage());
            }
        }
    }

    /**
     * QQ授权，成功后用QQ的unionid登录
     */
    private void getQQInformation() {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        //在授权之前先移除之前授权的账号
        qq.removeAccount(true);
        qq.SSOSetting(false);
        //设置平台操作回调
        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                //记录QQ账号的unionid，绑定QQ时也从平台读取它，所以这里不移除授权
                MineApp.user.setUnionId(platform.getDb().get("unionid"));
                // All three callbacks post their UI work with runOnUiThread, so toasts and qqLogin
                // run on the main thread whichever thread calls back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qqLogin();
                    }
                });
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                //失败后一样要移除所有账号，以免影响下一次操作
                platform.removeAccount(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this,
                                R.string.qq_register_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onCancel(Platform platform, int i) {
                //继续移除授权
                platform.removeAccount(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this,
                                R.string.qq_login_cancel, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        //检查是否安装QQ客户端
        if (!qq.isClientValid()) {
            // The listener is already set, but without the client no authorization is started and
            // no callback fires.
            Toast.makeText(this, R.string.not_qq_client, Toast.LENGTH_SHORT).show();
            return;
        }
        //授权并获取用户信息
        qq.showUser(null);
    }

    /**
     * 用已授权QQ的unionid登录；失败（如QQ还没有绑定帐号）时提示去绑定
     */
    private void qqLogin() {
        MineApp.user.qqLogin(this, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                // Same success test as loginFinish. On success the screen closes without a dialog.
                if (MineApp.user.isLogin() && MineApp.user.getErrorCode() == 0) {
                    Toast.makeText(LoginActivity.this, getString(R.string.login_success),
                            Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    return;
                }
                // Skips the dialog when this activity is not in the foreground, so a failure that
                // arrives late shows nothing.
                if (!ToolUtil.isActivityForeground(LoginActivity.this,
                        LoginActivity.this.getClass().getName())) {
                    return;
                }
                // 服务器只返回错误码和信息，所以任何失败都给出绑定已有帐号的选择
                DialogUtil.showDialog(LoginActivity.this, getString(R.string.dialog_title_alert),
                        getString(R.string.login_fail) + " " + getString(R.string.dialog_error_message)
                                + MineApp.user.getErrorMessage() + "\n" + getString(R.string.login_qq_bind_query),
                        getString(R.string.login_button_bind), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The bind screen's result comes back through onActivityResult
                                // with BIND_QQ_REQUIRE_CODE, which retries QQ login on RESULT_OK.
                                startActivityForResult(BindQQActivity.newIntent(LoginActivity.this),
                                        BIND_QQ_REQUIRE_CODE);
                            }
                        }, getString(R.string.login_button_not_bind), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only closes the dialog and leaves the user on this
                                // screen; the QQ authorization is not removed.
                                dialog.dismiss();
                            }
                        });
            }
        });
    }
}
