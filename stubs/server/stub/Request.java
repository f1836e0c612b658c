// One request to the stub server (stand-in for the CAMS backend): params, session user, raw body and headers.
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class Request {
    /** JSON body merged over the query string's fields. Never null. */
    public final JsonObject params = new JsonObject();
    private final Headers headers;
    /** The raw body, e.g. for multipart uploads (see header("Content-Type") for the boundary). */
    public final byte[] body;
    private final StubServer server;

    Request(StubServer server, HttpExchange ex, byte[] body) {
        this.server = server;
        this.headers = ex.getRequestHeaders();
        this.body = body;
        addQuery(ex.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            try {
                JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e -> params.add(e.getKey(), e.getValue()));
            } catch (JsonParseException | IllegalStateException e) {
                throw new StubServer.Fail(400, "bad JSON body: " + e.getMessage());
            }
        }
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    /** The session token from the "token" header, or null. */
    public String token() {
        return header("token");
    }

    /** The logged-in users row (live), or null if the token is missing or unknown. */
    public JsonObject user() {
        String token = token();
        if (token == null || token.isEmpty()) return null;
        JsonObject session = server.store().first("sessions", "token", token);
        return session == null ? null : server.store().find("users", session.get("userId"));
    }

    /** The logged-in user, or Fail(401, "请先登录"). */
    public JsonObject needUser() {
        JsonObject u = user();
        if (u == null) throw new StubServer.Fail(401, "请先登录");
        return u;
    }

    /** A param as text (numbers/booleans as written, objects/arrays as JSON), null if absent or null. */
    public String str(String name) {
        JsonElement e = params.get(name);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A param as int; def if absent or blank; Fail(400) if not a number. */
    public int num(String name, int def) {
        return (int) lng(name, def);
    }

    /** A param as long (e.g. times in ms, versions); def if absent or blank; Fail(400) if not a number. */
    public long lng(String name, long def) {
        String s = str(name);
        if (s == null || s.trim().isEmpty()) return def;
        try {
            return new BigDecimal(s.trim()).longValueExact();
        } catch (NumberFormatException | ArithmeticException e) {
            throw new StubServer.Fail(400, "参数错误: " + name);
        }
    }

    /** A param as boolean: true, "true" or "1". */
    public boolean bool(String name) {
        String s = str(name);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** A required text param; Fail(400) if absent or blank. */
    public String need(String name) {
        String s = str(name);
        if (s == null || s.trim().isEmpty()) throw new StubServer.Fail(400, "缺少参数: " + name);
        return s;
    }

    private void addQuery(String query) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.addProperty(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
