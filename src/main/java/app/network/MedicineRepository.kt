package app.network

import app.util.AppHelper
import com.google.gson.JsonObject
import io.reactivex.Single
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import repository.UserDataRepository
import repository.UserRepository

/**
 * Reads a patient's treatment from the server: the current medication (medicines and medicines
 * prescribed) and the vitals history. Each request is signed for the logged-in user as the sync
 * requests are (Authorization and Date from AppHelper.generateHmacHeader, and txnUser).
 */
class MedicineRepository(private val api: MedicationApi) : UserRepository, UserDataRepository {

    override fun getCurrentMedication(patientId: String): Single<MedicineListResponse> =
        Single.defer { api.getCurrentMedication(headers(), patientId) }

    override fun getVitalsHistory(patientId: String): Single<JsonObject> =
        Single.defer { api.getVitalsHistory(headers(), patientId) }

    private fun headers(): Map<String, String> {
        val userId = AppHelper.getCurrentUser().id
        val hmac = AppHelper.generateHmacHeader(userId).split("@")
        return mapOf("Authorization" to hmac[0], "Date" to hmac[1], "txnUser" to userId)
    }
}
