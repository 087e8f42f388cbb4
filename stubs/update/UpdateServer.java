// Stand-in for the vendor's database update server: answers the app's update check and serves
// the signature database file, using only the JDK's built-in HTTP server.
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Minimal update server for tests and manual runs.
 *
 * <ul>
 *   <li>{@code GET /api/setting/...} (e.g. {@code /api/setting/123/100000/8}) answers
 *       {@code {"version":"<N>","link":"http://<host>/db/zms.db"}}, where N is the
 *       {@code version=} line of the database file (read again on every request) and host is the
 *       request URI's host (proxy-style request) or else the Host header.</li>
 *   <li>{@code GET /db/zms.db} serves the database file's bytes.</li>
 * </ul>
 *
 * <p>The app reaches this server through the JVM proxy settings ({@code http.proxyHost} /
 * {@code http.proxyPort}), so requests arrive in absolute form
 * ({@code GET http://mobile-cloud.example/api/setting/123/100000/8 HTTP/1.1}). The JDK server
 * parses the request target as a URI and picks the context by {@code uri.getPath()}, so
 * absolute-form and origin-form requests are routed alike.
 */
public final class UpdateServer {
    public static final String SETTING_PREFIX = "/api/setting/";
    public static final String DB_PATH = "/db/zms.db";
    private static final String DEFAULT_HOST = "mobile-cloud.example";

    private final HttpServer server;
    private final File dbFile;

    private UpdateServer(HttpServer server, File dbFile) {
        this.server = server;
        this.dbFile = dbFile;
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port, see {@link #getPort()}). */
    public static UpdateServer start(int port, File dbFile) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        UpdateServer us = new UpdateServer(http, dbFile);
        http.createContext("/", us::handle);
        http.start();
        return us;
    }

    /** The port actually bound. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            boolean head = "HEAD".equalsIgnoreCase(method);
            if (!head && !"GET".equalsIgnoreCase(method)) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                send(ex, 405, "text/plain", bytes("method not allowed\n"), false);
                return;
            }
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (path.startsWith(SETTING_PREFIX)) {
                Integer version = readVersion();
                if (version == null) {
                    send(ex, 500, "text/plain", bytes("database unavailable\n"), head);
                    return;
                }
                String link = "http://" + requestHost(ex) + DB_PATH;
                String json = "{\"version\":\"" + version + "\",\"link\":\"" + jsonEscape(link) + "\"}";
                send(ex, 200, "application/json", bytes(json), head);
            } else if (path.equals(DB_PATH)) {
                byte[] body;
                try {
                    body = Files.readAllBytes(dbFile.toPath());
                } catch (IOException e) {
                    send(ex, 404, "text/plain", bytes("database unavailable\n"), head);
                    return;
                }
                send(ex, 200, "application/octet-stream", body, head);
            } else {
                send(ex, 404, "text/plain", bytes("not found\n"), head);
            }
        } finally {
            ex.close();
        }
    }

    /** Host (and port, if any) the client addressed: URI authority first, then Host header. */
    private static String requestHost(HttpExchange ex) {
        URI uri = ex.getRequestURI();
        String host = uri.getRawAuthority();
        if (host == null || host.isEmpty()) {
            host = ex.getRequestHeaders().getFirst("Host");
        }
        if (host == null || host.isEmpty() || !host.matches("[A-Za-z0-9.:\\[\\]_-]+")) {
            host = DEFAULT_HOST;
        }
        return host;
    }

    /** Version from the {@code version=N} line of the database file, or null. */
    private Integer readVersion() {
        String text;
        try {
            text = new String(Files.readAllBytes(dbFile.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            return null;
        }
        try (BufferedReader r = new BufferedReader(new StringReader(text))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("version=")) {
                    try {
                        int v = Integer.parseInt(line.substring("version=".length()));
                        return v > 0 ? v : null;
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, boolean head)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Usage: UpdateServer [port [dbFile]] (defaults 8080 and stubs/update/zms-update.db). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File db = new File(args.length > 1 ? args[1] : "stubs/update/zms-update.db");
        UpdateServer us = start(port, db);
        Runtime.getRuntime().addShutdownHook(new Thread(us::stop));
        System.out.println("Update server on 127.0.0.1:" + us.getPort() + " serving " + db
                + "; use -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + us.getPort());
    }
}
