package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the app's back end on this machine: one small HTTP server on localhost that answers
 * every host the app names (https://sync-api.example, https://server.example, https://api.example,
 * media.example and videos.example) once the app's "ncd.server" setting points there. It routes
 * to the sign-in service, the legacy data sync, the sync-conductor (full-table download and
 * incremental sync), the treatment history, help tickets and help media.
 *
 * Start it with: java -cp target/classes:&lt;gson jar&gt; server.StubServer [port] [seed file]
 * (port 8099 and stubs/server/seed.json by default; port 0 takes a free one), or in a test with
 * StubServer.start(0, path). Its data lives in memory for as long as it runs.
 */
public final class StubServer {

    /** One request as the services read it, and its reply. */
    static final class Call {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            this.body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String method() {
            return exchange.getRequestMethod();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonElement json() {
            String text = text().trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        }
    }

    static final String JSON = "application/json; charset=utf-8";

    private final HttpServer http;
    private final DataStore store;
    private final SignInService signIn;

    private StubServer(int port, Path seed) throws Exception {
        store = new DataStore(seed);
        signIn = new SignInService(store);
        DataSyncService dataSync = new DataSyncService(store, signIn);
        SyncConductor conductor = new SyncConductor(store, signIn);
        PortalService portal = new PortalService(store, seed.getParent().resolve("media"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", exchange -> {
            try {
                Call call = new Call(exchange);
                log(call.method() + " " + exchange.getRequestURI());
                String p = call.path;
                if (p.startsWith("/tab-cphc/sync-conductor/")) conductor.handle(call);
                else if (p.startsWith("/tab-cphc/php/") || p.startsWith("/help/") || p.startsWith("/getVideo")) portal.handle(call);
                else if (p.startsWith("/tab-cphc/")) dataSync.handle(call);
                else reply(call, 404, JSON, "{\"error\":\"No such endpoint\"}");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    byte[] bytes = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", JSON);
                    exchange.sendResponseHeaders(500, bytes.length);
                    exchange.getResponseBody().write(bytes);
                } catch (IOException ignored) {
                    // the response was already under way
                }
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    /** Starts a server on localhost; port 0 takes a free port. */
    public static StubServer start(int port, Path seed) throws Exception {
        return new StubServer(port, seed);
    }

    /** The address to give the app's "ncd.server" setting, e.g. http://127.0.0.1:8099. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StubServer server = start(port, seed);
        log("listening on " + server.url() + " (seed " + seed + "); run the app with -Dncd.server=" + server.url());
    }

    private static final StringBuffer LOG = new StringBuffer();

    static void log(String message) {
        System.out.println("[stub-server] " + message);
        LOG.append("[stub-server] ").append(message).append('\n');
    }

    /** What the servers of this process have logged so far: where a test reads the OTP "SMS". */
    public static String logText() {
        return LOG.toString();
    }

    static void reply(Call call, int code, String contentType, String body) throws IOException {
        reply(call, code, contentType, body.getBytes(StandardCharsets.UTF_8), null);
    }

    /** Sends a reply, gzipped when the client accepts gzip. */
    static void reply(Call call, int code, String contentType, byte[] body, Map<String, String> headers) throws IOException {
        Headers out = call.exchange.getResponseHeaders();
        out.set("Content-Type", contentType);
        if (headers != null) headers.forEach(out::set);
        String accept = call.header("Accept-Encoding");
        if (accept != null && accept.contains("gzip") && body.length > 0) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            out.set("Content-Encoding", "gzip");
        }
        call.exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = call.exchange.getResponseBody()) {
            os.write(body);
        }
    }

    static void reply(Call call, SignInService.Reply r) throws IOException {
        reply(call, r.code, r.body.startsWith("{") || r.body.startsWith("[") ? JSON : "text/plain; charset=utf-8", r.body);
    }
}
