/*
 * Builds one telemetry entry as a JSON string. It stamps the current time, joins the stored health
 * worker role and the app user id as "role-id" for the user id, and serializes a TelemetryInfo
 * with Gson.
 */
@file:JvmName("TelemetryEncoder")

package app.events

import app.util.SessionUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.daldanex.ncd.anm.MainActivity

/**
 * Formats TelemetryInfo as a JSON string.
 */

fun currentTimestamp(): String {
    // English locale keeps the digits ASCII; the time is in the device's default time zone.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    return dateFormat.format(Date())
}

fun buildTelemetryJson(feature: String, action: String, actionItem: String, remarks: String): String {
    val now = currentTimestamp()
    val modelType : Int = SessionUtils.getIntPreference("healthWorkerRole").toInt()
    val approvalCode= MainActivity.getInstance2().getAppUserId()
    val approverId: String = "$modelType-$approvalCode"

    val telemetry = TelemetryInfo(now, feature, action, actionItem, remarks, approverId)

    return Gson().toJson(telemetry, object : TypeToken<TelemetryInfo>() {}.type)
}
