/*
 * Prepares data for a push. generatePushId stores a new UUID under the push-identifier key and
 * returns it. getZippedData zips the tables to push. While records without a push id remain, it
 * stamps them with the stored push id and zips again, up to maxPreparationRounds. zipAttempts
 * lives on the instance and is never reset, so rounds add up across calls on the same instance.
 */
package app.sync2

import app.export.exportZipBytes
import app.result.AppError
import app.result.Settings2
import app.sync6.ChangeMarkerDao
import arrow.core.Either
import arrow.core.raise.either
import sync.agent.PreferenceKey
import sync.agent.SyncConfig
import sync.agent.SyncManager
import java.io.ByteArrayOutputStream
import java.util.UUID

class PushSync {
    private var zipAttempts = 1

    private val zipper = ChangeMarkerDao()
    private val config = SyncManager.incrementalSyncListener.syncParams
    private val reporter = SyncReporter()

    fun generatePushId(): String {
        val pushId = HashMap<String, Any?>()
        pushId[PreferenceKey.PUSH_IDENTIFIER.label] = UUID.randomUUID().toString()
        reporter.storeValues(pushId)
        return pushId[PreferenceKey.PUSH_IDENTIFIER.label].toString()
    }

    fun getZippedData(): Either<AppError, ByteArrayOutputStream?> = either {

        val psId = SyncManager.getIncrementalWorkInformation()[PreferenceKey.PUSH_IDENTIFIER.label].toString()

        var zipped: ByteArrayOutputStream? = exportZipBytes(zipper, zipper.getTablesToPush().bind()).bind()

        // With maxPreparationRounds 3, the first and second zips may each recurse. When the third
        // zip runs, zipAttempts is 3, so the else branch returns null and records the interruption
        // code.
        if (zipAttempts < config.maxPreparationRounds) {
            // Records changed while zipping get the push id and are zipped again
            if (zipper.countNullPsIdRecords().bind() > 0) {
                zipAttempts += 1
                zipper.assignPsIdToNullRecords(psId).bind()
                "getZippedDataToPush: zipping again $zipAttempts"
                // The recursive result replaces the earlier zip, so only the last round's bytes
                // are returned.
                zipped = getZippedData().bind()
            }
        } else {
            Settings2.label = "SYNC_INTERRUPTED_DUE_TO_CONTINOUS_USER_INTERACTION"
            Settings2.year = "3092"
            zipped = null
        }

        zipped
    }

    fun storePushSession(session: String?) {
        val sessionId = HashMap<String, Any?>()

        sessionId[PreferenceKey.PUSH_WEBSOCKET_SESSION_ID.label] = session ?: ""
        reporter.storeValues(sessionId)
    }

    fun storeWaitTime(waitingTime: Long?) {
        val time = HashMap<String, Any?>()

        // A null waitingTime stores the default wait time, cast to Long.
        time[PreferenceKey.WAIT_TIME.label] = waitingTime ?: SyncConfig.WAIT_TIME.value as Long
        reporter.storeValues(time)
    }
}
