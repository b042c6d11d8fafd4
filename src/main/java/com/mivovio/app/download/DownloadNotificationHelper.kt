/*
 * Shows a download's progress, completion, failure or cancellation as notifications on one
 * low-importance channel. The download id is both the notification id and the PendingIntent
 * request code, so each call replaces the earlier notification for that download. Queued, progress
 * and error states go through the private notify, which attaches a cancel broadcast while the
 * download is running. Completion builds its own notification with a tap action that opens the
 * file.
 */
package com.mivovio.app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mivovio.app.R
import com.mivovio.app.receivers.DownloadCancelReceiver
import com.mivovio.app.utilities.FileOpenUtil
import java.io.File

class DownloadNotificationHelper(private val context: Context) {

    private val manager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Every notification here posts to this channel, which init creates.
     */
    private val channelId = "downloads_channel"

    init {
        // Runs in the constructor so the channel exists before any notification is posted.
        createChannel()
    }

    private fun createChannel() {
        manager.createNotificationChannel(
            NotificationChannel(
                channelId,
                "Downloads",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    fun onQueued(id: Int, fileName: String) {
        // Starts at 0 of 100 and is ongoing, so it cannot be swiped away.
        notify(id, "در حال دانلود $fileName", 0, true)
    }

    fun onProgress(id: Int, progress: Int) {
        // The progress value is read against a maximum of 100, so it is a percentage; 50 shows
        // half a bar.
        notify(id, "در حال دانلود...", progress, true)
    }

    fun onCompleted(id: Int, file: File) {
        val intent = FileOpenUtil.getOpenIntent(context, file)

        // Using the id as the request code keeps each download's open intent separate, and
        // FLAG_UPDATE_CURRENT refreshes the intent for a reused id.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle("دانلود کامل شد")
            .setContentText("برای باز کردن فایل لمس کنید")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // Reusing the id replaces the progress notification, and auto-cancel removes it when
        // tapped.
        manager.notify(id, notification)
    }


    fun onCancelled(id: Int) {
        manager.cancel(id)
    }

    fun onError(id: Int) {
        // Not ongoing, so the user can dismiss the failure notice.
        notify(id, "دانلود ناموفق بود", 0, false)
    }

    private fun notify(
        id: Int,
        title: String,
        progress: Int,
        ongoing: Boolean
    ) {
        val cancelIntent = Intent(context, DownloadCancelReceiver::class.java)
            .putExtra("download_id", id)

        val pendingCancel = PendingIntent.getBroadcast(
            context,
            id,
            cancelIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // setOnlyAlertOnce keeps frequent progress updates from alerting the user again.
        val notification = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setOnlyAlertOnce(true)
            .setOngoing(ongoing)
            // A failed download has ended: no progress bar and no cancel action.
            .setProgress(if (ongoing) 100 else 0, progress, false)
            .apply { if (ongoing) addAction(android.R.drawable.ic_menu_close_clear_cancel, "لغو", pendingCancel) }
            .build()

        manager.notify(id, notification)
    }
}
