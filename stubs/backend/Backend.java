/*
 * Stand-in for the SDK's ad and analytics backend (the hosts under .example, port 30913), which
 * is not rebuilt here. Run as `java stubs/backend/Backend.java PORT DIR`; the SDK reaches it
 * through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Every request, sent to it directly
 * or as to an HTTP proxy, is answered with 200 and the bytes of DIR/<the URL's path>, or 404
 * when there is no such file; each is printed as "METHOD URL BODY" and appended to
 * DIR/requests.log.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class Backend implements HttpHandler {
    private final File dir;

    public Backend(File dir) {
        this.dir = dir;
    }

    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new Backend(dir));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("backend on port " + server.getAddress().getPort() + ", answers from " + args[1]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String url = exchange.getRequestURI().toString();
            if (!url.startsWith("http")) {
                url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
            }
            String line = exchange.getRequestMethod() + " " + url + " "
                    + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8) + "\n";
            synchronized (this) {
                System.out.print(line);
                Files.write(new File(dir, "requests.log").toPath(), line.getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            File answer = new File(dir, exchange.getRequestURI().getPath());
            if (answer.isFile()) {
                byte[] bytes = Files.readAllBytes(answer.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(bytes);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
