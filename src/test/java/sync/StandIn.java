package sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import server.StubServer;

/**
 * One stand-in server for the tests that sync: the sync agent keeps its first API service for the
 * process, so every test talks to the same address. Its seed adds the sync_table_list rows that
 * name the tables of the first download.
 */
public final class StandIn {
    private static StubServer server;

    /** The Date and (unsigned) HMAC Authorization headers the login screen hands the sync for a user. */
    static Map<String, String> headers(String user) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "hmac username=\"" + user + "\", algorithm=\"hmac-sha256\", headers=\"date\", signature=\"\"");
        headers.put("Date", format.format(new Date()));
        return headers;
    }

    public static synchronized String url() throws Exception {
        if (server == null) {
            server = StubServer.start(0, seed());
        }
        return server.url();
    }

    /**
     * A new stand-in at the same address, with no registered devices or pushed rows: on the given
     * seed, or on the sync tests' one when seed is null.
     */
    public static synchronized String restart(Path seed) throws Exception {
        int port = Integer.parseInt(url().substring(url().lastIndexOf(':') + 1));
        server.stop();
        server = StubServer.start(port, seed != null ? seed : seed());
        return server.url();
    }

    private static Path seed() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray list = new JsonArray();
        int id = 1;
        for (String table : new String[]{"state", "village", "lc_user"}) {
            JsonObject row = new JsonObject();
            row.addProperty("id", id);
            row.addProperty("table_id", id++);
            row.addProperty("table_name", table);
            row.addProperty("sync_direction", table.equals("village") ? "push+pull" : "pull");
            row.addProperty("sync_status", "active");
            row.addProperty("sync_refresh_type", "full");
            list.add(row);
        }
        seed.getAsJsonObject("tables").add("sync_table_list", list);
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        return seedFile;
    }
}
