// Stands in for the app's own servers, which can't be had here: the app server that takes
// analytics batches, feedback and crash reports and lists feedback back with its replies, the
// update server that serves ldyconfig.txt, and the document server that serves the privacy policy
// (stubs/server/privacy_policy.html). Plain HTTP on loopback, JDK only. From the project
// root:   java stubs/server/JjlpServer.java [port [dataDir]]
// and point the app's JVM at it with the system properties jjlp.analytics.url, jjlp.update.url,
// jjlp.feedback.url, jjlp.crash.url and jjlp.docs.url, each http://127.0.0.1:PORT. Everything is
// kept as files in dataDir (by default jjlp-server in the temp directory):
//   analytics.jsonl, crashes.jsonl               one received body per line
//   feedback/<installId>/<submissionId>.json     one submission; add "reply": "..." to answer it
//   feedback/<installId>/arrivals.txt            the submission ids in the order they arrived
//   ldyconfig.json                               the update config, read on every request; copied
//                                                from stubs/server/ldyconfig.json when missing
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class JjlpServer {
    private static final String APP = "/api/public/apps/jjlp";
    private static final Pattern FEEDBACK =
            Pattern.compile(APP + "/installations/([\\w-]+)/feedback(?:/([\\w-]+))?");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path dataDir = Path.of(args.length > 1 ? args[1]
                : System.getProperty("java.io.tmpdir") + "/jjlp-server");
        start(port, dataDir);
        System.out.println("http://127.0.0.1:" + port + ", data in " + dataDir.toAbsolutePath());
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        Files.createDirectories(dataDir);
        Path config = dataDir.resolve("ldyconfig.json");
        if (!Files.exists(config)) {
            Files.copy(Path.of("stubs/server/ldyconfig.json"), config);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Without an executor every request runs on the one dispatcher thread, so the files are
        // never written by two requests at once.
        server.createContext("/", exchange -> {
            try {
                handle(exchange, dataDir);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path dataDir) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Matcher feedback = FEEDBACK.matcher(path);
        if (method.equals("GET") && path.equals("/jjlp/ldyconfig.txt")) {
            reply(exchange, 200, Files.readString(dataDir.resolve("ldyconfig.json")));
        } else if (method.equals("GET") && path.equals("/app/privacy_policy.html")) {
            reply(exchange, 200, Files.readString(Path.of("stubs/server/privacy_policy.html")));
        } else if (method.equals("POST") && path.equals(APP + "/analytics/batches")) {
            appendLine(dataDir.resolve("analytics.jsonl"), exchange);
            reply(exchange, 200, "{}");
        } else if (method.equals("POST") && path.equals(APP + "/crashes")) {
            appendLine(dataDir.resolve("crashes.jsonl"), exchange);
            reply(exchange, 200, "{}");
        } else if (method.equals("PUT") && feedback.matches() && feedback.group(2) != null) {
            Path dir = Files.createDirectories(dataDir.resolve("feedback").resolve(feedback.group(1)));
            Path file = dir.resolve(feedback.group(2) + ".json");
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A retry of a stored submission changes nothing, so a reply written meanwhile stays.
            if (!Files.exists(file)) {
                Files.write(file, body);
                appendLine(dir.resolve("arrivals.txt"), feedback.group(2));
            }
            reply(exchange, 200, "{}");
        } else if (method.equals("GET") && feedback.matches() && feedback.group(2) == null) {
            reply(exchange, 200, listFeedback(dataDir.resolve("feedback").resolve(feedback.group(1))));
        } else {
            reply(exchange, 404, "{}");
        }
    }

    /** The stored submissions as one JSON array, newest first by arrival. */
    private static String listFeedback(Path dir) throws IOException {
        Path arrivals = dir.resolve("arrivals.txt");
        if (!Files.exists(arrivals)) {
            return "[]";
        }
        List<String> ids = Files.readAllLines(arrivals);
        Collections.reverse(ids);
        StringJoiner array = new StringJoiner(",", "[", "]");
        for (String id : ids) {
            array.add(Files.readString(dir.resolve(id + ".json")));
        }
        return array.toString();
    }

    private static void appendLine(Path file, HttpExchange exchange) throws IOException {
        appendLine(file, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void appendLine(Path file, String line) throws IOException {
        Files.writeString(file, line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = exchange.getRequestURI().getPath().endsWith(".html")
                ? "text/html" : "application/json";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // No keep-alive, so no client keeps a socket to a stand-in that has since been restarted.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
