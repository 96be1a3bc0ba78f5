// STAND-IN: not the real forum server, which can't be had here. A plain replacement on the JDK's
// HTTP server at 127.0.0.1, holding its state in memory from stubs/standin/seed.json, answering
// ApiClient's wire scheme (see ApiClient's javadoc) in the shapes the app reads.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** One call: its fields, its file part, and the signed-in user (null when signed out). */
    public static final class Request {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileName = "";
        public String fileMime = "";
        public byte[] file;
        public JSONObject user;
        String session;
        String cookie = "";
        String remote = "";

        public String get(String key) {
            String value = fields.get(key);
            return value == null ? "" : value;
        }

        public int num(String key) {
            try { return Integer.parseInt(get(key).trim()); } catch (NumberFormatException e) { return 0; }
        }

        public double dec(String key) {
            try { return Double.parseDouble(get(key).trim()); } catch (NumberFormatException e) { return Double.NaN; }
        }
    }

    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** Thrown by a handler to refuse a call with a message. */
    public static final class Refusal extends RuntimeException {
        public Refusal(String message) { super(message); }
    }

    /** The whole state: the seed file's object, changed in place under its own lock. */
    public final JSONObject db;
    public final Random random = new Random();
    private final HttpServer http;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Boolean> needsLogin = new HashMap<>();
    private final java.util.concurrent.atomic.AtomicInteger active = new java.util.concurrent.atomic.AtomicInteger();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    /** Mails the server would send (the last code per address), for the user or a test to read. */
    public final Map<String, String> mailbox = new HashMap<>();

    private StandInServer(JSONObject seed) throws IOException {
        db = seed;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.createContext("/", this::serve);
        AccountStandIn.register(this);
        ForumStandIn.register(this);
        EconomyStandIn.register(this);
        FeatureStandIn.register(this);
        BattleStandIn.register(this);
    }

    public static StandInServer start() throws Exception {
        JSONObject seed;
        try (InputStream input = StandInServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(readAll(input), StandardCharsets.UTF_8));
        }
        StandInServer server = new StandInServer(seed);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an action; one that needs a login answers login_required to a signed-out caller. */
    public void on(String action, boolean login, Handler handler) {
        handlers.put(action, handler);
        needsLogin.put(action, login);
    }

    public static JSONObject ok(Object... pairs) throws Exception {
        JSONObject json = new JSONObject().put("ok", true).put("message", "");
        for (int i = 0; i + 1 < pairs.length; i += 2) json.put(String.valueOf(pairs[i]), pairs[i + 1]);
        return json;
    }

    public JSONObject user(int id) {
        JSONArray users = db.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.optJSONObject(i).optInt("id") == id) return users.optJSONObject(i);
        return null;
    }

    public JSONObject userNamed(String name) {
        JSONArray users = db.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) if (users.optJSONObject(i).optString("username").equalsIgnoreCase(name)) return users.optJSONObject(i);
        return null;
    }

    /** Next id for a list in the state: one more than the largest id it holds. */
    public int nextId(JSONArray list) {
        int max = 0;
        for (int i = 0; i < list.length(); i++) max = Math.max(max, list.optJSONObject(i).optInt("id"));
        return max + 1;
    }

    /** Stores bytes and answers the URL that serves them back. */
    public String store(String name, String mime, byte[] bytes) {
        String key = UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        synchronized (files) {
            files.put(key, bytes);
            fileTypes.put(key, mime == null || mime.length() == 0 ? "application/octet-stream" : mime);
        }
        return url() + "uploads/" + key;
    }

    void signIn(Request request, int userId) {
        request.session = UUID.randomUUID().toString();
        synchronized (sessions) { sessions.put(request.session, userId); }
    }

    void signOut(Request request) {
        synchronized (sessions) { sessions.values().removeIf(id -> request.user != null && id == request.user.optInt("id")); }
        request.session = "";
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Whether a call is being answered right now. */
    public boolean busy() {
        return active.get() > 0;
    }

    private void serve(HttpExchange exchange) throws IOException {
        active.incrementAndGet();
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                String key = path.substring("/uploads/".length());
                byte[] bytes;
                synchronized (files) { bytes = files.get(key); }
                if (bytes == null) reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(exchange, 200, fileTypes.get(key), bytes);
            } else if (path.equals("/mobile_api.php")) {
                api(exchange);
            } else if (path.equals("/pay.php")) {
                // Billing stand-in: every order stays unpaid.
                reply(exchange, 200, "text/html; charset=utf-8", "<html><body><h3>安全支付</h3><p>订单未支付</p></body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            active.decrementAndGet();
        }
    }

    private void api(HttpExchange exchange) throws Exception {
        Request request = parse(exchange);
        String action = request.get("action");
        Handler handler = handlers.get(action);
        JSONObject answer;
        if (handler == null) {
            answer = new JSONObject().put("ok", false).put("message", "未知操作：" + action);
        } else {
            synchronized (db) {
                request.user = currentUser(request);
                if (request.user == null && Boolean.TRUE.equals(needsLogin.get(action))) {
                    answer = new JSONObject().put("ok", false).put("message", "请先登录").put("login_required", true);
                } else {
                    try {
                        answer = handler.handle(request);
                    } catch (Refusal refusal) {
                        answer = new JSONObject().put("ok", false).put("message", refusal.getMessage());
                    }
                }
            }
        }
        if (request.session != null) {
            exchange.getResponseHeaders().add("Set-Cookie", request.session.length() == 0 ? "sid=; Max-Age=0; Path=/" : "sid=" + request.session + "; Path=/; HttpOnly");
        }
        reply(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject currentUser(Request request) {
        for (String pair : request.cookie.split(";\\s*")) {
            if (!pair.startsWith("sid=")) continue;
            Integer id;
            synchronized (sessions) { id = sessions.get(pair.substring(4)); }
            JSONObject user = id == null ? null : user(id);
            if (user != null && !user.optBoolean("deleted")) return user;
        }
        return null;
    }

    /** Reads a multipart/form-data body (the one format ApiClient sends). */
    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        request.remote = exchange.getRemoteAddress().getAddress().getHostAddress();
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at >= 0) {
            byte[] boundary = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headerStart = start + boundary.length + 2;
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
                int next = indexOf(body, boundary, headerStart);
                if (headerEnd < 0 || next < 0) break;
                String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                String name = between(headers, "name=\"", "\"");
                String fileName = between(headers, "filename=\"", "\"");
                if (headers.contains("filename=\"")) {
                    request.fileName = fileName;
                    request.file = value;
                    int typeAt = headers.indexOf("Content-Type:");
                    request.fileMime = typeAt < 0 ? "" : headers.substring(typeAt + 13).trim();
                } else {
                    request.fields.put(name, new String(value, StandardCharsets.UTF_8));
                }
                start = next;
            }
        }
        if (cookie != null) request.cookie = cookie;
        return request;
    }

    private static String between(String text, String open, String close) {
        int start = text.indexOf(open);
        if (start < 0) return "";
        int end = text.indexOf(close, start + open.length());
        return end < 0 ? "" : text.substring(start + open.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
        return output.toByteArray();
    }
}
