package sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import server.StubServer;

/**
 * One stand-in server for the sync tests: the sync agent keeps its first API service for the
 * process, so every test talks to the same address. Its seed adds the sync_table_list rows that
 * name the tables of the first download.
 */
final class StandIn {
    private static StubServer server;

    static synchronized String url() throws Exception {
        if (server == null) {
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
            server = StubServer.start(0, seedFile);
        }
        return server.url();
    }
}
