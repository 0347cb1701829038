// 桩服务器的一部分：代替智谱AI的转发服务器 http://chat-relay.example:5000/chat。
package com.galdevia.stub;

import java.util.List;
import java.util.Map;

/**
 * module/ZhipuAI：POST 正文是 JSON 数组 [{"role":"user","content":".."},{"role":"system","content":".."},..]，
 * 以 user 结尾。应答 {"data":"回复"}，回复由最后一句用户的话直接拼成（模型服务在这里没有）。
 * 正文不是这样的数组时回 {"errno":400,"errmsg":".."}（没有 data，ZhipuAI 当作没有回复）。
 */
public class ZhipuAIHandler implements Handler {
    public static final String HOST = "chat-relay.example";

    @Override
    public String handle(Request r) {
        if (!r.path.equals("/chat")) throw new Failure(404, "没有这个地址：" + r.path);
        Object turns;
        try {
            turns = Json.parse(r.bodyText());
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "会话不是 JSON。");
        }
        String last = lastUserText(turns, "content", "system");
        if (last == null) throw new Failure(400, "会话格式错误。");
        return new Json.Obj().put("data", reply(last)).toString();
    }

    /**
     * 会话列表的最后一句用户的话：turns 须是非空数组，每项 role 为 "user" 或 modelRole，
     * textKey 取到的内容非空，最后一项是 user；不合要求时返回 null。
     */
    static String lastUserText(Object turns, String textKey, String modelRole) {
        if (!(turns instanceof List) || ((List<?>) turns).isEmpty()) return null;
        String text = null, role = null;
        for (Object o : (List<?>) turns) {
            if (!(o instanceof Map)) return null;
            Map<?, ?> turn = (Map<?, ?>) o;
            role = String.valueOf(turn.get("role"));
            Object t = turn.get(textKey);
            if (!role.equals("user") && !role.equals(modelRole)) return null;
            if (!(t instanceof String) || ((String) t).isEmpty()) return null;
            text = (String) t;
        }
        return role.equals("user") ? text : null;
    }

    /** 替身模型的回复 */
    static String reply(String last) {
        return "收到：" + last;
    }
}
