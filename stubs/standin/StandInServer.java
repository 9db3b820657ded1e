/*
 * Stand-in for the app's servers, for this machine only: the frame catalog (POST /catalog), the
 * frame files (GET /files/<key>/<name>.png), the promoted apps (POST /ads, icons under /files/ads/)
 * and the policy page (GET /policy.html). It answers from the data folder stubs/data (or the
 * folder in system property standin.data) on 127.0.0.1. Plain JDK, so it also runs on its own:
 *     java -cp target/classes standin.StandInServer 8765
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    private static final Pattern CACHE = Pattern.compile("\"cache\"\\s*:\\s*(\\d+)");
    private static final Pattern FILE = Pattern.compile("/files/[\\w-]+/[\\w-]+\\.png");

    private final HttpServer server;
    private final Path data;
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    private StandInServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    public static StandInServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInServer s = new StandInServer(http, Paths.get(System.getProperty("standin.data", "stubs/data")));
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests reached this path, e.g. "/ads" or "/files/p1/thum.png". */
    public int requests(String path) {
        return counts.getOrDefault(path, 0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        counts.merge(path, 1, Integer::sum);
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (path.equals("/catalog")) {
            String catalog = read("catalog.json");
            Matcher m = CACHE.matcher(catalog);
            m.find();
            boolean fresh = "password".equals(form.get("password")) && !m.group(1).equals(form.get("cache"));
            send(ex, 200, "application/json", (fresh ? catalog : "{\"success\":0}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/ads")) {
            send(ex, 200, "application/json", ads(form.get("appId")).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/policy.html")) {
            send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(data.resolve("policy.html")));
        } else if (FILE.matcher(path).matches() && Files.isRegularFile(data.resolve(path.substring(1)))) {
            send(ex, 200, "image/png", Files.readAllBytes(data.resolve(path.substring(1))));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** ads.json holds one app a line ("<name>": {...}); the line of the asking app is left out. */
    private String ads(String appId) throws IOException {
        List<String> entries = new ArrayList<>();
        for (String line : read("ads.json").split("\n")) {
            line = line.trim();
            if (line.startsWith("\"") && !line.startsWith("\"" + appId + "\"")) {
                entries.add(line.endsWith(",") ? line.substring(0, line.length() - 1) : line);
            }
        }
        return "{" + String.join(",\n", entries) + "}";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }
}
