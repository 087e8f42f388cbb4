// Stand-in for the vendor's database update server: answers the app's update check and serves
// the signature database file, using only the JDK's built-in HTTP server.
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Minimal update server for tests and manual runs.
 *
 * <ul>
 *   <li>{@code GET /api/setting/...} (e.g. {@code /api/setting/123/100000/8}) answers
 *       {@code {"version":"<N>","link":"http://<host>/db/zms.db"}}, where N is the
 *       {@code version=} line of the database file (read again on every request) and host is the
 *       one the request addressed.</li>
 *   <li>{@code GET /db/zms.db} serves the database file's bytes.</li>
 * </ul>
 *
 * <p>The app reaches this server through the JVM proxy settings ({@code http.proxyHost} /
 * {@code http.proxyPort}), so requests arrive in absolute form
 * ({@code GET http://mobile-cloud.example/api/setting/123/100000/8 HTTP/1.1}); the JDK server
 * routes them by the URI's path alike.
 */
public final class UpdateServer {
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*version=(\\d+)");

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
            String path = ex.getRequestURI().getPath();
            byte[] db = Files.readAllBytes(dbFile.toPath());
            if (path.startsWith("/api/setting/")) {
                Matcher version = VERSION.matcher(new String(db, StandardCharsets.ISO_8859_1));
                String host = ex.getRequestURI().getRawAuthority();
                if (host == null) {
                    host = ex.getRequestHeaders().getFirst("Host");
                }
                String json = version.find()
                        ? "{\"version\":\"" + version.group(1) + "\",\"link\":\"http://" + host + "/db/zms.db\"}"
                        : "{}";
                send(ex, 200, json.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/db/zms.db")) {
                send(ex, 200, db);
            } else {
                send(ex, 404, new byte[0]);
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
