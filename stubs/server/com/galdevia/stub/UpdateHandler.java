// 桩服务器的一部分：代替更新服务器 http://adsec.service.example（c=Update）。
package com.galdevia.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * module/Update：c=Update&method=check&type=Android&curver=.. → 最新版本
 * {"vername":"..","vercode":"..","dlink":"..","log":"..","updatetime":"秒"}，是否更新由客户端比较 vercode 与 curver。
 * 最新版本写在 stubs/data/update.json，dlink 指向本主机的 /download/文件名，
 * 下载时原样送出 stubs/data/ 里的那个小文件（一个替身安装包）。
 */
public class UpdateHandler implements Handler {
    public static final String HOST = "adsec.service.example";
    private static final File DATA = new File("stubs/data");

    @Override
    public String handle(Request r) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> latest = (Map<String, Object>) Json.load("stubs/data/update.json");
        String file = String.valueOf(latest.get("file"));
        if (r.path.equals("/download/" + file)) {
            return new String(Files.readAllBytes(new File(DATA, file).toPath()), StandardCharsets.UTF_8);
        }
        if (!r.param("c").equals("Update") || !r.param("method").equals("check")) {
            throw new Failure(404, "未知的请求：" + r.uri);
        }
        if (!r.param("type").equals("Android")) throw new Failure(2, "只有 Android 版本。");
        return Reply.ok("").put("vername", latest.get("vername")).put("vercode", String.valueOf(latest.get("vercode")))
                .put("dlink", "http://" + HOST + "/download/" + file).put("log", latest.get("log"))
                .put("updatetime", String.valueOf(latest.get("updatetime"))).toString();
    }
}
