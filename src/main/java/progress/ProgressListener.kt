package progress

/**
 * Takes the progress the sync actions report (push, push status, pull) to the worker running them.
 */
interface ProgressListener {
    suspend fun sendProgress(progressPercentage: Int, errorCode: String? = null)
}
