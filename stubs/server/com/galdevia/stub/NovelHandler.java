// 桩服务器的一部分：代替应用的小说服务器 http://service.example/（c=Novel）。
package com.galdevia.stub;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * c=Novel：module/Novel 的 web、cate、list、search、chapter、text、bookshelf_list/add/del、
 * createtask、querytask、deletetask、downloadfile、getrule。
 * <p>站点、分类和书籍来自 stubs/data/novel.json；列表、搜索、目录按请求从中算出并分页
 * （pagesize 本书一页、chapterpagesize 章一页，只有一页时不发 pager）。</p>
 * <p>编码：章节 id（chapId）是该章在书站上的地址的 Base64（Novel.convertAddress 读的格式），
 * text 与 createtask 收到后按它找章节；getrule 的 expcontent_* 按 Novel.decodeRule 读的格式编码
 * （Base64 后倒序，开头的 "=="、"="、"+" 写成 t、o、p）。</p>
 * <p>书架按帐号保存（校验 UserHandler.check）；下载任务按 uid 参数保存，创建时即在服务器上做完，
 * 文件是所选各章的正文，downloadfile 直接返回该文本。都在内存里，与服务器同生命周期。</p>
 * <p>书站（各站点的 domain）：章节 id 所指的 /book/书籍id/n.html 是第 n 章的网页，按站点的 charset 编码，
 * novel.json 的 rule 能从中切出标题和正文（手机上下载小说时 DownloadService 这样读）。</p>
 */
public class NovelHandler implements Handler {
    public static final String HOST = "service.example";
    public static final String C = "Novel";

    /** 站点、分类、书籍、章节或任务不存在 */
    public static final int ERRNO_NOT_FOUND = 5;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    private static final String GLOBAL_WEB = "0";

    /** 书架上的一本书 */
    private static class Shelf {
        String id, web, bookId, bookName, chapterName, chapterId, pageId, colNum, rowNum;
        long updateTime;
    }

    /** 一个下载任务 */
    private static class Task {
        String id, web, bookName, author, createTime, text;
        int chapterNumber, successNumber, errorNumber;
    }

    private final Map<String, Object> data;
    private final Map<String, List<Shelf>> shelves = new LinkedHashMap<String, List<Shelf>>();
    private final Map<String, List<Task>> tasks = new LinkedHashMap<String, List<Task>>();
    private int nextShelfId = 1;
    private int nextTaskId = 1;

    @SuppressWarnings("unchecked")
    public NovelHandler() {
        try {
            data = (Map<String, Object>) Json.load("stubs/data/novel.json");
        } catch (Exception e) {
            throw new IllegalStateException("读不到 stubs/data/novel.json", e);
        }
    }

    @Override
    public synchronized String handle(Request r) {
        if (!r.host.equals(HOST)) return chapterPage(r);
        String method = r.param("method");
        switch (method) {
            case "web": return web();
            case "cate": return category(r);
            case "list": return list(r);
            case "search": return search(r);
            case "chapter": return chapter(r);
            case "text": return text(r);
            case "bookshelf_list": return shelfList(r);
            case "bookshelf_add": return shelfAdd(r);
            case "bookshelf_del": return shelfDelete(r);
            case "createtask": return createTask(r);
            case "querytask": return queryTask(r);
            case "deletetask": return deleteTask(r);
            case "downloadfile": return downloadFile(r);
            case "getrule": return rule(r);
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    /*********************** 书籍 ***********************/

    private String web() {
        Json.Arr list = new Json.Arr();
        for (Map<String, Object> w : maps(data.get("webs"))) list.add(webObject(w));
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String category(Request r) {
        Map<String, Object> w = site(r);
        Json.Arr list = new Json.Arr();
        for (Map<String, Object> c : maps(w.get("cates"))) {
            list.add(new Json.Obj().put("cateId", c.get("id")).put("cateName", c.get("name")));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    /** list：web、cateid，可选 pageid（从 1 起） */
    private String list(Request r) {
        Map<String, Object> w = site(r);
        String cateId = r.require("cateid", "分类id不能为空。");
        Map<String, Object> cate = null;
        for (Map<String, Object> c : maps(w.get("cates"))) {
            if (cateId.equals(c.get("id"))) cate = c;
        }
        if (cate == null) throw new Failure(ERRNO_NOT_FOUND, "分类不存在。");
        List<Map<String, Object>> books = new ArrayList<Map<String, Object>>();
        for (Object id : (List<?>) cate.get("books")) books.add(book(String.valueOf(id)));
        int size = number("pagesize");
        int page = page(r, books.size(), size);
        Json.Arr list = new Json.Arr();
        for (Map<String, Object> b : Pages.slice(books, page, size)) list.add(bookObject(b));
        Json.Obj reply = Reply.ok("获取成功。").put("list", list).put("web", webObject(w));
        return pager(reply, books.size(), size).toString();
    }

    /** search：web（"0" 为全部网站）、kw，可选 pageid；书名或作者含关键字的书，每项带所在站点 */
    private String search(Request r) {
        String web = r.require("web", "站点id不能为空。");
        String kw = r.require("kw", "搜索关键字不能为空。");
        List<Map<String, Object>[]> found = new ArrayList<Map<String, Object>[]>();
        for (Map<String, Object> w : maps(data.get("webs"))) {
            if (!web.equals(GLOBAL_WEB) && !web.equals(w.get("id"))) continue;
            List<String> seen = new ArrayList<String>();
            for (Map<String, Object> c : maps(w.get("cates"))) {
                for (Object id : (List<?>) c.get("books")) {
                    if (seen.contains(String.valueOf(id))) continue;
                    seen.add(String.valueOf(id));
                    Map<String, Object> b = book(String.valueOf(id));
                    if (String.valueOf(b.get("name")).contains(kw) || String.valueOf(b.get("author")).contains(kw)) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object>[] pair = new Map[]{b, w};
                        found.add(pair);
                    }
                }
            }
        }
        int size = number("pagesize");
        int page = page(r, found.size(), size);
        Json.Arr list = new Json.Arr();
        for (Map<String, Object>[] pair : Pages.slice(found, page, size)) {
            list.add(bookObject(pair[0]).put("web", webObject(pair[1])));
        }
        return pager(Reply.ok("搜索成功。").put("list", list), found.size(), size).toString();
    }

    /** chapter：web、bookid，可选 pageid */
    private String chapter(Request r) {
        Map<String, Object> w = site(r);
        Map<String, Object> b = book(r.require("bookid", "书籍id不能为空。"));
        List<Map<String, Object>> chapters = maps(b.get("chapters"));
        int size = number("chapterpagesize");
        int page = page(r, chapters.size(), size);
        Json.Arr list = new Json.Arr();
        for (int i = (page - 1) * size; i < chapters.size() && i < page * size; i++) {
            list.add(chapterObject(w, b, i));
        }
        Json.Obj reply = Reply.ok("获取成功。").put("list", list)
                .put("bookInfo", new Json.Obj().put("bookName", b.get("name")).put("bookAuthor", b.get("author")))
                .put("web", webObject(w));
        return pager(reply, chapters.size(), size).toString();
    }

    /** text：web、chapid，带上一章与下一章 */
    private String text(Request r) {
        Map<String, Object> w = site(r);
        Object[] found = findChapter(w, r.require("chapid", "章节id不能为空。"));
        if (found == null) throw new Failure(ERRNO_NOT_FOUND, "章节不存在。");
        @SuppressWarnings("unchecked")
        Map<String, Object> b = (Map<String, Object>) found[0];
        int i = (Integer) found[1];
        List<Map<String, Object>> chapters = maps(b.get("chapters"));
        Json.Obj more = new Json.Obj();
        if (i > 0) more.put("prevChapter", chapterObject(w, b, i - 1));
        if (i < chapters.size() - 1) more.put("nextChapter", chapterObject(w, b, i + 1));
        return Reply.ok("获取成功。")
                .put("chapName", chapters.get(i).get("name"))
                .put("chapId", chapterId(w, b, i))
                .put("content", chapters.get(i).get("text"))
                .put("moreChapter", more).toString();
    }

    /** 有书站的站点的 domain */
    List<String> domains() {
        List<String> domains = new ArrayList<String>();
        for (Map<String, Object> w : maps(data.get("webs"))) {
            if (!String.valueOf(w.get("domain")).isEmpty()) domains.add(String.valueOf(w.get("domain")));
        }
        return domains;
    }

    /** 书站上第 n 章的网页：/book/书籍id/n.html，按站点的字符集发出 */
    private String chapterPage(Request r) {
        Matcher m = Pattern.compile("/book/([^/]+)/(\\d+)\\.html").matcher(r.path);
        List<Map<String, Object>> chapters = m.matches() ? maps(book(m.group(1)).get("chapters")) : null;
        int i = chapters == null ? -1 : Integer.parseInt(m.group(2)) - 1;
        if (i < 0 || i >= chapters.size()) throw new Failure(ERRNO_NOT_FOUND, "网页不存在：" + r.uri);
        for (Map<String, Object> w : maps(data.get("webs"))) {
            if (r.host.equals(w.get("domain"))) r.replyCharset = String.valueOf(w.get("charset"));
        }
        Map<String, Object> c = chapters.get(i);
        return "<html><head><meta charset=\"" + r.replyCharset + "\"><title>" + c.get("name") + "</title></head><body>\n"
                + "<h1>" + c.get("name") + "</h1>\n<div id=\"content\"><p>" + c.get("text") + "</p></div>\n</body></html>";
    }

    /** getrule：web；站点的解析规则，expcontent_* 编码后发出 */
    @SuppressWarnings("unchecked")
    private String rule(Request r) {
        Map<String, Object> w = site(r);
        Map<String, Object> rule = (Map<String, Object>) data.get("rule");
        Json.Obj o = new Json.Obj().put("id", w.get("id")).put("name", w.get("name")).put("domain", w.get("domain"))
                .put("charset", w.get("charset"))
                .put("submitmethod", rule.get("submitmethod"))
                .put("expcontent_heading", encodeRule(String.valueOf(rule.get("heading"))))
                .put("expcontent_text", encodeRule(String.valueOf(rule.get("text"))))
                .put("expcontent_prev", encodeRule(String.valueOf(rule.get("prev"))))
                .put("expcontent_next", encodeRule(String.valueOf(rule.get("next"))))
                .put("expcontent_filter", encodeRule(String.valueOf(rule.get("filter"))))
                .put("createtime", "2024-01-01 00:00:00");
        return Reply.ok("获取成功。").put("rule", o).toString();
    }

    /*********************** 书架 ***********************/

    private String shelfList(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        Json.Arr list = new Json.Arr();
        for (Shelf s : shelf(a)) {
            list.add(new Json.Obj().put("id", s.id).put("uid", a.uid).put("pageId", s.pageId)
                    .put("bookName", s.bookName).put("bookId", s.bookId)
                    .put("chapName", s.chapterName).put("chapId", s.chapterId)
                    .put("colNum", s.colNum).put("rowNum", s.rowNum)
                    .put("updateTime", String.valueOf(s.updateTime))
                    .put("web", webObject(site(s.web))));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    /** bookshelf_add：同一站点的同一本书只放一次，再加时改书签 */
    private String shelfAdd(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        String web = site(r).get("id").toString();
        String bookId = r.require("bookid", "书籍id不能为空。");
        Shelf s = null;
        for (Shelf x : shelf(a)) {
            if (x.web.equals(web) && x.bookId.equals(bookId)) s = x;
        }
        if (s == null) {
            s = new Shelf();
            s.id = String.valueOf(nextShelfId++);
            s.web = web;
            s.bookId = bookId;
            shelf(a).add(s);
        }
        s.bookName = r.require("bookname", "书籍名不能为空。");
        s.chapterName = r.require("chaptername", "章节名不能为空。");
        s.chapterId = r.require("chapterid", "章节id不能为空。");
        s.pageId = r.param("pageid");
        s.colNum = r.param("colnum");
        s.rowNum = r.param("rownum");
        s.updateTime = System.currentTimeMillis() / 1000;
        return Reply.ok("加入书架成功。").toString();
    }

    private String shelfDelete(Request r) {
        UserHandler.Account a = UserHandler.check(r);
        String id = r.require("id", "书签id不能为空。");
        for (Shelf s : shelf(a)) {
            if (s.id.equals(id)) {
                shelf(a).remove(s);
                return Reply.ok("已从书架移除。").toString();
            }
        }
        throw new Failure(ERRNO_NOT_FOUND, "书架上没有这本书。");
    }

    private List<Shelf> shelf(UserHandler.Account a) {
        List<Shelf> list = shelves.get(a.uid);
        if (list == null) {
            list = new ArrayList<Shelf>();
            shelves.put(a.uid, list);
        }
        return list;
    }

    /*********************** 下载任务 ***********************/

    /**
     * createtask：uid、web、bookid、charset、bookname、bookauthor、chapnames、chapids（后两者以 "|" 连接）。
     * 任务在此做完：能找到的章节按顺序写入文件。
     */
    private String createTask(Request r) {
        List<Task> list = tasks(r);
        Map<String, Object> w = site(r);
        r.require("bookid", "书籍id不能为空。");
        r.require("charset", "字符集不能为空。");
        Task t = new Task();
        t.id = String.valueOf(nextTaskId++);
        t.web = w.get("id").toString();
        t.bookName = r.require("bookname", "书籍名不能为空。");
        t.author = r.require("bookauthor", "作者不能为空。");
        String[] ids = r.require("chapids", "章节id不能为空。").split("\\|");
        r.require("chapnames", "章节名不能为空。");
        StringBuilder text = new StringBuilder(t.bookName + "\n作者：" + t.author + "\n");
        for (String id : ids) {
            Object[] found = findChapter(w, id);
            if (found == null) {
                t.errorNumber++;
                continue;
            }
            Map<String, Object> chapter = maps(((Map<?, ?>) found[0]).get("chapters")).get((Integer) found[1]);
            text.append("\n").append(chapter.get("name")).append("\n").append(chapter.get("text")).append("\n");
            t.successNumber++;
        }
        t.chapterNumber = ids.length;
        t.text = text.toString();
        t.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        list.add(t);
        return Reply.ok("任务创建成功。").put("taskId", t.id).toString();
    }

    private String queryTask(Request r) {
        Json.Arr list = new Json.Arr();
        for (Task t : tasks(r)) {
            int size = t.text.getBytes(StandardCharsets.UTF_8).length;
            list.add(new Json.Obj().put("taskId", t.id).put("bookName", t.bookName).put("bookAuthor", t.author)
                    .put("web", t.web).put("chapnum", String.valueOf(t.chapterNumber))
                    .put("succnum", String.valueOf(t.successNumber)).put("errnum", String.valueOf(t.errorNumber))
                    .put("createtime", t.createTime).put("filesize", String.format("%.1f", size / 1024.0))
                    .put("complete", "1").put("extimed", "72"));
        }
        return Reply.ok("获取成功。").put("taskList", list).toString();
    }

    private String deleteTask(Request r) {
        List<Task> list = tasks(r);
        Task t = task(list, r);
        list.remove(t);
        return Reply.ok("任务已删除。").toString();
    }

    /** downloadfile：uid、taskid；应答就是文件内容（纯文本） */
    private String downloadFile(Request r) {
        return task(tasks(r), r).text;
    }

    private List<Task> tasks(Request r) {
        String uid = r.require("uid", "请先登录。");
        List<Task> list = tasks.get(uid);
        if (list == null) {
            list = new ArrayList<Task>();
            tasks.put(uid, list);
        }
        return list;
    }

    private static Task task(List<Task> list, Request r) {
        String id = r.require("taskid", "任务id不能为空。");
        for (Task t : list) {
            if (t.id.equals(id)) return t;
        }
        throw new Failure(ERRNO_NOT_FOUND, "任务不存在。");
    }

    /*********************** 内部 ***********************/

    /** 请求的 web 参数指的站点；全部网站（"0"）不是具体站点 */
    private Map<String, Object> site(Request r) {
        String web = r.require("web", "站点id不能为空。");
        if (web.equals(GLOBAL_WEB)) throw new Failure(ERRNO_NOT_FOUND, "请选择具体的网站。");
        return site(web);
    }

    private Map<String, Object> site(String id) {
        for (Map<String, Object> w : maps(data.get("webs"))) {
            if (id.equals(w.get("id"))) return w;
        }
        throw new Failure(ERRNO_NOT_FOUND, "网站不存在。");
    }

    private Map<String, Object> book(String id) {
        for (Map<String, Object> b : maps(data.get("books"))) {
            if (id.equals(b.get("id"))) return b;
        }
        throw new Failure(ERRNO_NOT_FOUND, "书籍不存在。");
    }

    /** 按章节 id（地址的 Base64）在该站点找章节：{书, 序号}；找不到时为 null */
    private Object[] findChapter(Map<String, Object> w, String chapId) {
        for (Map<String, Object> b : maps(data.get("books"))) {
            List<Map<String, Object>> chapters = maps(b.get("chapters"));
            for (int i = 0; i < chapters.size(); i++) {
                if (chapterId(w, b, i).equals(chapId.trim())) return new Object[]{b, i};
            }
        }
        return null;
    }

    /** 章节在书站上的地址的 Base64 */
    private static String chapterId(Map<String, Object> w, Map<String, Object> b, int i) {
        String address = "http://" + w.get("domain") + "/book/" + b.get("id") + "/" + (i + 1) + ".html";
        return Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8));
    }

    private static Json.Obj chapterObject(Map<String, Object> w, Map<String, Object> b, int i) {
        return new Json.Obj().put("chapId", chapterId(w, b, i)).put("chapName", maps(b.get("chapters")).get(i).get("name"));
    }

    private static Json.Obj webObject(Map<String, Object> w) {
        return new Json.Obj().put("id", w.get("id")).put("name", w.get("name")).put("domain", w.get("domain"));
    }

    private static Json.Obj bookObject(Map<String, Object> b) {
        List<Map<String, Object>> chapters = maps(b.get("chapters"));
        return new Json.Obj().put("bookId", b.get("id")).put("bookName", b.get("name")).put("author", b.get("author"))
                .put("status", b.get("status")).put("updatetime", b.get("updatetime"))
                .put("newchapter", chapters.get(chapters.size() - 1).get("name"));
    }

    /** 请求的页码（pageid，从 1 起），不合法时为第 1 页 */
    private static int page(Request r, int total, int size) {
        int page = r.intParam("pageid", 1);
        int pages = Math.max(1, (total + size - 1) / size);
        return page < 1 || page > pages ? 1 : page;
    }

    /** 多于一页时加上 pager：[{pageName, pageId}] */
    private static Json.Obj pager(Json.Obj reply, int total, int size) {
        return total > size ? reply.put("pager", Pages.pager(total, size)) : reply;
    }

    /**
     * Novel.decodeRule 读的编码：Base64 后倒序，开头的 "=="、"="、"+" 依次写成 t、o、p。
     * 倒序后本来就以 t、o、p 开头的无法区分，数据里的规则须避开（此时抛出异常）。
     */
    static String encodeRule(String rule) {
        String s = new StringBuilder(Base64.getEncoder().encodeToString(rule.getBytes(StandardCharsets.UTF_8)))
                .reverse().toString();
        if (s.startsWith("==")) return "t" + s.substring(2);
        if (s.startsWith("=")) return "o" + s.substring(1);
        if (s.startsWith("+")) return "p" + s.substring(1);
        if (s.startsWith("t") || s.startsWith("o") || s.startsWith("p")) {
            throw new IllegalStateException("规则无法编码：" + rule);
        }
        return s;
    }

    private int number(String key) {
        return ((Number) data.get(key)).intValue();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object list) {
        return (List<Map<String, Object>>) list;
    }
}
