/*
 * Tests that treatment data written to the server as JSON of the app's own models comes back
 * through the API client. It copies stubs/server/seed.json, adds one portal_health_record row
 * holding a medicine list and two history rows holding BP and sugar vitals, then starts a
 * StubServer on that seed. With ncd.server pointing at it, the test asks for the current
 * medication and the vitals history of ind-1. A finally block clears the property and stops the
 * server even when an assert fails.
 */
package org.daldanex.ncd.choaddtreatment

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Locale
import org.daldanex.ncd.choaddtreatment.model.BPVitals
import org.daldanex.ncd.choaddtreatment.model.SugarVitals
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.choaddtreatment.server.MedicineListResponseToServer
import org.junit.Assert.assertEquals
import org.junit.Test
import server.StubServer

/**
 * Add treatment, online: the medicine list and vitals that the treatment save writes (as JSON of
 * the app's own models, in portal_health_record and its history) come back through
 * App.getApiClient as the current medication and the vitals history of the patient.
 */
class TreatmentHistoryFromServerTest {

    /**
     * Builds a table row for individual ind-1; data is the model serialized by Jackson and stored
     * as a JSON string, not as a nested object.
     */
    private fun row(id: String, type: Int, data: Any) = JsonObject().apply {
        addProperty("id", id)
        addProperty("individual_id", "ind-1")
        addProperty("health_record_type_id", type)
        addProperty("assessment_date", "2026-12-10")
        addProperty("created_user", "29-700001")
        addProperty("data", ObjectMapper().writeValueAsString(data))
    }

    @Test
    fun medicationAndVitalsComeBackFromTheServer() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse("2026-12-10")
        // This model is given its date as dd-MM-yyyy, while the assesDate expected back is
        // yyyy-MM-dd, the form of the row's assessment_date.
        val medicines = MedicineListResponseToServer("10-12-2026", mutableListOf(
            Medicine(conditn = "Hypertension", name = "Amlodipine 5mg", quan = 30, freq = "OD", duratn = "30"),
            Medicine(conditn = "Hypertension", name = "Telmisartan 40mg", quan = 60, freq = "BD", duratn = "30")))
        val bp = BPVitals().apply { assessmentDate = day; systolic = 150; diastolic = 95; heartRate = 80 }
        val sugar = SugarVitals().apply { assessmentDate = day; randomBloodGlucose = 210 }
        val seed = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
        // The medicine list goes in portal_health_record; the BP and sugar rows go in the history
        // table, each with its own record type id.
        seed.getAsJsonObject("tables").add("portal_health_record", JsonArray().apply { add(row("r1", 949, medicines)) })
        seed.getAsJsonObject("tables").add("portal_health_record_history",
            JsonArray().apply { add(row("h1", 941, bp)); add(row("h2", 940, sugar)) })
        // The seed is written to a temp file that is deleted when the JVM exits.
        val seedFile = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }

        // Port 0 lets the system choose a free port; url() returns the address that was picked.
        val server = StubServer.start(0, Paths.get(seedFile.path))
        System.setProperty("ncd.server", server.url())
        try {
            // blockingGet waits for the single response, so the asserts run on the result.
            val current = App.getApiClient().getCurrentMedication(emptyMap(), "ind-1").blockingGet()
            assertEquals(listOf("Amlodipine 5mg", "Telmisartan 40mg"), current.medicines!!.map { it.name })
            assertEquals(listOf(30, 60), current.medicines!!.map { it.quan })
            assertEquals("2026-12-10", current.assesDate)

            // History is keyed by assessment date. Both vitals rows share 2026-12-10, and the test
            // reads both from the first entry, so they are expected to be merged into one visit.
            val visit = App.getApiClient().getVitalsHistory(emptyMap(), "ind-1").blockingGet()
                .getAsJsonArray("2026-12-10")[0].asJsonObject
            // The wire keys sys, diast and rndBldGlc differ from the model's property names.
            assertEquals(150, visit.getAsJsonObject("bpVitals")["sys"].asInt)
            assertEquals(95, visit.getAsJsonObject("bpVitals")["diast"].asInt)
            assertEquals(210, visit.getAsJsonObject("sugarVitals")["rndBldGlc"].asInt)
            // userId is expected to carry the row's created_user.
            assertEquals("29-700001", visit["userId"].asString)
        } finally {
            System.clearProperty("ncd.server")
            server.stop()
        }
    }
}
