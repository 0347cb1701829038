// 桩服务器的一部分：代替应用的音乐服务 http://api.service.example/（c=Music2）。
package com.galdevia.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * c=Music2：module/Music 的 web、cate、subcate、list、chapter、author、album、search、play、lrc。
 * 站点、分类、专辑、歌曲来自 stubs/data/music.json；不需要登录。
 * <ul>
 * <li>web：list 为 [{webName, webId}]；</li>
 * <li>cate（web）：list 为 [{cateName, cateId, subcate, webName, webId}]，subcate 为 "true" 时该分类有子分类；</li>
 * <li>subcate（web、cateid）：list 为 [{cateName, cateId, webName, webId}]；</li>
 * <li>list（web、cateid）：list 为专辑 [{bookName, bookId, webName, webId}]；</li>
 * <li>chapter（web、bookid）、album（web、albumid）、author（web、authorid）、search（web、kw，在歌名和歌手里找）：
 * list 为歌曲 [{songName, songId, authorName, authorId, albumName, albumId, lrcId, songSize, webName, webId, requrl}]；</li>
 * <li>list 与歌曲列表每页 {@value #PAGE_SIZE} 条，页码取 pageid 或 page（都从 1 起，缺省为第 1 页），
 * 带 pageInfo {nowPage, totalPage}，多于一页时 pager 为 [{pageName, pageId}]；</li>
 * <li>play（web、songid）：data 为歌曲的各字段加 songLink，songLink 指向本处理器的 method=audio；</li>
 * <li>lrc（web、lrcid）：data 为 {lrc}；</li>
 * <li>audio（songid）：一段一秒钟的 WAV（8 kHz、8 位、单声道的静音）。</li>
 * </ul>
 */
public class MusicHandler implements Handler {
    public static final String HOST = "api.service.example";
    public static final String C = "Music2";

    /** 站点、分类、专辑或歌曲不存在 */
    public static final int ERRNO_NOT_FOUND = 5;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    public static final int PAGE_SIZE = 3;

    private static List<Object> webs;

    @Override
    public String handle(Request r) throws Exception {
        load();
        String method = r.param("method");
        switch (method) {
            case "web": return web();
            case "cate": return category(r);
            case "subcate": return subcategory(r);
            case "list": return list(r);
            case "chapter": return songs(r, album(r, r.require("bookid", "专辑id不能为空。")).get("songs"));
            case "album": return songs(r, album(r, r.require("albumid", "专辑id不能为空。")).get("songs"));
            case "author": return author(r);
            case "search": return search(r);
            case "play": return play(r);
            case "lrc": return lyrics(r);
            case "audio": return Wav.SILENCE;
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    private String web() {
        Json.Arr list = new Json.Arr();
        for (Object o : webs) {
            Map<?, ?> w = (Map<?, ?>) o;
            list.add(new Json.Obj().put("webName", w.get("webName")).put("webId", w.get("webId")));
        }
        return Reply.ok("获取成功。").put("list", list).toString();
    }

    private String category(Request r) {
        Map<?, ?> web = web(r);
        Json.Arr list = new Json.Arr();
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

    private String list(Request r) {
        Map<?, ?> web = web(r);
        Map<?, ?> category = category(web, r.require("cateid", "分类id不能为空。"), true);
        List<?> ids = (List<?>) category.get("albums");
        Json.Arr list = new Json.Arr();
        for (Object id : Pages.page(r, ids, PAGE_SIZE)) {
            Map<?, ?> a = album(web, (String) id);
            list.add(new Json.Obj().put("bookName", a.get("albumName")).put("bookId", a.get("albumId"))
                    .put("webName", web.get("webName")).put("webId", web.get("webId")));
        }
        return Pages.paged(r, list, ids.size(), PAGE_SIZE);
    }

    private String author(Request r) {
        Map<?, ?> web = web(r);
        String authorId = r.require("authorid", "歌手id不能为空。");
        List<Object> found = new ArrayList<Object>();
        for (Object s : allSongs(web)) {
            if (authorId.equals(((Map<?, ?>) s).get("authorId"))) found.add(s);
        }
        return songs(r, found);
    }

    private String search(Request r) {
        Map<?, ?> web = web(r);
        String kw = r.require("kw", "搜索关键词不能为空。");
        List<Object> found = new ArrayList<Object>();
        for (Object s : allSongs(web)) {
            Map<?, ?> m = (Map<?, ?>) s;
            if (((String) m.get("songName")).contains(kw) || ((String) m.get("authorName")).contains(kw)) found.add(s);
        }
        return songs(r, found);
    }

    private String play(Request r) {
        Map<?, ?> web = web(r);
        String songId = r.require("songid", "歌曲id不能为空。");
        for (Object s : allSongs(web)) {
            if (songId.equals(((Map<?, ?>) s).get("songId"))) {
                Json.Obj data = songItem(web, (Map<?, ?>) s).put("songLink",
                        "http://" + HOST + "/?c=" + C + "&method=audio&songid=" + songId);
                return Reply.ok("获取成功。").put("data", data).toString();
            }
        }
        throw new Failure(ERRNO_NOT_FOUND, "歌曲不存在。");
    }

    private String lyrics(Request r) {
        Map<?, ?> web = web(r);
        String lrcId = r.require("lrcid", "歌词id不能为空。");
        for (Object s : allSongs(web)) {
            Map<?, ?> m = (Map<?, ?>) s;
            if (lrcId.equals("lrc" + m.get("songId"))) {
                return Reply.ok("获取成功。").put("data", new Json.Obj().put("lrc", m.get("lrc"))).toString();
            }
        }
        throw new Failure(ERRNO_NOT_FOUND, "歌词不存在。");
    }

    /*********************** 内部 ***********************/

    /** 一页歌曲及分页 */
    private static String songs(Request r, Object all) {
        List<?> songs = (List<?>) all;
        Json.Arr list = new Json.Arr();
        Map<?, ?> web = web(r);
        for (Object s : Pages.page(r, songs, PAGE_SIZE)) list.add(songItem(web, (Map<?, ?>) s));
        return Pages.paged(r, list, songs.size(), PAGE_SIZE);
    }

    private static Json.Obj songItem(Map<?, ?> web, Map<?, ?> s) {
        return new Json.Obj().put("songName", s.get("songName")).put("songId", s.get("songId"))
                .put("authorName", s.get("authorName")).put("authorId", s.get("authorId"))
                .put("albumName", s.get("albumName")).put("albumId", s.get("albumId"))
                .put("lrcId", "lrc" + s.get("songId")).put("songSize", s.get("songSize"))
                .put("webName", web.get("webName")).put("webId", web.get("webId"))
                .put("requrl", "http://music.example/" + web.get("webId") + "/song/" + s.get("songId"));
    }

    private static Json.Obj categoryItem(Map<?, ?> web, Map<?, ?> c) {
        return new Json.Obj().put("cateName", c.get("cateName")).put("cateId", c.get("cateId"))
                .put("webName", web.get("webName")).put("webId", web.get("webId"));
    }

    private static Map<?, ?> web(Request r) {
        Map<?, ?> web = web(r.require("web", "站点id不能为空。"));
        if (web == null) throw new Failure(ERRNO_NOT_FOUND, "站点不存在。");
        return web;
    }

    /** id 所指的站点，没有时为 null */
    private static Map<?, ?> web(String id) {
        for (Object o : webs) {
            if (id.equals(((Map<?, ?>) o).get("webId"))) return (Map<?, ?>) o;
        }
        return null;
    }

    /** 站点的名称，如 web 所列；没有这个站点时为 id 本身 */
    static String webName(String id) throws Exception {
        load();
        Map<?, ?> web = web(id);
        return web == null ? id : String.valueOf(web.get("webName"));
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

    private static Map<?, ?> album(Request r, String id) {
        return album(web(r), id);
    }

    private static Map<?, ?> album(Map<?, ?> web, String id) {
        for (Object o : (List<?>) web.get("albums")) {
            if (id.equals(((Map<?, ?>) o).get("albumId"))) return (Map<?, ?>) o;
        }
        throw new Failure(ERRNO_NOT_FOUND, "专辑不存在。");
    }

    /** 站点的全部歌曲（load 时已给每首歌补上所属专辑） */
    private static List<Object> allSongs(Map<?, ?> web) {
        List<Object> all = new ArrayList<Object>();
        for (Object a : (List<?>) web.get("albums")) all.addAll((List<?>) ((Map<?, ?>) a).get("songs"));
        return all;
    }

    @SuppressWarnings("unchecked")
    private static synchronized void load() throws Exception {
        if (webs != null) return;
        List<Object> all = (List<Object>) ((Map<?, ?>) Json.load("stubs/data/music.json")).get("webs");
        for (Object w : all) {
            for (Object a : (List<?>) ((Map<?, ?>) w).get("albums")) {
                Map<String, Object> album = (Map<String, Object>) a;
                for (Object s : (List<?>) album.get("songs")) {
                    ((Map<String, Object>) s).put("albumId", album.get("albumId"));
                    ((Map<String, Object>) s).put("albumName", album.get("albumName"));
                }
            }
        }
        webs = all;
    }
}
