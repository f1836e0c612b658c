// Stand-in for the CAMS backend (not available here): a small HTTP server on the JDK's com.sun.net.httpserver.
// It keeps its data in memory (Store), loaded from /seed.json (stubs/server-data/seed.json) at start and on reset(),
// and does each endpoint's real work on it. Every answer is the app's envelope {"code":0,"msg":"","data":...}
// or {"code":N,"msg":"..."} with HTTP 200; an uploaded file's path (Store.file) answers a GET with its bytes;
// an unknown path answers HTTP 404 with code 404.
// Requests: POST with a JSON body (params), GET with a query string; header "token" = session token.
// Endpoints live in the <Area>Endpoints classes registered below (s.on(path, r -> data)).
// Run: java -cp <test-classes>:<gson.jar> stub.StubServer  (port from src/main/res/values/config.xml server_url).
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

    /** An endpoint: gets the request, returns the envelope's data (JsonElement, String, Map, List, bean or null). */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** Thrown by a handler: answers {"code":code,"msg":msg} with HTTP 200. */
    public static class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    public static final String CONFIG = "src/main/res/values/config.xml";
    /** POST here with header "pid" = this JVM's pid stops the server (tests: a server left by another Robolectric sandbox). */
    public static final String STOP_PATH = "/__stub/stop";

    private final Store store = new Store();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Handler> textHandlers = new HashMap<>();
    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean running;

    private StubServer() {
        new AccountEndpoints().register(this);
        new HomeEndpoints().register(this);
        new ArticleEndpoints().register(this);
        new AssetEndpoints().register(this);
        new AssessEndpoints().register(this);
        new WeMediaEndpoints().register(this);
        new CommonEndpoints().register(this);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the seed loaded. */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        s.reset();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            throw new IllegalStateException("port " + port + " is in use", e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.http.createContext("/", s::serve);
        s.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.start();
        s.running = true;
        return s;
    }

    public void stop() {
        running = false;
        http.stop(0);
        executor.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port();
    }

    public Store store() {
        return store;
    }

    /** Reloads every table from /seed.json; logs everybody out (sessions is a table too). */
    public void reset() {
        store.reset(loadSeed());
    }

    /** Registers a JSON endpoint; a trailing slash does not matter ("/api/account/login/" = "/api/account/login"). */
    public void on(String path, Handler h) {
        handlers.put(normalize(path), h);
    }

    /** Registers a plain-text resource (GET or POST): the handler's result is sent as text, no envelope. */
    public void onText(String path, Handler h) {
        textHandlers.put(normalize(path), h);
    }

    /** Opens a session for a users row (by its "id"); returns the token the app sends in the "token" header. */
    public String newSession(JsonObject user) {
        JsonObject session = new JsonObject();
        session.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        session.add("userId", user.get("id"));
        store.insert("sessions", session);
        return session.get("token").getAsString();
    }

    public static void log(String line) {
        System.out.println("[stub] " + line);
    }

    /** Builds a JsonObject from key, value, key, value...; values go through Gson (JsonElements as they are). */
    public static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], toJson(keyValues[i + 1]));
        }
        return o;
    }

    public static JsonElement toJson(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        return GSON.toJsonTree(value);
    }

    /** The app's server_url (src/main/res/values/config.xml, relative to the working directory); host must be loopback. */
    public static URI configuredUrl() {
        try {
            String xml = new String(Files.readAllBytes(new File(CONFIG).toPath()), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<string name=\"server_url\">\\s*([^<\\s]+)\\s*</string>").matcher(xml);
            if (!m.find()) throw new IllegalStateException("no server_url in " + CONFIG);
            URI url = URI.create(m.group(1));
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                throw new IllegalStateException("server_url must point at this machine: " + url);
            }
            return url;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + CONFIG, e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(configuredUrl().getPort());
        log("CAMS stub server at " + s.url());
    }

    private static JsonObject loadSeed() {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            if (in != null) return parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try (Reader in = Files.newBufferedReader(new File("stubs/server-data/seed.json").toPath(), StandardCharsets.UTF_8)) {
            return parse(in);
        } catch (IOException e) {
            throw new IllegalStateException("no /seed.json on the class path nor stubs/server-data/seed.json", e);
        }
    }

    private static JsonObject parse(Reader in) {
        return JsonParser.parseReader(in).getAsJsonObject();
    }

    private static String normalize(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = normalize(ex.getRequestURI().getPath());
        Handler text = textHandlers.get(path);
        Handler h = handlers.get(path);
        byte[] body = readAll(ex.getRequestBody());
        if (path.equals(STOP_PATH) && String.valueOf(ProcessHandle.current().pid()).equals(ex.getRequestHeaders().getFirst("pid"))) {
            send(ex, 200, obj("code", 0, "msg", ""));
            stop();
            return;
        }
        byte[] file = store.file(path);
        if (text == null && h == null && file != null && ex.getRequestMethod().equals("GET")) {
            log("GET " + path + " -> file");
            send(ex, 200, path.endsWith(".mp4") ? "video/mp4" : "image/jpeg", file);
            return;
        }
        if (text == null && h == null) {
            log(ex.getRequestMethod() + " " + path + " -> 404 unknown path");
            send(ex, 404, obj("code", 404, "msg", "no such path: " + path));
            return;
        }
        int status = 200;
        JsonObject envelope;
        try {
            Request r = new Request(this, ex, body);
            Object data;
            synchronized (store) {
                data = text != null ? text.handle(r) : h.handle(r);
            }
            if (text != null) {
                log(ex.getRequestMethod() + " " + path + " -> text");
                send(ex, 200, "text/plain; charset=utf-8", String.valueOf(data).getBytes(StandardCharsets.UTF_8));
                return;
            }
            envelope = obj("code", 0, "msg", "", "data", data);
        } catch (Fail f) {
            envelope = obj("code", f.code, "msg", f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            envelope = obj("code", 500, "msg", e.toString());
        }
        log(ex.getRequestMethod() + " " + path + " -> " + envelope.get("code"));
        send(ex, status, envelope);
    }

    private static void send(HttpExchange ex, int status, JsonObject envelope) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }
}
