// 桩服务器的一部分：代替百度AI的服务器 http://baidu-ai.example/。
package com.galdevia.stub;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * module/BaiduAI：
 * <ul>
 * <li>GET /oauth/token?grant_type=client_credentials → {"access_token":"..","expires_in":2592000}；
 * grant_type 不对时 {"error":"unsupported_grant_type","error_description":".."}；</li>
 * <li>POST /chat?access_token=..，正文 {"messages":[{"role":"user","content":".."},{"role":"assistant",..},..]}，
 * 以 user 结尾 → {"result":"回复"}，回复由最后一句用户的话直接拼成；令牌不是这里发的时
 * {"error_code":110,"error_msg":".."}，正文不合格式时 {"error_code":336003,"error_msg":".."}。</li>
 * </ul>
 * 发出的令牌保存在内存里，与服务器同生命周期。
 */
public class BaiduAIHandler implements Handler {
    public static final String HOST = "baidu-ai.example";

    private static final Set<String> tokens = new HashSet<String>();

    @Override
    public String handle(Request r) {
        if (r.path.equals("/oauth/token")) return token(r);
        if (r.path.equals("/chat")) return chat(r);
        throw new Failure(404, "没有这个地址：" + r.path);
    }

    private String token(Request r) {
        // Only grant_type is checked here; Baidu's token endpoint also requires a valid client_id
        // and client_secret.
        if (!r.param("grant_type").equals("client_credentials")) {
            return new Json.Obj().put("error", "unsupported_grant_type")
                    .put("error_description", "grant_type 必须是 client_credentials").toString();
        }
        String token = UUID.randomUUID().toString();
        synchronized (tokens) {
            tokens.add(token);
        }
        return new Json.Obj().put("access_token", token).put("expires_in", 2592000).toString();
    }

    private String chat(Request r) {
        synchronized (tokens) {
            // Tokens issued here never expire; Baidu's stop working after expires_in seconds.
            if (!tokens.contains(r.param("access_token"))) return error(110, "Access token invalid or no longer valid");
        }
        String last = null;
        try {
            last = ZhipuAIHandler.lastUserText(((Map<?, ?>) Json.parse(r.bodyText())).get("messages"), "content", "assistant");
        } catch (RuntimeException e) {
            // 不是 JSON 对象
        }
        if (last == null) return error(336003, "messages 格式错误");
        return new Json.Obj().put("result", ZhipuAIHandler.reply(last)).toString();
    }

    private static String error(int code, String message) {
        return new Json.Obj().put("error_code", code).put("error_msg", message).toString();
    }
}
