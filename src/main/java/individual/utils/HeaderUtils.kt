/*
 * Builds the HTTP headers for a sync request. The user key joins the stored state key and user
 * name with '-', and AppHelper signs it into a string split on '@' for the Authorization and Date
 * values. The calling thread blocks until a sync token is generated for that user. The token is
 * then read back from SessionUtils alongside the facility type and the district's state code.
 */
package individual.utils

import app.sync3.SyncManager
import app.util.AppHelper
import app.util.SessionUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.daldanex.ncd.choaddtreatment.App
import org.daldanex.ncd.common.ormlite.FacilityType

fun getHeaderMap(): Map<String, String> {
    val loginUser =
            (SessionUtils.getStringPreference("stateKey") + "-" + SessionUtils.getStringPreference(
                    "userName"
            ))
    // Index 0 is used as the signature and index 1 as the date, so the signed string must contain
    // '@'.
    val strHmacSignature = AppHelper.generateHmacHeader(loginUser).split("@");
    val syncManager = SyncManager(null, App.getInstance())
    val facilityTypeId = FacilityType.SUBCENTER.id.toString()
    val stateCode = AppHelper.getDistrict().state_id.id.toString()
    // Generates the sync token on the IO dispatcher and waits for it before building the map
    runBlocking(Dispatchers.IO) {
        val syncToken = async {
            syncManager.generateSyncToken(loginUser)
        }
        syncToken.await()
    }
    val headers = mutableMapOf<String, String>()
    headers["Authorization"] = strHmacSignature[0]
    headers["Date"] = strHmacSignature[1]
    // Reads the token stored by the generation above.
    headers["syncToken"] = SessionUtils.getToken()
    headers["txnUser"] = loginUser
    headers["facilityTypeId"] = facilityTypeId
    headers["facilityType"] = "SUBCENTER"
    headers["stateCode"] = stateCode
    return headers
}
