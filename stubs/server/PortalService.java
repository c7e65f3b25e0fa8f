package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the rest of the app's back end: the treatment history at
 * https://server.example/tab-cphc/php/individual/{id}/initialAssessment/ (currentMedication and
 * vitalsHistory, answered from the portal_health_record(_history) rows the app pushed), the help-ticket
 * store at https://api.example/help/ticket/save, and the help media at
 * media.example / videos.example / api.example /getVideo?videoName= (files of the media folder
 * beside the seed file; none ship, so an unknown name is 404).
 */
final class PortalService {

    /**
     * health_record_type_id of the rows the treatment screen writes: the medicine lists of
     * hypertension and diabetes (each in the MedicineListResponse form), the BP vitals and the
     * sugar vitals.
     */
    private static final long[] MEDICINES = {949, 950};
    private static final long BP_VITALS = 941;
    private static final long SUGAR_VITALS = 940;

    private final DataStore store;
    private final Path mediaDir;
    private final List<JsonObject> tickets = new CopyOnWriteArrayList<>();

    PortalService(DataStore store, Path mediaDir) {
        this.store = store;
        this.mediaDir = mediaDir;
    }

    void handle(StubServer.Call call) throws IOException {
        String p = call.path;
        if (p.startsWith("/tab-cphc/php/individual/")) {
            String[] parts = p.substring("/tab-cphc/php/individual/".length()).split("/");
            if (parts.length == 3 && parts[1].equals("initialAssessment")) {
                if (parts[2].equals("currentMedication")) {
                    StubServer.reply(call, 200, StubServer.JSON, currentMedication(parts[0]).toString());
                    return;
                }
                if (parts[2].equals("vitalsHistory")) {
                    StubServer.reply(call, 200, StubServer.JSON, vitalsHistory(parts[0]).toString());
                    return;
                }
            }
        } else if (p.equals("/help/ticket/save") && call.method().equals("POST")) {
            JsonElement body = call.json();
            int saved = 0;
            for (JsonElement ticket : body.isJsonArray() ? body.getAsJsonArray() : new JsonArray()) {
                tickets.add(ticket.getAsJsonObject());
                saved++;
            }
            StubServer.log("kept " + saved + " help tickets");
            StubServer.reply(call, 200, StubServer.JSON, "{\"status\":\"OK\",\"saved\":" + saved + "}");
            return;
        } else if (p.equals("/getVideo")) {
            String name = call.query.get("videoName");
            Path file = name == null ? null : mediaDir.resolve(name).normalize();
            if (file != null && file.startsWith(mediaDir) && Files.isRegularFile(file)) {
                StubServer.reply(call, 200, "application/octet-stream", Files.readAllBytes(file), null);
                return;
            }
        }
        StubServer.reply(call, 404, StubServer.JSON, "{\"error\":\"Not found\"}");
    }

    /** The patient's rows of one type in a table, newest assessment first. */
    private List<DataStore.Row> records(String table, String patientId, long type) {
        List<DataStore.Row> rows = new ArrayList<>();
        for (DataStore.Row row : store.rows(table)) {
            if (patientId.equals(row.text("individual_id")) && row.number("health_record_type_id") == type) rows.add(row);
        }
        rows.sort(Comparator.comparing((DataStore.Row r) -> String.valueOf(r.text("assessment_date"))).reversed());
        return rows;
    }

    private static JsonElement data(DataStore.Row row) {
        try {
            return JsonParser.parseString(String.valueOf(row.text("data")));
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** Every "name" array found anywhere in a JSON tree. */
    private static void collect(JsonElement e, String name, JsonArray into) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) {
                if (m.getKey().equals(name) && m.getValue().isJsonArray()) into.addAll(m.getValue().getAsJsonArray());
                else collect(m.getValue(), name, into);
            }
        } else if (e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) collect(item, name, into);
        }
    }

    /**
     * The medicines of the patient's latest medicine list of each condition, in the
     * MedicineListResponse form, dated by the newest of them.
     */
    private JsonObject currentMedication(String patientId) {
        JsonObject reply = new JsonObject();
        JsonArray medicines = new JsonArray();
        JsonArray prescribed = new JsonArray();
        String date = null;
        for (long type : MEDICINES) {
            List<DataStore.Row> lists = records("portal_health_record", patientId, type);
            if (lists.isEmpty()) continue;
            DataStore.Row latest = lists.get(0);
            String d = latest.text("assessment_date");
            if (date == null || (d != null && d.compareTo(date) > 0)) date = d;
            collect(data(latest), "medicines", medicines);
            collect(data(latest), "medicinesPrescribed", prescribed);
        }
        if (date != null) reply.addProperty("assesDate", date);
        reply.add("medicines", medicines);
        reply.add("medicinesPrescribed", prescribed);
        return reply;
    }

    /**
     * The patient's vitals by visit date, newest first: for each date a list with one entry per
     * user who recorded vitals that day, holding the BP vitals ("bpVitals"), the sugar vitals
     * ("sugarVitals") and the user ("userId"), from the history rows (the record table keeps only
     * the latest of each type).
     */
    private JsonObject vitalsHistory(String patientId) {
        Map<String, Map<String, JsonObject>> visits = new TreeMap<>(Comparator.reverseOrder());
        addVitals(visits, records("portal_health_record_history", patientId, BP_VITALS), "bpVitals");
        addVitals(visits, records("portal_health_record_history", patientId, SUGAR_VITALS), "sugarVitals");
        JsonObject reply = new JsonObject();
        for (Map.Entry<String, Map<String, JsonObject>> visit : visits.entrySet()) {
            JsonArray entries = new JsonArray();
            for (JsonObject entry : visit.getValue().values()) entries.add(entry);
            reply.add(visit.getKey(), entries);
        }
        return reply;
    }

    private static void addVitals(Map<String, Map<String, JsonObject>> visits, List<DataStore.Row> rows, String name) {
        for (DataStore.Row row : rows) {
            String user = String.valueOf(row.text("created_user"));
            JsonObject entry = visits.computeIfAbsent(String.valueOf(row.text("assessment_date")), d -> new LinkedHashMap<>())
                    .computeIfAbsent(user, u -> new JsonObject());
            entry.addProperty("userId", user);
            entry.add(name, data(row));
        }
    }
}
