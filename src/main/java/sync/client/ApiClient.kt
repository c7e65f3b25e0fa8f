package sync.client

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ForegroundInfo

/**
 * The sync workers' notification: session() gives the foreground info under which a worker runs
 * while it talks to the server, and setStatus() shows how the sync ended.
 */
class ApiClient(private val context: Context) {

    private fun builder(): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(CHANNEL_NAME)
    }

    /** An ongoing "sync in progress" notification for the worker to run in the foreground. */
    fun session(): ForegroundInfo? {
        val notification = builder()
            .setContentText("Sync in progress")
            .setOngoing(true)
            .setProgress(0, 0, true)
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    /**
     * finished ends the ongoing notification; failed tells whether the sync ended in an error.
     */
    fun setStatus(finished: Boolean, failed: Boolean) {
        val notification = builder()
            .setContentText(if (failed) "Sync failed" else if (finished) "Sync completed" else "Sync in progress")
            .setOngoing(!finished)
            .setAutoCancel(finished)
            .build()
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // Without the notification permission the status is simply not shown.
        }
    }

    private companion object {
        const val CHANNEL_ID = "sync"
        const val CHANNEL_NAME = "Data sync"
        const val NOTIFICATION_ID = 7301
    }
}
