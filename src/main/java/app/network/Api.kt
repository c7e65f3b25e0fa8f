package app.network

import f8.j_2
import n7.n_2
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Path

interface Api {

    @GET("/tab-cphc/php/individual/{patientId}/initialAssessment/vitalsHistory")
    fun getVitalsHistory(
        @HeaderMap headers: Map<String, String>,
        @Path("patientId") patientId: String
    ): j_2<n_2>

    @GET("/tab-cphc/php/individual/{patientId}/initialAssessment/currentMedication")
    fun getCurrentMedication(
        @HeaderMap headers: Map<String, String>,
        @Path("patientId") patientId: String
    ): j_2<MedicineListResponse>
}
