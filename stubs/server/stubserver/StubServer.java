/*
 * Runs two JDK HttpServers on loopback, port 80 for the update description, the package download
 * and the feedback form, and port 8084 for the locate and log uploads. Tests set what is offered
 * with offerUpdate and ignoreRange, then read back what arrived through the copying getters. The
 * decoded bodies, Range headers and parsed feedback fields are kept in synchronized lists. start()
 * reuses one instance and calls reset(), which clears these lists, the offered package and the
 * ignoreRange flag, but not the version or briefs.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the app's outside servers, which can't be had here: the update server, the
 * statistics server and the feedback service, on this machine's ports 80 and 8084. The code's
 * hostnames reach it through the JVM hosts file stubs/hosts.
 */
public final class StubServer {
    private static final byte[] LOG_SEPARATOR =
            "-------848c2a30-8ff6-4e4a-8e77-a2e8a99d3ce2-dfc1a2a6-d7f4-41a4-aec5-e7ec4fc37508".getBytes(StandardCharsets.UTF_8);
    private static StubServer instance;

    private final HttpServer web;
    private final HttpServer analytics;

    private File updatePackage;
    private String updateVersion;
    private int updateExpv;
    private String[] briefs;
    private volatile boolean ignoreRange;
    private final List<String> rangeHeaders = Collections.synchronizedList(new ArrayList<>());
    private final List<String> locatePayloads = Collections.synchronizedList(new ArrayList<>());
    private final List<String> logPayloads = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server once per class loader, and clears what an earlier run left. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
        }
        instance.reset();
        return instance;
    }

    private StubServer() throws IOException {
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        web.createContext("/au/m/update.xml", this::updateDescription);
        web.createContext("/pkg/", this::updatePackage);
        web.createContext("/ft/commentInner.fb", this::feedback);
        web.start();
        analytics = HttpServer.create(new InetSocketAddress("127.0.0.1", 8084), 0);
        analytics.createContext("/locate", this::locate);
        analytics.createContext("/log", this::log);
        analytics.start();
    }

    /** Closes both ports; the next start() opens them again. */
    public static synchronized void stop() {
        if (instance != null) {
            instance.web.stop(0);
            instance.analytics.stop(0);
            instance = null;
        }
    }

    public synchronized void reset() {
        updatePackage = null;
        ignoreRange = false;
        rangeHeaders.clear();
        locatePayloads.clear();
        logPayloads.clear();
        feedback.clear();
    }

    /** Offers pkg as version.expv, described by a function, a bugfix and an others brief. */
    public synchronized void offerUpdate(File pkg, String version, int expv, String function, String bugfix, String others) {
        updatePackage = pkg;
        updateVersion = version;
        updateExpv = expv;
        briefs = new String[] {function, bugfix, others};
    }

    /** When set, package requests are answered in full with 200, whatever Range they carry. */
    public void ignoreRange(boolean ignore) {
        ignoreRange = ignore;
    }

    public List<String> rangeHeaders() {
        return new ArrayList<>(rangeHeaders);
    }

    public List<String> locatePayloads() {
        return new ArrayList<>(locatePayloads);
    }

    /** Every statistics payload the log endpoint received, one per uploaded log. */
    public List<String> logPayloads() {
        return new ArrayList<>(logPayloads);
    }

    public List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    public static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> parseForm(String text, String charset) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
        return fields;
    }

    /** The client is current when its version is newer, or the same with an expv at least as high. */
    private static boolean isCurrent(String clientVersion, int clientExpv, String version, int expv) {
        String[] a = clientVersion.split("\\.");
        String[] b = version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i].replaceAll("\\D.*", "")) : 0;
            int y = i < b.length ? Integer.parseInt(b[i].replaceAll("\\D.*", "")) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return clientExpv >= expv;
    }

    private void updateDescription(HttpExchange exchange) throws IOException {
        File pkg;
        String version;
        int expv;
        String[] text;
        synchronized (this) {
            pkg = updatePackage;
            version = updateVersion;
            expv = updateExpv;
            text = briefs;
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query == null ? "" : query, "UTF-8");
        String clientVersion = params.getOrDefault("_pv", "0.0.0");
        int clientExpv = Integer.parseInt(params.getOrDefault("_expv", "0"));
        if (pkg == null || isCurrent(clientVersion, clientExpv, version, expv)) {
            send(exchange, 604, new byte[0], null); // this server's answer for "no newer version"
            return;
        }
        String name = pkg.getName();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>"
                + "<name>" + name.replaceAll("\\.apk$", "") + "</name>"
                + "<version>" + version + "</version>"
                + "<expv>" + expv + "</expv>"
                + "<location>http://update.example/pkg/" + name + "</location>"
                + "<size>" + pkg.length() + "</size>"
                + "<md5>" + md5(pkg) + "</md5>"
                + "<function><brief>" + text[0] + "</brief></function>"
                + "<bugfix><brief>" + text[1] + "</brief></bugfix>"
                + "<others><brief>" + text[2] + "</brief></others>"
                + "</update>";
        send(exchange, 200, xml.getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
    }

    private void updatePackage(HttpExchange exchange) throws IOException {
        File pkg = updatePackage;
        String path = exchange.getRequestURI().getPath();
        if (pkg == null || !path.equals("/pkg/" + pkg.getName())) {
            send(exchange, 404, new byte[0], null);
            return;
        }
        byte[] body = Files.readAllBytes(pkg.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        rangeHeaders.add(String.valueOf(range));
        if (range != null && range.startsWith("bytes=") && !ignoreRange) {
            int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            byte[] part = new byte[body.length - start];
            System.arraycopy(body, start, part, 0, part.length);
            send(exchange, 206, part, "application/vnd.android.package-archive");
            return;
        }
        send(exchange, 200, body, "application/vnd.android.package-archive");
    }

    /** Undoes the app's upload encoding: gzip, with the first 30 bytes XORed with 0xd2. */
    private static byte[] decode(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        for (int i = 0; i < Math.min(30, data.length); i++) {
            data[i] = (byte) (data[i] ^ 0xd2);
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        }
    }

    private void locate(HttpExchange exchange) throws IOException {
        locatePayloads.add(new String(decode(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String host = exchange.getRequestHeaders().getFirst("Host");
        String answer = "{\"code\":200,\"logserver\":\"" + host + "\"}";
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void log(HttpExchange exchange) throws IOException {
        byte[] data = decode(exchange.getRequestBody());
        int from = 0;
        for (int i = 0; i <= data.length - LOG_SEPARATOR.length; i++) {
            if (java.util.Arrays.equals(data, i, i + LOG_SEPARATOR.length, LOG_SEPARATOR, 0, LOG_SEPARATOR.length)) {
                logPayloads.add(new String(data, from, i - from, StandardCharsets.UTF_8));
                from = i + LOG_SEPARATOR.length;
                i = from - 1;
            }
        }
        logPayloads.add(new String(data, from, data.length - from, StandardCharsets.UTF_8));
        send(exchange, 200, "{\"code\":200}".getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private void feedback(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        feedback.add(parseForm(new String(body, StandardCharsets.ISO_8859_1), "GB2312"));
        send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
