// In-memory tables of the stub server (stand-in for the CAMS backend's database), loaded from /seed.json,
// and the uploaded files it serves back (by path).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Named tables (arrays of JSON objects), each row keyed by its "id". Rows handed out are the stored rows themselves:
 * changing one changes the table (copy with deepCopy() before adding fields meant only for an answer).
 * Filters are field, value pairs compared as text ("1" matches 1); a pair whose value is null or "" is skipped.
 */
public final class Store {
    private JsonObject tables = new JsonObject();
    private final Map<String, Long> lastIds = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    synchronized void reset(JsonObject seed) {
        tables = seed.deepCopy();
        lastIds.clear();
        files.clear();
    }

    /** Keeps an uploaded file's bytes, served back at this path. */
    public synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /** The bytes kept at this path, or null. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** The live table (created empty if missing). */
    public synchronized JsonArray table(String name) {
        if (!tables.has(name)) tables.add(name, new JsonArray());
        return tables.getAsJsonArray(name);
    }

    /** Rows matching every field, value pair, in stored order. */
    public synchronized List<JsonObject> list(String table, Object... fieldValues) {
        return list(table, row -> matches(row, fieldValues));
    }

    public synchronized List<JsonObject> list(String table, Predicate<JsonObject> filter) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : table(table)) {
            if (filter.test(e.getAsJsonObject())) rows.add(e.getAsJsonObject());
        }
        return rows;
    }

    public synchronized int count(String table, Object... fieldValues) {
        return list(table, fieldValues).size();
    }

    /** The first row matching every field, value pair, or null. */
    public synchronized JsonObject first(String table, Object... fieldValues) {
        List<JsonObject> rows = list(table, fieldValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The row with this id, or null (a null id finds nothing). */
    public synchronized JsonObject find(String table, Object id) {
        if (text(id) == null || text(id).isEmpty()) return null;
        return first(table, "id", id);
    }

    /** Stores the row; gives it a new "id" (text: highest numeric id + 1) unless it has one. Returns the row. */
    public synchronized JsonObject insert(String table, JsonObject row) {
        if (!row.has("id") || row.get("id").isJsonNull()) {
            long last = lastIds.computeIfAbsent(table, t -> {
                long max = 0;
                for (JsonElement e : table(t)) {
                    try {
                        max = Math.max(max, Long.parseLong(text(e.getAsJsonObject().get("id"))));
                    } catch (NumberFormatException | NullPointerException ignored) {
                    }
                }
                return max;
            }) + 1;
            lastIds.put(table, last);
            row.addProperty("id", String.valueOf(last));
        }
        table(table).add(row);
        return row;
    }

    /** Sets each field of changes on the row with this id; returns the row, or null if there is none. */
    public synchronized JsonObject update(String table, Object id, JsonObject changes) {
        JsonObject row = find(table, id);
        if (row != null) changes.entrySet().forEach(e -> {
            if (!e.getKey().equals("id")) row.add(e.getKey(), e.getValue());
        });
        return row;
    }

    /** Removes the row with this id; false if there was none. */
    public synchronized boolean delete(String table, Object id) {
        JsonObject row = find(table, id);
        if (row == null) return false;
        for (Iterator<JsonElement> it = table(table).iterator(); it.hasNext(); ) {
            if (it.next() == row) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** The 1-based page of the rows (page < 1 counts as 1); empty past the end. */
    public static <T> List<T> page(List<T> rows, int page, int size) {
        int from = (Math.max(page, 1) - 1) * size;
        if (size <= 0 || from >= rows.size()) return new ArrayList<>();
        return new ArrayList<>(rows.subList(from, Math.min(from + size, rows.size())));
    }

    /** The rows as a JsonArray (the same row objects). */
    public static JsonArray array(List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        rows.forEach(a::add);
        return a;
    }

    private static boolean matches(JsonObject row, Object[] fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            String want = text(fieldValues[i + 1]);
            if (want == null || want.isEmpty()) continue;
            if (!want.equals(text(row.get((String) fieldValues[i])))) return false;
        }
        return true;
    }

    /** A value as text: JSON primitives by their value, other JSON as JSON, null/JsonNull as null. */
    static String text(Object value) {
        if (value == null) return null;
        if (value instanceof JsonElement) {
            JsonElement e = (JsonElement) value;
            if (e.isJsonNull()) return null;
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
        return String.valueOf(value);
    }
}
