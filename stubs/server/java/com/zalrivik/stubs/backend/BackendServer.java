// Replacement of the app's server (the *.php API of ApiService), for tests and the start: an HTTP
// server on 127.0.0.1 with its state in memory, seeded from backend-seed.json. This file holds the
// plumbing: the route table, the caller's identity, request parsing and the JSON replies.
package com.zalrivik.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    static final Gson GSON = new Gson();
    private static final String JSON = "application/json; charset=utf-8";

    /** One endpoint: reads the request, works on the state, returns the object sent back as JSON. */
    interface Route {
        Object handle(Req r);
    }

    /** An answer that is not a success: the HTTP status and the error text. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A refusal the app reads from a 2xx reply: {success:false, error}. */
    static Fail fail(String message) {
        return new Fail(200, message);
    }

    static Fail fail(int status, String message) {
        return new Fail(status, message);
    }

    /** A JSON object from key/value pairs, in order. Null values are left out of the reply. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** {success:true} plus the given pairs. */
    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map(kv);
        Map<String, Object> out = map("success", true);
        out.putAll(m);
        return out;
    }

    final State state;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Route> routes = new HashMap<>();

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        state = State.seeded(BackendServer.class.getResourceAsStream("/backend-seed.json"));
        UserApi.routes(this);
        FriendApi.routes(this);
        CompanyApi.routes(this);
        AdminApi.routes(this);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on the port (0 = a free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getProperty("backend.port", "8080"));
        BackendServer server = start(port);
        System.out.println("Backend replacement at " + server.baseUrl());
    }

    void get(String path, Route route) {
        routes.put("GET " + path, route);
    }

    void post(String path, Route route) {
        routes.put("POST " + path, route);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("uploads/") && "GET".equals(ex.getRequestMethod())) {
                State.Upload up;
                synchronized (state) {
                    up = state.uploads.get(path);
                }
                if (up == null) reply(ex, 404, map("error", "No such file"));
                else send(ex, 200, up.contentType, up.bytes);
                return;
            }
            Route route = routes.get(ex.getRequestMethod() + " " + path);
            if (route == null) {
                reply(ex, 404, map("success", false, "error", "Unknown endpoint: " + path));
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer idtoken-") || auth.length() <= 15) {
                reply(ex, 401, map("success", false, "error", "Not signed in"));
                return;
            }
            Req r = new Req(this, auth.substring(15).trim(), ex);
            String json;
            synchronized (state) { // the reply is written out under the lock too: it may share state
                r.me = state.caller(r.uid);
                if (path.startsWith("admin_") && !"admin".equals(r.me.role)) {
                    throw fail(403, "Admins only");
                }
                json = GSON.toJson(route.handle(r));
            }
            send(ex, 200, JSON, json.getBytes(StandardCharsets.UTF_8));
        } catch (Fail f) {
            reply(ex, f.status, map("success", false, "error", f.getMessage()));
        } catch (RuntimeException e) {
            reply(ex, 400, map("success", false, "error", "Bad request: " + e));
        }
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, JSON, GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** One request: the caller, the query, the JSON body (or multipart text parts) and files. */
    static final class Req {
        final BackendServer server;
        final State st;
        final String uid;
        State.User me;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final Map<String, State.Upload> files = new HashMap<>();

        Req(BackendServer server, String uid, HttpExchange ex) throws IOException {
            this.server = server;
            this.st = server.state;
            this.uid = uid;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
            byte[] bytes;
            try (InputStream in = ex.getRequestBody()) {
                bytes = in.readAllBytes();
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                body = new JsonObject();
                parseMultipart(bytes, find("boundary=\"?([^\";]+)", type));
            } else {
                String text = new String(bytes, StandardCharsets.UTF_8).trim();
                body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        /** Text parts go into body, parts with a file name into files. */
        private void parseMultipart(byte[] data, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(data, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
                int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(data, delim, headEnd);
                if (headEnd < 0 || next < 0) break;
                String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(data, headEnd + 4, next - 2); // minus the CRLF
                String name = find("(?i)(?:^|[;\\s])name=\"([^\"]*)\"", head);
                String fileName = find("(?i)(?:^|[;\\s])filename=\"([^\"]*)\"", head);
                if (fileName != null) {
                    String ctype = find("(?i)content-type:\\s*([^\\r\\n]+)", head);
                    files.put(name, new State.Upload(ctype != null ? ctype : "application/octet-stream",
                            content, fileName));
                } else if (name != null) {
                    body.addProperty(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        /** The first group of the pattern in the text, or null. */
        private static String find(String regex, String text) {
            Matcher m = Pattern.compile(regex).matcher(text);
            return m.find() ? m.group(1).trim() : null;
        }

        private static int indexOf(byte[] data, byte[] pat, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
                for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
                return i;
            }
            return -1;
        }

        private JsonElement el(String k) {
            JsonElement e = body.get(k);
            return e == null || e.isJsonNull() ? null : e;
        }

        /** A body string, or null. */
        String s(String k) {
            JsonElement e = el(k);
            return e == null ? null : e.getAsString();
        }

        /** A non-blank body string, else a refusal naming it. */
        String need(String k) {
            String v = s(k);
            if (v == null || v.trim().isEmpty()) throw fail(k + " is required");
            return v.trim();
        }

        long l(String k) {
            JsonElement e = el(k);
            return e == null ? 0 : e.getAsLong();
        }

        int i(String k) {
            return (int) l(k);
        }

        Double d(String k) {
            JsonElement e = el(k);
            return e == null ? null : e.getAsDouble();
        }

        boolean b(String k) {
            JsonElement e = el(k);
            return e != null && e.getAsBoolean();
        }

        /** A query parameter, or null when absent or empty. */
        String q(String k) {
            String v = query.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        double qd(String k) {
            String v = q(k);
            return v == null ? 0 : Double.parseDouble(v);
        }

        /** The other user a body names (FriendUidBody sends it as target_uid and friend_uid). */
        String other() {
            String v = s("target_uid");
            return v != null ? v : need("friend_uid");
        }
    }
}
