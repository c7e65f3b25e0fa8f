/*
 * Runs one incremental push. It stores a new push identifier, packs pending data into Base64,
 * sends it and checks the reply before handing off to a PushStatusAction. Each stage returns an
 * Arrow Either, and bind stops the chain at the first Left, which becomes the AppError result.
 * setProgressListener must be called before performAction, because the lateinit listener is used
 * once there is data to send.
 */
package push.action

import androidx.work.ListenableWorker
import app.sync6.ChangeMarkerDao
import app.model.PushResponse
import app.sync5.PushSyncClient
import app.sync2.PushSync
import app.result.AppError
import logging.ErrorLogger
import arrow.core.Either
import arrow.core.raise.either
import org.daldanex.ncd.sync_agent.workManager.incremental_sync.worker.PushWorker
import retrofit2.Response
import sync.agent.PreferenceKey
import sync.agent.SyncManager
import sync.agent.WorkTag
import progress.ProgressListener

class PushActionImpl(private val syncType: Long, private val pushWorker: PushWorker) {
    private lateinit var progressListener: ProgressListener
    private val pushIdStore = ChangeMarkerDao()
    private val pushState = PushSync()

    suspend fun performAction(): Either<AppError, ListenableWorker.Result> = either {
        loadPushFlag().bind<Boolean>()
        val encoded = encodeOutgoingPayload().bind<String?>()
        // A null payload means getZippedData produced nothing to send. The run then clears the
        // change markers and ends in success.
        if (encoded == null) {
            return@either finish(true).bind()
        }
        progressListener.sendProgress(20)
        val response = PushSyncClient(encoded).pushToServer().bind<Response<*>?>()
        progressListener.sendProgress(25)
        val result = handleResponse(response).bind<ListenableWorker.Result>()
        result
    }

    fun loadPushFlag(): Either<AppError, Boolean> = either {
        // The generated key is stored through updatePsId. performAction ignores the Boolean and
        // acts only on a Left.
        val key = pushState.generatePushId()
        pushIdStore.updatePsId(key).bind<Boolean>()
    }

    fun encodeOutgoingPayload(): Either<AppError, String?> = either {
        val buffer = pushState.getZippedData().bind<java.io.ByteArrayOutputStream?>()
        buffer?.let {
            // Inside let, a Left from the encoder still aborts the enclosing either block.
            val encoded = SyncManager.zipCsvsToBase64(it).bind<String>()
            SyncManager.logLongString(encoded)
            encoded
        }
    }

    /**
     * This always yields success. Only the flag decides whether the change markers are reset
     * first.
     */
    fun finish(clearPsId: Boolean): Either<AppError, ListenableWorker.Result> = either {
        if (clearPsId) pushIdStore.resetChangeMarkers().bind()
        ListenableWorker.Result.success()
    }

    suspend fun handleResponse(response: Any?): Either<AppError, ListenableWorker.Result> {
        return either {
            // A null response fails the isSuccessful check and takes the error branch.
            val httpResponse = response as Response<*>?
            if (httpResponse?.isSuccessful == true) {
                val body = httpResponse.body() as PushResponse
                val returnedId = body.psID
                val expectedId = SyncManager.getIncrementalWorkInformation().get(PreferenceKey.PUSH_IDENTIFIER.label).toString()
                // The psID echoed by the server must match the identifier saved in the incremental
                // work information. On a mismatch an error code is recorded and the markers are
                // reset, but the worker result is still success.
                if (returnedId != expectedId) {
                    SyncManager.setError("3091", "INVALID_PUSH_IDENTIFIER_RESPONSE")
                    return finish(true)
                } else {
                    return onSuccess(response)
                }
            } else {
                val errorPayload = httpResponse?.errorBody()
                val errorMsg = SyncManager.extractErrorMessage(errorPayload, SyncManager.syncTypeIncremental)
                ErrorLogger.ErrorReport(errorMsg, null)
                // finish(false) leaves the change markers untouched and still reports success.
                return finish(false)
            }
        }
    }

    suspend fun onSuccess(response: Any?): Either<AppError, ListenableWorker.Result> = either {
        val httpResponse = response as Response<*>?
        val body = httpResponse?.body() as PushResponse
        // The waiting time and session id are saved first, and the status step also receives the
        // waiting time directly. The status step's result becomes this push's result.
        pushState.storeWaitTime(body.waitingTime)
        pushState.storePushSession(body.wsSessionId)
        val statusAction = PushStatusAction(body.waitingTime, syncType, WorkTag.PUSH_TAG.label).apply {
            setProgressListener(pushWorker)
        }
        statusAction.performAction().bind<ListenableWorker.Result>()
    }

    fun setProgressListener(listener: ProgressListener) {
        progressListener = listener
    }
}
