package com.mivovio.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivovio.app.MainApplication

/**
 * Receives the cancel action of a download notification. The extra "download_id" names the
 * download, as DownloadNotificationHelper puts it.
 */
class DownloadCancelReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("download_id", -1)
        // -1 marks a download that was never accepted, so there is nothing to cancel.
        if (id == -1) return

        (context.applicationContext as MainApplication).downloadManager.cancel(id)
    }
}
