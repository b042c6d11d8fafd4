package com.mivovio.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: starts the app the way the launcher does, on a device with network and a
 * WebView provider, and prints what the screen shows. A link may be given as -Dlink=<address>.
 * Run it with: mvn test -Dtest=StartApp [-Dlink=...]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestDevice.setUp()
        val intent = TestDevice.launcher()
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it))
        }
        val activity = TestDevice.start(intent).get()

        val visible = { id: Int -> activity.findViewById<View>(id)?.visibility == View.VISIBLE }
        val container = activity.findViewById<android.view.ViewGroup>(R.id.webview_container)
        val webView = container?.getChildAt(0) as? WebView
        println("MainActivity started")
        println("  shown: " + when {
            activity.findViewById<View>(R.id.retry_button) != null -> "no-internet page"
            visible(R.id.webview_error) -> "error view: " +
                activity.findViewById<android.widget.TextView>(R.id.webview_error_message).text
            else -> "page"
        })
        println("  loaded: " + (webView?.let { shadowOf(it).lastLoadedUrl } ?: "nothing"))
        println("  started outside: " + (shadowOf(activity).nextStartedActivity?.data ?: "nothing"))
    }
}
