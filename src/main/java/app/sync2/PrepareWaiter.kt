/*
 * Waits for the server to finish preparing pushed data and reports the outcome through a callback.
 * waitForData sleeps for an initial wait, then polls the push status up to maxRetry times, pausing
 * retryTimeGap between polls. A server psID that matches the stored push identifier gives SUCCESS.
 * A mismatch gives INVALID_PS_ID and sets an error. FAILED reports the server's error details.
 * notifyStatus turns the response and poll count into the callback message. A non-empty response
 * sets status, so later calls on the same instance skip polling.
 */
package app.sync2

import app.model.PushStatusResponse
import app.result.AppError
import app.result.Settings2
import app.sync5.PushStatusClient
import arrow.core.Either
import arrow.core.raise.either
import sync.agent.PreferenceKey
import sync.agent.SyncConfig
import sync.agent.SyncManager
import sync.agent.SyncStatus

class PrepareWaiter {
    private val config = SyncManager.incrementalSyncListener.syncParams
    private var dataReady = false

    private val prefs = SyncManager.getIncrementalWorkInformation()

    private val reporter = SyncReporter()
    private var status = ""

    fun waitForData(waitingTime: Long?, callbackStatusWorker: (String) ->
    Unit): Either<AppError, Unit> = either {
        var response = ""

        // A null waitingTime falls back to the configured default, cast to Long.
        Thread.sleep(waitingTime ?: SyncConfig.WAIT_TIME.value as Long)
        var count = 0
        // Polls the push status until it leaves PROGRESS or the retries run out
        for (i in 0 until config.maxRetry.toInt()) {
            if (status.isNotEmpty()) {
                break
            }

            // A failed fetch short-circuits the either block through bind, so notifyStatus and the
            // callback are not reached.
            val apiResponse = PushStatusClient().fetchPushStatus().bind()
            if (apiResponse != null) {
                if (!apiResponse.isSuccessful) {
                    // An unsuccessful HTTP reply ends polling with an empty response, so the
                    // callback reports that the server didn't respond.
                    Settings2.label = SyncManager.extractErrorMessage(apiResponse.errorBody(), SyncManager.syncTypeIncremental)
                    break
                }

                val statusResponse = apiResponse.body() as PushStatusResponse?
                if (SyncStatus.PROGRESS.value != statusResponse?.status) {
                    if (SyncStatus.SUCCESS_STATUS.value == statusResponse?.status) {
                        // The stored value is turned into text with toString, so a missing push
                        // identifier becomes "null" and cannot match a real psID.
                        if (statusResponse.psID == prefs[PreferenceKey.PUSH_IDENTIFIER.label].toString()) {
                            response = SyncStatus.SUCCESS_STATUS.value
                        } else {
                            response = PreferenceKey.INVALID_PS_ID.label
                            SyncManager.setError(
                                "3091",
                                "INVALID_PUSH_IDENTIFIER_RESPONSE"
                            )
                            break
                        }

                        break
                    }

                    if (SyncStatus.FAILED.value == statusResponse?.status) {
                        response = SyncStatus.FAILED.value
                        reporter.reportResponse(statusResponse.error)
                        break
                    }

                    // Any other status that is not PROGRESS also ends polling, with an empty
                    // response.
                    break
                }
                // Only PROGRESS replies are counted. With maxRetry 5 and five PROGRESS replies,
                // count reaches 5 and notifyStatus reports that the wait time was exceeded.
                count += 1
                Thread.sleep(config.retryTimeGap)
            }
        }
        "checkIfDataIsPrepared: response $response"

        notifyStatus(response, callbackStatusWorker, count)
    }

    private fun notifyStatus(response: String, callback: (String) -> Unit, count: Int) {
        if (response.isNotEmpty()) {
            dataReady = true
            status = "api"
            callback(response)
        } else if (count == config.maxRetry.toInt()) {
            callback("Wait time exceeded")
        } else {
            callback("Server didn't respond")
        }
    }
}
