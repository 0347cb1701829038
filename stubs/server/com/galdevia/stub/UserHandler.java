// 桩服务器的一部分：代替应用的用户服务器 http://adsec.app.example/（c=user）。
package com.galdevia.stub;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * c=user：module/User 的 register、login、qqlogin、edit、resetpwd、bindqq。
 * 帐号保存在内存里，与服务器同生命周期；密码按客户端发来的原样保存和比较，
 * login 应答里的 password 也原样返回（User 把它存下，之后各模块用它作 password 参数）。
 * <p>其他模块校验登录用 {@link #check(Request)}。</p>
 */
public class UserHandler implements Handler {
    public static final String HOST = "adsec.app.example";
    public static final String C = "user";

    /*********************** 错误码 ***********************/
    /** 缺少参数 */
    public static final int ERRNO_PARAM = 2;
    /** 用户名已被注册 */
    public static final int ERRNO_NAME_TAKEN = 3;
    /** 邮箱已被注册 */
    public static final int ERRNO_EMAIL_TAKEN = 4;
    /** 用户不存在 */
    public static final int ERRNO_NO_USER = 5;
    /** 密码错误 */
    public static final int ERRNO_PASSWORD = 6;
    /** 验证码错误 */
    public static final int ERRNO_CHECK_CODE = 7;
    /** QQ 帐号未绑定或已绑定他人 */
    public static final int ERRNO_QQ = 8;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    /** 一个帐号；日期均为秒（与 User 的解析一致），0 表示没有 */
    public static class Account {
        public String uid;
        public String username;
        public String password;
        public String email = "";
        public String phonenum = "";
        public String sex = "";
        public String qqnum = "";
        public String comefrom = "";
        public String unionid = "";
        public String mcode = "";
        public int rank = 0;
        public int point = 0;
        public long birthday = 0;
        public long vipdate = 0;
        public long regdate = 0;
        public long lastdate = 0;
        /** 重置密码时发出的验证码，没有时为 null */
        public String checkCode;
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private static int nextId = 1;
    private static final SecureRandom random = new SecureRandom();

    @Override
    public String handle(Request r) {
        String method = r.param("method");
        synchronized (accounts) {
            switch (method) {
                case "register": return register(r);
                case "login": return login(r);
                case "qqlogin": return qqLogin(r);
                case "edit": return edit(r);
                case "resetpwd": return reset(r);
                case "bindqq": return bindQQ(r);
                default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
            }
        }
    }

    /*********************** 给其他模块用的帮助方法 ***********************/

    /**
     * 校验已登录请求所带的用户信息（Module2.fixParams 发的 uid、username、password）：
     * 有 username 时按用户名找帐号，否则按 uid 找；再比较 password。
     * @return 帐号
     * @throws Failure 缺少用户信息、帐号不存在或密码错误时，StubServer 把它写成错误应答
     */
    public static Account check(Request r) {
        String username = r.param("username");
        String uid = r.param("uid");
        String password = r.param("password");
        if (username.isEmpty() && uid.isEmpty()) throw new Failure(ERRNO_PARAM, "请先登录。");
        if (password.isEmpty()) throw new Failure(ERRNO_PARAM, "密码不能为空。");
        synchronized (accounts) {
            Account a = username.isEmpty() ? byUid(uid) : accounts.get(username);
            if (a == null) throw new Failure(ERRNO_NO_USER, "用户不存在。");
            if (!a.password.equals(password)) throw new Failure(ERRNO_PASSWORD, "密码错误。");
            return a;
        }
    }

    /** 按用户名查帐号，没有时为 null */
    public static Account find(String username) {
        synchronized (accounts) {
            return accounts.get(username);
        }
    }

    /** 按 uid 查帐号，没有时为 null */
    public static Account findByUid(String uid) {
        synchronized (accounts) {
            return byUid(uid);
        }
    }

    /** 重置密码第一步发给该帐号（用户名或邮箱）的验证码；测试用它代替收邮件。没有时为 null */
    public static String checkCode(String usernameOrEmail) {
        synchronized (accounts) {
            Account a = accounts.get(usernameOrEmail);
            if (a == null) a = byEmail(usernameOrEmail);
            return a == null ? null : a.checkCode;
        }
    }

    /*********************** 各方法 ***********************/

    /** register：username、password、email 必填；phonenum、sex、qqnum、comefrom、birthday、unionid 可选 */
    private String register(Request r) {
        String username = r.require("username", "用户名不能为空。");
        String password = r.require("password", "密码不能为空。");
        String email = r.require("email", "邮箱地址不能为空。");
        if (accounts.containsKey(username)) throw new Failure(ERRNO_NAME_TAKEN, "用户名已被注册。");
        if (byEmail(email) != null) throw new Failure(ERRNO_EMAIL_TAKEN, "该邮箱已被注册。");
        String unionid = r.param("unionid");
        if (!unionid.isEmpty() && byUnionId(unionid) != null) throw new Failure(ERRNO_QQ, "该QQ帐号已绑定其他用户。");
        Account a = new Account();
        a.uid = String.valueOf(nextId++);
        a.username = username;
        a.password = password;
        a.email = email;
        a.phonenum = r.param("phonenum");
        a.sex = r.param("sex");
        a.qqnum = r.param("qqnum");
        a.comefrom = r.param("comefrom");
        a.birthday = seconds(r, "birthday", 0);
        a.unionid = unionid;
        a.mcode = r.param("mcode");
        a.regdate = now();
        accounts.put(username, a);
        return fields(Reply.ok("注册成功。"), a).toString();
    }

    /** login：username、password */
    private String login(Request r) {
        String username = r.require("username", "用户名不能为空。");
        String password = r.require("password", "密码不能为空。");
        Account a = accounts.get(username);
        if (a == null) throw new Failure(ERRNO_NO_USER, "用户不存在。");
        if (!a.password.equals(password)) throw new Failure(ERRNO_PASSWORD, "密码错误。");
        return loggedIn(r, a);
    }

    /** qqlogin：unionid 已绑定的帐号 */
    private String qqLogin(Request r) {
        String unionid = r.require("unionid", "授权开放id不能为空。");
        Account a = byUnionId(unionid);
        if (a == null) throw new Failure(ERRNO_QQ, "该QQ帐号尚未绑定用户，请先绑定或注册。");
        return loggedIn(r, a);
    }

    /** edit：校验 username、password 后改 newpwd、sex、comefrom、qqnum、birthday、email 中发来的项 */
    private String edit(Request r) {
        Account a = check(r);
        String email = r.param("email");
        if (!email.isEmpty()) {
            Account other = byEmail(email);
            if (other != null && other != a) throw new Failure(ERRNO_EMAIL_TAKEN, "该邮箱已被注册。");
            a.email = email;
        }
        if (!r.param("newpwd").isEmpty()) a.password = r.param("newpwd");
        if (!r.param("sex").isEmpty()) a.sex = r.param("sex");
        if (!r.param("comefrom").isEmpty()) a.comefrom = r.param("comefrom");
        if (!r.param("qqnum").isEmpty()) a.qqnum = r.param("qqnum");
        if (!r.param("birthday").isEmpty()) a.birthday = seconds(r, "birthday", a.birthday);
        return fields(Reply.ok("修改成功。"), a).toString();
    }

    /**
     * resetpwd 两步：
     * 只有 username 或 email 时发出验证码（保存在帐号里，见 checkCode()）；
     * 带 newpwd 和 chkcode 时校验验证码并改密码。
     */
    private String reset(Request r) {
        String username = r.param("username");
        String email = r.param("email");
        Account a;
        if (!username.isEmpty()) {
            a = accounts.get(username);
            if (a == null) throw new Failure(ERRNO_NO_USER, "用户不存在。");
        } else if (!email.isEmpty()) {
            a = byEmail(email);
            if (a == null) throw new Failure(ERRNO_NO_USER, "该邮箱未注册。");
        } else {
            throw new Failure(ERRNO_PARAM, "用户名和邮箱至少提供一个。");
        }
        String newpwd = r.param("newpwd");
        String chkcode = r.param("chkcode");
        if (newpwd.isEmpty() && chkcode.isEmpty()) {
            a.checkCode = String.format("%06d", random.nextInt(1000000));
            return Reply.ok("验证码已发送到您的注册邮箱，请查收。").toString();
        }
        if (newpwd.isEmpty()) throw new Failure(ERRNO_PARAM, "新密码不能为空。");
        if (chkcode.isEmpty()) throw new Failure(ERRNO_PARAM, "验证码不能为空。");
        if (a.checkCode == null || !a.checkCode.equals(chkcode)) throw new Failure(ERRNO_CHECK_CODE, "验证码错误。");
        a.password = newpwd;
        a.checkCode = null;
        return Reply.ok("密码重置成功，请用新密码登录。").toString();
    }

    /** bindqq：校验 username、password 后把 unionid 绑到该帐号 */
    private String bindQQ(Request r) {
        String unionid = r.require("unionid", "授权开放id不能为空。");
        Account a = check(r);
        Account other = byUnionId(unionid);
        if (other != null && other != a) throw new Failure(ERRNO_QQ, "该QQ帐号已绑定其他用户。");
        a.unionid = unionid;
        return Reply.ok("绑定成功。").toString();
    }

    /*********************** 内部 ***********************/

    /** 登录成功：应答带上次登录时间，然后记下本次 */
    private String loggedIn(Request r, Account a) {
        if (!r.param("mcode").isEmpty()) a.mcode = r.param("mcode");
        String reply = fields(Reply.ok("登录成功。"), a).toString();
        a.lastdate = now();
        return reply;
    }

    /** User.resolveJSON 读取的字段 */
    private static Json.Obj fields(Json.Obj o, Account a) {
        return o.put("uid", a.uid)
                .put("username", a.username)
                .put("password", a.password)
                .put("mcode", a.mcode)
                .put("email", a.email)
                .put("phonenum", a.phonenum)
                .put("sex", a.sex)
                .put("qqnum", a.qqnum)
                .put("comefrom", a.comefrom)
                .put("rank", String.valueOf(a.rank))
                .put("point", String.valueOf(a.point))
                .put("birthday", String.valueOf(a.birthday))
                .put("vipdate", String.valueOf(a.vipdate))
                .put("regdate", String.valueOf(a.regdate))
                .put("lastdate", String.valueOf(a.lastdate));
    }

    private static long seconds(Request r, String name, long def) {
        try {
            return Long.parseLong(r.param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Account byUid(String uid) {
        for (Account a : accounts.values()) {
            if (a.uid.equals(uid)) return a;
        }
        return null;
    }

    private static Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) return a;
        }
        return null;
    }

    private static Account byUnionId(String unionid) {
        for (Account a : accounts.values()) {
            if (!a.unionid.isEmpty() && a.unionid.equals(unionid)) return a;
        }
        return null;
    }
}
