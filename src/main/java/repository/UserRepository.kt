package repository

import com.google.gson.JsonObject
import io.reactivex.Single

/**
 * A patient's vitals history as the server holds it.
 */
interface UserRepository {
    fun getVitalsHistory(patientId: String): Single<JsonObject>
}
