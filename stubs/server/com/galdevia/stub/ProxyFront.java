// 测试用的桩：代替应用的各个服务器，只在测试中使用。
package com.galdevia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 桩服务器前面的代理入口。地址没有路径的请求（如 http://api.service.example?c=Demand&..）经代理时，
 * JDK 发出的请求行是 "GET http://api.service.example?c=.. HTTP/1.1"，路径为空，JDK 的 HttpServer 找不到 context，回 404。
 * 这里把这种请求行补成 "http://host/?.."，其余原样转给 HttpServer；每个连接只走一个请求（请求与应答都带 Connection: close）。
 */
final class ProxyFront {
    private ProxyFront() {
    }

    /** 开始监听，把连接转给 backendPort；返回监听的端口 */
    static int start(final int backendPort) throws IOException {
        final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    daemon(() -> relay(client, backendPort));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    private static void relay(Socket client, int backendPort) {
        try (Socket c = client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), backendPort)) {
            InputStream in = c.getInputStream();
            OutputStream toBackend = backend.getOutputStream();
            String head = readHead(in);
            if (head == null) return;
            head = head.replaceFirst("^(\\S+ http://[^/?\\s]+)\\?", "$1/?");
            toBackend.write(closing(head).getBytes(StandardCharsets.ISO_8859_1));
            toBackend.flush();
            // 请求正文原样转发
            daemon(() -> pipe(in, toBackend));
            InputStream fromBackend = backend.getInputStream();
            OutputStream out = c.getOutputStream();
            String reply = readHead(fromBackend);
            if (reply == null) return;
            out.write(closing(reply).getBytes(StandardCharsets.ISO_8859_1));
            pipe(fromBackend, out);
        } catch (IOException e) {
            // 连接被任一方关闭
        }
    }

    /** 去掉 Connection 类的头，加上 Connection: close；head 不含结尾的空行 */
    private static String closing(String head) {
        StringBuilder sb = new StringBuilder();
        for (String line : head.split("\r\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("connection:") || lower.startsWith("proxy-connection:")) continue;
            sb.append(line).append("\r\n");
        }
        return sb.append("Connection: close\r\n\r\n").toString();
    }

    /** 读到空行为止的头部（ISO-8859-1），不含结尾的空行；连接先关闭时返回 null */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) return null;
            head.write(b);
            matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String text = head.toString("ISO-8859-1");
        return text.substring(0, text.length() - 4);
    }

    private static void pipe(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // 连接被任一方关闭
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-front");
        t.setDaemon(true);
        t.start();
    }
}
