/*
 * Runnable that moves a ListenableFuture's outcome into a suspended coroutine's continuation.
 */
package work

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.CancellationException

/**
 * Copies future results to completer
 */
internal class JobResultPropagator(
    private val completer: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {
    override fun run() {
        try {
            // get blocks until the future is done. A failure arrives wrapped in
            // ExecutionException, so the continuation receives its cause.
            val value = future.get()
            completer.resumeWith(Result.success(value))
        } catch (ex: Throwable) {
            val cause = ex.cause ?: ex
            if (ex is CancellationException) {
                completer.cancel(cause)
            } else {
                completer.resumeWith(Result.failure(cause))
            }
        }
    }
}
