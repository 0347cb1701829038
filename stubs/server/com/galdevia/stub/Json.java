// 桩服务器的一部分：代替应用的各个服务器。
package com.galdevia.stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 够桩服务器用的最小 JSON 写出与读入（服务端没有 org.json）。
 * 写出时非 ASCII 字符一律写成 \\uXXXX，这样不论客户端按哪种默认字符集读应答，中文都不会乱。
 * 读入得到 Map（LinkedHashMap）、List、String、Long、Double、Boolean 或 null。
 */
public final class Json {
    private Json() {
    }

    /** JSON 对象，按放入顺序写出 */
    public static class Obj {
        public final Map<String, Object> map = new LinkedHashMap<String, Object>();

        public Obj put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        @Override
        public String toString() {
            return write(map);
        }
    }

    /** JSON 数组 */
    public static class Arr {
        public final List<Object> list = new ArrayList<Object>();

        public Arr add(Object value) {
            list.add(value);
            return this;
        }

        @Override
        public String toString() {
            return write(list);
        }
    }

    /*********************** 写出 ***********************/

    public static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Obj) {
            write(sb, ((Obj) value).map);
        } else if (value instanceof Arr) {
            write(sb, ((Arr) value).list);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object o : (Collection<?>) value) {
                if (!first) sb.append(',');
                first = false;
                write(sb, o);
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value.toString());
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /*********************** 读入 ***********************/

    /** 读入 UTF-8 的数据文件，路径相对于工作目录，如 "stubs/data/news.json" */
    public static Object load(String path) throws IOException {
        return parse(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    /** 解析 JSON 文本；格式错误时抛出 IllegalArgumentException */
    public static Object parse(String text) {
        Reader r = new Reader(text);
        r.skip();
        Object v = r.value();
        r.skip();
        if (r.pos != text.length()) throw r.error();
        return v;
    }

    private static class Reader {
        final String s;
        int pos = 0;

        Reader(String s) {
            this.s = s;
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("JSON 格式错误，位置 " + pos);
        }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char peek() {
            if (pos >= s.length()) throw error();
            return s.charAt(pos);
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                pos++;
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                skip();
                if (peek() == '}') { pos++; return map; }
                while (true) {
                    skip();
                    if (peek() != '"') throw error();
                    String key = string();
                    skip();
                    if (peek() != ':') throw error();
                    pos++;
                    skip();
                    map.put(key, value());
                    skip();
                    char d = peek();
                    pos++;
                    if (d == '}') return map;
                    if (d != ',') throw error();
                }
            }
            if (c == '[') {
                pos++;
                List<Object> list = new ArrayList<Object>();
                skip();
                if (peek() == ']') { pos++; return list; }
                while (true) {
                    skip();
                    list.add(value());
                    skip();
                    char d = peek();
                    pos++;
                    if (d == ']') return list;
                    if (d != ',') throw error();
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            String num = s.substring(start, pos);
            if (num.isEmpty()) throw error();
            try {
                if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) {
                    return Long.valueOf(num);
                }
                return Double.valueOf(num);
            } catch (NumberFormatException e) {
                throw error();
            }
        }

        String string() {
            pos++; // 开头的引号
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == '"') return sb.toString();
                // Control characters inside a string are copied as they stand here, whereas JSON
                // requires them to be escaped.
                if (c != '\\') { sb.append(c); continue; }
                char e = peek();
                pos++;
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw error();
                        try {
                            sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error();
                        }
                        pos += 4;
                        break;
                    // Any other escaped character is kept as itself, so \x reads as x here, while
                    // JSON allows only the escapes \", \\, \/, b, f, n, r, t and u.
                    default: sb.append(e); // \" \\ \/
                }
            }
        }
    }
}
