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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the rest of the app's back end: the treatment history at
 * https://server.example/tab-cphc/php/individual/{id}/initialAssessment/ (currentMedication and
 * vitalsHistory, answered from the portal_health_record rows the app pushed), the help-ticket
 * store at https://api.example/help/ticket/save, and the help media at
 * media.example / videos.example / api.example /getVideo?videoName= (files of the media folder
 * beside the seed file; none ship, so an unknown name is 404).
 */
final class PortalService {

    /** health_record_type_id of the examination (vitals) and treatment rows AddTreatmentOperation writes. */
    private static final long EXAMINATION = 946;
    private static final long TREATMENT = 948;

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

    /** The patient's portal_health_record rows of one type, newest assessment first. */
    private List<DataStore.Row> records(String patientId, long type) {
        List<DataStore.Row> rows = new ArrayList<>();
        for (DataStore.Row row : store.rows("portal_health_record")) {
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

    /** The medicines of the patient's latest treatment record (MedicineListResponse). */
    private JsonObject currentMedication(String patientId) {
        JsonObject reply = new JsonObject();
        JsonArray medicines = new JsonArray();
        JsonArray prescribed = new JsonArray();
        List<DataStore.Row> treatments = records(patientId, TREATMENT);
        if (!treatments.isEmpty()) {
            reply.addProperty("assesDate", treatments.get(0).text("assessment_date"));
            collect(data(treatments.get(0)), "medicines", medicines);
            collect(data(treatments.get(0)), "medicinesPrescribed", prescribed);
        }
        reply.add("medicines", medicines);
        reply.add("medicinesPrescribed", prescribed);
        return reply;
    }

    /** Each examination record of the patient: its date and the vitals it holds. */
    private JsonObject vitalsHistory(String patientId) {
        JsonArray history = new JsonArray();
        for (DataStore.Row row : records(patientId, EXAMINATION)) {
            JsonObject visit = new JsonObject();
            visit.addProperty("assesDate", row.text("assessment_date"));
            visit.add("vitals", data(row));
            history.add(visit);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("patientId", patientId);
        reply.add("vitalsHistory", history);
        return reply;
    }
}
