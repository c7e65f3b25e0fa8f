package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the back end's sync-conductor under https://server.example/tab-cphc/sync-conductor/
 * (sync.api.SyncConductorApi): the full-table download (fts/initiate, fts/isready, fts/download,
 * fts/download/{table}, fts/complete) and the incremental sync (incremental/push,
 * incremental/push/status, incremental/pull, incremental/complete). A preparation snapshots the
 * location's tables from the DataStore; downloads hand them out as the "|"-separated CSV files the
 * app reads (zipped per table set, or one gzipped table in partitions); pushes are unzipped into
 * the DataStore and pulls return what changed since the device's last-updated time.
 * Status words: a preparation is "READY" (or "FAILED"), a push "SUCCESS" (or "FAILED").
 */
final class SyncConductor {

    /** Rows per partition of a single-table download. */
    private static final int PARTITION = 1000;

    private static final class Preparation {
        final String user;
        final String location;
        final String folderSignature = UUID.randomUUID().toString();
        final long lastUpdated;

        Preparation(String user, String location, long lastUpdated) {
            this.user = user;
            this.location = location;
            this.lastUpdated = lastUpdated;
        }
    }

    private final DataStore store;
    private final SignInService signIn;
    private final Map<String, Preparation> preparations = new ConcurrentHashMap<>();
    private final Map<String, String> pushes = new ConcurrentHashMap<>();
    private final Map<String, String> syncStatus = new ConcurrentHashMap<>();

    SyncConductor(DataStore store, SignInService signIn) {
        this.store = store;
        this.signIn = signIn;
    }

    void handle(StubServer.Call call) throws IOException {
        SignInService.Reply refused = signIn.checkHeaders(call.header("Authorization"), call.header("Date"), call.header("txnUser"), true);
        if (refused != null) {
            error(call, refused.code, JsonParser.parseString(refused.body).getAsJsonObject().get("error").getAsString());
            return;
        }
        String action = call.path.substring("/tab-cphc/sync-conductor/".length());
        if (action.equals("fts/initiate")) initiate(call);
        else if (action.equals("fts/isready")) isReady(call);
        else if (action.equals("fts/download")) downloadTables(call);
        else if (action.startsWith("fts/download/")) downloadTable(call, action.substring("fts/download/".length()));
        else if (action.equals("fts/complete") || action.equals("incremental/complete")) complete(call, action);
        else if (action.equals("incremental/push")) push(call);
        else if (action.equals("incremental/push/status")) pushStatus(call);
        else if (action.equals("incremental/pull")) pull(call);
        else error(call, 404, "No such endpoint");
    }

    private static void error(StubServer.Call call, int code, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("status", code);
        e.addProperty("error", code == 401 ? "Unauthorized" : code == 404 ? "Not Found" : "Bad Request");
        e.addProperty("message", message);
        StubServer.reply(call, code, StubServer.JSON, e.toString());
    }

    private void initiate(StubServer.Call call) throws IOException {
        JsonObject request = call.json().getAsJsonObject();
        String syncIdentifier = string(request, "syncIdentifier");
        if (syncIdentifier == null || !request.has("locationIds") || request.getAsJsonArray("locationIds").isEmpty()) {
            error(call, 400, "syncIdentifier and locationIds are required");
            return;
        }
        String location = request.getAsJsonArray("locationIds").get(0).getAsString();
        preparations.put(syncIdentifier, new Preparation(string(request, "userId"), location, store.lastChange()));
        JsonObject configuration = new JsonObject();
        configuration.addProperty("compression", true);
        configuration.addProperty("waitTime", 0);
        configuration.addProperty("retryGap", 1000);
        JsonObject reply = new JsonObject();
        reply.add("syncRequestConfiguration", configuration);
        reply.addProperty("status", "SUCCESS");
        reply.addProperty("metadataBucketSize", 50);
        reply.addProperty("incrementalBucketSize", 500);
        reply.addProperty("retryNumber", 5);
        reply.addProperty("websocketSessionId", "");
        StubServer.reply(call, 200, StubServer.JSON, reply.toString());
    }

    private void isReady(StubServer.Call call) throws IOException {
        String syncIdentifier = call.header("syncIdentifier");
        Preparation p = syncIdentifier == null ? null : preparations.get(syncIdentifier);
        JsonObject reply = new JsonObject();
        reply.addProperty("syncIdentifier", syncIdentifier);
        if (p == null) {
            reply.addProperty("status", "FAILED");
            reply.addProperty("errorCode", "2000");
            reply.addProperty("failureMessage", "No preparation for this sync identifier");
        } else {
            reply.addProperty("locationIds", p.location);
            reply.addProperty("status", "READY");
            reply.addProperty("folderSignature", p.folderSignature);
            // The snapshot was taken at initiation; rows pushed since are not in it, so the app
            // follows the download with its first incremental sync.
            reply.addProperty("latest", false);
            reply.addProperty("lastUpdatedTime", String.valueOf(p.lastUpdated));
        }
        StubServer.reply(call, 200, StubServer.JSON, reply.toString());
    }

    /** The preparation a download names by its folder signature, or null. */
    private Preparation preparationOf(JsonObject request) {
        for (Map.Entry<String, JsonElement> e : request.entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                for (Preparation p : preparations.values()) {
                    if (p.folderSignature.equals(e.getValue().getAsString())) return p;
                }
            }
        }
        return null;
    }

    /** The table names a download request lists (its one array of names). */
    private static List<String> tablesOf(JsonObject request) {
        List<String> tables = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : request.entrySet()) {
            if (e.getValue().isJsonArray()) {
                for (JsonElement t : e.getValue().getAsJsonArray()) tables.add(t.getAsString());
            }
        }
        return tables;
    }

    private void downloadTables(StubServer.Call call) throws IOException {
        JsonObject request = call.json().getAsJsonObject();
        Preparation p = preparationOf(request);
        if (p == null) {
            error(call, 400, "Unknown folder signature");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (String table : tablesOf(request)) {
                List<DataStore.Row> rows = store.rowsFor(table, p.location);
                if (rows.isEmpty()) continue;
                zip.putNextEntry(new ZipEntry(table + ".csv"));
                zip.write(DataStore.toCsv(rows).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        StubServer.reply(call, 200, "application/zip", bytes.toByteArray(), null);
    }

    private void downloadTable(StubServer.Call call, String table) throws IOException {
        Preparation p = preparationOf(call.json().getAsJsonObject());
        if (p == null) {
            error(call, 400, "Unknown folder signature");
            return;
        }
        List<DataStore.Row> rows = store.rowsFor(table, p.location);
        String index = call.header("partitionIndex");
        int partition = index == null || index.isEmpty() ? 0 : Integer.parseInt(index);
        int from = Math.min(rows.size(), partition * PARTITION);
        int to = Math.min(rows.size(), from + PARTITION);
        Map<String, String> headers = new LinkedHashMap<>();
        // Further partitions of this table are named in this header.
        if (to < rows.size()) headers.put("nextPartition", String.valueOf(partition + 1));
        byte[] body = from == to ? new byte[0] : DataStore.toCsv(rows.subList(from, to)).getBytes(StandardCharsets.UTF_8);
        StubServer.reply(call, 200, "text/csv; charset=utf-8", body, headers);
    }

    private void complete(StubServer.Call call, String action) throws IOException {
        String status = call.query.getOrDefault("status", "");
        JsonObject request = call.json().getAsJsonObject();
        String user = call.header("txnUser") != null ? call.header("txnUser") : SignInService.headerUser(call.header("Authorization"));
        syncStatus.put(user + " " + action, status);
        StubServer.log(action + " " + status + ": " + request);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "SUCCESS");
        reply.addProperty("message", "Sync status " + status + " recorded");
        StubServer.reply(call, 200, StubServer.JSON, reply.toString());
    }

    /** Unzips the pushed CSV files (one per table, named "table.csv...") into the DataStore. */
    private void push(StubServer.Call call) throws IOException {
        JsonObject request = call.json().getAsJsonObject();
        String pushIdentifier = string(request, "pushIdentifier");
        String data = string(request, "data");
        if (pushIdentifier == null || data == null) {
            error(call, 400, "data and pushIdentifier are required");
            return;
        }
        String user = call.header("txnUser") != null ? call.header("txnUser") : SignInService.headerUser(call.header("Authorization"));
        int kept = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                String table = name.contains(".csv") ? name.substring(0, name.indexOf(".csv")) : name;
                for (LinkedHashMap<String, Object> row : DataStore.fromCsv(new String(zip.readAllBytes(), StandardCharsets.UTF_8))) {
                    if (store.put(table, row, user)) kept++;
                }
            }
        }
        pushes.put(pushIdentifier, "SUCCESS");
        StubServer.log("push " + pushIdentifier + " kept " + kept + " rows from " + user);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "SUCCESS");
        reply.addProperty("waitingTime", 0);
        reply.addProperty("psid", pushIdentifier);
        reply.addProperty("wsSessionId", "");
        StubServer.reply(call, 200, StubServer.JSON, reply.toString());
    }

    private void pushStatus(StubServer.Call call) throws IOException {
        String pushIdentifier = call.header("pushIdentifier");
        JsonObject reply = new JsonObject();
        reply.addProperty("psid", pushIdentifier);
        if (pushIdentifier != null && pushes.containsKey(pushIdentifier)) {
            reply.addProperty("status", pushes.get(pushIdentifier));
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("errorMessage", "Unknown push identifier");
            error.addProperty("errorCode", 3091);
            reply.addProperty("status", "FAILED");
            reply.add("error", error);
        }
        StubServer.reply(call, 200, StubServer.JSON, reply.toString());
    }

    /** A zip of the location's incremental tables, with the rows changed after lastUpdatedTime. */
    private void pull(StubServer.Call call) throws IOException {
        JsonObject request = call.json().getAsJsonObject();
        String location = string(request, "locationId");
        long since;
        try {
            since = Long.parseLong(String.valueOf(string(request, "lastUpdatedTime")));
        } catch (NumberFormatException e) {
            since = 0;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            for (String table : store.tableNames()) {
                if (store.masterTables().contains(table)) continue;
                List<DataStore.Row> changed = new ArrayList<>();
                for (DataStore.Row row : store.rowsFor(table, location)) {
                    if (row.changed > since) changed.add(row);
                }
                if (changed.isEmpty()) continue;
                zip.putNextEntry(new ZipEntry(table + ".csv"));
                zip.write(DataStore.toCsv(changed).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("lastUpdatedTime", String.valueOf(store.lastChange()));
        StubServer.reply(call, 200, "application/zip", bytes.toByteArray(), headers);
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
