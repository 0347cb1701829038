// 桩服务器的一部分：代替应用的问卷服务 http://service.example/（c=Survey）。
package com.galdevia.stub;

import java.util.List;
import java.util.Map;

/**
 * c=Survey：module/Survey 的 getqid、getquestion。问卷来自 stubs/data/survey.json，不需要登录。
 * <ul>
 * <li>getqid：Survey 按 JSON 数组读取应答，应答就是各问卷 id 组成的字符串数组（没有 errno 信封）；</li>
 * <li>getquestion（qid）：该问卷的 id、title、desc、startdate、enddate 和 qinfo（[{question, type, answer}]）；没有该问卷时报错。</li>
 * </ul>
 */
public class SurveyHandler implements Handler {
    public static final String HOST = "service.example";
    public static final String C = "Survey";

    /** 问卷不存在 */
    public static final int ERRNO_NOT_FOUND = 5;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    private static List<?> surveys;

    @Override
    public String handle(Request r) throws Exception {
        load();
        String method = r.param("method");
        switch (method) {
            case "getqid": return ids();
            case "getquestion": return question(r);
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    private String ids() {
        Json.Arr ids = new Json.Arr();
        for (Object o : surveys) ids.add(((Map<?, ?>) o).get("id"));
        return ids.toString();
    }

    private String question(Request r) {
        String qid = r.param("qid");
        for (Object o : surveys) {
            Map<?, ?> s = (Map<?, ?>) o;
            if (!qid.equals(s.get("id"))) continue;
            Json.Obj reply = Reply.ok("获取成功。");
            for (Map.Entry<?, ?> e : s.entrySet()) reply.put(String.valueOf(e.getKey()), e.getValue());
            return reply.toString();
        }
        throw new Failure(ERRNO_NOT_FOUND, "问卷不存在。");
    }

    private static synchronized void load() throws Exception {
        if (surveys != null) return;
        surveys = (List<?>) Json.load("stubs/data/survey.json");
    }
}
