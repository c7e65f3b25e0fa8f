package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the back end's database: every table the app syncs, held in memory, filled from
 * the seed file (master data and sign-in accounts) and then by the rows the app pushes. Rows keep
 * the app's column names; a row is replaced whole when a row with the same key arrives, as the
 * app's own "insert or replace" does. Each row remembers when it changed and who sent it, which
 * drives the incremental pulls and the last-updated time.
 */
final class DataStore {

    /** A blob column's value, kept as the Base64 text it travels as. */
    static final class Blob {
        final String base64;

        Blob(String base64) {
            this.base64 = base64;
        }
    }

    static final class Row {
        final LinkedHashMap<String, Object> values;
        final long changed;
        final String writer;

        Row(LinkedHashMap<String, Object> values, long changed, String writer) {
            this.values = values;
            this.changed = changed;
            this.writer = writer;
        }

        Object get(String column) {
            return values.get(column);
        }

        String text(String column) {
            Object v = values.get(column);
            if (v == null) return null;
            if (v instanceof Blob) return ((Blob) v).base64;
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
            return String.valueOf(v);
        }

        long number(String column) {
            String t = text(column);
            if (t == null || t.isEmpty()) return 0;
            try {
                return Long.parseLong(t.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** The key column of the tables whose key is not "id" (as the app's sync_table_list has it). */
    private static final Map<String, String> KEY_COLUMNS = Map.of(
            "tablet_txn_mgmt", "txn_user_id",
            "workflow_action_id_priority", "workflow_action_id");

    private final Map<String, LinkedHashMap<String, Row>> tables = new LinkedHashMap<>();
    private final Set<String> masterTables = new LinkedHashSet<>();
    private final JsonObject accounts;
    private final JsonObject config;
    private long clock;

    DataStore(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        accounts = seed.has("accounts") ? seed.getAsJsonObject("accounts") : new JsonObject();
        config = seed.has("config") ? seed.getAsJsonObject("config") : new JsonObject();
        JsonObject seeded = seed.getAsJsonObject("tables");
        for (Map.Entry<String, JsonElement> table : seeded.entrySet()) {
            masterTables.add(table.getKey());
            for (JsonElement row : table.getValue().getAsJsonArray()) {
                LinkedHashMap<String, Object> values = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> cell : row.getAsJsonObject().entrySet()) {
                    values.put(cell.getKey(), fromJson(cell.getValue()));
                }
                put(table.getKey(), values, "seed");
            }
        }
    }

    JsonObject accounts() {
        return accounts;
    }

    JsonObject config() {
        return config;
    }

    /** The tables the seed fills: the master data that a full pull sends whole. */
    synchronized List<String> masterTables() {
        return new ArrayList<>(masterTables);
    }

    synchronized long lastChange() {
        return clock;
    }

    static String keyColumn(String table) {
        return KEY_COLUMNS.getOrDefault(table, "id");
    }

    /** Stores or replaces one row; returns false when the row lacks its key. */
    synchronized boolean put(String table, LinkedHashMap<String, Object> values, String writer) {
        Object key = values.get(keyColumn(table));
        if (key == null) return false;
        // A strictly rising clock, so rows written in the same millisecond still order.
        clock = Math.max(clock + 1, System.currentTimeMillis());
        Row row = new Row(values, clock, writer);
        tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(row.text(keyColumn(table)), row);
        return true;
    }

    synchronized List<Row> rows(String table) {
        LinkedHashMap<String, Row> rows = tables.get(table);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    synchronized Row row(String table, String key) {
        LinkedHashMap<String, Row> rows = tables.get(table);
        return rows == null || key == null ? null : rows.get(key);
    }

    synchronized Set<String> tableNames() {
        return new LinkedHashSet<>(tables.keySet());
    }

    /**
     * The rows of a table that belong to a subcenter: a row with a subcenter_id column must name
     * it; a row without one (state, rule, constant, ...) belongs everywhere.
     */
    synchronized List<Row> rowsFor(String table, String subcenterId) {
        List<Row> out = new ArrayList<>();
        for (Row row : rows(table)) {
            if (!row.values.containsKey("subcenter_id") || String.valueOf(subcenterId).equals(row.text("subcenter_id"))) {
                out.add(row);
            }
        }
        return out;
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            String t = p.getAsString();
            if (t.contains(".") || t.contains("e") || t.contains("E")) return p.getAsDouble();
            return p.getAsLong();
        }
        return p.getAsString();
    }

    static JsonElement toJson(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof Blob) return new JsonPrimitive(((Blob) v).base64);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        return new JsonPrimitive(String.valueOf(v));
    }

    /**
     * Reads a row in the app's sync form, where each key is "column|type" and type "-4" marks a
     * Base64 blob.
     */
    static LinkedHashMap<String, Object> fromTypedJson(JsonObject typed) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> cell : typed.entrySet()) {
            String key = cell.getKey();
            int bar = key.indexOf('|');
            String column = bar < 0 ? key : key.substring(0, bar);
            Object value = fromJson(cell.getValue());
            if (bar >= 0 && key.substring(bar + 1).equals("-4") && value instanceof String) {
                value = new Blob((String) value);
            }
            values.put(column, value);
        }
        return values;
    }

    /**
     * Writes a row in the app's sync form: "column|type" keys with the cursor type codes the app
     * uses (1 integer, 2 float, 3 text and null, -4 Base64 blob).
     */
    static JsonObject toTypedJson(Row row) {
        JsonObject typed = new JsonObject();
        for (Map.Entry<String, Object> cell : row.values.entrySet()) {
            Object v = cell.getValue();
            String type = v instanceof Blob ? "-4" : v instanceof Double ? "2"
                    : (v instanceof Long || v instanceof Integer) ? "1" : "3";
            typed.add(cell.getKey() + "|" + type, v instanceof Boolean ? new JsonPrimitive(v.toString()) : toJson(v));
        }
        return typed;
    }

    static JsonArray toTypedJson(Collection<Row> rows) {
        JsonArray array = new JsonArray();
        for (Row row : rows) array.add(toTypedJson(row));
        return array;
    }

    /**
     * One table as the app's "|"-separated CSV: a header of column names, then one line per row,
     * "[NULL]" for null and Base64 for blobs, as the app's own CSV export writes them.
     */
    static String toCsv(List<Row> rows) {
        LinkedHashSet<String> columns = new LinkedHashSet<>();
        for (Row row : rows) columns.addAll(row.values.keySet());
        StringBuilder csv = new StringBuilder(String.join("|", columns)).append('\n');
        for (Row row : rows) {
            List<String> cells = new ArrayList<>();
            for (String column : columns) {
                String t = row.values.containsKey(column) ? row.text(column) : null;
                cells.add(t == null ? "[NULL]" : t);
            }
            csv.append(String.join("|", cells)).append('\n');
        }
        return csv.toString();
    }

    /** Reads the app's "|"-separated CSV back into rows ("[NULL]" is null). */
    static List<LinkedHashMap<String, Object>> fromCsv(String csv) {
        List<LinkedHashMap<String, Object>> rows = new ArrayList<>();
        String[] lines = csv.split("\r?\n");
        if (lines.length == 0 || lines[0].isEmpty()) return rows;
        String[] columns = lines[0].split("\\|", -1);
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].isEmpty()) continue;
            String[] cells = lines[i].split("\\|", -1);
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            for (int c = 0; c < columns.length; c++) {
                String cell = c < cells.length ? cells[c] : "";
                values.put(columns[c], "[NULL]".equals(cell) ? null : cell);
            }
            rows.add(values);
        }
        return rows;
    }
}
