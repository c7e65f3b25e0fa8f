package repository

import io.reactivex.Single
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse

/**
 * A patient's current medication as the server holds it.
 */
interface UserDataRepository {
    fun getCurrentMedication(patientId: String): Single<MedicineListResponse>
}
