// Stand-in for the game's server, which cannot be had here: a small HTTP server on localhost, its port
// chosen at start. It prints and keeps each request it gets (path, query, fields, file parts with
// their sizes), answers each POST with a short JSON account of what it got, and serves each GET with
// a Content-Type from the path's extension. Runs and tests point the app at it with
// DebugManager.getInstance().setRootUrl(server.url()).
package jp.ne.cybenex.tanshanotora;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    /** One request as the server got it. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Size in bytes of each file part, by field name. */
        public final Map<String, Integer> files = new LinkedHashMap<>();

        Received(String method, String path, String query) {
            this.method = method;
            this.path = path;
            this.query = query;
        }

        String toJson() {
            StringBuilder json = new StringBuilder("{\"path\":" + quote(path) + ",\"fields\":{");
            for (Map.Entry<String, String> field : fields.entrySet()) {
                json.append(json.charAt(json.length() - 1) == '{' ? "" : ",")
                        .append(quote(field.getKey())).append(':').append(quote(field.getValue()));
            }
            json.append("},\"files\":{");
            for (Map.Entry<String, Integer> file : files.entrySet()) {
                json.append(json.charAt(json.length() - 1) == '{' ? "" : ",")
                        .append(quote(file.getKey())).append(':').append(file.getValue());
            }
            return json.append("}}").toString();
        }
    }

    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
    }

    public static GameServer start() throws IOException {
        GameServer gameServer = new GameServer();
        gameServer.server.start();
        return gameServer;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Waits up to millis for a request on path, and returns the first one it got there, or null. */
    public synchronized Received await(String path, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (Received r : received) {
                if (r.path.equals(path)) {
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Received r = new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data; boundary=")) {
            readMultipart(r, body, type.substring(type.indexOf('=') + 1));
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                r.fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String reply = r.toJson();
        System.out.println("[game server] " + r.method + " " + r.path + (r.query == null ? "" : "?" + r.query) + " " + reply);
        synchronized (this) {
            received.add(r);
            notifyAll();
        }

        String contentType = "application/json";
        if (r.method.equals("GET")) {
            contentType = URLConnection.guessContentTypeFromName(r.path);
            reply = "<html><body>" + r.path + "</body></html>";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType == null ? "text/html" : contentType);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void readMultipart(Received r, String body, String boundary) {
        for (String part : body.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (head < 0 || name < 0) {
                continue;
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(head + 4, part.length() - 2);
            if (part.substring(0, head).contains("filename=")) {
                r.files.put(key, content.length());
            } else {
                r.fields.put(key, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
