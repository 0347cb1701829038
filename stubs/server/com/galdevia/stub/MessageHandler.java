// 桩服务器的一部分：代替站内信服务器 http://service.example/（c=message）。
package com.galdevia.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * c=message：module/Message 的 msg_check、msg_add、msg_list、msg_view、msg_del，在 UserHandler 的帐号之间收发。
 * 都要登录（UserHandler.check）。短讯保存在内存里，与服务器同生命周期。
 * <ul>
 * <li>msg_check → "new"："true" 表示有发给本人而未读的短讯；</li>
 * <li>msg_add：touid 或 tousername 指定收信人，message 必填，subject 可选；</li>
 * <li>msg_list：page（空时为1）→ list 每项是一个会话（对方 touid、tousername，条数 pmnum，最后一条的 subject、message、dateline），
 * 最近的在前，pageInfo {nowPage, totalPage}；</li>
 * <li>msg_view：touid，page（空时为1，第1页是最近的）→ list 每项 pmid、subject、message、msgfromid、msgfrom、msgtoid、dateline，
 * 页内按时间先后；对方发来的随之标为已读；</li>
 * <li>msg_del：touid → 删除本人这边与对方的整个会话。</li>
 * </ul>
 */
public class MessageHandler implements Handler {
    public static final String HOST = "service.example";
    public static final String C = "message";
    /** 每页的会话数或短讯数 */
    private static final int PAGE_SIZE = 10;

    private static class Pm {
        int pmid;
        UserHandler.Account from, to;
        String subject, message, dateline;
        boolean read, deletedByFrom, deletedByTo;

        boolean visibleTo(UserHandler.Account a) {
            return (from == a && !deletedByFrom) || (to == a && !deletedByTo);
        }

        UserHandler.Account other(UserHandler.Account a) {
            return from == a ? to : from;
        }
    }

    private static final List<Pm> messages = new ArrayList<Pm>();

    @Override
    public String handle(Request r) {
        UserHandler.Account me = UserHandler.check(r);
        String method = r.param("method");
        synchronized (messages) {
            switch (method) {
                case "msg_check": return check(me);
                case "msg_add": return add(r, me);
                case "msg_list": return list(r, me);
                case "msg_view": return view(r, me);
                case "msg_del": return delete(r, me);
                default: throw new Failure(UserHandler.ERRNO_METHOD, "未知的方法：" + method);
            }
        }
    }

    private String check(UserHandler.Account me) {
        boolean unread = false;
        for (Pm pm : messages) {
            if (pm.to == me && !pm.read && !pm.deletedByTo) unread = true;
        }
        return Reply.ok("").put("new", String.valueOf(unread)).toString();
    }

    private String add(Request r, UserHandler.Account me) {
        UserHandler.Account to = recipient(r);
        String message = r.param("message");
        if (message.isEmpty()) throw new Failure(UserHandler.ERRNO_PARAM, "短讯内容不能为空。");
        if (to == me) throw new Failure(UserHandler.ERRNO_PARAM, "不能给自己发短讯。");
        Pm pm = new Pm();
        pm.pmid = messages.size() + 1;
        pm.from = me;
        pm.to = to;
        pm.subject = r.param("subject");
        pm.message = message;
        pm.dateline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        messages.add(pm);
        return Reply.ok("发送成功。").toString();
    }

    private String list(Request r, UserHandler.Account me) {
        // 每个对方只取最后一条，最近的会话在前
        Map<UserHandler.Account, Pm> last = new LinkedHashMap<UserHandler.Account, Pm>();
        Map<UserHandler.Account, Integer> count = new LinkedHashMap<UserHandler.Account, Integer>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Pm pm = messages.get(i);
            if (!pm.visibleTo(me)) continue;
            UserHandler.Account other = pm.other(me);
            if (!last.containsKey(other)) last.put(other, pm);
            count.put(other, count.containsKey(other) ? count.get(other) + 1 : 1);
        }
        List<Pm> rows = new ArrayList<Pm>(last.values());
        int[] page = page(r, rows.size());
        Json.Arr list = new Json.Arr();
        for (Pm pm : rows.subList(page[2], page[3])) {
            UserHandler.Account other = pm.other(me);
            list.add(new Json.Obj().put("touid", other.uid).put("tousername", other.username)
                    .put("pmnum", String.valueOf(count.get(other))).put("subject", pm.subject)
                    .put("message", pm.message).put("dateline", pm.dateline));
        }
        return paged(list, page);
    }

    private String view(Request r, UserHandler.Account me) {
        UserHandler.Account other = byUid(r);
        List<Pm> rows = new ArrayList<Pm>();
        for (Pm pm : messages) {
            if (pm.visibleTo(me) && pm.other(me) == other) rows.add(pm);
        }
        int[] page = page(r, rows.size());
        // 第1页是最近的一页：从末尾往前数
        List<Pm> shown = rows.subList(rows.size() - page[3], rows.size() - page[2]);
        Json.Arr list = new Json.Arr();
        for (Pm pm : shown) {
            if (pm.to == me) pm.read = true;
            list.add(new Json.Obj().put("pmid", String.valueOf(pm.pmid)).put("subject", pm.subject)
                    .put("message", pm.message).put("msgfromid", pm.from.uid).put("msgfrom", pm.from.username)
                    .put("msgtoid", pm.to.uid).put("dateline", pm.dateline));
        }
        return paged(list, page);
    }

    private String delete(Request r, UserHandler.Account me) {
        UserHandler.Account other = byUid(r);
        for (Pm pm : messages) {
            if (pm.from == me && pm.to == other) pm.deletedByFrom = true;
            if (pm.to == me && pm.from == other) pm.deletedByTo = true;
        }
        return Reply.ok("删除成功。").toString();
    }

    /*********************** 内部 ***********************/

    /** 收信人：有 touid 按 id 找，否则按 tousername 找 */
    private static UserHandler.Account recipient(Request r) {
        if (!r.param("touid").isEmpty()) return byUid(r);
        String name = r.param("tousername");
        if (name.isEmpty()) throw new Failure(UserHandler.ERRNO_PARAM, "用户id和用户名至少提供一个。");
        UserHandler.Account a = UserHandler.find(name);
        if (a == null) throw new Failure(UserHandler.ERRNO_NO_USER, "收信人不存在。");
        return a;
    }

    private static UserHandler.Account byUid(Request r) {
        String uid = r.param("touid");
        if (uid.isEmpty()) throw new Failure(UserHandler.ERRNO_PARAM, "用户id不能为空。");
        UserHandler.Account a = UserHandler.findByUid(uid);
        if (a == null) throw new Failure(UserHandler.ERRNO_NO_USER, "用户不存在。");
        return a;
    }

    /** {当前页, 总页数, 起, 止}；页码超出时取最后一页 */
    private static int[] page(Request r, int total) {
        int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int now = Math.min(Math.max(1, r.intParam("page", 1)), pages);
        int from = (now - 1) * PAGE_SIZE;
        return new int[]{now, pages, Math.min(from, total), Math.min(from + PAGE_SIZE, total)};
    }

    private static String paged(Json.Arr list, int[] page) {
        return Reply.ok("").put("list", list).put("pageInfo", new Json.Obj()
                .put("nowPage", String.valueOf(page[0])).put("totalPage", String.valueOf(page[1]))).toString();
    }
}
