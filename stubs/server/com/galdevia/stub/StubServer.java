// 桩服务器：代替应用的各个服务器（adsec.app.example、service.example、api.example 等），供测试和启动命令（StartApp）使用。
package com.galdevia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 应用所有服务器的替身：一个在 127.0.0.1 上的 HTTP 服务器，同时被 JVM 当作 http 代理，
 * 于是应用发往任何 http:// 主机的请求都到这里，getRequestURI() 带着完整地址（含主机名）。
 * <p>先按主机名、再按 c 参数找到处理器（Handler）；没有 c 参数的主机（如 gateway.example）
 * 用 register(host, null, handler) 注册，作为该主机的兜底处理器。</p>
 * <p>新模块：写一个 XxxHandler implements Handler，再在 registerAll() 里加一行 register(...)。</p>
 */
public final class StubServer {
    private static HttpServer server;
    private static int port;
    private static final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
    private static final List<Request> requests = new ArrayList<Request>();

    private StubServer() {
    }

    /** 各模块的处理器，每个模块一行 */
    private static void registerAll() {
        register(UserHandler.HOST, UserHandler.C, new UserHandler());
        register(NewsHandler.HOST, NewsHandler.C, new NewsHandler());
        register(BaikeHandler.HOST, BaikeHandler.C, new BaikeHandler());
        register(AdsHandler.HOST, AdsHandler.C, new AdsHandler());
        register(SurveyHandler.HOST, SurveyHandler.C, new SurveyHandler());
        register(CloudNoteHandler.HOST, CloudNoteHandler.C, new CloudNoteHandler());
        register(AnmoHandler.HOST, AnmoHandler.C, new AnmoHandler());
        register(WeatherHandler.HOST, null, new WeatherHandler());
        register(ForumHandler.HOST, ForumHandler.C, new ForumHandler());
        register(GoogleAIHandler.HOST, null, new GoogleAIHandler());
        register(ZhipuAIHandler.HOST, null, new ZhipuAIHandler());
        register(BaiduAIHandler.HOST, null, new BaiduAIHandler());
        register(MessageHandler.HOST, MessageHandler.C, new MessageHandler());
        register(UpdateHandler.HOST, null, new UpdateHandler());
        NovelHandler novel = new NovelHandler();
        register(NovelHandler.HOST, NovelHandler.C, novel);
        for (String domain : novel.domains()) register(domain, null, novel);
        register(DemandHandler.HOST, DemandHandler.C, new DemandHandler());
        register(MusicHandler.HOST, MusicHandler.C, new MusicHandler());
        register(AudioHandler.HOST, AudioHandler.C, new AudioHandler());
        register(FavoriteHandler.HOST, FavoriteHandler.C, new FavoriteHandler());
    }

    /**
     * 启动服务器（已启动时直接返回原端口），并让本 JVM 的 http 请求都走它：
     * 设置 http.proxyHost/http.proxyPort，清除 http.nonProxyHosts。须在应用发出第一个请求之前调用。
     * @return 端口
     */
    public static synchronized int start() {
        if (server == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", StubServer::serve);
                ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "stub-server");
                        t.setDaemon(true);
                        return t;
                    }
                });
                s.setExecutor(pool);
                registerAll();
                // 在守护线程里 start()，服务器的分派线程随之成为守护线程，不会拖住测试 JVM 的退出
                Thread starter = new Thread(s::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
                port = front(s.getAddress().getPort(), pool);
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("桩服务器无法启动", e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.clearProperty("http.nonProxyHosts");
        // 每个连接只带一个请求，front() 才能改写每个请求行
        System.setProperty("http.keepAlive", "false");
        return port;
    }

    /**
     * 代理端口的前端：应用的地址里有的没有路径（如 http://adsec.service.example?c=Update），
     * 经代理发出的请求行也就没有 "/"，JDK 的 HttpServer 会直接回 404。前端给这样的请求行补上 "/"，
     * 其余字节原样转给 HttpServer。
     * @return 前端的端口，即代理端口
     */
    private static int front(int target, ExecutorService pool) throws IOException {
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    pool.execute(() -> relay(client, target, pool));
                } catch (IOException e) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    private static void relay(Socket client, int target, ExecutorService pool) {
        try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), target)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                line.write(b);
                if (b == '\n') break;
            }
            String first = line.toString("ISO-8859-1").replaceFirst("^(\\S+ http://[^/?\\s]+)\\?", "$1/?");
            OutputStream up = upstream.getOutputStream();
            up.write(first.getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> {
                try {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException ignored) {
                } finally {
                    try {
                        client.close();
                    } catch (IOException ignored) {
                    }
                }
            });
            in.transferTo(up);
        } catch (IOException ignored) {
        }
    }

    /**
     * 注册处理器。
     * @param host 主机名（不含端口，大小写不计）
     * @param c    c 参数的值；null 表示该主机的兜底处理器
     */
    public static void register(String host, String c, Handler handler) {
        handlers.put(key(host, c), handler);
    }

    /** 至今收到的全部请求（副本），按到达顺序 */
    /** 已注册的处理器（测试可以包一层再注册回去） */
    public static Handler handler(String host, String c) {
        return handlers.get(key(host, c));
    }

    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    private static String key(String host, String c) {
        return host.toLowerCase(Locale.ROOT) + "|" + (c == null ? "" : c);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        String charset = "utf-8";
        try {
            Request r = new Request(exchange);
            synchronized (requests) {
                requests.add(r);
            }
            String c = r.param("c");
            Handler handler = handlers.get(key(r.host, c));
            if (handler == null) handler = handlers.get(key(r.host, null));
            if (handler == null) {
                System.err.println("StubServer: 没有处理器 " + r);
                reply = Reply.error(404, "桩服务器没有处理该请求的模块：" + r.host + " c=" + c);
            } else {
                try {
                    reply = handler.handle(r);
                    charset = r.replyCharset;
                } catch (Failure f) {
                    reply = Reply.error(f.errno, f.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = Reply.error(500, "桩服务器内部错误：" + e);
        }
        if (reply == null) reply = "";
        byte[] bytes = reply.getBytes(charset);
        String t = reply.trim();
        boolean json = t.startsWith("{") || t.startsWith("[");
        exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=" + charset);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws InterruptedException {
        int p = start();
        System.out.println(p);
        System.out.flush();
        // 服务器的线程都是守护线程，主线程在此等待
        Thread.currentThread().join();
    }
}
