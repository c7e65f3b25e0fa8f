/*
 * Retrofit interface for two per-patient initial assessment lookups, each taking caller-supplied
 * headers and a patient ID placed into the path, and emitting one parsed body or an error through
 * a Single.
 */
package app.network

import io.reactivex.Single
import com.google.gson.JsonObject
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path

interface Api {

    @GET("/tab-cphc/php/individual/{patientId}/initialAssessment/vitalsHistory")
    fun getVitalsHistory(
        @HeaderMap headers: Map<String, String>,
        @Path("patientId") patientId: String
    ): Single<JsonObject>

    @GET("/tab-cphc/php/individual/{patientId}/initialAssessment/currentMedication")
    fun getCurrentMedication(
        @HeaderMap headers: Map<String, String>,
        @Path("patientId") patientId: String
    ): Single<MedicineListResponse>
}
