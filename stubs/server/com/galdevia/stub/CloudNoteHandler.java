// 桩服务器的一部分：代替应用的云笔记服务器 http://api.example/（c=CloudNotes）。
package com.galdevia.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * c=CloudNotes：module/CloudNote 的 all_list、note_add、note_edit、delete、moving。
 * 每个用户的笔记保存在内存里（按 uid），与服务器同生命周期；请求都先用 UserHandler.check 校验登录。
 * <ul>
 * <li>all_list：kw 为空时列出全部，否则列出内容含 kw 的笔记（不计大小写），新的在前；
 * 应答 fileList:[{id,uid,content,dir_id,create_time,update_time}]，时间为秒；</li>
 * <li>note_add：content；note_edit：id、content；</li>
 * <li>delete：json=[{"isDir":0,"id":N},..]，删除其中 isDir 为 0 的笔记；</li>
 * <li>moving：把旧版的记事（stubs/data/cloudnote_old.json）迁入该用户的笔记，每个用户只迁一次。</li>
 * </ul>
 */
public class CloudNoteHandler implements Handler {
    public static final String HOST = "api.example";
    public static final String C = "CloudNotes";

    /** 缺少参数 */
    public static final int ERRNO_PARAM = 2;
    /** 笔记不存在 */
    public static final int ERRNO_NO_NOTE = 5;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    /** 一条笔记；时间为秒 */
    private static class Note {
        long id;
        String uid;
        String content;
        long createTime;
        long updateTime;
    }

    private static final Map<String, List<Note>> notes = new HashMap<String, List<Note>>();
    /** 已迁移过旧数据的用户 */
    private static final Set<String> moved = new HashSet<String>();
    private static long nextId = 1;

    @Override
    public String handle(Request r) throws Exception {
        UserHandler.Account a = UserHandler.check(r);
        String method = r.param("method");
        synchronized (notes) {
            List<Note> list = notes.get(a.uid);
            if (list == null) {
                list = new ArrayList<Note>();
                notes.put(a.uid, list);
            }
            switch (method) {
                case "all_list": return list(r, list);
                case "note_add": return add(a, r.require("content", "内容不能为空。"), now(), list);
                case "note_edit": return edit(r, list);
                case "delete": return delete(r, list);
                case "moving": return move(a, list);
                default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
            }
        }
    }

    private String list(Request r, List<Note> list) {
        String kw = r.param("kw").toLowerCase(Locale.ROOT);
        Json.Arr arr = new Json.Arr();
        for (int i = list.size() - 1; i >= 0; i--) {
            Note n = list.get(i);
            if (!kw.isEmpty() && !n.content.toLowerCase(Locale.ROOT).contains(kw)) continue;
            arr.add(new Json.Obj().put("id", String.valueOf(n.id))
                    .put("uid", n.uid)
                    .put("content", n.content)
                    .put("dir_id", "0")
                    .put("create_time", String.valueOf(n.createTime))
                    .put("update_time", String.valueOf(n.updateTime)));
        }
        return Reply.ok("获取成功。").put("fileList", arr).toString();
    }

    private String add(UserHandler.Account a, String content, long time, List<Note> list) {
        Note n = new Note();
        n.id = nextId++;
        n.uid = a.uid;
        n.content = content;
        n.createTime = time;
        n.updateTime = now();
        list.add(n);
        return Reply.ok("添加成功。").put("id", String.valueOf(n.id)).toString();
    }

    private String edit(Request r, List<Note> list) {
        Note n = find(list, r.require("id", "记事id不能为空。"));
        n.content = r.require("content", "内容不能为空。");
        n.updateTime = now();
        return Reply.ok("修改成功。").toString();
    }

    private String delete(Request r, List<Note> list) {
        Object json;
        try {
            json = Json.parse(r.require("json", "json不能为空。"));
        } catch (IllegalArgumentException e) {
            throw new Failure(ERRNO_PARAM, "json格式错误。");
        }
        if (!(json instanceof List)) throw new Failure(ERRNO_PARAM, "json格式错误。");
        List<Note> found = new ArrayList<Note>();
        for (Object o : (List<?>) json) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> item = (Map<?, ?>) o;
            if (!"0".equals(String.valueOf(item.get("isDir")))) continue;
            found.add(find(list, String.valueOf(item.get("id"))));
        }
        list.removeAll(found);
        return Reply.ok("删除成功。").toString();
    }

    private String move(UserHandler.Account a, List<Note> list) throws Exception {
        if (!moved.add(a.uid)) return Reply.ok("没有需要迁移的数据。").toString();
        for (Object o : (List<?>) Json.load("stubs/data/cloudnote_old.json")) {
            Map<?, ?> old = (Map<?, ?>) o;
            add(a, (String) old.get("content"), ((Number) old.get("create_time")).longValue(), list);
        }
        return Reply.ok("迁移成功。").toString();
    }

    private static Note find(List<Note> list, String id) {
        for (Note n : list) {
            if (String.valueOf(n.id).equals(id)) return n;
        }
        throw new Failure(ERRNO_NO_NOTE, "记事不存在。");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
