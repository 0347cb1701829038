// 桩服务器的一部分：代替应用的各个服务器。
package com.galdevia.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 桩服务器收到的一个请求。
 * <p>参数来源（按顺序收集，同名参数都保留）：</p>
 * <ul>
 * <li>地址中的查询串：Module2.fixParams 以 URLEncoder(utf-8) 编码的 "?c=..&method=..&m=API&client=adsec&deviceid=..&uid=..&username=..&password=.."，
 * 各模块再追加自己的参数（fixParams 已发过的 username、password 常会再发一次）；</li>
 * <li>POST 正文：NetworkConnection2.doPost 原样写出的 "参数串"，它通常以 "?" 开头（Module2.send(params, body) 的 body 就是 fixParams()+模块参数），
 * 按 application/x-www-form-urlencoded、UTF-8 解码；正文不像表单（如以 { 或 [ 开头）时不解析，见 bodyText()；</li>
 * <li>文件上传：NetworkConnection2.doFile 发的 multipart/form-data，只有一个名为 "file" 的部分，
 * 参数全在地址的查询串里；文件见 fileName、fileBytes。</li>
 * </ul>
 */
public class Request {
    /** HTTP 方法：GET 或 POST */
    public final String httpMethod;
    /** 完整地址（经代理时含主机名），原样未解码 */
    public final String uri;
    /** 小写主机名，不含端口 */
    public final String host;
    /** 路径，如 "/" 或 "/gemini.php" */
    public final String path;
    public final Headers headers;
    /** 原始正文 */
    public final byte[] body;
    /** 依次收集的参数，每项为 {名, 值} */
    public final List<String[]> params = new ArrayList<String[]>();
    /** multipart 中带 filename 的部分：字段名、文件名、内容；没有时为 null */
    public String fileField;
    public String fileName;
    public byte[] fileBytes;
    /** 应答体的字符集，处理器可以改（如 gbk 书站的网页） */
    public String replyCharset = "utf-8";

    Request(HttpExchange exchange) throws IOException {
        httpMethod = exchange.getRequestMethod();
        headers = exchange.getRequestHeaders();
        URI u = exchange.getRequestURI();
        uri = u.toString();
        String h = u.getHost();
        if (h == null) {
            // 直接访问（未经代理）时用 Host 头
            h = headers.getFirst("Host");
            if (h == null) h = "";
            int colon = h.lastIndexOf(':');
            if (colon > 0 && h.indexOf(']') < colon) h = h.substring(0, colon);
        }
        host = h.toLowerCase(Locale.ROOT);
        path = u.getPath() == null || u.getPath().isEmpty() ? "/" : u.getPath();
        parseForm(u.getRawQuery());
        body = readAll(exchange.getRequestBody());
        String type = headers.getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(type);
        } else if (body.length > 0) {
            String text = bodyText().trim();
            if (text.startsWith("?")) text = text.substring(1);
            if (!text.startsWith("{") && !text.startsWith("[")) parseForm(text);
        }
    }

    /** 正文按 UTF-8 解出的文本 */
    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** 参数值：同名参数取最后一个非空的值；没有时返回 "" */
    public String param(String name) {
        String result = "";
        for (String[] p : params) {
            if (p[0].equals(name) && !p[1].isEmpty()) result = p[1];
        }
        return result;
    }

    /** 同名参数的全部值，按出现顺序 */
    public List<String> all(String name) {
        List<String> result = new ArrayList<String>();
        for (String[] p : params) {
            if (p[0].equals(name)) result.add(p[1]);
        }
        return Collections.unmodifiableList(result);
    }

    /** 参数是否出现过（值可为空） */
    public boolean has(String name) {
        for (String[] p : params) {
            if (p[0].equals(name)) return true;
        }
        return false;
    }

    /** 必需的参数：为空时以 errno 2 报 message */
    public String require(String name, String message) {
        String value = param(name);
        if (value.isEmpty()) throw new Failure(2, message);
        return value;
    }

    /** 整数参数；为空或不是整数时返回 def */
    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(param(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public String toString() {
        return httpMethod + " " + uri + (body.length > 0 && fileBytes == null ? " body=" + bodyText() : "")
                + (fileBytes != null ? " file=" + fileName + "(" + fileBytes.length + " bytes)" : "");
    }

    /*********************** 解析 ***********************/

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(new String[]{decode(name), decode(value)});
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // 未编码的 % 等：保留原文
            return s;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("(?:^|;)\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private void parseMultipart(String type) {
        Matcher m = BOUNDARY.matcher(type);
        if (!m.find()) return;
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfcrlf = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" 紧跟分隔符表示结束
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') break;
            if (partStart + 1 < body.length && body[partStart] == '\r' && body[partStart + 1] == '\n') partStart += 2;
            int headEnd = indexOf(body, crlfcrlf, partStart);
            if (headEnd < 0) break;
            int next = indexOf(body, delimiter, headEnd + 4);
            if (next < 0) next = body.length;
            int contentEnd = next;
            // 去掉分隔符前的 \r\n
            if (contentEnd - 2 >= headEnd + 4 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') contentEnd -= 2;
            String head = new String(body, partStart, headEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = new byte[Math.max(0, contentEnd - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String disposition = "";
            for (String line : head.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
                    disposition = line.substring(colon + 1).trim();
                }
            }
            Matcher nm = NAME.matcher(disposition);
            String name = nm.find() ? nm.group(1) : "";
            Matcher fm = FILENAME.matcher(disposition);
            if (fm.find()) {
                fileField = name;
                fileName = fm.group(1);
                fileBytes = content;
            } else {
                params.add(new String[]{name, new String(content, StandardCharsets.UTF_8)});
            }
            start = next < body.length ? next : -1;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
