// 桩服务器的一部分：代替应用的各个服务器。
package com.galdevia.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表应答的分页，页码从 1 起。
 */
final class Pages {
    private Pages() {
    }

    /** 第几页：pageid 或 page，缺省或不是数字时为 1 */
    static int number(Request r) {
        return r.intParam("pageid", r.intParam("page", 1));
    }

    /** number(r) 所指的一页 */
    static <T> List<T> page(Request r, List<T> all, int size) {
        return slice(all, number(r), size);
    }

    /** 第 page 页（小于 1 时为第 1 页），超出时为空 */
    static <T> List<T> slice(List<T> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        if (from >= all.size()) return new ArrayList<T>();
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** 成功应答：list、pageInfo {nowPage, totalPage}（页码取 number(r)）与 pager */
    static String paged(Request r, Json.Arr list, int count, int size) {
        int pages = Math.max(1, (count + size - 1) / size);
        Json.Obj info = new Json.Obj().put("nowPage", String.valueOf(number(r))).put("totalPage", String.valueOf(pages));
        return Reply.ok("获取成功。").put("list", list).put("pageInfo", info).put("pager", pager(count, size)).toString();
    }

    /** [{pageName, pageId}]，每页一项；只有一页时为空数组 */
    static Json.Arr pager(int count, int size) {
        Json.Arr pager = new Json.Arr();
        int pages = (count + size - 1) / size;
        for (int i = 1; pages > 1 && i <= pages; i++) {
            pager.add(new Json.Obj().put("pageName", "第" + i + "页").put("pageId", String.valueOf(i)));
        }
        return pager;
    }
}
