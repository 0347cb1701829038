// 桩服务器的一部分：代替应用的听吧服务 http://audio.example/（c=Audio）。
package com.galdevia.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * c=Audio：module/Listen 的 web、cate、subcate、list、album、author、search、play。
 * 站点、分类、专辑、章节和通知来自 stubs/data/audio.json；不需要登录。
 * <ul>
 * <li>web：list 为 [{webName, webId, isSearch}]，第一项是通知（webId 为 notify）；</li>
 * <li>cate（web）：list 为 [{cateName, cateId, subcate, webName, webId}]，subcate 为 "true" 时有子分类；
 * web 为 notify 时 list 是各条通知，cateName 为通知的文字；</li>
 * <li>subcate（web、cateid）：list 为 [{cateName, cateId, webName, webId}]；</li>
 * <li>list（web、cateid）、author（web、authorid）、search（web、kw，在专辑名、主播和简介里找）：list 为专辑
 * [{albumName, albumId, authorName, authorId, fileCount, playCount, createTime, updateTime, introText, webName, webId}]；</li>
 * <li>album（web、albumid）：list 为章节 [{fileName, fileId, fileType, fileTime, fileLink, requrl, albumName, albumId,
 * authorName, authorId, createTime, playCount, webName, webId}]；</li>
 * <li>列表每页 {@value #PAGE_SIZE} 条，页码取 pageid 或 page（从 1 起，缺省为第 1 页），带 pageInfo {nowPage, totalPage}，
 * 多于一页时 pager 为 [{pageName, pageId}]；</li>
 * <li>play（web、fileid）：data 为章节的各字段加 expired、time；fileLink 指向本处理器的 method=audio；</li>
 * <li>audio（fileid）：一段一秒钟的 WAV。</li>
 * </ul>
 */
public class AudioHandler implements Handler {
    public static final String HOST = "audio.example";
    public static final String C = "Audio";

    /** 站点、分类、专辑或章节不存在 */
    public static final int ERRNO_NOT_FOUND = 5;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    public static final int PAGE_SIZE = 3;
    private static final String NOTIFY = "notify";
    private static final String DATE = "2026-03-01";

    private static Map<?, ?> data;

    @Override
    public String handle(Request r) throws Exception {
        load();
        String method = r.param("method");
        switch (method) {
            case "web": return web();
            case "cate": return category(r);
            case "subcate": return subcategory(r);
            case "list": return albums(r, (List<?>) category(web(r), r.require("cateid", "分类id不能为空。"), true).get("albums"));
            case "author": return author(r);
            case "search": return search(r);
            case "album": return chapters(r);
            case "play": return play(r);
            case "audio": return Wav.SILENCE;
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    private String web() {
        Json.Arr list = new Json.Arr();
        list.add(new Json.Obj().put("webName", "通知").put("webId", NOTIFY).put("isSearch", "false"));
        for (Object o : (List<?>) data.get("webs")) {
            Map<?, ?> w = (Map<?, ?>) o;
            list.add(new Json.Obj().put("webName", w.get("webName")).put("webId", w.get("webId")).put("isSearch", "true"));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String category(Request r) {
        Json.Arr list = new Json.Arr();
        if (NOTIFY.equals(r.param("web"))) {
            List<?> notices = (List<?>) data.get("notices");
            for (int i = 0; i < notices.size(); i++) {
                list.add(new Json.Obj().put("cateName", notices.get(i)).put("cateId", "n" + (i + 1))
                        .put("subcate", "false").put("webName", "通知").put("webId", NOTIFY));
            }
            return Reply.ok("获取成功。").put("list", list).toString();
        }
        Map<?, ?> web = web(r);
        for (Object o : (List<?>) web.get("categories")) {
            Map<?, ?> c = (Map<?, ?>) o;
            list.add(categoryItem(web, c).put("subcate", String.valueOf(c.containsKey("subcategories"))));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String subcategory(Request r) {
        Map<?, ?> web = web(r);
        Map<?, ?> category = category(web, r.require("cateid", "分类id不能为空。"), false);
        if (!category.containsKey("subcategories")) throw new Failure(ERRNO_NOT_FOUND, "该分类没有子分类。");
        Json.Arr list = new Json.Arr();
        for (Object o : (List<?>) category.get("subcategories")) list.add(categoryItem(web, (Map<?, ?>) o));
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String author(Request r) {
        Map<?, ?> web = web(r);
        String authorId = r.require("authorid", "主播id不能为空。");
        List<Object> ids = new ArrayList<Object>();
        for (Object a : (List<?>) web.get("albums")) {
            if (authorId.equals(((Map<?, ?>) a).get("authorId"))) ids.add(((Map<?, ?>) a).get("albumId"));
        }
        return albums(r, ids);
    }

    private String search(Request r) {
        Map<?, ?> web = web(r);
        String kw = r.require("kw", "搜索关键词不能为空。");
        List<Object> ids = new ArrayList<Object>();
        for (Object o : (List<?>) web.get("albums")) {
            Map<?, ?> a = (Map<?, ?>) o;
            if (((String) a.get("albumName")).contains(kw) || ((String) a.get("authorName")).contains(kw)
                    || ((String) a.get("introText")).contains(kw)) ids.add(a.get("albumId"));
        }
        return albums(r, ids);
    }

    private String chapters(Request r) {
        Map<?, ?> web = web(r);
        Map<?, ?> album = album(web, r.require("albumid", "专辑id不能为空。"));
        List<?> chapters = (List<?>) album.get("chapters");
        Json.Arr list = new Json.Arr();
        for (Object c : Pages.page(r, chapters, PAGE_SIZE)) list.add(chapterItem(web, album, (Map<?, ?>) c));
        return Pages.paged(r, list, chapters.size(), PAGE_SIZE);
    }

    private String play(Request r) {
        Map<?, ?> web = web(r);
        String fileId = r.require("fileid", "文件id不能为空。");
        for (Object a : (List<?>) web.get("albums")) {
            for (Object c : (List<?>) ((Map<?, ?>) a).get("chapters")) {
                if (fileId.equals(((Map<?, ?>) c).get("fileId"))) {
                    Json.Obj item = chapterItem(web, (Map<?, ?>) a, (Map<?, ?>) c).put("expired", "0").put("time", DATE);
                    return Reply.ok("获取成功。").put("data", item).toString();
                }
            }
        }
        throw new Failure(ERRNO_NOT_FOUND, "章节不存在。");
    }

    /*********************** 内部 ***********************/

    /** 一页专辑及分页 */
    private static String albums(Request r, List<?> ids) {
        Map<?, ?> web = web(r);
        Json.Arr list = new Json.Arr();
        for (Object id : Pages.page(r, ids, PAGE_SIZE)) {
            Map<?, ?> a = album(web, (String) id);
            list.add(new Json.Obj().put("albumName", a.get("albumName")).put("albumId", a.get("albumId"))
                    .put("authorName", a.get("authorName")).put("authorId", a.get("authorId"))
                    .put("fileCount", String.valueOf(((List<?>) a.get("chapters")).size())).put("playCount", "0")
                    .put("createTime", DATE).put("updateTime", DATE).put("introText", a.get("introText"))
                    .put("webName", web.get("webName")).put("webId", web.get("webId")));
        }
        return Pages.paged(r, list, ids.size(), PAGE_SIZE);
    }

    private static Json.Obj chapterItem(Map<?, ?> web, Map<?, ?> album, Map<?, ?> c) {
        String link = "http://" + HOST + "/?c=" + C + "&method=audio&fileid=" + c.get("fileId");
        return new Json.Obj().put("fileName", c.get("fileName")).put("fileId", c.get("fileId")).put("fileType", "wav")
                .put("fileTime", c.get("fileTime")).put("fileLink", link)
                .put("requrl", "http://listen.example/" + web.get("webId") + "/" + c.get("fileId"))
                .put("albumName", album.get("albumName")).put("albumId", album.get("albumId"))
                .put("authorName", album.get("authorName")).put("authorId", album.get("authorId"))
                .put("createTime", DATE).put("playCount", "0")
                .put("webName", web.get("webName")).put("webId", web.get("webId"));
    }

    private static Json.Obj categoryItem(Map<?, ?> web, Map<?, ?> c) {
        return new Json.Obj().put("cateName", c.get("cateName")).put("cateId", c.get("cateId"))
                .put("webName", web.get("webName")).put("webId", web.get("webId"));
    }

    private static Map<?, ?> web(Request r) {
        String id = r.require("web", "站点id不能为空。");
        for (Object o : (List<?>) data.get("webs")) {
            if (id.equals(((Map<?, ?>) o).get("webId"))) return (Map<?, ?>) o;
        }
        throw new Failure(ERRNO_NOT_FOUND, "站点不存在。");
    }

    /** 站点的分类；sub 为 true 时也在子分类里找 */
    private static Map<?, ?> category(Map<?, ?> web, String id, boolean sub) {
        for (Object o : (List<?>) web.get("categories")) {
            Map<?, ?> c = (Map<?, ?>) o;
            if (id.equals(c.get("cateId"))) return c;
            if (sub && c.containsKey("subcategories")) {
                for (Object s : (List<?>) c.get("subcategories")) {
                    if (id.equals(((Map<?, ?>) s).get("cateId"))) return (Map<?, ?>) s;
                }
            }
        }
        throw new Failure(ERRNO_NOT_FOUND, "分类不存在。");
    }

    private static Map<?, ?> album(Map<?, ?> web, String id) {
        for (Object o : (List<?>) web.get("albums")) {
            if (id.equals(((Map<?, ?>) o).get("albumId"))) return (Map<?, ?>) o;
        }
        throw new Failure(ERRNO_NOT_FOUND, "专辑不存在。");
    }

    private static synchronized void load() throws Exception {
        if (data != null) return;
        data = (Map<?, ?>) Json.load("stubs/data/audio.json");
    }
}
