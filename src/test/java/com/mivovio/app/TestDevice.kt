/*
 * Fakes the device conditions MainActivity starts under and gives tests shortcuts to launch it and
 * read back the result. setUp writes the network state and the WebView provider package into
 * Robolectric's shadows, so it must run before start. start builds the activity and then drains
 * the main looper so that work posted during startup has run. webView and logs inspect what the
 * activity produced afterwards.
 */
package com.mivovio.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** The host's part: what a device gives the app (network, a WebView provider). */
object TestDevice {
    fun setUp(network: Boolean = true, webView: Boolean = true) {
        val context = RuntimeEnvironment.getApplication()
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // With network, the active network gets a capabilities object holding only INTERNET;
        // without network, the active network info is set to null.
        if (network) {
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
        } else {
            shadowOf(connectivityManager).setActiveNetworkInfo(null)
        }
        // Passing null reports no current WebView package.
        ShadowWebView.setCurrentWebViewPackage(if (webView) PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.6099.230"
            longVersionCode = 609923000
        } else null)
    }

    /**
     * Runs every task already queued on the main looper.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    const val HOME =
        "https://testcandidate.careers.example?isMobileApp=true&utm_campaign=mobileapp&utm_source=application&utm_medium=appinstall"

    fun launcher(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("com.mivovio.app", "com.mivovio.app.MainActivity")

    /**
     * setup() takes the activity through create, start and resume before idle() runs.
     */
    fun start(intent: Intent = launcher()): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    /**
     * The cast throws if the container's first child is not a WebView.
     */
    fun webView(activity: MainActivity): WebView =
        activity.findViewById<ViewGroup>(R.id.webview_container).getChildAt(0) as WebView

    /**
     * Keeps only the messages logged under the tag, in the order they were logged.
     */
    fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }
}
