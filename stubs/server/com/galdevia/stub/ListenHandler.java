// 测试用的桩：代替应用的听书服务器 http://audio.example/（c=Audio），只在测试中使用。
package com.galdevia.stub;

import java.net.URLEncoder;

/**
 * c=Audio 的最小部分：只有下载要用的 play。
 * <ul>
 * <li>play：web、fileid，应答 data:{fileId,webId,fileLink}，fileLink 指回本处理器的 file；</li>
 * <li>file：web、fileid，应答该章节的音频文件（几个字节的替身内容）。</li>
 * </ul>
 */
public class ListenHandler implements Handler {
    public static final String HOST = "audio.example";
    public static final String C = "Audio";

    /** 缺少参数 */
    public static final int ERRNO_PARAM = 2;
    /** 未知的方法 */
    public static final int ERRNO_METHOD = 404;

    @Override
    public String handle(Request r) throws Exception {
        String method = r.param("method");
        String web = r.param("web");
        String fileId = r.param("fileid");
        if (web.isEmpty()) throw new Failure(ERRNO_PARAM, "站点id为空。");
        if (fileId.isEmpty()) throw new Failure(ERRNO_PARAM, "文件id不能为空。");
        switch (method) {
            case "play":
                String link = "http://" + HOST + "/?c=" + C + "&method=file&web=" + URLEncoder.encode(web, "UTF-8")
                        + "&fileid=" + URLEncoder.encode(fileId, "UTF-8");
                return Reply.ok("获取播放地址成功。").put("data", new Json.Obj()
                        .put("fileId", fileId).put("webId", web).put("fileLink", link)).toString();
            case "file":
                return "ID3 " + web + "/" + fileId;
            default:
                throw new Failure(ERRNO_METHOD, "未知的方法：" + method);
        }
    }
}
