/*
 * Stand-in for the payment browser's servers, which can't be had here: the config host, the host
 * of the remote assets (ACS script, uber script and page) and the analytics collector. A JDK
 * HttpServer on 127.0.0.1 at an ephemeral port: GET serves the files routed to a path prefix,
 * POST keeps the posted body (the tracker's event batches).
 */
package godelserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GodelServer {
    private final HttpServer server;
    private final Map<String, File> routes = new TreeMap<>();
    private final List<String> posts = new CopyOnWriteArrayList<>();

    public GodelServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The project's own files: the shipped config at /godel/config.json and the remote assets of
     * stubs/godelserver/www under /godel/ (paths relative to the project root).
     */
    public static GodelServer withProjectFiles() throws IOException {
        return new GodelServer().route("/godel/", new File("stubs/godelserver/www"))
                .route("/godel/config.json", new File("src/main/assets/dortarix/config.json"));
    }

    /**
     * Serves target (a file, or a directory holding the rest of the path) for paths that begin
     * with prefix; the longest prefix wins.
     */
    public GodelServer route(String prefix, File target) {
        routes.put(prefix, target);
        return this;
    }

    /**
     * host:port, as godel.properties' remote_assets_domain takes it.
     */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + address() + path;
    }

    public List<String> posts() {
        return posts;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = new byte[0];
        } else {
            String prefix = null;
            for (String candidate : routes.keySet()) {
                if (path.startsWith(candidate) && (prefix == null || candidate.length() > prefix.length())) {
                    prefix = candidate;
                }
            }
            File target = prefix == null ? null : routes.get(prefix);
            if (target != null && target.isDirectory()) {
                target = new File(target, path.substring(prefix.length()));
            }
            if (target != null && target.isFile() && !path.contains("..")) {
                body = Files.readAllBytes(target.toPath());
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
