// 桩服务器的一部分：代替应用的广告服务 http://service.example/（c=Ads）。
package com.galdevia.stub;

import java.util.List;
import java.util.Map;

/**
 * c=Ads：module/Advertisement 的 list、text。广告来自 stubs/data/ads.json，不需要登录。
 * <ul>
 * <li>list：list 为全部广告，每条带 id、sort、type、title、seller、qq、url、daylimit、startdate、enddate、bgmusic、text；</li>
 * <li>text（adsid）：data 为该广告（应用在显示广告对话框时发出，不读结果）；没有该广告时报错。</li>
 * </ul>
 */
public class AdsHandler implements Handler {
    public static final String HOST = "service.example";
    public static final String C = "Ads";

    /** 广告不存在 */
    public static final int ERRNO_NOT_FOUND = 5;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    private static List<?> ads;

    @Override
    public String handle(Request r) throws Exception {
        load();
        String method = r.param("method");
        switch (method) {
            case "list": return Reply.ok("获取成功。").put("list", ads).toString();
            case "text": return text(r);
            default: throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }

    private String text(Request r) {
        String id = r.param("adsid");
        for (Object o : ads) {
            if (id.equals(((Map<?, ?>) o).get("id"))) return Reply.ok("获取成功。").put("data", o).toString();
        }
        throw new Failure(ERRNO_NOT_FOUND, "广告不存在。");
    }

    private static synchronized void load() throws Exception {
        if (ads != null) return;
        ads = (List<?>) Json.load("stubs/data/ads.json");
    }
}
