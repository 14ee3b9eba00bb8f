// Backend replacement (tests and the start only): stands in for the app's servers on this machine.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Backend replacement: the app's servers (api.example and the other hosts in stubs/hosts) on this
 * machine, for the tests and the start. It listens on 127.0.0.1 ports 80 (http: images, pages and
 * the upload and Taobao hosts) and 443 (https, with the certificate that the build makes in target/;
 * the app's API answers here alone), answers in the envelope the app reads
 * ({"errno":0,"errmsg":"","result":...}) from the data in stubs/backend/data.json, and keeps what
 * the app changes in memory (see Api). Nothing is sent anywhere else.
 */
public final class Backend {

    private static Api api;

    private Backend() {
    }

    /** Starts the servers once per JVM; later calls return the running one. */
    public static synchronized Api start() throws Exception {
        if (api != null) {
            return api;
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")),
                StandardCharsets.UTF_8));
        api = new Api(data);
        // Small responses go out at once, not after the client's delayed ACK (about 40 ms a call).
        System.setProperty("sun.net.httpserver.nodelay", "true");

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", Backend::handle);
        http.start();

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/backend.jks")) {
            keyStore.load(in, "backend".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "backend".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Backend::handle);
        https.start();
        return api;
    }

    private static void handle(HttpExchange exchange) {
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            request.path = exchange.getRequestURI().getRawPath();
            request.auth = exchange.getRequestHeaders().getFirst("Authorization");
            parse(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = readAll(exchange.getRequestBody());
            request.body = body;
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parse(new String(body, StandardCharsets.UTF_8), request.params);
            }

            byte[] out;
            String contentType;
            if (request.path.startsWith("/img/")) {
                // An uploaded file under its key, every other image the placeholder.
                out = api.uploads.getOrDefault(request.path.substring("/img/".length()), Api.PLACEHOLDER_PNG);
                contentType = HttpURLConnection.guessContentTypeFromStream(new ByteArrayInputStream(out));
            } else if (!(exchange instanceof HttpsExchange) && request.path.matches("/(v3|common)/.*")) {
                // The app's API takes https alone: its calls carry tokens, mobiles and codes.
                request.status = 403;
                out = "https only".getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain; charset=utf-8";
            } else {
                Object response;
                synchronized (api) {
                    response = api.answer(request);
                }
                out = response.toString().getBytes(StandardCharsets.UTF_8);
                contentType = response instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(request.status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void parse(String raw, Map<String, String> into) throws Exception {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(key, value);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * One call: method, host, path, the query and form parameters, the Authorization header and the
     * raw body; a handler may set the answer's HTTP status (200 unless set).
     */
    public static final class Request {
        public String method;
        public String host;
        public String path;
        public String auth;
        public final Map<String, String> params = new HashMap<>();
        public byte[] body;
        public int status = 200;

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }
}
