// 桩服务器的一部分：代替应用的供求信息服务器 http://api.service.example（c=Demand）。
package com.galdevia.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * c=Demand：module/Demand 的 GET（http://api.service.example?c=Demand&method=..）与
 * POST（http://api.service.example?m=API&c=Demand，正文为参数串）。
 * <p>分类、初始的信息和评论来自 stubs/data/demand.json（age 为服务器启动前的天数），之后的发布、修改等保存在内存里。
 * 信息状态即 Demand.stateMap 的键：1 审核中、2 展示中、3 已完成、-1 待发布、-2 未通过、-3 已过期；
 * 审核中或展示中的信息过了 expireTime 就成为 -3。</p>
 * <p>列表应答：{"errno":0,"errmsg":..,"list":[..],"pager":[{"pageId":"1","pageName":"第1页"},..]}，每页 3 条，
 * page（跳页输入的页码）优先于 pageid；text 的应答：{"errno":0,"errmsg":..,"data":{..}}。</p>
 * <p>list 的 cateid=0 是"我的"（须登录）；其他分类与 search 只列展示中的信息；发布、修改、完成、下线、上线、删除只限作者，
 * 审核（adopt）须 rank 8 以上；评论的修改只限作者，删除限作者或 rank 8 以上。</p>
 */
public class DemandHandler implements Handler {
    public static final String HOST = "api.service.example";
    public static final String C = "Demand";

    /** 缺少参数或参数不合法 */
    public static final int ERRNO_PARAM = 2;
    /** 信息或评论不存在 */
    public static final int ERRNO_NOT_FOUND = 3;
    /** 没有权限 */
    public static final int ERRNO_DENIED = 4;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    private static final int PAGE_SIZE = 3;
    private static final long DAY = 24L * 3600 * 1000;

    /** 一条供求信息；时间为毫秒 */
    public static class Post {
        public String infoId;
        public String cateId;
        public String authorId;
        public String authorName;
        public String name;
        public String content;
        public String contacts;
        public String mainNumber;
        public String otherNumber;
        public String qq;
        public String weixin;
        public int expire;
        public int click;
        public String state;
        public long createTime;
        public long updateTime;
        public long expireTime;
    }

    /** 一条评论 */
    public static class Comment {
        public String commentId;
        public String infoId;
        public String authorId;
        public String authorName;
        public String name;
        public String content;
        public long createTime;
    }

    private final Map<String, String> categories = new LinkedHashMap<String, String>();
    private final List<Post> posts = new ArrayList<Post>();
    private final List<Comment> comments = new ArrayList<Comment>();
    private int nextPost = 1;
    private int nextComment = 1;

    @SuppressWarnings("unchecked")
    public DemandHandler() {
        try {
            Map<String, Object> data = (Map<String, Object>) Json.load("stubs/data/demand.json");
            for (Object o : (List<Object>) data.get("categories")) {
                Map<String, Object> c = (Map<String, Object>) o;
                categories.put((String) c.get("cateId"), (String) c.get("cateName"));
            }
            List<Object> authors = (List<Object>) data.get("authors");
            long start = System.currentTimeMillis();
            for (Object o : (List<Object>) data.get("posts")) {
                Map<String, Object> m = (Map<String, Object>) o;
                Map<String, Object> author = (Map<String, Object>) authors.get(((Long) m.get("author")).intValue());
                Post p = new Post();
                p.infoId = String.valueOf(nextPost++);
                p.cateId = (String) m.get("cateId");
                p.authorId = (String) author.get("authorId");
                p.authorName = (String) author.get("authorName");
                p.name = (String) m.get("name");
                p.content = (String) m.get("content");
                p.contacts = (String) m.get("contacts");
                p.mainNumber = (String) m.get("main_number");
                p.otherNumber = (String) m.get("other_number");
                p.qq = (String) m.get("qq");
                p.weixin = (String) m.get("weixin");
                p.expire = ((Long) m.get("expire")).intValue();
                p.state = "2";
                p.createTime = start - ((Long) m.get("age")) * DAY;
                p.updateTime = p.createTime;
                p.expireTime = p.createTime + p.expire * DAY;
                posts.add(p);
                for (Object co : (List<Object>) m.get("comments")) {
                    Map<String, Object> cm = (Map<String, Object>) co;
                    Map<String, Object> ca = (Map<String, Object>) authors.get(((Long) cm.get("author")).intValue());
                    Comment c = new Comment();
                    c.commentId = String.valueOf(nextComment++);
                    c.infoId = p.infoId;
                    c.authorId = (String) ca.get("authorId");
                    c.authorName = (String) ca.get("authorName");
                    c.name = (String) cm.get("name");
                    c.content = (String) cm.get("content");
                    c.createTime = start - ((Long) cm.get("age")) * DAY;
                    comments.add(c);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("读不了 stubs/data/demand.json", e);
        }
    }

    @Override
    public synchronized String handle(Request r) {
        String method = r.param("method");
        switch (method) {
            case "cate": return category();
            case "list": return list(r);
            case "my": return page(r, mine(UserHandler.check(r)));
            case "search": return search(r);
            case "text": return text(r);
            case "add": return save(r, null);
            case "edit": return save(r, own(r, UserHandler.check(r)));
            case "adopt": return adopt(r);
            case "complete": return setState(own(r, UserHandler.check(r)), "3", "信息已标记为完成。");
            case "offline": return offline(r);
            case "online": return online(r);
            case "delete": return delete(r);
            case "comment_list": return commentList(r);
            case "comment_add": return commentAdd(r);
            case "comment_edit": return commentEdit(r);
            case "comment_delete": return commentDelete(r);
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    /*********************** 信息 ***********************/

    private String category() {
        Json.Arr list = new Json.Arr();
        for (Map.Entry<String, String> e : categories.entrySet()) {
            list.add(new Json.Obj().put("cateId", e.getKey()).put("cateName", e.getValue()));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    /** list：cateid 必填，0 为当前用户的全部信息；state 可指定状态，默认只列展示中的 */
    private String list(Request r) {
        String cateId = r.require("cateid", "分类id不能为空。");
        if (cateId.equals("0")) return page(r, mine(UserHandler.check(r)));
        String state = r.param("state").isEmpty() ? "2" : r.param("state");
        List<Post> found = new ArrayList<Post>();
        for (Post p : newestFirst()) {
            if (p.cateId.equals(cateId) && state(p).equals(state)) found.add(p);
        }
        return page(r, found);
    }

    /** search：kw 必填，在标题和正文里找；cateid 可选 */
    private String search(Request r) {
        String kw = r.require("kw", "搜索关键词不能为空。");
        String cateId = r.param("cateid");
        List<Post> found = new ArrayList<Post>();
        for (Post p : newestFirst()) {
            if ((cateId.isEmpty() || p.cateId.equals(cateId)) && state(p).equals("2")
                    && (p.name.contains(kw) || p.content.contains(kw))) {
                found.add(p);
            }
        }
        return page(r, found);
    }

    /** text：infoid 的详细内容，点击量加一 */
    private String text(Request r) {
        Post p = existing(r);
        p.click++;
        Json.Obj data = new Json.Obj()
                .put("infoId", p.infoId)
                .put("infoName", p.name)
                .put("authorId", p.authorId)
                .put("authorName", p.authorName)
                .put("content", p.content)
                .put("contacts", p.contacts)
                .put("qq", p.qq)
                .put("weixin", p.weixin)
                .put("main_number", p.mainNumber)
                .put("other_number", p.otherNumber)
                .put("expire", String.valueOf(p.expire))
                .put("click", String.valueOf(p.click))
                .put("comment", String.valueOf(commentsOf(p.infoId).size()))
                .put("expireTime", time(p.expireTime))
                .put("createTime", time(p.createTime))
                .put("updateTime", time(p.updateTime))
                .put("state", state(p))
                .put("text", p.name + "\n" + p.content);
        return Reply.ok("获取成功。").put("data", data).toString();
    }

    /** add（post 为 null）与 edit：cateid、name、content、expire（1～365 天）、contacts、main_number 必填；ispost=1 送审，0 存为待发布 */
    private String save(Request r, Post post) {
        UserHandler.Account a = UserHandler.check(r);
        String cateId = r.require("cateid", "分类id不能为空。");
        if (!categories.containsKey(cateId)) throw new Failure(ERRNO_PARAM, "没有这个分类。");
        String name = r.require("name", "标题不能为空。");
        String content = r.require("content", "内容不能为空。");
        int expire = r.intParam("expire", 0);
        if (expire < 1 || expire > 365) throw new Failure(ERRNO_PARAM, "有效期须为1到365天。");
        String contacts = r.require("contacts", "联系人不能为空。");
        String mainNumber = r.require("main_number", "主要号码不能为空。");
        long now = System.currentTimeMillis();
        Post p = post;
        if (p == null) {
            p = new Post();
            p.infoId = String.valueOf(nextPost++);
            p.authorId = a.uid;
            p.authorName = a.username;
            p.createTime = now;
            posts.add(p);
        }
        p.cateId = cateId;
        p.name = name;
        p.content = content;
        p.expire = expire;
        p.contacts = contacts;
        p.mainNumber = mainNumber;
        p.otherNumber = r.param("other_number");
        p.qq = r.param("qq");
        p.weixin = r.param("weixin");
        p.updateTime = now;
        p.expireTime = now + expire * DAY;
        boolean publish = r.param("ispost").equals("1");
        p.state = publish ? "1" : "-1";
        String done = post == null ? (publish ? "发布成功，请等待审核。" : "保存成功，信息待发布。")
                : (publish ? "修改成功，请等待审核。" : "修改已保存，信息待发布。");
        return Reply.ok(done).put("infoId", p.infoId).toString();
    }

    /** adopt：rank 8 以上审核，value=1 通过（展示中），-1 不通过 */
    private String adopt(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        if (a.rank < 8) throw new Failure(ERRNO_DENIED, "没有审核权限。");
        Post p = existing(r);
        String value = r.require("value", "操作值不能为空。");
        if (value.equals("1")) return setState(p, "2", "审核通过。");
        if (value.equals("-1")) return setState(p, "-2", "审核不通过。");
        throw new Failure(ERRNO_PARAM, "操作值不正确。");
    }

    /** offline：complete=1 时成为已完成，否则待发布 */
    private String offline(Request r) {
        Post p = own(r, UserHandler.check(r));
        if (r.param("complete").equals("1")) return setState(p, "3", "信息已完成并下线。");
        return setState(p, "-1", "信息已下线。");
    }

    /** online：重新送审，有效期从现在重新计算 */
    private String online(Request r) {
        Post p = own(r, UserHandler.check(r));
        p.expireTime = System.currentTimeMillis() + p.expire * DAY;
        return setState(p, "1", "信息已重新上线，请等待审核。");
    }

    /** delete：作者或 rank 8 以上，连同评论一起删除（complete 只是客户端报告的是否已完成） */
    private String delete(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        Post p = existing(r);
        if (!p.authorId.equals(a.uid) && a.rank < 8) throw new Failure(ERRNO_DENIED, "只能删除自己发布的信息。");
        posts.remove(p);
        comments.removeAll(commentsOf(p.infoId));
        return Reply.ok("删除成功。").toString();
    }

    /*********************** 评论 ***********************/

    private String commentList(Request r) {
        Post p = existing(r);
        List<Comment> list = commentsOf(p.infoId);
        int[] range = range(r, list.size());
        Json.Arr arr = new Json.Arr();
        for (Comment c : list.subList(range[0], range[1])) {
            String head = c.name.isEmpty() ? "" : c.name + "，";
            arr.add(new Json.Obj()
                    .put("commentId", c.commentId)
                    .put("commentName", c.name)
                    .put("authorId", c.authorId)
                    .put("authorName", c.authorName)
                    .put("infoId", p.infoId)
                    .put("infoName", p.name)
                    .put("createTime", time(c.createTime))
                    .put("content", c.content)
                    .put("text", c.authorName + "：" + head + c.content + "（" + time(c.createTime) + "）"));
        }
        return Reply.ok("获取成功。").put("list", arr).put("pager", pager(list.size())).toString();
    }

    /** comment_add：infoid、content 必填，name（回复时的标题）可选 */
    private String commentAdd(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        Post p = existing(r);
        Comment c = new Comment();
        c.content = r.require("content", "内容不能为空。");
        c.commentId = String.valueOf(nextComment++);
        c.infoId = p.infoId;
        c.authorId = a.uid;
        c.authorName = a.username;
        c.name = r.param("name");
        c.createTime = System.currentTimeMillis();
        comments.add(c);
        return Reply.ok("评论发表成功。").toString();
    }

    private String commentEdit(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        Comment c = comment(r);
        if (!c.authorId.equals(a.uid)) throw new Failure(ERRNO_DENIED, "只能修改自己的评论。");
        c.content = r.require("content", "内容不能为空。");
        if (!r.param("name").isEmpty()) c.name = r.param("name");
        return Reply.ok("评论修改成功。").toString();
    }

    private String commentDelete(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        Comment c = comment(r);
        if (!c.authorId.equals(a.uid) && a.rank < 8) throw new Failure(ERRNO_DENIED, "没有删除这条评论的权限。");
        comments.remove(c);
        return Reply.ok("评论删除成功。").toString();
    }

    /*********************** 内部 ***********************/

    /** 审核中或展示中的信息过期后为 -3 */
    private static String state(Post p) {
        if ((p.state.equals("1") || p.state.equals("2")) && p.expireTime < System.currentTimeMillis()) {
            p.state = "-3";
        }
        return p.state;
    }

    private static String setState(Post p, String state, String message) {
        p.state = state;
        p.updateTime = System.currentTimeMillis();
        return Reply.ok(message).toString();
    }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<Post>(posts);
        list.sort((x, y) -> Long.compare(y.createTime, x.createTime));
        return list;
    }

    private List<Post> mine(UserHandler.Account a) {
        List<Post> list = new ArrayList<Post>();
        for (Post p : newestFirst()) {
            if (p.authorId.equals(a.uid)) list.add(p);
        }
        return list;
    }

    /** 一页信息列表与分页列表 */
    private String page(Request r, List<Post> found) {
        int[] range = range(r, found.size());
        Json.Arr arr = new Json.Arr();
        for (Post p : found.subList(range[0], range[1])) {
            arr.add(new Json.Obj()
                    .put("infoId", p.infoId)
                    .put("infoName", p.name)
                    .put("cateId", p.cateId)
                    .put("cateName", categories.get(p.cateId))
                    .put("authorId", p.authorId)
                    .put("authorName", p.authorName)
                    .put("click", String.valueOf(p.click))
                    .put("comment", String.valueOf(commentsOf(p.infoId).size()))
                    .put("state", state(p))
                    .put("expireTime", time(p.expireTime))
                    .put("createTime", time(p.createTime)));
        }
        return Reply.ok("信息共" + found.size() + "条。").put("list", arr).put("pager", pager(found.size())).toString();
    }

    /** 当前页的起止下标：page（页码）优先，其次 pageid，超出范围的取最近的一页 */
    private static int[] range(Request r, int total) {
        int pages = pages(total);
        int page = r.intParam("page", r.intParam("pageid", 1));
        page = Math.max(1, Math.min(pages, page));
        int from = Math.min(total, (page - 1) * PAGE_SIZE);
        return new int[]{from, Math.min(total, from + PAGE_SIZE)};
    }

    private static int pages(int total) {
        return Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private static Json.Arr pager(int total) {
        Json.Arr arr = new Json.Arr();
        for (int i = 1; i <= pages(total); i++) {
            arr.add(new Json.Obj().put("pageId", String.valueOf(i)).put("pageName", "第" + i + "页"));
        }
        return arr;
    }

    private Post post(String infoId) {
        for (Post p : posts) {
            if (p.infoId.equals(infoId)) return p;
        }
        return null;
    }

    private Post existing(Request r) {
        Post p = post(r.require("infoid", "信息id不能为空。"));
        if (p == null) throw new Failure(ERRNO_NOT_FOUND, "信息不存在。");
        return p;
    }

    /** 当前用户自己的信息 */
    private Post own(Request r, UserHandler.Account a) {
        Post p = existing(r);
        if (!p.authorId.equals(a.uid)) throw new Failure(ERRNO_DENIED, "只能操作自己发布的信息。");
        return p;
    }

    private List<Comment> commentsOf(String infoId) {
        List<Comment> list = new ArrayList<Comment>();
        for (Comment c : comments) {
            if (c.infoId.equals(infoId)) list.add(c);
        }
        return list;
    }

    private Comment comment(Request r) {
        String id = r.require("commentid", "评论id不能为空。");
        for (Comment c : comments) {
            if (c.commentId.equals(id)) return c;
        }
        throw new Failure(ERRNO_NOT_FOUND, "评论不存在。");
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }
}
