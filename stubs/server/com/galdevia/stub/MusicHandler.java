// 测试用的桩：代替应用的音乐服务器 http://api.service.example/（c=Music2），只在测试中使用。
package com.galdevia.stub;

import java.net.URLEncoder;

/**
 * c=Music2 的最小部分：只有收藏、播放历史和下载要用的 play。
 * <ul>
 * <li>play：web、songid，应答 data:{songId,webId,songLink}，songLink 指回本处理器的 file；</li>
 * <li>file：web、songid，应答该歌曲的音频文件（几个字节的替身内容）。</li>
 * </ul>
 */
public class MusicHandler implements Handler {
    public static final String HOST = "api.service.example";
    public static final String C = "Music2";

    /** 缺少参数 */
    public static final int ERRNO_PARAM = 2;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    @Override
    public String handle(Request r) throws Exception {
        String method = r.param("method");
        String web = r.param("web");
        String songId = r.param("songid");
        if (web.isEmpty()) throw new Failure(ERRNO_PARAM, "站点id不能为空。");
        if (songId.isEmpty()) throw new Failure(ERRNO_PARAM, "歌曲id不能为空。");
        switch (method) {
            case "play":
                String link = "http://" + HOST + "/?c=" + C + "&method=file&web=" + URLEncoder.encode(web, "UTF-8")
                        + "&songid=" + URLEncoder.encode(songId, "UTF-8");
                return Reply.ok("获取播放地址成功。").put("data", new Json.Obj()
                        .put("songId", songId).put("webId", web).put("songLink", link)).toString();
            case "file":
                return "ID3 " + web + "/" + songId;
            default:
                throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }
}
