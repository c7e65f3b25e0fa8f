/*
 * Waits for a push status identifier by racing a timed wait against a websocket listener, then
 * turns the answer into a WorkManager result. performAction calls launchParallelJobs, which
 * suspends until whichever job first resumes the shared continuation, and passes the resulting
 * string to handleResponse. handleResponse maps failure and timeout strings to failure results,
 * reports progress, deletes the stored change marker and finishes in onSuccess.
 * setProgressListener must run before a success string reaches handleResponse, because the
 * listener is lateinit.
 */
package push.action

import androidx.work.ListenableWorker
import app.sync6.ChangeMarkerDao
import app.result.AppError
import progress.ProgressListener
import app.sync2.PrepareWaiter
import arrow.core.Either
import arrow.core.raise.either
import arrow.core.right
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import sync.agent.PreferenceKey
import sync.agent.SyncManager
import sync.agent.SyncStatus
import sync.agent.WorkTag
import sync.socket.SyncSocket
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import java.util.concurrent.atomic.AtomicBoolean

class PushStatusAction(
    private val waitingTime: Long?, private val syncType: Long, private val invokedFrom: String
) {

    private lateinit var progressListener: ProgressListener
    private lateinit var job1: Job
    private lateinit var job2: Job
    private var source = ""
    private val pushIdStore: ChangeMarkerDao = ChangeMarkerDao()
    private val jobsHolder: PrepareWaiter = PrepareWaiter()
    /**
     * Both jobs and the exception handler may try to resume the same continuation; compareAndSet
     * lets only the first one through.
     */
    private val resumed = AtomicBoolean(false)
    private lateinit var pendingCont: Continuation<String>
    /**
     * Carries a Left from subscribePush out of suspendCoroutine, whose continuation only accepts a
     * String; launchParallelJobs raises it after resuming.
     */
    private var jobError: AppError? = null

    private fun resumeOnce(continuation: Continuation<String>, result: Result<String>) {
        if (resumed.compareAndSet(false, true)) continuation.resumeWith(result)
    }

    fun setProgressListener(listener: ProgressListener) {
        this.progressListener = listener
    }

    /**
     * Both jobs must already be assigned by launchParallelJobs, otherwise accessing the lateinit
     * fields throws.
     */
    fun cancelJobs() {
        job1.cancel()
        job2.cancel()
    }

    suspend fun handleResponse(response: Any?): Either<AppError, ListenableWorker.Result> {
        return either {
            // A non-String response makes this cast throw rather than produce a Left.
            response as String

            // "Wait time exceeded" is recorded here and also matches the check below, so it ends
            // as a failure without clearing markers.
            if ("Wait time exceeded" == response) {
                // Record the timeout as a sync error
                SyncManager.setError("2094_" + SyncManager.syncTypeIncremental, "Wait time exceeded")
            }
            // No usable PsId: clear the stored markers and end the Work
            if (response.isEmpty() || SyncStatus.FAILED.label == response || PreferenceKey.INVALID_PS_ID.label == response) {
                // Empty, FAILED or invalid-id answers reset the change markers before returning
                // failure.
                return@either buildResult(true).bind()
            }

            // So we do not wait server respond so notify Update and end the Work
            if ("Wait time exceeded" == response || "Server didn't respond" == response) {
                return@either buildResult(false).bind()
            }

            // This is the success case when PsId is returned so update the PushStatus
            if (WorkTag.PUSH_STATUS_TAG.label == invokedFrom) {
                progressListener.sendProgress(10)
            } else {
                progressListener.sendProgress(30)
            }

            // The count of deleted markers decides the outcome: 0 means no marker matched the
            // stored push identifier, so the Work fails without clearing markers.
            val hasPendingPsIds = pushIdStore.deleteByPsId(
                SyncManager.getIncrementalWorkInformation()[PreferenceKey.PUSH_IDENTIFIER.label].toString()
            ).bind()
            if (hasPendingPsIds <= 0) {
                return@either buildResult(false).bind()
            }

            onSuccess(response).bind()
        }
    }

    // Wait until the waiting time has passed, then hand its result to the caller
    suspend fun subscribePush(continuation: Continuation<String>): Either<AppError, Unit> {
        return either {
            // The callback resumes the caller with the waited value and cancels both jobs,
            // including this one.
            jobsHolder.waitForData(waitingTime) {
                resumeOnce(continuation, Result.success(it))
                cancelJobs()
            }.bind()
        }
    }

    // Wait for the response from Websocket
    suspend fun waitForWebsocket(continuation: Continuation<String>): Either<AppError, Unit> {
        val result: Either<AppError, Unit> = either {
            SyncSocket(syncType, SyncManager.getWebsocketSessionId2(syncType, "push"), "push").listen {
                // Empty websocket messages are ignored, so listening continues until a non-empty
                // one arrives.
                if (it.isNotEmpty()) {
                    resumeOnce(continuation, Result.success(it))
                    source = "websocket"
                    cancelJobs()
                }
            }
        }
        return result
    }

    // Runs the timeout and the websocket in parallel; whichever answers first resumes the caller
    suspend fun launchParallelJobs(): Either<AppError, String> {
        // The handler passes uncaught exceptions from the launched jobs to the waiting caller.
        val exceptionHandler = CoroutineExceptionHandler { _, e -> resumeOnce(pendingCont, Result.failure(e)) }
        val supervisorJob = CoroutineScope(exceptionHandler)

        val result: Either<AppError, String> = either {
            val psIdOrWaitTimeExceed: String = suspendCoroutine<String> { cont ->
                pendingCont = cont
                // Reset on each call so a new continuation can be resumed once even after an
                // earlier run.
                resumed.set(false)
                jobError = null
                supervisorJob.launch {
                    job1 = launch {
                        subscribePush(cont).onLeft { if (resumed.compareAndSet(false, true)) { jobError = it; cont.resume("") } }
                    }
                    job2 = launch {
                        waitForWebsocket(cont).bind()
                    }

                }
            }
            // Applies only when subscribePush failed first; otherwise the string from whichever
            // job won is returned.
            jobError?.let { raise(it) }
            psIdOrWaitTimeExceed
        }
        return result
    }

    suspend fun onSuccess(response: Any?): Either<AppError, ListenableWorker.Result> {
        if (WorkTag.PUSH_STATUS_TAG.label == invokedFrom) {
            progressListener.sendProgress(10)
        } else {
            progressListener.sendProgress(40)
        }
        return ListenableWorker.Result.success().right()
    }

    suspend fun performAction(): Either<AppError, ListenableWorker.Result> {
        val result = either {
            // A Left from either parallel job stops here and handleResponse is skipped.
            val psIdOrWaitTimeExceed = launchParallelJobs().bind()
            handleResponse(psIdOrWaitTimeExceed).bind()
        }
        return result
    }

    /**
     * Build the result for the response received from the server
     */
    fun buildResult(clearPsId: Boolean): Either<AppError, ListenableWorker.Result> =
        either {
            // Only invalid or empty answers pass true; every path returns failure, and a failed
            // reset turns into a Left.
            if (clearPsId) {
                pushIdStore.resetChangeMarkers().bind()
            }
            ListenableWorker.Result.failure()
        }
}
