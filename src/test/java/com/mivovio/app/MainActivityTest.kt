/*
 * Robolectric tests of MainActivity's start, link routing, navigation policy, error views, back
 * handling and state restore. Each test prepares the device through TestDevice and starts the
 * activity. It then drives the WebViewClient the activity installed by calling its callbacks
 * directly with built requests and errors. Results are read from the shadow WebView's last loaded
 * URL and last script, from started intents, and from which views are visible.
 */
package com.mivovio.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.TextView
import com.mivovio.app.TestDevice.HOME
import com.mivovio.app.commonui.NoInternetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        TestDevice.setUp()
        // Location (code 100) is held, so no permission request is started over the links below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    /**
     * A host-lookup failure, as a lost connection gives.
     */
    private val networkError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * A request for a URL. mainFrame false stands for a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True only for VISIBLE. GONE and INVISIBLE both count as not shown.
     */
    private fun shown(activity: MainActivity, id: Int) =
        activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun errorMessage(activity: MainActivity) =
        activity.findViewById<TextView>(R.id.webview_error_message).text.toString()

    @Test
    fun startLoadsHomePageWithBridgesAndInjectsLocalStorage() {
        val activity = TestDevice.start().get()
        val webView = shadowOf(TestDevice.webView(activity))

        // The start loads HOME and registers both the app bridge and the WebEngage bridge.
        assertEquals(HOME, webView.lastLoadedUrl)
        assertTrue(webView.getJavascriptInterface("mobileApp") is CustomJavascriptInterface)
        assertNotNull(webView.getJavascriptInterface("__WEBENGAGE_MOBILE_BRIDGE__"))
        assertTrue(TestDevice.logs("WebEngage").contains("analytics start: MainActivity"))

        // Calling onPageStarted by hand triggers the localStorage script. Its package name and
        // version code come from the WebView provider this test device reports.
        webView.webViewClient.onPageStarted(TestDevice.webView(activity), HOME, null)
        val script = webView.lastEvaluatedJavascript
        assertTrue(script, script.startsWith("localStorage.isMobileApp = true;"))
        assertTrue(script, script.contains("localStorage.mobileAppWebViewPackageName = \"com.google.android.webview\";"))
        assertTrue(script, script.contains("localStorage.mobileAppWebViewVersionCode = 609923000;"))

        // Another site gets neither the values nor the bridge; back on the main site it has both.
        TestDevice.webView(activity).loadUrl("https://other.example/")
        webView.webViewClient.onPageStarted(TestDevice.webView(activity), "https://other.example/", null)
        // Off the main site the mobileApp bridge is removed.
        assertNull(webView.getJavascriptInterface("mobileApp"))
        // assertSame shows that no new script was evaluated for the other site.
        assertSame(script, webView.lastEvaluatedJavascript)
        TestDevice.webView(activity).loadUrl(HOME)
        webView.webViewClient.onPageStarted(TestDevice.webView(activity), HOME, null)
        // Returning to HOME registers the bridge again.
        assertTrue(webView.getJavascriptInterface("mobileApp") is CustomJavascriptInterface)
    }

    @Test
    fun noNetworkShowsNoInternetPageWhoseRetryRecreates() {
        TestDevice.setUp(network = false)
        val controller = TestDevice.start()
        val activity = controller.get()
        // With no network, the no-internet page is shown in place of the WebView layout.
        assertNull(activity.findViewById(R.id.webview_container))

        // Retry recreates the activity, so the controller now holds a new instance.
        activity.findViewById<View>(R.id.retry_button).performClick()
        TestDevice.idle()
        assertNotSame(activity, controller.get())
    }

    @Test
    fun noWebViewProviderShowsErrorView() {
        TestDevice.setUp(webView = false)
        val activity = TestDevice.start().get()

        // With no WebView provider, the error view shows the unavailable message.
        assertTrue(shown(activity, R.id.webview_error))
        assertEquals(activity.getString(R.string.webview_unavailable), errorMessage(activity))
    }

    @Test
    fun linksAtStartLoadMainSiteOrOpenOutside() {
        val page = "https://careers.example/jobs/1"
        val byData = TestDevice.start(TestDevice.launcher().setData(Uri.parse(page))).get()
        assertEquals(page, shadowOf(TestDevice.webView(byData)).lastLoadedUrl)

        val byExtra = TestDevice.start(TestDevice.launcher().putExtra("url", page)).get()
        assertEquals(page, shadowOf(TestDevice.webView(byExtra)).lastLoadedUrl)

        val byScheme = TestDevice.start(TestDevice.launcher().setData(Uri.parse("mivovio://open?url=$page"))).get()
        assertEquals(page, shadowOf(TestDevice.webView(byScheme)).lastLoadedUrl)

        // A valid link off the main site is passed out as a VIEW intent, and the WebView still
        // loads HOME.
        val outside = TestDevice.start(TestDevice.launcher().setData(Uri.parse("https://other.example/a"))).get()
        val started = shadowOf(outside).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/a", started.dataString)
        assertEquals(HOME, shadowOf(TestDevice.webView(outside)).lastLoadedUrl)

        // An invalid url inside the scheme link is ignored: nothing starts and HOME loads.
        val invalid = TestDevice.start(TestDevice.launcher().setData(Uri.parse("mivovio://open?url=notaurl"))).get()
        assertNull(shadowOf(invalid).nextStartedActivity)
        assertEquals(HOME, shadowOf(TestDevice.webView(invalid)).lastLoadedUrl)
    }

    @Test
    fun linksOnNewIntentReachTheRunningActivity() {
        val controller = TestDevice.start()
        val page = "https://careers.example/jobs/2"
        // The running activity handles new intents the same way, loading main-site pages in place.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        assertEquals(page, shadowOf(TestDevice.webView(controller.get())).lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/b")))
        // An outside link goes to another app and leaves the current page loaded.
        assertEquals("https://other.example/b", shadowOf(controller.get()).nextStartedActivity.dataString)
        assertEquals(page, shadowOf(TestDevice.webView(controller.get())).lastLoadedUrl)
    }

    @Test
    fun navigationPolicyKeepsValidLinksSendsTelOutAndBlocksTheRest() {
        val activity = TestDevice.start().get()
        val webView = TestDevice.webView(activity)
        val client = shadowOf(webView).webViewClient

        // false lets the WebView load a valid https link itself, with no activity started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://careers.example/jobs")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A tel link is handed to a phone app and reported as overridden.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:02112345678")))
        assertEquals("tel:02112345678", shadowOf(activity).nextStartedActivity.dataString)
        // A device with no phone app, such as a tablet: the link is dropped, the app keeps running.
        shadowOf(activity.application).checkActivities(true)
        // The link is still reported as handled, so the WebView never tries to load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:02112345678")))

        // An intent: link is neither http(s) nor tel, so it is blocked and no activity starts.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun mainFrameLoadErrorsShowErrorViewWhoseRetryReloads() {
        val activity = TestDevice.start().get()
        val webView = TestDevice.webView(activity)
        val client = shadowOf(webView).webViewClient

        // A failing subresource leaves the page shown.
        client.onReceivedError(webView, request("https://careers.example/a.png", mainFrame = false), networkError)
        assertFalse(shown(activity, R.id.webview_error))

        // An HTTP error on the main frame hides the container and shows the load error.
        client.onReceivedHttpError(webView, request(HOME), null)
        assertTrue(shown(activity, R.id.webview_error))
        assertFalse(shown(activity, R.id.webview_container))
        assertEquals(activity.getString(R.string.webview_load_error), errorMessage(activity))

        activity.findViewById<View>(R.id.webview_retry).performClick()
        // Retry reloads the same WebView once, with no recreation.
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // After onPageStarted, as a real reload brings, a network error on the main frame shows
        // the error view again.
        client.onPageStarted(webView, HOME, null)
        client.onReceivedError(webView, request(HOME), networkError)
        assertTrue(shown(activity, R.id.webview_error))
    }

    @Test
    fun rendererGoneShowsErrorViewWhoseRetryRecreates() {
        val controller = TestDevice.start()
        val activity = controller.get()
        val webView = TestDevice.webView(activity)

        // True tells the system the app handled the renderer's death, so the app is not killed.
        // The dead WebView is taken out of the container.
        assertTrue(shadowOf(webView).webViewClient.onRenderProcessGone(webView, null))
        assertEquals(activity.getString(R.string.webview_renderer_error), errorMessage(activity))
        assertEquals(0, activity.findViewById<android.view.ViewGroup>(R.id.webview_container).childCount)

        // Unlike the load error, retry here recreates the activity.
        activity.findViewById<View>(R.id.webview_retry).performClick()
        TestDevice.idle()
        assertNotSame(activity, controller.get())
    }

    @Test
    fun backGoesThroughHistoryThenNeedsASecondPressWithinTwoSeconds() {
        val activity = TestDevice.start().get()
        val webView = TestDevice.webView(activity)
        // Two history entries leave one step to go back.
        shadowOf(webView).pushEntryToHistory(HOME)
        shadowOf(webView).pushEntryToHistory("https://careers.example/jobs")

        activity.onBackPressedDispatcher.onBackPressed()
        // With history available, back goes back in the WebView and shows no toast.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(ShadowToast.getLatestToast())

        activity.onBackPressedDispatcher.onBackPressed()
        // At the start of history, the first press only shows the exit hint.
        assertEquals("برای خروج دوباره دکمه بازگشت را لمس کنید.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // After two seconds the earlier press has expired, so the next press only warns again. The
        // one after it, within the window, finishes the activity.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresWebViewStateFromCacheFile() {
        val controller = TestDevice.start()
        val page = "https://careers.example/jobs/3"
        shadowOf(TestDevice.webView(controller.get())).pushEntryToHistory(HOME)
        shadowOf(TestDevice.webView(controller.get())).pushEntryToHistory(page)

        controller.recreate()
        TestDevice.idle()
        // Recreation writes the WebView state to webview_state.parcel in the cache folder.
        assertTrue(java.io.File(controller.get().cacheDir, "webview_state.parcel").exists())
        val restored = TestDevice.webView(controller.get())
        // The restored WebView comes back on the last page of its history and loads it.
        assertEquals(page, restored.url)
        assertEquals(page, shadowOf(restored).lastLoadedUrl)
    }

    @Test
    fun noInternetActivityShowsItsLayout() {
        // Built directly with Robolectric, without going through TestDevice.
        val activity = Robolectric.buildActivity(NoInternetActivity::class.java).setup().get()
        assertNotNull(activity.findViewById(R.id.retry_button))
    }
}
