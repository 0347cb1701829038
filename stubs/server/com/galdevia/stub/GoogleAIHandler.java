// 桩服务器的一部分：代替 Google 模型的网关 http://gateway.example/gemini.php。
package com.galdevia.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * module/GoogleAI：POST 表单字段 data 是 JSON {"contents":[{"role":"user","parts":[{"text":".."}]},{"role":"model",..},..]}，
 * 以 user 结尾。应答 {"candidates":[{"content":{"role":"model","parts":[{"text":"回复"}]}}]}，
 * 回复由最后一句用户的话直接拼成；请求不合格式时回 {"error":{"code":400,"message":"..","status":"INVALID_ARGUMENT"}}。
 */
public class GoogleAIHandler implements Handler {
    public static final String HOST = "gateway.example";

    @Override
    public String handle(Request r) {
        if (!r.path.equals("/gemini.php")) throw new Failure(404, "没有这个地址：" + r.path);
        String last = null;
        try {
            Object contents = ((Map<?, ?>) Json.parse(r.param("data"))).get("contents");
            // 把 parts[0].text 摊成 text，交给与 ZhipuAIHandler 相同的检查
            List<Object> turns = new ArrayList<Object>();
            for (Object o : (List<?>) contents) {
                Map<String, Object> turn = new HashMap<String, Object>();
                turn.put("role", ((Map<?, ?>) o).get("role"));
                // Only parts[0].text of each turn is read; any further parts, which the Gemini
                // contents format allows in one turn, are ignored in this stub.
                turn.put("text", ((Map<?, ?>) ((List<?>) ((Map<?, ?>) o).get("parts")).get(0)).get("text"));
                turns.add(turn);
            }
            last = ZhipuAIHandler.lastUserText(turns, "text", "model");
        } catch (RuntimeException e) {
            // 不是 JSON，或缺少某一层
        }
        if (last == null) {
            return new Json.Obj().put("error", new Json.Obj().put("code", 400)
                    .put("message", "Invalid JSON payload received.").put("status", "INVALID_ARGUMENT")).toString();
        }
        Json.Obj content = new Json.Obj().put("role", "model")
                .put("parts", new Json.Arr().add(new Json.Obj().put("text", ZhipuAIHandler.reply(last))));
        return new Json.Obj().put("candidates", new Json.Arr().add(new Json.Obj().put("content", content))).toString();
    }
}
