/*
 * Waits for server-side data preparation before a pull sync by racing a blocking polling loop
 * against a websocket listener, and the first string either side delivers resumes one suspended
 * continuation in doWork. The poll and the websocket share responseSource, waitTime and
 * pollGeneration. When the websocket reports a ready status without a last-updated time, it bumps
 * pollGeneration so the older poll returns silently, then reruns the poll itself. doWork turns the
 * delivered string into a success or failure Result and records status codes through Settings2.
 */
package org.daldanex.ncd.sync_agent.workManager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import sync.agent.WorkerType as ErrorCategory
import sync.agent.PreferenceHelper
import sync.agent.PreferenceKey
import sync.agent.SyncManager
import sync.agent.SyncStatus
import sync.api.PreparationCheckTask
import sync.socket.SyncSocket as WebSocketTask
import sync.client.ApiClient
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.daldanex.ncd.sync_agent.models.PreparationCheckResponse
import app.result.Settings2

class DataPreparationWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val workInformation = SyncManager.getWorkInformation()
    /**
     * Sleep before the first poll. Zero also means no websocket is started, and the websocket sets
     * it to zero before rerunning the poll so that the rerun starts at once.
     */
    private var waitTime = workInformation.waitTime
    /**
     * Defaults to 0 when the input data has no "sync_type".
     */
    val syncType = inputData.getLong("sync_type", 0)
    /**
     * Empty until a result comes from "api" or "websocket". Once it is set, the remaining loop
     * iterations skip the API call.
     */
    private var responseSource = ""
    /**
     * Each poll run captures this value when it starts. A later increment makes that run return
     * without calling its callback. It is volatile because the websocket callback and the poll
     * coroutine run on different threads.
     */
    @Volatile private var pollGeneration = 0
    private lateinit var job1: Job
    /**
     * Assigned only when waitTime is nonzero, hence the isInitialized check below.
     */
    private lateinit var job2: Job

    private val dataRepository = ApiClient(SyncManager.syncListener.syncConfig.context)
    private fun cancelActiveJobs() {
        job1.cancel()
        if (::job2.isInitialized) {
            job2.cancel()
        }
    }

    /**
     * Makes up to retryNumber blocking checks. PROGRESS or SUCCESS counts a success and sleeps
     * retryGap. READY or FAILED stores details and stops. Any other status, or an unsuccessful
     * response, stops with an empty result. For example, with retryNumber 3 and three PROGRESS
     * replies, successCount is 3 and the callback gets "Wait time exceeded".
     */
    private fun checkIfDataIsPrepared(callback: (String) -> Unit) {
        "checkIfDataIsPrepared: wait time $waitTime".d()
        val generation = pollGeneration
        // Cancelling job1 does not interrupt this blocking sleep, so the generation checks are
        // what stop a superseded run.
        Thread.sleep(waitTime)
        var response = ""
        var successCount = 0
        for (i in 0 until workInformation.retryNumber.toInt()) {
            if (generation != pollGeneration) return
            if (responseSource.isNotEmpty()) {
                continue
            }
            // A null result skips the iteration without counting it, so the count can no longer
            // reach retryNumber and the run ends with "Server didn't respond".
            val apiResponse = PreparationCheckTask().checkPreparationStatus() ?: continue
            if (!apiResponse.isSuccessful) {
                break
            }
            val apiResponseRes = apiResponse.response as PreparationCheckResponse
            if (apiResponseRes.status == SyncStatus.PROGRESS.label ||
                apiResponseRes.status == SyncStatus.SUCCESS.label
            ) {
                successCount++
                "checkIfDataIsPrepared: retryGap ${workInformation.retryGap}".d()
                Thread.sleep(workInformation.retryGap)
                "checkIfDataIsPrepared: retryGap after ${workInformation.retryGap}".d()
                continue
            }
            if (apiResponseRes.status == SyncStatus.READY.label) {
                "checkIfDataIsPrepared: data prepared ${apiResponseRes.status}".d()
                response = apiResponseRes.status ?: ""
                val information = SyncManager.getWorkInformation()
                information.folderSignature = apiResponseRes.folderSignature ?: ""
                "checkIfDataIsPrepared: folder signature ${information.folderSignature}".d()
                information.latestData = apiResponseRes.latestData ?: SyncManager.syncCompleted
                SyncManager.saveWorkInformation(information)
                "checkIfDataIsPrepared: lut ${apiResponseRes.lastUpdatedTime}".d()
                val lut = apiResponseRes.lastUpdatedTime
                var readyStatus: String? = response
                // A null, literal "null" or empty LUT replaces READY with the null-LUT label,
                // which doWork treats as a failure. Otherwise the LUT is saved when preferences
                // exist.
                if (lut == null || lut == "null" || lut.isEmpty()) {
                    readyStatus = PreferenceKey.READY_STATUS_WITH_NULL_LUT.label
                } else {
                    val preferences = SyncManager.preferences
                    preferences?.let {
                        PreferenceHelper.saveLastUpdatedTime(it, lut)
                    }
                }
                response = readyStatus ?: ""
                break
            }
            if (apiResponseRes.status == SyncStatus.FAILED.label) {
                "checkIfDataIsPrepared: ${apiResponseRes.status},  ${apiResponseRes.errorCode}".d()
                response = apiResponseRes.status ?: ""
                // Falls back to "2000" when no error code is given.
                Settings2.setYear(apiResponseRes.errorCode ?: "2000")
                break
            }
            break
        }
        // Checked again after the loop so that a run superseded during a sleep delivers nothing.
        if (generation != pollGeneration) return
        "checkIfDataIsPrepared: response $response".d()
        when {
            response.isNotEmpty() -> {
                dataReady = true
                responseSource = "api"
                callback(response)
            }

            successCount == workInformation.retryNumber.toInt() -> {
                callback("Wait time exceeded")
            }

            else -> {
                callback("Server didn't respond")
                Settings2.setLabel("Server didn't respond")
            }
        }
    }

    /**
     * Exceptions from polling are printed and then resume the continuation with the exception
     * unless it was already resumed.
     */
    private fun runPreparationCheck(w: Continuation<String>) {
        try {
            // A second resume of the same continuation throws IllegalStateException. The catch
            // blocks then print it, and runCatching absorbs the failed resumeWithException.
            checkIfDataIsPrepared { resp ->
                "launchWebSocketAndPreparationAPI: job active ${job1.isActive}".d()
                w.resume(resp)
                cancelActiveJobs()
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            runCatching { w.resumeWithException(e) }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { w.resumeWithException(e) }
        }
    }

    // Polls the preparation API and, unless the wait time is zero, listens on the websocket;
    // the first result received resumes the continuation.
    private suspend fun launchWebSocketAndPreparationAPI() = suspendCoroutine<String> { w ->
        CoroutineScope(CoroutineErrorHandler()).launch {
            // Assigned asynchronously after the suspendCoroutine block returns.
            job1 = launch() {
                runPreparationCheck(w)
            }
            if (waitTime != 0L) {
                job2 = launch {
                    launchWebsocketJob(w)
                }
            }
        }
    }

    /**
     * Empty messages are ignored. Exceptions are only printed, so the continuation then depends on
     * the poll.
     */
    private fun launchWebsocketJob(w: Continuation<String>) {
        try {
            WebSocketTask(
                syncType,
                SyncManager.getWebsocketSessionId2(syncType, "pull"), "pull"
            ).listen { resp ->
                "launchWebsocketJob: callback invoked $resp".d()
                if (resp.isNotEmpty()) {
                    if (PreferenceKey.READY_STATUS_WITH_NULL_LUT.label == resp) {
                        waitTime = 0L
                        // Incremented before cancelling and rerunning, so the old loop stops at
                        // its next generation check while the rerun on this callback thread
                        // delivers the result.
                        pollGeneration++
                        job1.cancel()
                        runPreparationCheck(w)
                    } else {
                        w.resume(resp)
                        responseSource = "websocket"
                        cancelActiveJobs()
                    }
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Set to true only by a poll result, and reported in the success output data. Websocket
     * results leave it false.
     */
    private var dataReady = false
    override suspend fun doWork(): Result {
        return try {
            SyncManager.resetErrorState()
            val foregroundInfo = dataRepository.session()
            // Promotes the worker to the foreground only when session() returns foreground info.
            foregroundInfo?.let { setForeground(it) }
            val response: String = launchWebSocketAndPreparationAPI()
            "doWork: resp $response".d()
            if (response == "Wait time exceeded") {
                Settings2.setLabel("Wait time exceeded")
                Settings2.setYear("2094_${SyncManager.syncTypeFull}")
            }
            if (response == PreferenceKey.READY_STATUS_WITH_NULL_LUT.label) {
                Settings2.setLabel(PreferenceKey.READY_STATUS_WITH_NULL_LUT.label)
                Settings2.setYear("2096")
            }
            // Succeeds only for a non-empty response outside the four failure strings. For
            // example, READY from the API yields success with the flag true.
            if (response.isNotEmpty() && response != "Server didn't respond" && response != "Wait time exceeded" &&
                response != SyncStatus.FAILED.label && response != PreferenceKey.READY_STATUS_WITH_NULL_LUT.label
            ) {
                Result.success(workDataOf("IS_RESPONSE_RECEIVED_FROM_API" to dataReady))
            } else {
                dataRepository.setStatus(true, true)
                Result.failure()
            }
        } catch (e: Exception) {
            Settings2.setYear(ErrorCategory.DATA_PREPARATION_WORKER.label)
            Settings2.setLabel(e.message.toString())
            dataRepository.setStatus(true, true)
            Result.failure()
        }
    }

    private inner class CoroutineErrorHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * Handles uncaught exceptions from both launched jobs. It records "2091_" joined with
         * syncType, plus the message, without resuming the continuation.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Settings2.setYear("2091_${syncType}")
            Settings2.setLabel(exception.message.toString())
        }
    }
}
