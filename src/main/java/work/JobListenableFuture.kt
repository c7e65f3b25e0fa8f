/*
 * Exposes a SettableFuture as a ListenableFuture bound to a coroutine Job whose completion drives
 * the future. Cancellation cancels the future, and other failures become its exception, unwrapped
 * one level.
 */
package work

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

internal class JobListenableFuture<R>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by underlying {

    fun complete(result: R) {
        underlying.set(result)
    }

    init {
        job.invokeOnCompletion { cause ->
            if (cause == null) {
                // Throws IllegalArgumentException if the job finished without complete having been
                // called first.
                require(underlying.isDone)
            } else if (cause is CancellationException) {
                underlying.cancel(true)
            } else {
                underlying.setException(cause.cause ?: cause)
            }
        }
    }
}
