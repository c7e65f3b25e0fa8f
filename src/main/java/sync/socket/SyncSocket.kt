package sync.socket

import android.util.Log
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import sync.agent.SyncManager
import sync.api.HttpClientFactory

/**
 * The sync-conductor's websocket for one sync session: the server sends the outcome of the data
 * preparation ("pull") or of the push ("push") on it, so that the agent need not wait for its
 * next poll. listen() opens it and hands every message to the callback; an empty message means
 * nothing yet. If the socket cannot be opened, no message comes, and the polling answers.
 */
class SyncSocket(
    private val syncType: Long,
    private val sessionId: String,
    private val pushPull: String
) {

    fun listen(callback: (String) -> Unit) {
        val config = SyncManager.getSyncStatus(syncType)
        val url = config.baseUrl.trimEnd('/').replaceFirst("http", "ws") +
            "/tab-cphc/sync-conductor/websocket/$pushPull/$sessionId"
        val request = Request.Builder().url(url).apply {
            config.headerParameters.forEach { (key, value) -> addHeader(key, value) }
            SyncManager.getSyncParams(syncType).forEach { (key, value) -> addHeader(key, value) }
        }.build()
        HttpClientFactory.createHttpClient(config.buildConfigFlavor)
            .newWebSocket(request, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        callback(text)
                    } catch (e: IllegalStateException) {
                        // The other source already answered, so this answer is not wanted.
                    }
                    // The first real message is the answer: the socket has done its job.
                    if (text.isNotEmpty()) {
                        webSocket.close(1000, null)
                    }
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w("SyncSocket", "$pushPull socket failed: ${t.message}")
                }
            })
    }
}
