/*
 * Routes each call by the last segment of its path. It first checks the sign-in headers, passing a
 * flag that is false for the two device-registration calls, and then sends the device-recovery and
 * password-management calls to their handlers and answers the user configuration. Every other data
 * call needs a valid sync token. Pushed rows go into the shared DataStore under the pushing user,
 * and the pulls read them back filtered by subcenter, txn user and transaction number, so a pull
 * returns a row only after some device has pushed it.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the back end behind https://sync-api.example that the app's legacy sync
 * (app.sync3.SyncManager) calls: the sign-in calls (handed to SignInService), the user
 * configuration, the full-table pull, the per-individual upload and pull
 * (cphmdatasyncservice: getMaxGlobalTxn, getMaxIndividualTxn, pushDataIndividualWise,
 * pullIndividualList, pullIncrementalData, pullCompleteData), the FCM token registration
 * (cphcmessagingservice pushtoken) and the device-recovery calls (devicerecovery/v1). Rows the app
 * pushes are kept in the DataStore and handed to the devices that pull them.
 */
final class DataSyncService {

    private final DataStore store;
    private final SignInService signIn;
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    private final Set<String> eligibleForRecovery = ConcurrentHashMap.newKeySet();

    DataSyncService(DataStore store, SignInService signIn) {
        this.store = store;
        this.signIn = signIn;
    }

    void handle(StubServer.Call call) throws IOException {
        String p = call.path;
        String service = p.substring(p.lastIndexOf('/') + 1);
        boolean registration = service.endsWith("_registerDevice") || service.endsWith("_verifyOTP_DeviceReg");
        SignInService.Reply refused = signIn.checkHeaders(call.header("Authorization"), call.header("Date"), call.header("txnUser"), !registration);
        if (refused != null) {
            StubServer.reply(call, refused);
            return;
        }
        String user = SignInService.headerUser(call.header("Authorization"));
        if (p.startsWith("/tab-cphc/devicerecovery/v1/")) {
            deviceRecovery(call, p.substring("/tab-cphc/devicerecovery/v1/".length()), user);
            return;
        }
        if (service.contains("_cphmpasswordmgmt_")) {
            SignInService.Reply r;
            if (service.endsWith("_registerDevice")) r = signIn.registerDevice(call.json().getAsJsonObject());
            else if (service.endsWith("_verifyOTP_DeviceReg")) r = signIn.verifyOtpDeviceReg(call.json().getAsJsonObject());
            else if (service.endsWith("_getOTP")) r = signIn.getOtp(call.query.get("userName"));
            else if (service.endsWith("_verifyOTP")) r = signIn.verifyOtp(call.json().getAsJsonObject());
            else if (service.endsWith("_generateSyncToken")) r = signIn.generateSyncToken(call.header("txnUser") != null ? call.header("txnUser") : user);
            else r = new SignInService.Reply(404, "{\"error\":\"No such service\"}");
            StubServer.reply(call, r);
            return;
        }
        if (service.endsWith("_user_configuration")) {
            StubServer.reply(call, 200, StubServer.JSON, configuration().toString());
            return;
        }
        // Every data call carries the sync token from the user's latest generateSyncToken.
        if (!signIn.syncTokenValid(user, call.header("syncToken"))) {
            StubServer.reply(call, 510, StubServer.JSON, "{\"error\":\"Sync token is not valid\"}");
            return;
        }
        String sc = call.query.get("subCenterId");
        if (service.endsWith("_pullCompleteData")) {
            StubServer.reply(call, 200, StubServer.JSON, pullCompleteData(call.query.get("tblName"), sc).toString());
        } else if (service.endsWith("_getMaxGlobalTxn")) {
            StubServer.reply(call, 200, "text/plain; charset=utf-8", String.valueOf(maxGlobalTxn(user, sc)));
        } else if (service.endsWith("_getMaxIndividualTxn")) {
            StubServer.reply(call, 200, StubServer.JSON, maxIndividualTxn(call.json().getAsJsonObject()).toString());
        } else if (service.endsWith("_pushDataIndividualWise")) {
            StubServer.reply(call, 200, StubServer.JSON, push(call.json().getAsJsonObject(), user).toString());
        } else if (service.endsWith("_pullIndividualList")) {
            StubServer.reply(call, 200, StubServer.JSON, individualList(call.json(), sc).toString());
        } else if (service.endsWith("_pullIncrementalData")) {
            JsonObject data = incrementalData(call.json().getAsJsonObject(), user, "true".equals(call.query.get("firstTimeSync")));
            // The app cuts everything up to "||" and reads the rest as the members of one object.
            StubServer.reply(call, 200, StubServer.JSON, "SUCCESS||\"data\":" + new JsonPrimitive(data.toString()) + "}");
        } else if (service.endsWith("_pushtoken")) {
            JsonElement token = call.json().getAsJsonObject().get("token");
            if (token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
                StubServer.reply(call, 200, "text/plain; charset=utf-8", "FAILED: token missing");
                return;
            }
            fcmTokens.put(user, signIn.plain(token.getAsString()));
            StubServer.reply(call, 200, StubServer.JSON, channels(user).toString());
        } else {
            StubServer.reply(call, 404, StubServer.JSON, "{\"error\":\"No such service\"}");
        }
    }

    /** The user configuration: the seed's "config" over the app's defaults, stamped with the data's last change. */
    private JsonObject configuration() {
        JsonObject config = store.config().deepCopy();
        JsonObject flags = config.has("controlFlags") ? config.getAsJsonObject("controlFlags") : new JsonObject();
        if (!flags.has("after_incr")) flags.addProperty("after_incr", true);
        config.add("controlFlags", flags);
        if (!config.has("incr_type")) config.addProperty("incr_type", 0);
        config.addProperty("location_lut", String.valueOf(store.lastChange()));
        return config;
    }

    /** {"tables": {table: rows}}: every master table for the subcenter, or the one table asked for. */
    private JsonObject pullCompleteData(String table, String subcenterId) {
        JsonObject tables = new JsonObject();
        List<String> names = table == null || table.isEmpty() ? store.masterTables() : List.of(table);
        for (String name : names) {
            tables.add(name, DataStore.toTypedJson(store.rowsFor(name, subcenterId)));
        }
        JsonObject reply = new JsonObject();
        reply.add("tables", tables);
        return reply;
    }

    private long maxGlobalTxn(String user, String subcenterId) {
        long max = 0;
        for (DataStore.Row row : store.rows("individual_txn_mgmt")) {
            if (user.equals(row.text("txn_user_id")) && (subcenterId == null || subcenterId.equals(row.text("subcenter_id")))) {
                max = Math.max(max, row.number("global_txn_num"));
            }
        }
        return max;
    }

    private long maxIndividualTxn(String user, String individualId) {
        long max = 0;
        for (DataStore.Row row : store.rows("individual_txn_mgmt")) {
            if (user.equals(row.text("txn_user_id")) && individualId.equals(row.text("individual_id"))) {
                max = Math.max(max, row.number("indv_txn_num"));
            }
        }
        return max;
    }

    /** {user: [ids]} → {"IND_TXN_INFO": {user: [{INDIVIDUAL_ID, TXN_NUM}]}}, in the order asked. */
    private JsonObject maxIndividualTxn(JsonObject request) {
        JsonObject info = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement id : entry.getValue().getAsJsonArray()) {
                JsonObject item = new JsonObject();
                item.addProperty("INDIVIDUAL_ID", id.getAsString());
                item.addProperty("TXN_NUM", maxIndividualTxn(entry.getKey(), id.getAsString()));
                list.add(item);
            }
            info.add(entry.getKey(), list);
        }
        JsonObject reply = new JsonObject();
        reply.add("IND_TXN_INFO", info);
        return reply;
    }

    /** Keeps every row of the upload: the tablet's txn row and each individual's table rows. */
    private JsonObject push(JsonObject upload, String user) {
        int rows = 0;
        if (upload.has("tablet_txn_mgmt")) {
            for (JsonElement row : upload.getAsJsonArray("tablet_txn_mgmt")) {
                if (store.put("tablet_txn_mgmt", DataStore.fromTypedJson(row.getAsJsonObject()), user)) rows++;
            }
        }
        JsonArray stored = new JsonArray();
        if (upload.has("INDIVIDUALS")) {
            for (JsonElement item : upload.getAsJsonArray("INDIVIDUALS")) {
                JsonObject individual = item.getAsJsonObject();
                for (JsonElement table : individual.getAsJsonArray("DATA")) {
                    String name = table.getAsJsonObject().get("TABLE_NAME").getAsString();
                    for (JsonElement row : table.getAsJsonObject().getAsJsonArray("TABLE_RECORDS")) {
                        if (store.put(name, DataStore.fromTypedJson(row.getAsJsonObject()), user)) rows++;
                    }
                }
                stored.add(individual.get("INDIVIDUAL_ID"));
            }
        }
        StubServer.log("kept " + rows + " rows of " + stored.size() + " individuals from " + user);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "SUCCESS");
        reply.add("INDIVIDUALS", stored);
        return reply;
    }

    /**
     * The individuals with txn rows newer than the device holds: for each txn user of the
     * subcenter, those whose global_txn_num is above the device's highest for that user.
     */
    private JsonObject individualList(JsonElement deviceTxnInfo, String subcenterId) {
        Map<String, Long> deviceMax = new HashMap<>();
        if (deviceTxnInfo.isJsonArray()) {
            for (JsonElement e : deviceTxnInfo.getAsJsonArray()) {
                JsonObject o = e.getAsJsonObject();
                JsonElement gtn = o.get("global_txn_num");
                deviceMax.put(o.get("txn_user_id").getAsString(), gtn == null || gtn.isJsonNull() ? 0 : gtn.getAsLong());
            }
        }
        Map<String, Set<String>> ids = new LinkedHashMap<>();
        for (DataStore.Row row : store.rows("individual_txn_mgmt")) {
            String owner = row.text("txn_user_id");
            if (owner == null || (subcenterId != null && !subcenterId.equals(row.text("subcenter_id")))) continue;
            if (row.number("global_txn_num") > deviceMax.getOrDefault(owner, Long.MIN_VALUE) && row.text("individual_id") != null) {
                ids.computeIfAbsent(owner, o -> new LinkedHashSet<>()).add(row.text("individual_id"));
            }
        }
        JsonObject reply = new JsonObject();
        ids.forEach((owner, set) -> {
            JsonArray list = new JsonArray();
            set.forEach(list::add);
            reply.add(owner, list);
        });
        return reply;
    }

    /**
     * For each individual asked for, every row its owner wrote above the device's indv_txn_num,
     * grouped by table: {"INDIVIDUALS": [{INDIVIDUAL_ID, DATA: [{TABLE_NAME, TABLE_RECORDS}]}]}, and
     * on a first-time sync the pulling user's tablet_txn_mgmt row.
     */
    private JsonObject incrementalData(JsonObject request, String user, boolean firstTimeSync) {
        JsonArray individuals = new JsonArray();
        JsonObject info = request.has("IND_TXN_INFO") ? request.getAsJsonObject("IND_TXN_INFO") : new JsonObject();
        List<String> dataTables = new ArrayList<>();
        for (String table : store.tableNames()) {
            if (!store.masterTables().contains(table) && !table.equals("tablet_txn_mgmt")) dataTables.add(table);
        }
        for (Map.Entry<String, JsonElement> owner : info.entrySet()) {
            for (JsonElement e : owner.getValue().getAsJsonArray()) {
                String id = e.getAsJsonObject().get("INDIVIDUAL_ID").getAsString();
                long above = e.getAsJsonObject().get("TXN_NUM").getAsLong();
                DataStore.Row person = store.row("individual", id);
                String familyId = person == null ? null : person.text("family_id");
                JsonArray data = new JsonArray();
                for (String table : dataTables) {
                    List<DataStore.Row> rows = new ArrayList<>();
                    for (DataStore.Row row : store.rows(table)) {
                        boolean belongs = table.equals("individual") ? id.equals(row.text("id"))
                                : table.equals("family") ? familyId != null && familyId.equals(row.text("id"))
                                : id.equals(row.text("individual_id"));
                        if (belongs && owner.getKey().equals(row.text("txn_user_id")) && row.number("indv_txn_num") > above) rows.add(row);
                    }
                    if (!rows.isEmpty()) {
                        JsonObject t = new JsonObject();
                        t.addProperty("TABLE_NAME", table);
                        t.add("TABLE_RECORDS", DataStore.toTypedJson(rows));
                        data.add(t);
                    }
                }
                JsonObject individual = new JsonObject();
                individual.addProperty("INDIVIDUAL_ID", id);
                individual.addProperty("DATA", data.toString());
                individuals.add(individual);
            }
        }
        JsonObject reply = new JsonObject();
        DataStore.Row tablet = store.row("tablet_txn_mgmt", user);
        if (firstTimeSync && tablet != null) reply.add("tablet_txn_mgmt", DataStore.toTypedJson(List.of(tablet)));
        reply.add("INDIVIDUALS", individuals);
        return reply;
    }

    /** The FCM topics of a user: everyone, the user's state and subcenter. */
    private JsonArray channels(String user) {
        JsonArray channels = new JsonArray();
        channels.add("ncd_all");
        DataStore.Row row = store.row("lc_user", user);
        if (row != null && row.text("state_id") != null) channels.add("state_" + row.text("state_id"));
        if (row != null && row.text("subcenter_id") != null) channels.add("subcenter_" + row.text("subcenter_id"));
        return channels;
    }

    private void deviceRecovery(StubServer.Call call, String action, String user) throws IOException {
        JsonObject reply = new JsonObject();
        switch (action) {
            case "user/checkEligible": {
                long serverMax = maxGlobalTxn(user, call.query.get("subcenterId"));
                long deviceMax = Long.parseLong(call.query.getOrDefault("ttmGtn", "0"));
                // Eligible when an administrator marked the user, or the server holds numbers the device lacks.
                reply.addProperty("is_eligible", eligibleForRecovery.contains(user) || serverMax > deviceMax);
                reply.addProperty("server_global_txn_num", serverMax);
                break;
            }
            case "indtxnmgmt/snapshot": {
                JsonObject snapshot = new JsonObject();
                String sc = call.header("subcenter");
                for (DataStore.Row row : store.rows("individual_txn_mgmt")) {
                    if (user.equals(row.text("txn_user_id")) && (sc == null || sc.equals(row.text("subcenter_id")))) {
                        snapshot.addProperty(row.text("id"), row.number("global_txn_num"));
                    }
                }
                reply.add("ind_txn_mgmt", snapshot);
                break;
            }
            case "user/makeEligible":
                for (JsonElement e : call.json().getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.get("isEligible").getAsBoolean()) eligibleForRecovery.add(o.get("user").getAsString());
                    else eligibleForRecovery.remove(o.get("user").getAsString());
                }
                reply.addProperty("status", "SUCCESS");
                break;
            case "log/recovery":
                StubServer.log("recovery log from " + user + ": " + call.text());
                eligibleForRecovery.remove(user);
                reply.addProperty("status", "SUCCESS");
                break;
            default:
                StubServer.reply(call, 404, StubServer.JSON, "{\"error\":\"No such service\"}");
                return;
        }
        StubServer.reply(call, 200, StubServer.JSON, reply.toString());
    }
}
