/*
 * Robolectric tests for downloads through the application's Fetch-based manager and for push
 * messages through CustomFirebaseMessagingService. A loopback HttpServer serves one fixed random
 * body under three paths: a full file that records the Authorization header, a slow file that
 * writes 1000 bytes and then blocks on a latch, and a 404. Fetch works off the main thread, so
 * waitFor repeatedly idles the main looper and sleeps until a condition holds. Notifications are
 * read from the shadow NotificationManager and matched by their title extra.
 */
package com.mivovio.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import com.google.firebase.messaging.RemoteMessage
import com.mivovio.app.download.FetchDownloadManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadAndPushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Seeded with 7, so every run serves the same 300000 bytes, and files are compared byte for
     * byte.
     */
    private val body = Random(7).nextBytes(300_000)
    /**
     * Keeps the slow response open until the cancel test or tearDown counts it down.
     */
    private val release = CountDownLatch(1)
    private val authorizations = mutableListOf<String?>()
    /**
     * Port 0 lets the system choose a free port, which base reads back.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/files/") { exchange ->
            authorizations.add(exchange.requestHeaders.getFirst("Authorization"))
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/slow/") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { out ->
                out.write(body, 0, 1000)
                out.flush()
                // Blocks here, so the file on disk stays partial while the test cancels it.
                release.await()
            }
        }
        // A length of -1 sends the 404 with no body.
        createContext("/missing/") { exchange -> exchange.sendResponseHeaders(404, -1); exchange.close() }
        start()
    }
    private val base = "http://${server.address.hostString}:${server.address.port}"
    private val downloads get() = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!

    @Before
    fun setUp() = TestDevice.setUp()

    @After
    fun tearDown() {
        // Releases a handler that may still be blocked, so its thread can end before the server
        // stops.
        release.countDown()
        server.stop(0)
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 400 rounds of 25 ms, about ten seconds, before failing.
        repeat(400) {
            TestDevice.idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    private fun titles() = notifications.allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun pageAndWebViewDownloadsAreWrittenNotifiedAndOpened() {
        val activity = TestDevice.start().get()
        shadowOf(activity).nextStartedActivity
        val webView = TestDevice.webView(activity)
        val bridge = shadowOf(webView).getJavascriptInterface("mobileApp") as CustomJavascriptInterface

        // The name ../cv.pdf ends up as cv.pdf inside the app's Downloads folder, and the token is
        // sent as the Authorization header.
        bridge.downloadFile("$base/files/x?id=1", "../cv.pdf", "application/pdf", "Bearer t0k")
        waitFor("the first file") { titles().contains("دانلود کامل شد") }
        assertTrue(ShadowToast.showedToast("در حال دانلود..."))
        assertArrayEquals(body, File(downloads, "cv.pdf").readBytes())
        assertEquals(listOf<String?>("Bearer t0k"), authorizations)

        val completed = notifications.allNotifications.single()
        val view = shadowOf(completed.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is shared through the app's FileProvider authority, under its downloads path.
        assertEquals("content://com.mivovio.app.fileprovider/downloads/cv.pdf", view.dataString)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The same file URI was also started as an activity from the application context.
        assertEquals(view.dataString, shadowOf(app).nextStartedActivity.dataString)

        // A download that the WebView itself starts, with the same file name and no token.
        shadowOf(webView).downloadListener.onDownloadStart(
            "$base/files/y", "Mozilla", "attachment; filename=\"cv.pdf\"", "application/pdf", body.size.toLong()
        )
        // The name clash gives cv(1).pdf instead of overwriting the first file.
        waitFor("the second file") { File(downloads, "cv(1).pdf").length() == body.size.toLong() }
        // No Authorization header is sent for the WebView download.
        assertEquals(listOf("Bearer t0k", null), authorizations)
    }

    @Test
    fun failedDownloadsNotifyTheError() {
        val manager = (app as MainApplication).downloadManager
        // Opening and closing a socket yields a loopback port with nothing listening, so the
        // connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

        manager.enqueue(item("$base/missing/a.pdf"))
        manager.enqueue(item("http://${server.address.hostString}:$closedPort/b.pdf"))
        // Both the HTTP 404 and the refused connection end in the error notification.
        waitFor("both errors") { titles().count { it == "دانلود ناموفق بود" } == 2 }
        assertTrue(ShadowToast.showedToast("دانلود ناموفق بود"))
    }

    @Test
    fun cancelActionDeletesPartialFileAndRemovesNotification() {
        val manager = (app as MainApplication).downloadManager
        manager.enqueue(item("$base/slow/big.zip"))
        val partial = File(downloads, "big.zip")
        // Waits until bytes are on disk and the progress notification with its cancel action is
        // shown.
        waitFor("the transfer to start") { partial.length() > 0 && notifications.allNotifications.isNotEmpty() }

        val cancel = notifications.allNotifications.single().actions.single()
        assertEquals("لغو", cancel.title)
        // Sending the action's PendingIntent cancels the download that is still running.
        cancel.actionIntent.send()
        TestDevice.idle()
        // The server is released only after the cancel, so the transfer cannot complete first.
        release.countDown()
        waitFor("the removal") { notifications.allNotifications.isEmpty() && !partial.exists() }
        assertTrue(ShadowToast.showedToast("دانلود لغو شد"))
    }

    @Test
    fun pushShowsHeadsUpNotificationWhoseTapLoadsTheUrl() {
        val service = Robolectric.setupService(CustomFirebaseMessagingService::class.java)
        val page = "https://careers.example/jobs/9"
        val message = RemoteMessage.Builder("app").setData(mapOf("title" to "شغل جدید", "text" to "t", "url" to page)).build()

        service.onMessageReceived(message)
        // Without POST_NOTIFICATIONS, the message shows nothing.
        assertTrue(notifications.allNotifications.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A message without a title is dropped. One whose source is webengage is handed to
        // WebEngage and not shown.
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("text" to "no title")).build())
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("source" to "webengage", "title" to "w")).build())
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(TestDevice.logs("WebEngage").any { it.startsWith("receive: ") && it.contains("source=webengage") })

        service.onMessageReceived(message)
        // The shown push is posted with id 1 on the heads-up channel.
        val notification = notifications.getNotification(1)
        assertEquals("شغل جدید", notification.extras.getString("android.title"))
        assertEquals("HEADS_UP_NOTIFICATION", notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The tap intent carries the page as its url extra.
        assertEquals(page, tap.getStringExtra("url"))
        // Starting the activity with that tap intent loads the page in the WebView.
        val activity = TestDevice.start(tap).get()
        assertEquals(page, shadowOf(TestDevice.webView(activity)).lastLoadedUrl)

        service.onNewToken("t0ken")
        // A new FCM token is passed to WebEngage as its registration id.
        assertTrue(TestDevice.logs("WebEngage").contains("setRegistrationID: t0ken"))
    }

    /**
     * Only the url is set. The other three fields are null.
     */
    private fun item(url: String) = FetchDownloadManager.DownloadItem(url, null, null, null)
}
