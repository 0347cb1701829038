// 桩服务器的一部分：代替应用的百科服务 http://api.example/（c=BDBaike）。
package com.galdevia.stub;

import java.util.List;
import java.util.Map;

/**
 * c=BDBaike：module/Baike 的 go、search。词条来自 stubs/data/baike.json，不需要登录。
 * <ul>
 * <li>go（kw 或 itemid）：kw 找词语相同的第一个词条，itemid 找该 id 的词条；
 * list 为该词条各段 [{name, text}]，polysemant 为同一词语的其他义项 [{itemName, itemId}]；找不到时 list 为空；</li>
 * <li>search（kw）：词条名或摘要含 kw 的词条 [{itemId, itemName, summary, date}]。</li>
 * </ul>
 */
public class BaikeHandler implements Handler {
    public static final String HOST = "api.example";
    public static final String C = "BDBaike";

    /** 缺少参数 */
    public static final int ERRNO_PARAM = 2;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    private static List<?> entries;

    @Override
    public String handle(Request r) throws Exception {
        load();
        String method = r.param("method");
        switch (method) {
            case "go": return go(r);
            case "search": return search(r);
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    private String go(Request r) {
        String kw = r.param("kw");
        String itemId = r.param("itemid");
        if (kw.isEmpty() && itemId.isEmpty()) throw new Failure(ERRNO_PARAM, "搜索关键词不能为空");
        Map<?, ?> entry = null;
        for (Object o : entries) {
            Map<?, ?> e = (Map<?, ?>) o;
            if (itemId.isEmpty() ? kw.equals(e.get("word")) : itemId.equals(e.get("itemId"))) {
                entry = e;
                break;
            }
        }
        Json.Arr list = new Json.Arr();
        Json.Arr polysemant = new Json.Arr();
        if (entry != null) {
            for (Object s : (List<?>) entry.get("sections")) {
                Map<?, ?> m = (Map<?, ?>) s;
                list.add(new Json.Obj().put("name", m.get("name")).put("text", m.get("text")));
            }
            for (Object o : entries) {
                Map<?, ?> e = (Map<?, ?>) o;
                if (e != entry && e.get("word").equals(entry.get("word"))) {
                    polysemant.add(new Json.Obj().put("itemName", e.get("itemName")).put("itemId", e.get("itemId")));
                }
            }
        }
        return Reply.ok("查询成功。").put("list", list).put("polysemant", polysemant).toString();
    }

    private String search(Request r) {
        String kw = r.param("kw");
        if (kw.isEmpty()) throw new Failure(ERRNO_PARAM, "搜索关键词不能为空");
        Json.Arr list = new Json.Arr();
        for (Object o : entries) {
            Map<?, ?> e = (Map<?, ?>) o;
            if (((String) e.get("itemName")).contains(kw) || ((String) e.get("summary")).contains(kw)) {
                list.add(new Json.Obj().put("itemId", e.get("itemId")).put("itemName", e.get("itemName"))
                        .put("summary", e.get("summary")).put("date", e.get("date")));
            }
        }
        return Reply.ok("搜索成功。").put("list", list).toString();
    }

    private static synchronized void load() throws Exception {
        if (entries != null) return;
        entries = (List<?>) Json.load("stubs/data/baike.json");
    }
}
