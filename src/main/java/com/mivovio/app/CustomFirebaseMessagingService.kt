/*
 * Shows incoming push messages as notifications and passes registration tokens to WebEngage.
 * onMessageReceived hands messages whose data has source "webengage" to the WebEngage SDK and
 * stops there. For other messages it takes the title and text from the notification payload, falls
 * back to the data map, and reads an optional url. notify puts that url into an intent for
 * MainActivity and builds the notification, on the HEADS_UP_NOTIFICATION channel where channels
 * exist. It posts the notification only if PermissionUtilities reports the notification permission
 * as granted.
 */
package com.mivovio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mivovio.app.consts.RequestPermissionCodes
import com.mivovio.app.utilities.PermissionUtilities
import com.webengage.sdk.android.WebEngage

class CustomFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val notification = message.notification
        val notificationData = message.data

        var title: String?
        var text: String?
        var url: String?  // Variable to hold the URL from notification data

        if (notificationData.containsKey("source") && "webengage" == notificationData["source"]) {
            // The WebEngage SDK handles its own payloads, so returning here keeps notify from
            // showing them a second time.
            WebEngage.get().receive(notificationData)
            return
        } else {
            // Payload fields win over data entries; for example, a null notification title with
            // data title "Sale" gives "Sale".
            title = if (notification != null && notification.title != null) {
                notification.title
            } else {
                notificationData["title"]
            }
            text = if (notification != null && notification.body != null) {
                notification.body
            } else {
                notificationData["text"]
            }
            url = notificationData["url"]

            // A message with no title in either place is dropped: no notification is shown and
            // super is not called.
            val notificationTitle = title ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                notify(
                    notificationTitle,
                    text,
                    url,  // Pass the URL
                    NotificationManager.IMPORTANCE_HIGH,
                )
            } else {
                notify(
                    notificationTitle,
                    text,
                    url,  // Pass the URL
                    NotificationManager.IMPORTANCE_HIGH,
                )
            }
        }
        super.onMessageReceived(message)
    }

    private fun notify(title: String, contentText: String?, url: String?, importance: Int) {
        // With a url, the intent carries it both as the "url" extra and as its data URI; without
        // one, MainActivity opens with neither.
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            url?.let {
                putExtra("url", it) // Pass the URL to the MainActivity
                data = Uri.parse(it) // Set the data URI
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for intents with the
        // same data URI and replaces its extras with the newest ones; API 31 and above require a
        // mutability flag.
        val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, and a channel keeps the
            // importance it was first created with.
            val channel = NotificationChannel("HEADS_UP_NOTIFICATION", "Heads Up Notification", importance)
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)

            val builder = Notification.Builder(this, "HEADS_UP_NOTIFICATION")
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.default_notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            // NOTIFICATION is the permission id understood by PermissionUtilities
            if (PermissionUtilities.checkSelfPermission(this, RequestPermissionCodes.NOTIFICATION)) {
                // The id is always 1, so each new notification replaces the one still shown.
                NotificationManagerCompat.from(this).notify(1, builder.build())
            }
        } else {
            val builder = Notification.Builder(this)
                .setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.default_notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.primary))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

            if (PermissionUtilities.checkSelfPermission(this, RequestPermissionCodes.NOTIFICATION)) {
                NotificationManagerCompat.from(this).notify(1, builder.build())
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Each refreshed token is handed to WebEngage so it can push to this device.
        WebEngage.get().setRegistrationID(token)
    }
}
