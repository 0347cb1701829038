/*
 * Represents one account on the app's web service and runs its account requests: login, QQ login,
 * registration, profile edit, password reset and QQ binding. Each request method stores the
 * context and records its name in the shared method field. It then registers the listener under
 * that name and builds a URL-encoded query string on top of fixParams. It either reports a local
 * validation error through sendMessage or hands the string to send. Replies come back through
 * onFinish, which parses the login replies into the fields and records the username in the default
 * shared preferences. Credentials can also be kept in those preferences, and the object can be
 * passed between components as a Parcelable.
 */
package com.galdevia.android.secretary.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.galdevia.android.secretary.tool.JSONUtils;
import com.galdevia.android.secretary.tool.ToolUtil;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

/**
 * The same fields serve as request input and as the target of the parsed reply, so a parsed login
 * reply overwrites what the next request on this instance would send. Several request methods also
 * clear fields after encoding them.
 */
public class User extends Module2 implements Parcelable {

    /**方法：编辑*/
    private static final String METHOD_EDIT = "edit";
    /**方法：登录*/
    private static final String METHOD_LOGIN = "login";
    /**方法：注册*/
    private static final String METHOD_REGISTER = "register";
    /**方法：重置密码*/
    private static final String METHOD_RESET = "resetpwd";
    /**方法：QQ登录*/
    private static final String METHOD_QQ_LOGIN = "qqlogin";
    /**方法：QQ帐号绑定*/
    private static final String METHOD_BIND_QQ = "bindqq";
    /**默认的机器码。*/
    private static final String DEFAULT_MACHINE_CODE = "Android";
    /**机器码CODE。*/
    private static final String KEY_MACHINE_CODE = "mcode";
    /**用户id。*/
    private static final String KEY_USER_ID = "uid";
    /**用户名。*/
    private static final String KEY_USERNAME = "username";
    /**密码。*/
    private static final String KEY_PASSWORD = "password";
    /**新密码。*/
    private static final String KEY_NEW_PASSWORD = "newpwd";
    /**验证码。*/
    private static final String KEY_CHECK_CODE = "chkcode";
    /**电子邮箱。*/
    private static final String KEY_EMAIL = "email";
    /**手机号码。*/
    private static final String KEY_PHONE_NUMBER = "phonenum";
    /**QQ。*/
    private static final String KEY_QQ_NUMBER = "qqnum";
    /**性别。*/
    private static final String KEY_SEX = "sex";
    /**生日。*/
    private static final String KEY_BIRTHDAY = "birthday";
    /**来自（用户从哪里访问到官网）。*/
    private static final String KEY_COME_FROM = "comefrom";
    /**等级。*/
    private static final String KEY_RANK = "rank";
    /**积分。*/
    private static final String KEY_POINT = "point";
    /**过期时间。*/
    private static final String KEY_VIP_DATE = "vipdate";
    /**注册日期。*/
    private static final String KEY_REGISTER_DATE = "regdate";
    /**上次登录的时间。*/
    private static final String KEY_LAST_DATE = "lastdate";
    /**联合id*/
    private static final String KEY_UNION_ID = "unionid";

    /**
     * 管理员需要大于等于此值，才有权限。
     */
    public static final int MANAGER_RANK = 8;

    /**模块名。*/
    private static final String MODULE_NAME = "user";

    /**判断用户是否已登录的标志。*/
    private boolean isLogin = false;

    /**用户等级。*/
    private int rank = 0;
    /**用户积分。*/
    private int point = 0;
    /**新密码。*/
    private String newPassword;
    /**验证码。*/
    private String checkCode;
    /**电子邮箱。*/
    private String email;
    /**手机号码。*/
    private String phoneNumber;
    /**性别。*/
    private String sex;
    /**联合id*/
    private String unionId;
    /**QQ。*/
    private String qqNumber;
    /**来自（用户从哪里访问到官网）。*/
    private String comeFrom;
    /**机器码。*/
    private String machineCode;
    /**生日，若为null表示无生日。*/
    private Date birthday = null;
    /**VIP过期时间，若为null表示无VIP。*/
    private Date vipDate = null;
    /**注册日期，若为null表示未注册。*/
    private Date registerDate = null;
    /**上次登录的时间，若为null表示未曾登录。*/
    private Date lastDate = null;

    /**
     * 创建一个用户对象
     */
    public User() {
        super();
        // Defaults are empty strings rather than null, and the request builders test each value
        // with the same null-or-empty check, so unset and empty values behave alike; phoneNumber
        // is left null and is covered by that check too.
        this.userId = "";
        this.username = "";
        this.password = "";
        this.newPassword = "";
        this.email = "";
        this.checkCode = "";
        this.sex = "";
        this.unionId = "";
        this.qqNumber = "";
        this.comeFrom = "";
        this.moduleName = User.MODULE_NAME;
        // Fallback machine code used when no context is given; the context constructor replaces it
        // with the device id when one is available.
        this.machineCode = User.DEFAULT_MACHINE_CODE;

        this.method = "";
        this.birthday = null;
        this.vipDate = null;
        this.registerDate = null;
        this.lastDate = null;
        // Every instance gets this base address, including ones restored from a Parcel, because
        // the Parcel constructor starts by calling this().
        this.address = "http://adsec.app.example/";
    }

    /**
     * 创建一个用户对象
     * @param currentContext 上下文
     * @param mediaId 媒体ID
     */
    public User(Context currentContext, int mediaId) {
        // Chaining to this() first gives every field its default before the device-specific values
        // and the media id are applied.
        this();
        this.currentContext = currentContext;
        if (this.currentContext != null) {
            // A null context keeps the default machine code, and TextUtils.isEmpty also catches a
            // null or empty device id, so machineCode is never empty after construction.
            this.machineCode = ToolUtil.getDeviceId(this.currentContext);
            if (TextUtils.isEmpty(this.machineCode)) {
                this.machineCode = User.DEFAULT_MACHINE_CODE;
            }
        }
        this.mediaId = mediaId;
    }

    /**
     * 设置联合id
     * @param unionId 联合id
     */
    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    /**
     * 设置验证码
     * @param checkCode 验证码
     */
    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * 获得用户电话号码
     * @return 电话号码
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * 设置用户手机号码
     * @param phoneNumber 用户电话号码
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * 获得用户等级。
     * @return 用户等级。
     */
    public int getRank() {
        return this.rank;
    }

    /**
     * 获得用户积分。
     * @return 用户积分。
     */
    public int getPoint() {
        return this.point;
    }

    /**
     * 获得用户的新的密码。
     * @return 用户的新密码。
     */
    public String getNewPassword() {
        return this.newPassword;
    }

    /**
     * 设置用户新的密码。
     * @param value 用户新的密码。
     */
    public void setNewPassword(String value) {
        this.newPassword = value;
    }

    /**
     * 获得用户的电子邮件。
     * @return 用户的电子邮件。
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * 设置用户的电子邮件。
     * @param value 要设置用户的电子邮件。
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * 获得性别。
     * @return 性别字符串。
     */
    public String getSex() {
        return this.sex;
    }

    /**
     * 设置性别。
     * @param value 性别。
     */
    public void setSex(String value) {
        this.sex = value;
    }

    /**
     * 获得QQ号码。
     * @return QQ号码。
     */
    public String getQqNumber() {
        return this.qqNumber;
    }

    /**
     * 设置QQ号码。
     * @param value QQ号码。
     */
    public void setQqNumber(String value) {
        this.qqNumber = value;
    }

    /**
     * 获得来自。
     * @return 来自。
     */
    public String getComeFrom() {
        return this.comeFrom;
    }

    /**
     * 设置来自。
     * @param value 来自。
     */
    public void setComeFrom(String value) {
        this.comeFrom = value;
    }

    /**
     * 查询用户是否已登录。
     * @return 如果已登录则返回TRUE，否则FALSE。
     */
    public boolean isLogin() {
        return this.isLogin;
    }

    /**
     * 获得用户生日，若为null表示无生日。
     * @return 用户的生日。
     */
    public Date getBirthday() {
        return this.birthday;
    }

    /**
     * 设置用户生日，若要取消设置则传入null。
     * @param value 要设置的日期。
     */
    public void setBirthday(Date value) {
        this.birthday = value;
    }

    /**
     * 获得VIP的过期时间，若为null表示不是VIP。
     * @return VIP的过期时间。
     */
    public Date getVipDate() {
        return this.vipDate;
    }

    /**
     * 获得用户的注册日期，若为null表示未注册。
     * @return 注册日期。
     */
    public Date getRegisterDate() {
        return this.registerDate;
    }

    /**
     * 获得上次登录的日期，若为null表示从未登录。
     * @return 上次登录的日期。
     */
    public Date getLastDate() {
        return this.lastDate;
    }

    /**
     * 注销用户。
     * @param context 上下文对象，用于存取首选项文件。
     */
    public void logoff(Context context) {
        // Only the in-memory password is cleared; username, userId and the profile fields keep
        // their values.
        this.isLogin = false;
        this.password = "";
        // When both keys are stored, notRememberPassword removes the saved password and leaves the
        // saved username, so isRememberPassword returns false afterwards.
        if (this.isRememberPassword(context))
            this.notRememberPassword(context);
    }

    /**
     * 【事件】当用户的API请求完成时调用。
     * @param method 完成的方法。
     * @param result 对方返回的字符串。
     */
    @Override
    public void onFinish(final String method, final String result) {
        // Only login and QQ login replies are parsed by this method; for edit, register, reset and
        // bindqq the fields are left as they are and only the listener is notified.
        if (method.equals(User.METHOD_LOGIN) || method.equals(User.METHOD_QQ_LOGIN)) {
            this.resolveJSON(result);
            // errorCode is 0 here only when resolveErrorCode reported success and the reply could
            // be built into a JSON object.
            if (this.errorCode == 0) {
                this.isLogin = true;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.currentContext);
                SharedPreferences.Editor editor = prefs.edit();
                // The username stored here is the value parsed from the reply, because login
                // cleared the field after encoding it.
                editor.putString(User.KEY_USERNAME, this.username);
                // apply writes asynchronously, unlike the commit calls in rememberPassword and
                // notRememberPassword.
                editor.apply();
            }
        }
        // Uses the method field rather than the method argument; the two match unless another
        // request on this object has started since this one was sent.
        this.sendMessage(this.method);
    }

    /**
     * 登录用户。
     * @param context 上下文对象。
     * @param listener 用于处理事件的监听器。
     */
    public void login(Context context, Module2.ResultListener listener) {
        // 初始化
        this.currentContext = context;
        // The method name must be set before addListener, because the listener is stored under it
        // and every error path below calls sendMessage with the same name.
        this.method = METHOD_LOGIN;
        // 保存监听器
        this.addListener(this.method, listener);
        // 拼装参数
        String params = this.fixParams();
        try {
            params += "&" + User.KEY_MACHINE_CODE + "=" + this.machineCode;
            // Each validation failure sets errorCode 2 and a message, notifies the listener at
            // once through sendMessage and returns without sending anything.
            if (this.username != null
                    && !this.username.equals("")) {
                params += "&" + User.KEY_USERNAME + "="
                        + URLEncoder.encode(this.username, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "用户名为空";
                this.sendMessage(this.method);
                return;
            }
            // The username is cleared right after encoding, before the password is checked, so a
            // failed password check also leaves the username empty; the field is refilled only
            // from a reply in resolveJSON.
            this.username = "";
            if (this.password != null
                    && !this.password.equals("")) {
                params += "&" + User.KEY_PASSWORD + "="
                        + URLEncoder.encode(this.password, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "密码为空";
                this.sendMessage(this.method);
                return;
            }
            // After this line the password is no longer held in the field. A later
            // rememberPassword therefore finds it empty unless the parsed reply put a password
            // back.
            this.password = "";
        } catch (Exception ex) {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            this.sendMessage(this.method);
            return;
        }
        // 发送HTTP请求
        this.send(params, false);
    }

    /**
     * 注册。
     * @param context 上下文对象。
     * @param listener 用于处理完成事件的监听器。
     */
    public void register(Context context, Module2.ResultListener listener) {
        // 初始化
        this.currentContext = context;
        this.method = METHOD_REGISTER;
        // 保存监听器
        this.addListener(this.method, listener);
        // 拼装参数
        String params = this.fixParams();
        try {
            // Username, password and email are required, checked in that order, and the first
            // empty one stops the request. Phone, sex, QQ, come-from, birthday and union id are
            // optional and are appended only when set.
            params += "&" + User.KEY_MACHINE_CODE + "=" + this.machineCode;
            if (this.username != null
                    && !this.username.equals("")) {
                params += "&" + User.KEY_USERNAME + "="
                        + URLEncoder.encode(this.username, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "用户名为空";
                this.sendMessage(this.method);
                return;
            }
            if (this.password != null
                    && !this.password.equals("")) {
                params += "&" + User.KEY_PASSWORD + "="
                        + URLEncoder.encode(this.password, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "密码为空";
                this.sendMessage(this.method);
                return;
            }
            if (this.email != null
                    && !this.email.equals("")) {
                params += "&" + User.KEY_EMAIL + "="
                        + URLEncoder.encode(this.email, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "邮箱地址为空";
                this.sendMessage(this.method);
                return;
            }
            if (this.phoneNumber != null
                    && !this.phoneNumber.equals("")) {
                params += "&" + User.KEY_PHONE_NUMBER + "="
                        + URLEncoder.encode(this.phoneNumber, "utf-8");
            }
            if (this.sex != null
                    && !this.sex.equals("")) {
                params += "&" + User.KEY_SEX + "="
                        + URLEncoder.encode(this.sex, "utf-8");
                // sex, qqNumber, comeFrom and birthday are cleared once encoded, while username,
                // password, email, phoneNumber and unionId keep their values, so a retry must set
                // the cleared ones again.
                this.sex = "";
            }
            if (this.qqNumber != null
                    && !this.qqNumber.equals("")) {
                params += "&" + User.KEY_QQ_NUMBER + "="
                        + URLEncoder.encode(this.qqNumber, "utf-8");
                this.qqNumber = "";
            }
            if (this.comeFrom != null
                    && !this.comeFrom.equals("")) {
                params += "&" + User.KEY_COME_FROM + "="
                        + URLEncoder.encode(this.comeFrom, "utf-8");
                this.comeFrom = "";
            }
            if (this.birthday != null) {
                // The birthday is sent as whole seconds since the epoch: a Date of 1,000,000,500
                // ms becomes 1000000 and the 500 ms are dropped. resolveJSON multiplies by 1000 on
                // the way back.
                long birthdayValue = this.birthday.getTime() / 1000;
                params += "&" + User.KEY_BIRTHDAY + "="
                        + URLEncoder.encode(String
                                .valueOf(birthdayValue),
                                "utf-8");
                this.birthday = null;
            }
            if (this.unionId != null && !this.unionId.equals("")) {
                params += "&" + User.KEY_UNION_ID + "=" + URLEncoder.encode(this.unionId, "utf-8");
            }
        } catch (Exception ex) {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            this.sendMessage(this.method);
            return;
        }
        // 发送HTTP请求
        this.send(params, false);
    }

    /**
     * 编辑用户信息
     * @param context 上下文
     * @param listener 监听器
     */
    public void edit(Context context, Module2.ResultListener listener) {
        // 初始化
        this.currentContext = context;
        this.method = METHOD_EDIT;
        // 保存监听器
        this.addListener(this.method, listener);
        // 拼装参数
        String params = this.fixParams();
        try {
            params += "&" + User.KEY_MACHINE_CODE + "=" + this.machineCode;
            // Requires username, password and userId. newPassword, sex, comeFrom, qqNumber,
            // birthday and email are optional. Unlike register, nothing is cleared, so the same
            // values stay for the next call.
            if (this.username != null
                    && !this.username.equals("")) {
                params += "&" + User.KEY_USERNAME + "="
                        + URLEncoder.encode(this.username, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "用户名为空";
                this.sendMessage(this.method);
                return;
            }
            if (this.password != null
                    && !this.password.equals("")) {
                params += "&" + User.KEY_PASSWORD + "="
                        + URLEncoder.encode(this.password, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "密码为空";
                this.sendMessage(this.method);
                return;
            }
            // An empty newPassword sends no newpwd parameter, so the current password is kept.
            if (this.newPassword != null
                    && !this.newPassword.equals("")) {
                params += "&" + KEY_NEW_PASSWORD + "="
                        + URLEncoder.encode(this.newPassword, "utf-8");
            }
            // The userId check comes after password and newpwd are appended. Within this class
            // userId is set only by resolveJSON or the Parcel constructor, so an edit needs a
            // parsed login reply or a restored object.
            if (this.userId != null
                    && !this.userId.equals("")) {
                params += "&" + KEY_USER_ID + "=" + URLEncoder.encode(this.userId, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "用户id为空";
                sendMessage(this.method);
                return;
            }
            if (this.sex != null
                    && !this.sex.equals("")) {
                params += "&" + User.KEY_SEX + "="
                        + URLEncoder.encode(this.sex, "utf-8");
            }
            if (this.comeFrom != null
                    && !this.comeFrom.equals("")) {
                params += "&" + User.KEY_COME_FROM + "="
                        + URLEncoder.encode(this.comeFrom, "utf-8");
            }
            if (this.qqNumber != null
                    && !this.qqNumber.equals("")) {
                params += "&" + User.KEY_QQ_NUMBER + "="
                        + URLEncoder.encode(this.qqNumber, "utf-8");
            }
            if (this.birthday != null) {
                // Same seconds conversion as register: getTime() divided by 1000, which truncates
                // the milliseconds.
                long date = birthday.getTime() / 1000;
                params += "&" + User.KEY_BIRTHDAY + "="
                        + URLEncoder.encode(String.valueOf(date),
                        "utf-8");
            }
            if (this.email != null && !this.email.equals("")) {
                params += "&" + KEY_EMAIL + "=" + URLEncoder.encode(this.email, "utf-8");
            }
        } catch (Exception ex) {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            this.sendMessage(this.method);
            return;
        }
        // 发送HTTP请求
        this.send(params, false);
    }

    /**
     * 开始重置密码的请求服务。
     * @param context 上下文对象。
     * @param isSet 当设置新密码时为TRUE，当只获取验证码时为FALSE。
     * @param listener 用于处理完成事件的监听器。
     */
    public void reset(Context context, boolean isSet, Module2.ResultListener listener) {
        // 初始化
        this.currentContext = context;
        this.method = METHOD_RESET;
        // 保存监听器
        this.addListener(this.method, listener);
        // 拼装参数
        String params = this.fixParams();
        try {
            params += "&" + User.KEY_MACHINE_CODE + "=" + this.machineCode;
            // isSet chooses between the two stages. With false, only the account identifier is
            // sent to request a check code. With true, newpwd and chkcode are also sent.
            if (isSet) {
                // Username wins over email: when both are set only username is sent, and email is
                // used only when username is null or empty.
                if (this.username != null
                        && !this.username.equals("")) {
                    params += "&" + User.KEY_USERNAME + "="
                            + URLEncoder.encode(this.username, "utf-8");
                } else if (this.email != null
                        && !this.email.equals("")) {
                    params += "&" + User.KEY_EMAIL + "="
                            + URLEncoder.encode(this.email, "utf-8");
                } else {
                    this.errorCode = 2;
                    this.errorMessage = "用户名和邮箱至少提供一个。";
                    this.sendMessage(this.method);
                    return;
                }
                if (this.newPassword != null
                        && !this.newPassword.equals("")) {
                    params += "&" + User.KEY_NEW_PASSWORD + "="
                            + URLEncoder.encode(this.newPassword, "utf-8");
                } else {
                    this.errorCode = 2;
                    this.errorMessage = "新密码为空";
                    this.sendMessage(this.method);
                    return;
                }
                if (this.checkCode != null
                        && !this.checkCode.equals("")) {
                    params += "&" + User.KEY_CHECK_CODE + "="
                            + URLEncoder.encode(this.checkCode, "utf-8");
                } else {
                    this.errorCode = 2;
                    this.errorMessage = "验证码为空";
                    this.sendMessage(this.method);
                    return;
                }
                // checkCode is cleared only after all three required values passed, so a failed
                // local check keeps it for a retry; newPassword is not cleared.
                this.checkCode = "";
            } else {
                if (this.username != null
                        && !this.username.equals("")) {
                    params += "&" + User.KEY_USERNAME + "="
                            + URLEncoder.encode(this.username, "utf-8");
                } else if (this.email != null
                        && !this.email.equals("")) {
                    params += "&" + User.KEY_EMAIL + "="
                            + URLEncoder.encode(this.email, "utf-8");
                } else {
                    this.errorCode = 2;
                    this.errorMessage = "用户名和邮箱至少提供一个。";
                    this.sendMessage(this.method);
                    return;
                }
            }
        } catch (Exception ex) {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            this.sendMessage(this.method);
            return;
        }
        // 发送HTTP请求
        this.send(params, false);
    }

    /**
     * 判断保存在首选项的密码之后，是否已被记住了。
     * @param context 上下文对象，用于存取首选项文件。
     * @return 如果用户已记住密码则返回TRUE，否则FALSE。
     */
    public boolean isRememberPassword(Context context) {
        // Both keys must exist. A stored username alone, which onFinish writes after every
        // successful login, does not count as a remembered password.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains(User.KEY_USERNAME) && prefs.contains(User.KEY_PASSWORD);
    }

    /**
     * 记住密码，即使用首选项保存密码。
     * @param context 上下文对象，用于存取首选项文件。
     */
    public void rememberPassword(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Empty fields are skipped rather than written, so a value already stored is kept instead
        // of being replaced with an empty one.
        if (this.username != null
                && !this.username.equals("")) {
            editor.putString(User.KEY_USERNAME, this.username);
        }
        if (this.password != null
                && !this.password.equals("")) {
            editor.putString(User.KEY_PASSWORD, this.password);
        }
        // commit writes synchronously, so the values are on disk when this method returns.
        editor.commit();
    }

    /**
     * 不记住密码，即删除首选项里的密码。
     * @param context 上下文对象，用于存取首选项文件。
     */
    public void notRememberPassword(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The password key is removed only when a username is stored; if only a password key
        // exists it is left in place.
        if (prefs.contains(User.KEY_USERNAME)) {
            editor.remove(User.KEY_PASSWORD);
            editor.commit();
        }
    }

    /**
     * 使用已保存的密码登录。
     * @param context 上下文对象，用于存取首选项文件。
     * @param listener 用于处理完成事件的监听器。
     */
    public void loginUseExistPassword(Context context, Module2.ResultListener listener) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys give empty strings, which login rejects with errorCode 2 and the
        // empty-username message before any request is sent.
        this.username = prefs.getString(User.KEY_USERNAME, "");
        this.password = prefs.getString(User.KEY_PASSWORD, "");
        // login clears both fields after encoding them, so the credentials read here do not stay
        // in memory.
        this.login(context, listener);
    }

    /**
     * 【转换】JSON字符串转换成用户对象。
     * @param result JSON字符串。
     */
    private void resolveJSON(String result) {
        // resolveErrorCode sets errorCode from the reply; any non-zero value returns at once and
        // leaves every field as it was.
        this.resolveErrorCode(result);
        if (this.errorCode != 0)
            return;

        JSONObject json = JSONUtils.createJSONObject(result);
        // A reply that passed the error-code check but cannot be parsed as an object is reported
        // as errorCode 1, not the 2 used for local validation.
        if (json == null) {
            this.errorCode = 1;
            this.errorMessage = "编码参数时发生异常。";
            return;
        }

        String str = "";
        int intValue = 0;

        // A missing or empty rank or point becomes 0; otherwise Integer.valueOf parses it, and a
        // non-numeric string throws NumberFormatException out of this method and so out of
        // onFinish. getRank is compared with MANAGER_RANK, 8 or more meaning manager rights.
        str = JSONUtils.resolveString(json, User.KEY_RANK);
        if (str == null
                || str.equals("")) {
            this.rank = 0;
        } else {
            if (str == null) str = "0";
            intValue = Integer.valueOf(str);
            this.rank = intValue;
        }
        str = JSONUtils.resolveString(json, User.KEY_POINT);
        if (str == null
                || str.equals("")) {
            this.point = 0;
        } else {
            if (str == null) str = "0";
            intValue = Integer.valueOf(str);
            this.point = intValue;
        }
        // These fields are overwritten with whatever resolveString returns. This includes
        // machineCode, which replaces the device id set at construction for all later requests.
        this.userId = JSONUtils.resolveString(json, User.KEY_USER_ID);
        this.machineCode = JSONUtils.resolveString(json, User.KEY_MACHINE_CODE);
        this.username = JSONUtils.resolveString(json, User.KEY_USERNAME);
        this.password = JSONUtils.resolveString(json, User.KEY_PASSWORD);
        this.email = JSONUtils.resolveString(json, User.KEY_EMAIL);
        this.sex = JSONUtils.resolveString(json, User.KEY_SEX);
        this.qqNumber = JSONUtils.resolveString(json, User.KEY_QQ_NUMBER);
        this.comeFrom = JSONUtils.resolveString(json, User.KEY_COME_FROM);
        this.phoneNumber = JSONUtils.resolveString(json, KEY_PHONE_NUMBER);

        // Dates arrive as seconds since the epoch: "1000000" becomes new Date(1000000000) in
        // milliseconds. An empty string or 0 gives null, matching the no-date meaning of these
        // fields.
        str = JSONUtils.resolveString(json, User.KEY_BIRTHDAY);
        if (str == null
                || str.equals("")) {
            this.birthday = null;
        } else {
            if (str == null) str = "0";
            long longDate = Long.valueOf(str);
            if (longDate != 0) {
                this.birthday = new Date(longDate * 1000);
            } else {
                this.birthday = null;
            }
        }
        str = JSONUtils.resolveString(json, User.KEY_VIP_DATE);
        if (str == null
                || str.equals("")) {
            this.vipDate = null;
        } else {
            if (str == null) str = "0";
            long longDate = Long.valueOf(str);
            if (longDate != 0) {
                this.vipDate = new Date(longDate * 1000);
            } else {
                this.vipDate = null;
            }
        }
        str = JSONUtils.resolveString(json, User.KEY_REGISTER_DATE);
        if (str == null
                || str.equals("")) {
            this.registerDate = null;
        } else {
            if (str == null) str = "0";
            long longDate = Long.valueOf(str);
            if (longDate != 0) {
                this.registerDate = new Date(longDate * 1000);
            } else {
                this.registerDate = null;
            }
        }
        str = JSONUtils.resolveString(json, User.KEY_LAST_DATE);
        if (str == null
                || str.equals("")) {
            this.lastDate = null;
        } else {
            if (str == null) str = "0";
            long longDate = Long.valueOf(str);
            if (longDate != 0) {
                this.lastDate = new Date(longDate * 1000);
            } else {
                this.lastDate = null;
            }
        }
    }

    /**
     * 用于从Parcel创建用户对象。
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads the values in the order
            // writeToParcel writes them.
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * 从Parcel中恢复用户对象。
     * @param in Parcel
     */
    public User(Parcel in) {
        // this() runs first and supplies defaults for what the Parcel does not carry: unionId
        // stays empty, phoneNumber stays null, and currentContext is not restored.
        this();
        // The read order must match writeToParcel exactly: one byte, then an int array of 6, a
        // string array of 12 and a long array of 4. The arrays passed to readIntArray and
        // readStringArray must have the written lengths.
        this.isLogin = in.readByte() == 1;
        int[] intArray = new int[6];
        in.readIntArray(intArray);
        this.rank = intArray[0];                //0
        this.point = intArray[1];               //1
        this.errorCode = intArray[2];           //2
        this.mediaId = intArray[3];             //3
        this.connectionTimeout = intArray[4];   //4
        this.readTimeout = intArray[5];         //5
        String[] stringArray = new String[12];
        in.readStringArray(stringArray);
        this.userId = stringArray[0];           //0
        this.username = stringArray[1];         //1
        this.password = stringArray[2];         //2
        this.newPassword = stringArray[3];      //3
        this.checkCode = stringArray[4];        //4
        this.email = stringArray[5];            //5
        this.sex = stringArray[6];              //6
        this.qqNumber = stringArray[7];         //7
        this.comeFrom = stringArray[8];         //8
        this.errorMessage = stringArray[9];     //9
        this.result = stringArray[10];          //10
        this.machineCode = stringArray[11];     //11
        long[] longArray = new long[4];
        in.readLongArray(longArray);
        // -1 marks a null date, so a Date whose millisecond value is exactly -1 comes back as
        // null. Unlike in resolveJSON, these values are already milliseconds and are not
        // multiplied.
        this.birthday = longArray[0] != -1 ? new Date(longArray[0]) : null;
        this.vipDate = longArray[1] != -1 ? new Date(longArray[1]) : null;
        this.registerDate = longArray[2] != -1 ? new Date(longArray[2]) : null;
        this.lastDate = longArray[3] != -1 ? new Date(longArray[3]) : null;
    }

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The index positions in these three arrays are the contract with the Parcel constructor.
        // A new field must go at the same index in both places, and the array sizes there must
        // grow with it.
        int[] intArray = new int[] { rank, point, errorCode, mediaId, connectionTimeout, readTimeout };
        String[] stringArray = new String[] { userId, username, password, newPassword, checkCode, email, sex, qqNumber, comeFrom, errorMessage, result, machineCode };
        long[] longArray = new long[] { birthday != null ? birthday.getTime() : -1,
                vipDate != null ? vipDate.getTime() : -1,
                registerDate != null ? registerDate.getTime() : -1,
                lastDate != null ? lastDate.getTime() : -1 };
        // isLogin is written first as a single byte, 1 or 0, ahead of the arrays, matching the
        // first read in the Parcel constructor.
        dest.writeByte((byte) (isLogin ? 1 : 0));
        dest.writeIntArray(intArray);
        dest.writeStringArray(stringArray);
        dest.writeLongArray(longArray);
    }

    /**
     * 授权绑定用户与QQ用户
     * @param context 上下文
     * @param listener 完成监听器
     */
    public void bindQQ(Context context, ResultListener listener) {
        // 初始化
        this.currentContext = context;
        this.method = User.METHOD_BIND_QQ;
        // 保存监听器
        this.addListener(this.method, listener);
        // 拼装参数
        String params = this.fixParams();
        try {
            // unionId, username and password are all required, checked in that order; none of them
            // is cleared afterwards, and onFinish does not parse the bindqq reply.
            params += "&" + User.KEY_MACHINE_CODE + "=" + this.machineCode;
            if (this.unionId != null
                    && !this.unionId.equals("")) {
                params += "&" + KEY_UNION_ID + "="
                        + URLEncoder.encode(this.unionId, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "授权开放id为空。";
                this.sendMessage(this.method);
                return;
            }
            if (this.username != null
                    && !this.username.equals("")) {
                params += "&" + User.KEY_USERNAME + "="
                        + URLEncoder.encode(this.username, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "授权用户名等于空。";
                this.sendMessage(this.method);
                return;
            }
            if (this.password != null
                    && !this.password.equals("")) {
                params += "&" + User.KEY_PASSWORD + "="
                        + URLEncoder.encode(this.password, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "授权密码等于空。";
                this.sendMessage(this.method);
                return;
            }
        } catch (Exception ex) {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            this.sendMessage(this.method);
            return;
        }
        // 发送HTTP请求
        this.send(params, false);
    }

    /**
     * QQ用户登录
     * @param context 上下文
     * @param listener 登录完成事件监听器
     */
    public void qqLogin(Context context, ResultListener listener) {
        // 初始化
        this.currentContext = context;
        this.method = User.METHOD_QQ_LOGIN;
        // 保存监听器
        this.addListener(this.method, listener);
        // 拼装参数
        String params = this.fixParams();
        try {
            // Only unionId is sent besides the common parameters. On success onFinish fills
            // username and the other fields from the reply, sets isLogin and stores the username
            // in the preferences.
            params += "&" + User.KEY_MACHINE_CODE + "=" + this.machineCode;
            if (this.unionId != null
                    && !this.unionId.equals("")) {
                params += "&" + KEY_UNION_ID + "="
                        + URLEncoder.encode(this.unionId, "utf-8");
            } else {
                this.errorCode = 2;
                this.errorMessage = "授权开放id为空。";
                this.sendMessage(this.method);
                return;
            }
        } catch (Exception ex) {
            this.errorCode = 2;
            this.errorMessage = "编码参数时发生错误。";
            this.sendMessage(this.method);
            return;
        }
        // 发送HTTP请求
        this.send(params, false);
    }

}
