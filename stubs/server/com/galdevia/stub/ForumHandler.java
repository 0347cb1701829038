// 桩服务器的一部分：代替应用的论坛接口服务器 http://forum-api.example/（c=DZForum）。
package com.galdevia.stub;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * c=DZForum：module/Forum 的 web、regist、login、logout、forum、subforum、forumdisplay、viewthread、
 * authorthread、authordisplay、search、newthread、reply、editthread_value、editthread、upload。
 * <p>除 web 外每个请求都带 w=论坛地址。站点、各站帐号、版块与帖子读自 stubs/data/forum.json，
 * 之后的注册、发帖、回帖、编辑与上传的语音都保存在内存里，与服务器同生命周期。</p>
 * <p>论坛登录按应用用户（fixParams 发的 uid、username、password，经 UserHandler.check 校验）和论坛地址记录，
 * 发帖、回帖、编辑、上传与“我的主题”都要求已登录论坛。</p>
 * <p>语音：upload 返回 code "[audio]编号[/audio]"，客户端把它附在正文后；viewthread 从正文中取出它，
 * 给出 isaudio 与 music（语音地址），正文与 text 中不再含 code。</p>
 */
public class ForumHandler implements Handler {
    public static final String HOST = "forum-api.example";
    public static final String C = "DZForum";

    /*********************** 错误码 ***********************/
    /** 缺少参数或参数错误 */
    public static final int ERRNO_PARAM = 2;
    /** 用户名已被注册 */
    public static final int ERRNO_NAME_TAKEN = 3;
    /** 论坛不支持该操作 */
    public static final int ERRNO_NOT_SUPPORT = 4;
    /** 用户不存在 */
    public static final int ERRNO_NO_USER = 5;
    /** 密码错误 */
    public static final int ERRNO_PASSWORD = 6;
    /** 没有登录论坛 */
    public static final int ERRNO_NOT_LOGIN = 7;
    /** 没有权限 */
    public static final int ERRNO_PERMISSION = 8;
    /** 版块或帖子不存在 */
    public static final int ERRNO_NOT_FOUND = 9;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    /** 每页的主题数与回帖数 */
    public static final int PAGE_SIZE = 3;

    private static final Pattern AUDIO = Pattern.compile("\\[audio\\](.+?)\\[/audio\\]");
    private static final Pattern LINK = Pattern.compile("https?://[^\\s，。；]+");

    public static class Account {
        public String uid, username, password, email;
    }

    public static class Board {
        public String fid, name;
        public final List<Board> subforums = new ArrayList<Board>();
    }

    public static class Post {
        public String pid, subject = "", message, time;
        public Account author;
    }

    public static class Topic {
        public String tid, subject;
        public Board board;
        public final List<Post> posts = new ArrayList<Post>();
        /** 最后回复的顺序号，越大越新 */
        public long last;
    }

    /** 上传的一段语音 */
    public static class Clip {
        public String id;
        public byte[] bytes;
        public int timelength;
    }

    public static class Site {
        public String name, web;
        public boolean register, login, audio;
        public final List<Account> accounts = new ArrayList<Account>();
        public final List<Board> boards = new ArrayList<Board>();
        public final List<Topic> threads = new ArrayList<Topic>();
        public final Map<String, Clip> clips = new LinkedHashMap<String, Clip>();
        int nextUid = 1, nextTid = 1, nextPid = 1;
    }

    private static final Object lock = new Object();
    private static List<Site> sites;
    /** 论坛登录：应用用户 uid + "|" + 论坛地址 → 论坛帐号 */
    private static final Map<String, Account> sessions = new HashMap<String, Account>();
    private static long sequence = 0;

    @Override
    public String handle(Request r) throws Exception {
        synchronized (lock) {
            if (sites == null) sites = load(new File("stubs/data/forum.json"));
            String method = r.param("method");
            if (method.equals("web")) return web();
            Site site = site(r);
            switch (method) {
                case "regist": return register(r, site);
                case "login": return login(r, site);
                case "logout": return logout(r, site);
                case "forum": return forum(r, site);
                case "subforum": return subforum(r, site);
                case "forumdisplay": return forumDisplay(r, site);
                case "search": return search(r, site);
                case "authordisplay": return authorDisplay(r, site);
                case "viewthread": return viewThread(r, site, false);
                case "authorthread": return viewThread(r, site, true);
                case "editthread_value": return poetValue(r, site);
                case "newthread": return newThread(r, site);
                case "reply": return reply(r, site);
                case "editthread": return editThread(r, site);
                case "upload": return upload(r, site);
                default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
            }
        }
    }

    /*********************** 给测试用的帮助方法 ***********************/

    /** 某站点上传过的语音，按上传顺序 */
    public static List<Clip> clips(String web) {
        synchronized (lock) {
            for (Site s : sites == null ? new ArrayList<Site>() : sites) {
                if (s.web.equals(web)) return new ArrayList<Clip>(s.clips.values());
            }
            return new ArrayList<Clip>();
        }
    }

    /*********************** 各方法 ***********************/

    /** web：站点列表 */
    private String web() {
        Json.Arr list = new Json.Arr();
        for (Site s : sites) {
            list.add(new Json.Obj().put("name", s.name).put("web", s.web)
                    .put("supperregist", String.valueOf(s.register))
                    .put("supperlogin", String.valueOf(s.login))
                    .put("audiothread", String.valueOf(s.audio)));
        }
        return Reply.ok("").put("list", list).toString();
    }

    /** regist：un、pw、pw_q、em */
    private String register(Request r, Site site) {
        if (!site.register) throw new Failure(ERRNO_NOT_SUPPORT, "该论坛不开放注册。");
        String un = require(r, "un", "用户名不能为空。");
        String pw = require(r, "pw", "密码不能为空。");
        if (!pw.equals(r.param("pw_q"))) throw new Failure(ERRNO_PARAM, "两次输入的密码不一致。");
        String em = require(r, "em", "邮箱不能为空。");
        if (account(site, un) != null) throw new Failure(ERRNO_NAME_TAKEN, "该用户名已被注册。");
        addAccount(site, un, pw, em);
        return Reply.ok("注册成功。").toString();
    }

    /** login：un、pw；记在应用用户与论坛地址名下 */
    private String login(Request r, Site site) {
        if (!site.login) throw new Failure(ERRNO_NOT_SUPPORT, "该论坛不支持登录。");
        String key = key(UserHandler.check(r), site);
        String un = require(r, "un", "用户名不能为空。");
        String pw = require(r, "pw", "密码不能为空。");
        Account a = account(site, un);
        if (a == null) throw new Failure(ERRNO_NO_USER, "用户不存在。");
        if (!a.password.equals(pw)) throw new Failure(ERRNO_PASSWORD, "密码错误。");
        sessions.put(key, a);
        // login 在应答顶层读用户字段
        Json.Obj o = Reply.ok("登录成功。");
        o.map.putAll(user(site, a).map);
        return o.toString();
    }

    private String logout(Request r, Site site) {
        sessions.remove(key(UserHandler.check(r), site));
        return Reply.ok("已退出论坛。").toString();
    }

    /** forum：导读、版块与我的三类条目 */
    private String forum(Request r, Site site) {
        Json.Arr list = new Json.Arr();
        list.add(plate("最新主题", "new", false, "guide"));
        for (Board b : site.boards) list.add(plate(b.name, b.fid, !b.subforums.isEmpty(), "section"));
        list.add(plate("我的主题", "my", false, "my"));
        return withUser(Reply.ok("").put("list", list), r, site).toString();
    }

    /** subforum：fid 的子版块 */
    private String subforum(Request r, Site site) {
        Board b = board(site, require(r, "fid", "论坛板块id为空。"));
        Json.Arr list = new Json.Arr();
        for (Board s : b.subforums) list.add(plate(s.name, s.fid, false, "section"));
        return Reply.ok("").put("list", list).toString();
    }

    /** forumdisplay：fid 的主题（new 为全站最新，my 为自己发的），pageid 页 */
    private String forumDisplay(Request r, Site site) {
        String fid = require(r, "fid", "论坛板块id为空。");
        List<Topic> threads = new ArrayList<Topic>();
        if (fid.equals("new")) {
            threads.addAll(site.threads);
        } else if (fid.equals("my")) {
            Account me = mustLogin(r, site);
            for (Topic t : site.threads) if (t.posts.get(0).author == me) threads.add(t);
        } else {
            Board b = board(site, fid);
            for (Topic t : site.threads) if (t.board == b) threads.add(t);
        }
        return threadList(r, site, threads);
    }

    /** search：kw 出现在主题或回帖中的主题 */
    private String search(Request r, Site site) {
        String kw = require(r, "kw", "搜索关键词为空。").toLowerCase();
        List<Topic> threads = new ArrayList<Topic>();
        for (Topic t : site.threads) {
            boolean found = t.subject.toLowerCase().contains(kw);
            for (Post p : t.posts) found |= clean(p.message).toLowerCase().contains(kw);
            if (found) threads.add(t);
        }
        return threadList(r, site, threads);
    }

    /** authordisplay：authorid 发的主题（type=thread）或回复过的主题（type=reply） */
    private String authorDisplay(Request r, Site site) {
        String uid = require(r, "authorid", "作者id为空。");
        boolean reply = r.param("type").equals("reply");
        List<Topic> threads = new ArrayList<Topic>();
        for (Topic t : site.threads) {
            boolean found = !reply && t.posts.get(0).author.uid.equals(uid);
            for (int i = 1; reply && i < t.posts.size(); i++) found |= t.posts.get(i).author.uid.equals(uid);
            if (found) threads.add(t);
        }
        return threadList(r, site, threads);
    }

    /** viewthread：tid 的回帖；authorthread 只取 authorid 的 */
    private String viewThread(Request r, Site site, boolean byAuthor) {
        Topic t = thread(site, require(r, "tid", "论坛主题id为空。"));
        String authorId = byAuthor ? require(r, "authorid", "作者id为空。") : null;
        Account me = session(r, site);
        List<Json.Obj> posts = new ArrayList<Json.Obj>();
        for (int i = 0; i < t.posts.size(); i++) {
            Post p = t.posts.get(i);
            if (authorId != null && !p.author.uid.equals(authorId)) continue;
            String floor = (i + 1) + "楼";
            String message = clean(p.message);
            Matcher audio = AUDIO.matcher(p.message);
            boolean isAudio = audio.find();
            Json.Arr links = new Json.Arr();
            Matcher link = LINK.matcher(message);
            while (link.find()) links.add(new Json.Obj().put("name", link.group()).put("href", link.group()));
            String quote = i > 0 && !p.subject.isEmpty() ? p.subject : "";
            posts.add(new Json.Obj().put("pid", p.pid).put("floor", floor)
                    .put("authorName", p.author.username).put("authorId", p.author.uid)
                    .put("message", message).put("createTime", p.time)
                    .put("isaudio", String.valueOf(isAudio))
                    .put("music", isAudio ? clipUrl(site, audio.group(1)) : "")
                    .put("text", floor + " " + p.author.username + "：" + quote + message + (isAudio ? "[语音]" : ""))
                    .put("isedit", String.valueOf(me != null && p.author == me))
                    .put("link", links));
        }
        Json.Obj o = Reply.ok("").put("title", t.subject).put("tid", t.tid).put("fid", t.board.fid);
        page(r, o, posts);
        return withUser(o, r, site).toString();
    }

    /** editthread_value：一个回帖的主题与原文（含语音代码），用于详情与编辑 */
    private String poetValue(Request r, Site site) {
        Topic t = thread(site, require(r, "tid", "论坛主题id为空。"));
        Post p = post(t, require(r, "pid", "论坛帖子id为空。"));
        String subject = p == t.posts.get(0) ? t.subject : p.subject;
        return Reply.ok("").put("tid", t.tid).put("pid", p.pid).put("subject", subject).put("message", p.message).toString();
    }

    /** newthread：fid、subject、message */
    private String newThread(Request r, Site site) {
        Account me = mustLogin(r, site);
        Board b = board(site, require(r, "fid", "论坛板块id为空。"));
        String subject = require(r, "subject", "帖子主题为空。");
        String message = require(r, "message", "帖子正文为空。");
        Topic t = new Topic();
        t.tid = String.valueOf(site.nextTid++);
        t.subject = subject;
        t.board = b;
        site.threads.add(t);
        addPost(site, t, me, "", message, now());
        return posted(site, t, "发帖成功。");
    }

    /** reply：tid、subject（可空，引用时为“回复某楼”）、message */
    private String reply(Request r, Site site) {
        Account me = mustLogin(r, site);
        Topic t = thread(site, require(r, "tid", "论坛主题id为空。"));
        String message = require(r, "message", "回复正文为空。");
        addPost(site, t, me, r.param("subject"), message, now());
        return posted(site, t, "回复成功。");
    }

    /** editthread：tid、pid、subject、message，只能编辑自己的帖子 */
    private String editThread(Request r, Site site) {
        Account me = mustLogin(r, site);
        Topic t = thread(site, require(r, "tid", "论坛主题id为空。"));
        Post p = post(t, require(r, "pid", "论坛帖子id为空。"));
        if (p.author != me) throw new Failure(ERRNO_PERMISSION, "你没有权限编辑这个帖子。");
        String message = require(r, "message", "帖子正文为空。");
        String subject = r.param("subject");
        if (p == t.posts.get(0)) {
            if (!subject.isEmpty()) t.subject = subject;
        } else {
            p.subject = subject;
        }
        p.message = message;
        return posted(site, t, "编辑成功。");
    }

    /** upload：multipart 的 file 与 timelength */
    private String upload(Request r, Site site) {
        mustLogin(r, site);
        if (!site.audio) throw new Failure(ERRNO_NOT_SUPPORT, "该论坛不支持语音帖。");
        if (r.fileBytes == null || r.fileBytes.length == 0) throw new Failure(ERRNO_PARAM, "语音文件为空。");
        Clip c = new Clip();
        c.id = "c" + (site.clips.size() + 1);
        c.bytes = r.fileBytes;
        c.timelength = r.intParam("timelength", 0);
        site.clips.put(c.id, c);
        return Reply.ok("上传成功。").put("data", new Json.Obj().put("url", clipUrl(site, c.id))
                .put("code", "[audio]" + c.id + "[/audio]").put("timelength", String.valueOf(c.timelength))).toString();
    }

    /*********************** 内部 ***********************/

    private static Json.Obj plate(String name, String fid, boolean subforum, String type) {
        return new Json.Obj().put("name", name).put("fid", fid).put("subforum", String.valueOf(subforum)).put("type", type);
    }

    /** 主题列表按最后回复从新到旧，分页 */
    private String threadList(Request r, Site site, List<Topic> threads) {
        threads.sort((a, b) -> Long.compare(b.last, a.last));
        List<Json.Obj> list = new ArrayList<Json.Obj>();
        for (Topic t : threads) {
            list.add(new Json.Obj().put("name", t.subject).put("requrl", threadUrl(site, t)).put("tid", t.tid));
        }
        Json.Obj o = Reply.ok("");
        page(r, o, list);
        return withUser(o, r, site).toString();
    }

    /** 取 pageid 页放进 list，多于一页时给出 pager */
    private static void page(Request r, Json.Obj o, List<Json.Obj> items) {
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = r.intParam("pageid", 1);
        Json.Arr list = new Json.Arr();
        for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(items.size(), page * PAGE_SIZE); i++) list.add(items.get(i));
        o.put("list", list);
        if (pages > 1) o.put("pager", Pages.pager(items.size(), PAGE_SIZE));
    }

    /** 发帖、回帖、编辑后的应答：主题、版块、主题id与最后一页 */
    private static String posted(Site site, Topic t, String message) {
        int pages = Math.max(1, (t.posts.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return Reply.ok(message).put("title", t.subject).put("fid", t.board.fid).put("tid", t.tid)
                .put("pageid", String.valueOf(pages)).toString();
    }

    private Json.Obj withUser(Json.Obj o, Request r, Site site) {
        Account me = session(r, site);
        return me == null ? o : o.put("user", user(site, me));
    }

    /** Forum.resolveUserData 读取的用户字段 */
    private static Json.Obj user(Site site, Account a) {
        return new Json.Obj().put("cookie", "auth=" + a.uid).put("forumhash", Integer.toHexString(a.username.hashCode()))
                .put("web", site.web).put("uid", a.uid).put("username", a.username).put("img", "");
    }

    private static String key(UserHandler.Account user, Site site) {
        return user.uid + "|" + site.web;
    }

    /** 已登录论坛的帐号；应用用户未登录或未登录论坛时为 null */
    private static Account session(Request r, Site site) {
        try {
            return sessions.get(key(UserHandler.check(r), site));
        } catch (Failure f) {
            return null;
        }
    }

    private static Account mustLogin(Request r, Site site) {
        Account me = session(r, site);
        if (me == null) throw new Failure(ERRNO_NOT_LOGIN, "请先登录论坛。");
        return me;
    }

    private static Site site(Request r) {
        for (Site s : sites) if (s.web.equals(r.param("w"))) return s;
        throw new Failure(ERRNO_PARAM, "论坛地址为空或错误。");
    }

    private static Account account(Site site, String username) {
        for (Account a : site.accounts) if (a.username.equals(username)) return a;
        return null;
    }

    private static Board board(Site site, String fid) {
        for (Board b : site.boards) {
            if (b.fid.equals(fid)) return b;
            for (Board s : b.subforums) if (s.fid.equals(fid)) return s;
        }
        throw new Failure(ERRNO_NOT_FOUND, "版块不存在。");
    }

    private static Topic thread(Site site, String tid) {
        for (Topic t : site.threads) if (t.tid.equals(tid)) return t;
        throw new Failure(ERRNO_NOT_FOUND, "帖子不存在。");
    }

    private static Post post(Topic t, String pid) {
        for (Post p : t.posts) if (p.pid.equals(pid)) return p;
        throw new Failure(ERRNO_NOT_FOUND, "帖子不存在。");
    }

    private static String require(Request r, String name, String message) {
        String value = r.param(name);
        if (value.trim().isEmpty()) throw new Failure(ERRNO_PARAM, message);
        return value;
    }

    /** 去掉语音代码后的正文 */
    private static String clean(String message) {
        return AUDIO.matcher(message).replaceAll("").trim();
    }

    private static String clipUrl(Site site, String id) {
        return site.web + "audio/" + id + ".aac";
    }

    private static String threadUrl(Site site, Topic t) {
        return site.web + "thread-" + t.tid + "-1-1.html";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static Account addAccount(Site site, String username, String password, String email) {
        Account a = new Account();
        a.uid = String.valueOf(site.nextUid++);
        a.username = username;
        a.password = password;
        a.email = email;
        site.accounts.add(a);
        return a;
    }

    private static void addPost(Site site, Topic t, Account author, String subject, String message, String time) {
        Post p = new Post();
        p.pid = String.valueOf(site.nextPid++);
        p.author = author;
        p.subject = subject;
        p.message = message;
        p.time = time;
        t.posts.add(p);
        t.last = ++sequence;
    }

    /*********************** 读数据文件 ***********************/

    @SuppressWarnings("unchecked")
    private static List<Site> load(File file) throws Exception {
        Map<String, Object> root = (Map<String, Object>) Json.load(file.getPath());
        List<Site> result = new ArrayList<Site>();
        for (Object o : (List<Object>) root.get("sites")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Site s = new Site();
            s.name = (String) m.get("name");
            s.web = (String) m.get("web");
            s.register = Boolean.TRUE.equals(m.get("supperregist"));
            s.login = Boolean.TRUE.equals(m.get("supperlogin"));
            s.audio = Boolean.TRUE.equals(m.get("audiothread"));
            for (Object a : (List<Object>) m.get("accounts")) {
                Map<String, Object> am = (Map<String, Object>) a;
                addAccount(s, (String) am.get("username"), (String) am.get("password"), (String) am.get("email"));
            }
            for (Object b : (List<Object>) m.get("boards")) s.boards.add(board(s, (Map<String, Object>) b));
            result.add(s);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Board board(Site s, Map<String, Object> m) {
        Board b = new Board();
        b.fid = (String) m.get("fid");
        b.name = (String) m.get("name");
        if (m.get("subforum") != null) {
            for (Object o : (List<Object>) m.get("subforum")) b.subforums.add(board(s, (Map<String, Object>) o));
        }
        if (m.get("threads") != null) {
            for (Object o : (List<Object>) m.get("threads")) {
                Map<String, Object> tm = (Map<String, Object>) o;
                Topic t = new Topic();
                t.tid = String.valueOf(s.nextTid++);
                t.subject = (String) tm.get("subject");
                t.board = b;
                for (Object p : (List<Object>) tm.get("posts")) {
                    Map<String, Object> pm = (Map<String, Object>) p;
                    addPost(s, t, account(s, (String) pm.get("author")), "", (String) pm.get("message"), (String) pm.get("time"));
                }
                s.threads.add(t);
            }
        }
        return b;
    }
}
