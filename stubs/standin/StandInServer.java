/*
 * Stand-in for the app's outside servers (ad config, ad placements, images, push registration, tracker):
 * one small HTTP server on the loopback address. The app keeps its real host names in URLs; start() points the JVM's
 * http.proxyHost/http.proxyPort at this server, so every plain-HTTP request lands here, and https.proxyHost/https.proxyPort
 * at a tunnel to an HTTPS server with the same answers, whose certificate for the push hosts (config.adnest.example,
 * api.adnest.example) the JVM is made to trust.
 *
 * Data layout: a GET for http://<host><path> is answered with the file <dataDir>/<host><path>, where dataDir
 * is "stubs/server-data" under the working directory (override with -Dstandin.data=...). For example
 * stubs/server-data/ads.adkit.example/placement/image.json answers http://ads.adkit.example/placement/image.json.
 * A missing file is 404; an empty file is a 200 with an empty body. GETs under /hit/ and /click/ are counters
 * and always answer "ok". POSTs are answered from the JSON they carry: /pushdata on api.adnest.example
 * (device registration) and /track on tracker.dalvavel.example (the tracker). All requests are recorded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static class Exchange {
        public final String method;
        public final String host;
        public final String path;
        public final String query;
        public final String body;
        public final boolean secure;

        public Exchange(String method, String host, String path, String query, String body, boolean secure) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.body = body;
            this.secure = secure;
        }
    }

    private static StandInServer running;

    private static final String KEY_PASSWORD = "stand-in";
    private static File keyStore;

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;
    private final File dataDir;
    private final List<Exchange> requests = new ArrayList<>();

    private StandInServer() throws Exception {
        dataDir = new File(System.getProperty("standin.data", "stubs/server-data")).getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        secureServer.createContext("/", this::handle);
        secureServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptTunnels, "StandInServer tunnel");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * The server's certificate for the HTTPS hosts, made once a process with the JDK's keytool; the JVM's trust store
     * is pointed at it, so that clients trust it as they would a real server's.
     */
    private static synchronized SSLContext sslContext() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("standin", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=adnest.example",
                    "-ext", "SAN=dns:config.adnest.example,dns:api.adnest.example", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", KEY_PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the stand-in's certificate");
            }
            keyStore = file;
        }
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, KEY_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** The HTTPS proxy: each CONNECT is answered and its bytes piped to the HTTPS server. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                // The CONNECT request ends with an empty line.
                for (int last = 0, c; (c = in.read()) != -1 && !(c == '\n' && last == '\n'); ) {
                    if (c != '\r') {
                        last = c;
                    }
                }
                Socket target = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, target.getOutputStream(), target);
                pipe(target.getInputStream(), client.getOutputStream(), client);
            } catch (IOException e) {
                // closed by stop(), or a client gone
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket toSocket) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException e) {
                // the other side closed
            }
            try {
                toSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }, "StandInServer pipe");
        thread.setDaemon(true);
        thread.start();
    }

    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (Exception e) {
                throw new RuntimeException("Stand-in server could not start", e);
            }
            System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty("http.proxyPort", String.valueOf(running.port()));
            System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
            System.setProperty("https.proxyPort", String.valueOf(running.tunnel.getLocalPort()));
        }
        return running;
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (StandInServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Exchange> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = ex.getRequestURI().getHost();
        }
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        System.out.println("StandInServer: " + method + " " + host + path + (query != null ? "?" + query : ""));
        synchronized (requests) {
            requests.add(new Exchange(method, host, path, query, body, ex instanceof HttpsExchange));
        }

        ex.getResponseHeaders().set("Connection", "close");
        if (method.equals("GET")) {
            handleGet(ex, host, path);
        } else if (method.equals("POST")) {
            handlePost(ex, host, path, body);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleGet(HttpExchange ex, String host, String path) throws IOException {
        if (path.startsWith("/hit/") || path.startsWith("/click/")) {
            send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(dataDir, host + path);
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String contentType = "application/octet-stream";
        if (path.endsWith(".json")) {
            contentType = "application/json";
        } else if (path.endsWith(".png")) {
            contentType = "image/png";
            String expires = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1));
            ex.getResponseHeaders().set("Expires", expires);
        } else if (path.endsWith(".html")) {
            contentType = "text/html";
        }
        send(ex, 200, contentType, Files.readAllBytes(file.toPath()));
    }

    private void handlePost(HttpExchange ex, String host, String path, String body) throws IOException {
        JSONObject json = parse(body);
        String answer;
        if (host.equals("api.adnest.example") && path.equals("/pushdata")) {
            boolean ok = hasText(json, "reg_id") && hasText(json, "package") && hasText(json, "sender_id");
            answer = ok ? "{\"status_code\":0}" : "{\"status_code\":1}";
        } else if (host.equals("tracker.dalvavel.example") && path.equals("/track")) {
            boolean ok = hasText(json, "app_id") && hasText(json, "event");
            answer = ok ? "{\"success\":\"true\"}" : "{\"success\":\"false\"}";
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    // Returns null when the body is not well-formed JSON (or org.json is not usable outside Robolectric).
    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean hasText(JSONObject json, String key) {
        if (json == null) {
            return false;
        }
        Object value = json.opt(key);
        return value instanceof String && !((String) value).isEmpty();
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        // -1 tells HttpServer there is no body; 0 would mean chunked.
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) {
        StandInServer server = start();
        System.out.println("Stand-in server listening on port " + server.port());
    }
}
