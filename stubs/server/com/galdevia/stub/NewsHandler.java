// 桩服务器的一部分：代替应用的新闻服务 http://service.example/（c=news）。
package com.galdevia.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * c=news：module/News 的 web、cate、list、search、comment、text。
 * 站点、分类、文章来自 stubs/data/news.json；不需要登录。
 * <ul>
 * <li>web：list 为 [{name, value, isSearch, isComment}]；</li>
 * <li>cate（web）：list 为 [{title, url}]；</li>
 * <li>list（web、requrl=分类 url、pageid）与 search（web、kw、pageid）：list 为 [{name, url=文章 id, requrl=文章链接, datetime}]，
 * 每页 {@value #PAGE_SIZE} 条，多于一页时 pager 为 [{pageName, pageId}]，pageId 从 1 起，不带 pageid 时为第 1 页；
 * search 在该站点各文章的标题和正文里找 kw，站点不支持搜索时报错；</li>
 * <li>comment（web、requrl=文章 id、pageid）：list 为 [{text}]，每页 {@value #COMMENT_PAGE_SIZE} 条，分页同上；站点不支持评论时报错；</li>
 * <li>text（web、requrl=文章 id）：text 为正文。</li>
 * </ul>
 */
public class NewsHandler implements Handler {
    public static final String HOST = "service.example";
    public static final String C = "news";

    /** 站点、分类或文章不存在 */
    public static final int ERRNO_NOT_FOUND = 5;
    /** 站点不支持该功能 */
    public static final int ERRNO_NOT_SUPPORTED = 6;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    public static final int PAGE_SIZE = 3;
    public static final int COMMENT_PAGE_SIZE = 2;

    private static List<Object> webs;

    @Override
    public String handle(Request r) throws Exception {
        load();
        String method = r.param("method");
        switch (method) {
            case "web": return web();
            case "cate": return category(r);
            case "list": return list(r);
            case "search": return search(r);
            case "comment": return comment(r);
            case "text": return text(r);
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    private String web() {
        Json.Arr list = new Json.Arr();
        for (Object o : webs) {
            Map<?, ?> w = (Map<?, ?>) o;
            list.add(new Json.Obj().put("name", w.get("name")).put("value", w.get("value"))
                    .put("isSearch", w.get("isSearch")).put("isComment", w.get("isComment")));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String category(Request r) {
        Json.Arr list = new Json.Arr();
        for (Object o : (List<?>) site(r).get("categories")) {
            Map<?, ?> c = (Map<?, ?>) o;
            list.add(new Json.Obj().put("title", c.get("title")).put("url", c.get("url")));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String list(Request r) {
        Map<?, ?> site = site(r);
        String url = r.require("requrl", "分类地址不能为空。");
        for (Object o : (List<?>) site.get("categories")) {
            Map<?, ?> c = (Map<?, ?>) o;
            if (url.equals(c.get("url"))) return articles(r, (List<?>) c.get("articles"));
        }
        throw new Failure(ERRNO_NOT_FOUND, "分类不存在。");
    }

    private String search(Request r) {
        Map<?, ?> site = site(r);
        String kw = r.require("kw", "搜索关键词不能为空。");
        if (!Boolean.TRUE.equals(site.get("isSearch"))) throw new Failure(ERRNO_NOT_SUPPORTED, "该网站不支持搜索。");
        List<Object> found = new ArrayList<Object>();
        for (Object a : allArticles(site)) {
            Map<?, ?> m = (Map<?, ?>) a;
            if (((String) m.get("name")).contains(kw) || ((String) m.get("text")).contains(kw)) found.add(m);
        }
        return articles(r, found);
    }

    private String comment(Request r) {
        Map<?, ?> site = site(r);
        Map<?, ?> a = article(r, site);
        if (!Boolean.TRUE.equals(site.get("isComment"))) throw new Failure(ERRNO_NOT_SUPPORTED, "该网站不支持评论。");
        List<?> comments = (List<?>) a.get("comments");
        Json.Arr list = new Json.Arr();
        for (Object text : page(r, comments, COMMENT_PAGE_SIZE)) list.add(new Json.Obj().put("text", text));
        return Reply.ok("获取成功。").put("list", list).put("pager", Pages.pager(comments.size(), COMMENT_PAGE_SIZE)).toString();
    }

    private String text(Request r) {
        Map<?, ?> a = article(r, site(r));
        return Reply.ok("获取成功。").put("text", a.get("text")).toString();
    }

    /*********************** 内部 ***********************/

    /** 一页文章及分页 */
    private static String articles(Request r, List<?> articles) {
        Json.Arr list = new Json.Arr();
        for (Object o : page(r, articles, PAGE_SIZE)) {
            Map<?, ?> a = (Map<?, ?>) o;
            list.add(new Json.Obj().put("name", a.get("name")).put("url", a.get("id"))
                    .put("requrl", a.get("link")).put("datetime", a.get("datetime")));
        }
        return Reply.ok("获取成功。").put("list", list).put("pager", Pages.pager(articles.size(), PAGE_SIZE)).toString();
    }

    /** pageid 所指的一页，pageid 为空时是第 1 页，超出时为空 */
    private static List<?> page(Request r, List<?> all, int size) {
        return Pages.slice(all, r.intParam("pageid", 1), size);
    }

    private static Map<?, ?> site(Request r) {
        String web = r.require("web", "站点id不能为空。");
        for (Object o : webs) {
            if (web.equals(((Map<?, ?>) o).get("value"))) return (Map<?, ?>) o;
        }
        throw new Failure(ERRNO_NOT_FOUND, "站点不存在。");
    }

    private static Map<?, ?> article(Request r, Map<?, ?> site) {
        String id = r.require("requrl", "新闻地址不能为空。");
        for (Object a : allArticles(site)) {
            if (id.equals(((Map<?, ?>) a).get("id"))) return (Map<?, ?>) a;
        }
        throw new Failure(ERRNO_NOT_FOUND, "新闻不存在。");
    }

    private static List<Object> allArticles(Map<?, ?> site) {
        List<Object> all = new ArrayList<Object>();
        for (Object c : (List<?>) site.get("categories")) all.addAll((List<?>) ((Map<?, ?>) c).get("articles"));
        return all;
    }

    @SuppressWarnings("unchecked")
    private static synchronized void load() throws Exception {
        if (webs != null) return;
        webs = (List<Object>) ((Map<?, ?>) Json.load("stubs/data/news.json")).get("webs");
    }
}
