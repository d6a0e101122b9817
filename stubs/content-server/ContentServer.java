// Stand-in for the app's content server: serves GET /apps/<appId>?platform=... from apps/<appId>.json.
// Run from the repo root: java stubs/content-server/ContentServer.java <port> [appsDir]
// (appsDir defaults to stubs/content-server/apps; port 0 picks a free port, printed at start).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each GET on /apps/<id> with the bytes of <id>.json from the apps folder, whatever the
 * query string holds. Any other method gets 405, even on an unknown path, because the method is
 * checked first; a non-matching path or a missing file gets 404. Each reply carries a JSON content
 * type and is logged.
 */
public class ContentServer {

    private static final Pattern APP_PATH = Pattern.compile("/apps/([A-Za-z0-9_-]+)");

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java ContentServer.java <port> [appsDir]");
            System.exit(2);
        }
        Path appsDir = Paths.get(args.length > 1 ? args[1] : "stubs/content-server/apps");
        if (!Files.isDirectory(appsDir)) {
            System.err.println("No apps folder at " + appsDir.toAbsolutePath());
            System.exit(2);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> handle(exchange, appsDir));
        server.start();
        System.out.println("Content server listening on http://localhost:" + server.getAddress().getPort()
                + "/ serving " + appsDir.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange, Path appsDir) throws IOException {
        Matcher m = APP_PATH.matcher(exchange.getRequestURI().getPath());
        Path file = m.matches() ? appsDir.resolve(m.group(1) + ".json") : null;
        int code;
        byte[] body;
        if (!"GET".equals(exchange.getRequestMethod())) {
            code = 405;
            body = "{\"error\":\"method not allowed\"}".getBytes(StandardCharsets.UTF_8);
        } else if (file == null || !Files.isRegularFile(file)) {
            code = 404;
            body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            code = 200;
            body = Files.readAllBytes(file);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
