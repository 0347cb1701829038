/*
 * Collects a new account's username, password, confirmation, email and optional phone, checks them
 * in order and registers them through a temporary User, copying the result into MineApp.user and
 * finishing with RESULT_OK on success. initial() wires every button to onClick and gives each
 * field a TextWatcher that shows its clear button only while the field holds text. Back, the
 * cancel button and returnOption all go through alert(), which finishes with RESULT_CANCELED only
 * after the user confirms. The QQ button runs a ShareSDK authorisation that stores the QQ unionid
 * on the same temporary User and prefills the account field, so a later register() carries it.
 */
package com.galdevia.android.secretary.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.galdevia.android.secretary.MineApp;
import com.galdevia.android.secretary.R;
import com.galdevia.android.secretary.module.Module2;
import com.galdevia.android.secretary.module.User;
import com.galdevia.android.secretary.tool.DialogUtil;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each EditText is paired with the Button declared after it that empties it; the watchers set
     * in initial() keep that button visible only while its field is non-empty.
     */
    private EditText account;
    private Button clearAccount;
    private EditText password;
    private Button clearPassword;
    private EditText confirmPassword;
    private Button clearConfirmPassword;
    private EditText email;
    private Button clearEmail;
    private EditText phone;
    private Button clearPhone;

    //临时用户
    private User tempUser;

    @Override
    protected void returnOption() {
        // Leaving through the action bar asks for confirmation, like the back key, instead of
        // finishing directly.
        alert();
    }

    @Override
    protected void createOptionMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.register, menu);
    }

    @Override
    protected boolean handleOptionItem(MenuItem item) {
        // Returns true only for the reset item; any other id returns false so it is not consumed
        // here.
        switch (item.getItemId()){
            case R.id.action_reset:
                // Clearing each field fires its watcher, which hides the matching clear button.
                account.setText("");
                password.setText("");
                confirmPassword.setText("");
                email.setText("");
                phone.setText("");
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // initial() must run before the restore below, because it looks up the fields and ends by
        // blanking each one; values restored earlier would be wiped.
        initial();
        if (savedInstanceState != null){
            String account_text = savedInstanceState.getString("account");
            // Empty saved strings are skipped, so those fields keep the blank state initial() gave
            // them; a non-empty value fires the watcher and shows its clear button.
            if (!account_text.equals("")){
                account.setText(account_text);
            }
            String password_text = savedInstanceState.getString("password");
            if (!password_text.equals("")){
                password.setText(password_text);
            }
            String confirmPassword_text = savedInstanceState.getString("confirmPassword");
            if (!confirmPassword_text.equals("")){
                confirmPassword.setText(confirmPassword_text);
            }
            String phone_text = savedInstanceState.getString("phone");
            if (!phone_text.equals("")){
                phone.setText(phone_text);
            }
            String email_text = savedInstanceState.getString("email");
            if (!email_text.equals("")){
                email.setText(email_text);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All five fields are written even when empty, so each key is present when onCreate reads
        // them back.
        outState.putString("account",account.getText().toString());
        outState.putString("password",password.getText().toString());
        outState.putString("confirmPassword", confirmPassword.getText().toString());
        outState.putString("email", email.getText().toString());
        outState.putString("phone", phone.getText().toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and turned into the confirmation dialog, so this key never closes the
        // activity by itself; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            alert();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Handles every button registered in initial(); ids without a case are ignored.
        switch (v.getId()){
            case R.id.register_button_register:
                register();
                break;
            case R.id.register_button_cancel:
                alert();
                break;
            case R.id.register_button_clearAccount:
                account.setText("");
                break;
            case R.id.register_button_clearPassword:
                password.setText("");
                break;
            case R.id.register_button_clearConfirmPassword:
                confirmPassword.setText("");
                break;
            case R.id.register_button_clearEmail:
                email.setText("");
                break;
            case R.id.register_button_clearPhone:
                phone.setText("");
                break;
            case R.id.register_button_registerqq:
                getQQInformation();
                break;
            default:
                break;
        }
    }

    private void initial(){
        // register() and the QQ callback both write into this one object, so a unionid obtained
        // from QQ is still set when the form is submitted.
        tempUser = new User(this, 0);
        findViewById(R.id.register_button_register).setOnClickListener(this);
        findViewById(R.id.register_button_cancel).setOnClickListener(this);
        findViewById(R.id.register_button_registerqq).setOnClickListener(this);
        clearAccount = (Button) findViewById(R.id.register_button_clearAccount);
        clearAccount.setOnClickListener(this);
        clearPassword = (Button) findViewById(R.id.register_button_clearPassword);
        clearPassword.setOnClickListener(this);
        clearEmail = (Button) findViewById(R.id.register_button_clearEmail);
        clearEmail.setOnClickListener(this);
        clearPhone = (Button) findViewById(R.id.register_button_clearPhone);
        clearPhone.setOnClickListener(this);
        clearConfirmPassword = (Button) findViewById(R.id.register_button_clearConfirmPassword);
        clearConfirmPassword.setOnClickListener(this);
        account = (EditText) findViewById(R.id.register_edittext_account);
        account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The watcher reads the field's current text rather than s; only onTextChanged
                // acts, the before and after hooks do nothing.
                if (account.getText().toString().equals("")){
                    clearAccount.setVisibility(View.GONE);
                }else {
                    clearAccount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Setting empty text after the watcher is attached makes it run once, so the clear button
        // starts hidden.
        account.setText("");

        email = (EditText) findViewById(R.id.register_edittext_email);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (email.getText().toString().equals("")){
                    clearEmail.setVisibility(View.GONE);
                }else {
                    clearEmail.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        email.setText("");

        phone = (EditText) findViewById(R.id.register_edittext_phone);
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (phone.getText().toString().equals("")){
                    clearPhone.setVisibility(View.GONE);
                }else {
                    clearPhone.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phone.setText("");

        confirmPassword = (EditText) findViewById(R.id.register_edittext_confirmPassword);
        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (confirmPassword.getText().toString().equals("")){
                    clearConfirmPassword.setVisibility(View.GONE);
                    // While empty, the field's content description is the hint text, used by
                    // accessibility services; it is cleared as soon as the field has content.
                    confirmPassword.setContentDescription(getString(R.string.register_edittext_hint_confirmPassword));
                }else {
                    clearConfirmPassword.setVisibility(View.VISIBLE);
                    confirmPassword.setContentDescription("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPassword.setText("");

        password = (EditText) findViewById(R.id.register_edittext_password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (password.getText().toString().equals("")){
                    clearPassword.setVisibility(View.GONE);
                    password.setContentDescription(getString(R.string.register_edittext_hint_password));
                }else {
                    clearPassword.setVisibility(View.VISIBLE);
                    password.setContentDescription("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // password is wired last; blanking it runs its watcher, hiding its clear button and
        // setting the hint as its description.
        password.setText("");
    }

    /**
     * 注册
     */
    private void register(){
        //账号
        String userName = account.getText().toString();
        // Checks stop at the first failure with a toast, in this order: account, password,
        // confirmation, match, email. Each value that passes is stored on tempUser at once, so an
        // attempt that fails at email still leaves username and password set there until the next
        // attempt overwrites them.
        if (userName.equals("")){
            Toast.makeText(this,getString(R.string.dialog_message_account_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        tempUser.setUsername(userName);
        //密码
        String str_password = password.getText().toString();
        if (str_password.equals("")){
            Toast.makeText(this, getString(R.string.dialog_message_password_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        tempUser.setPassword(str_password);
        //确认密码
        String str_confirmPassword = confirmPassword.getText().toString();
        // The confirmation is only compared, never stored on tempUser.
        if (str_confirmPassword.equals("")){
            Toast.makeText(this, getString(R.string.dialog_message_confirmPassword_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        //检查密码是否一致
        if (!str_confirmPassword.equals(password.getText().toString())){
            Toast.makeText(this,getString(R.string.dialog_message_different_password),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        //邮箱
        String str_email = email.getText().toString();
        if (str_email.equals("")){
            Toast.makeText(this, getString(R.string.dialog_message_email_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        tempUser.setEmail(str_email);
        //手机号（可选）
        if (!phone.getText().toString().equals("")){
            tempUser.setPhoneNumber(phone.getText().toString());
        }

        //进行注册
        tempUser.register(RegisterActivity.this, new Module2.ResultListener() {
            @Override
            public void onFinish(int code, String message) {
                //注册失败时，仅在界面处于前台时提示
                if (tempUser.getErrorCode() == 0){
                    //注册成功
                    Toast.makeText(RegisterActivity.this, getString(R.string.register_success),
                            Toast.LENGTH_SHORT).show();
                    // On success the four values are copied one by one into the app-wide
                    // MineApp.user, then RESULT_OK tells the caller that registration finished.
                    MineApp.user.setUsername(tempUser.getUsername());
                    MineApp.user.setPassword(tempUser.getPassword());
                    MineApp.user.setEmail(tempUser.getEmail());
                    MineApp.user.setPhoneNumber(tempUser.getPhoneNumber());
                    setResult(RESULT_OK);
                    finish();
                }else {
                    //注册失败
                    if (ToolUtil.isActivityForeground(RegisterActivity.this,
                            RegisterActivity.this.getClass().getName())){
                        DialogUtil.showDialog(RegisterActivity.this,
                                getString(R.string.dialog_title_alert),
                                getString(R.string.register_fail) + " " + getString(R.string.dialog_error_message) +
                                        tempUser.getErrorMessage());
                    }
                }
            }
        });
    }

    private void alert(){
        // Only the OK button carries an action; confirming sets RESULT_CANCELED and finishes,
        // otherwise the form stays open.
        DialogUtil.showDialog(RegisterActivity.this, getString(R.string.dialog_title_alert),
                getString(R.string.dialog_message_canceled_register),
                getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * 通过QQ直接注册
     */
    private void getQQInformation(){
        // Any QQ account authorised earlier is removed first, so each press starts a fresh
        // authorisation.
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        //在注册之前先移除之前授权的账号
        qq.removeAccount(true);
        qq.SSOSetting(false);
        //设置平台操作回调
        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                //记录QQ账号的unionid
                tempUser.setUnionId(platform.getDb().get("unionid"));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hiding the QQ button stops a second authorisation; the QQ user name
                        // prefills the account field, which the user can still edit.
                        findViewById(R.id.register_button_registerqq)
                                .setVisibility(View.GONE);
                        Toast.makeText(RegisterActivity.this,
                                R.string.get_qq_information_success, Toast.LENGTH_SHORT).show();
                        account.setText(platform.getDb().getUserName());
                        setTitle(R.string.title_activity_qqregister);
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
                        Toast.makeText(RegisterActivity.this,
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
                        Toast.makeText(RegisterActivity.this,
                                R.string.cancel_qq_register, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        //检查是否安装QQ客户端
        if (!qq.isClientValid()){
            Toast.makeText(this, R.string.not_qq_client, Toast.LENGTH_SHORT).show();
            return;
        }
        //授权并获取用户信息
        qq.showUser(null);
    }
}
