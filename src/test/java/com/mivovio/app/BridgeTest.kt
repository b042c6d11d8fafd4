/*
 * Robolectric tests that drive the page bridge registered on the WebView as mobileApp, together
 * with the activity's Chrome client. They check what reaches the page, other apps and the
 * analytics logs. Each test starts the activity through TestDevice and reads the bridge back from
 * the shadow WebView. It then inspects started intents, requested permissions and the last
 * evaluated script. Permission results are delivered by calling onRequestPermissionsResult
 * directly, and activity results through receiveResult on the shadow activity.
 */
package com.mivovio.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.mivovio.app.TestDevice.HOME
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created lazily, so TestDevice.setUp in setUp runs before the activity first exists. After
     * recreate, the getters below read the new activity through it.
     */
    private val controller by lazy { TestDevice.start() }
    private val activity get() = controller.get()
    private val webView get() = TestDevice.webView(activity)
    /**
     * The bridge is read back as whatever object the activity registered under the name mobileApp.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("mobileApp") as CustomJavascriptInterface
    /**
     * The last script handed to evaluateJavascript. It can be null before any script, hence
     * orEmpty below.
     */
    private val lastScript get() = shadowOf(webView).lastEvaluatedJavascript

    @Before
    fun setUp() {
        TestDevice.setUp()
        // The start's own permission request (code 100) is taken out of the way.
        shadowOf(activity).nextStartedActivity
        // Each call removes one queued intent, so what the start queued cannot satisfy a later
        // assertion.
        shadowOf(activity).nextStartedActivityForResult
    }

    /**
     * Grants at the application level, so later permission checks through the bridge see these as
     * held.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    @Test
    fun callsOpenBrowserShareAndReachAnalytics() {
        // An address outside the main site is still handed unchanged to a VIEW intent.
        bridge.openUrlInBrowser("https://other.example/x")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://other.example/x", view.dataString)

        bridge.sharePlainText("a job")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual SEND intent in EXTRA_INTENT, which carries the text.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("a job", send.getStringExtra(Intent.EXTRA_TEXT))

        bridge.appMetricaReportEvent("apply", "{\"job\":1}")
        assertTrue(TestDevice.logs("AppMetrica").contains("reportEvent: apply {\"job\":1}"))

        // The AdTrace log shows the JSON split up: job stays a parameter, while revenue and
        // currency are taken out of the map.
        bridge.adtraceTrackEvent("abc123", "{\"job\":7,\"revenue\":2.5,\"currency\":\"IRR\"}")
        // Unparseable JSON does not throw. The event is still tracked, with no parameters and null
        // revenue and currency.
        bridge.adtraceTrackEvent("bad", "{not json")
        val events = TestDevice.logs("AdTrace")
        assertTrue(events.toString(), events.contains("trackEvent: abc123 {job=7} revenue=2.5 IRR"))
        assertTrue(events.toString(), events.contains("trackEvent: bad {} revenue=null null"))
    }

    @Test
    fun permissionsMapCodesAndHandResultToMainSiteOnly() {
        // At start code 100 was requested; code 103 held at start opts in to push.
        val atStart = shadowOf(activity).lastRequestedPermission
        // The start asked for both location permissions under code 100.
        assertEquals(100, atStart.requestCode)
        assertArrayEquals(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            atStart.requestedPermissions
        )
        // No push opt-in at start, because the notification permission was not held then.
        assertFalse(TestDevice.logs("WebEngage").contains("setDevicePushOptIn: true"))

        // Code 102 is not yet held, and the platform does not yet want a rationale.
        assertFalse(bridge.checkSelfPermission(102))
        assertFalse(bridge.shouldShowRequestPermissionRationale(102))
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        // Once the platform wants a rationale for RECORD_AUDIO alone, the bridge reports true.
        assertTrue(bridge.shouldShowRequestPermissionRationale(102))
        bridge.requestPermissions(102)
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        // Code 102 resolves to RECORD_AUDIO alone.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Not held: the page hears nothing.
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        // -1 is PackageManager.PERMISSION_DENIED, and 0 below is PERMISSION_GRANTED.
        assertFalse(lastScript.orEmpty().contains("onRequestPermissionsResult"))

        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(bridge.checkSelfPermission(102))
        // An unknown code is never reported as held.
        assertFalse(bridge.checkSelfPermission(999))
        activity.onRequestPermissionsResult(102, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        // Once the permission is held, the page's mobileAppClientsService hook is called with the
        // same code.
        assertTrue(lastScript.endsWith("mobileAppClientsService.onRequestPermissionsResult(102)"))

        activity.onRequestPermissionsResult(103, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        // Code 103, with notifications held, turns on the WebEngage push opt-in.
        assertTrue(TestDevice.logs("WebEngage").contains("setDevicePushOptIn: true"))

        // While a page off the main site is loaded, results are not passed to the page.
        webView.loadUrl("https://other.example/")
        activity.onRequestPermissionsResult(101, emptyArray(), IntArray(0))
        assertFalse(lastScript.endsWith("onRequestPermissionsResult(101)"))
    }

    @Test
    fun fileUploadHandsPickedUriOrNullToThePage() {
        val chromeClient = shadowOf(webView).webChromeClient
        // FileChooserParams whose createIntent is a plain GET_CONTENT. The test shows the activity
        // launches it as a chooser.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val results = mutableListOf<List<Uri>?>()
        // Records each value the page's callback gets, with a null answer kept as a null entry.
        val callback = ValueCallback<Array<Uri>> { results.add(it?.toList()) }

        // True tells the WebView the app took the request and will answer the callback later.
        assertTrue(chromeClient.onShowFileChooser(webView, callback, params))
        // A second request releases the first with null.
        chromeClient.onShowFileChooser(webView, callback, params)
        assertEquals(listOf(null), results)

        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The picker is launched for a result as a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picked = Uri.parse("content://media/external/file/12")
        // An OK result with a data URI reaches the page as an array of that one URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(null, listOf(picked)), results)

        chromeClient.onShowFileChooser(webView, callback, params)
        // A cancelled result with no data releases the callback with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(picked), null), results)
    }

    @Test
    fun pagePermissionRequestAsksForMicrophoneThenGrantsItToMainSiteOnly() {
        val answers = mutableListOf<List<String>?>()
        // The request asks for both the microphone and the camera. grant and deny record what the
        // app answered.
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { answers.add(resources.toList()) }
            override fun deny() { answers.add(null) }
        }
        val chromeClient = shadowOf(webView).webChromeClient

        // Not held yet: the permission is asked for and the page is denied until it is held.
        chromeClient.onPermissionRequest(request(HOME))
        // RECORD_AUDIO is missing, so the app requests code 102 and denies the page.
        assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        chromeClient.onPermissionRequest(request(HOME))
        // When a rationale is wanted, a dialog is shown instead of a request, and the page is
        // denied again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertEquals(listOf(null, null), answers)

        // Held: the main site gets the microphone alone, any other site nothing.
        grant(Manifest.permission.RECORD_AUDIO)
        chromeClient.onPermissionRequest(request(HOME))
        chromeClient.onPermissionRequest(request("https://other.example"))
        // Of the two resources, only audio capture is granted. The other origin is denied even
        // with the permission held.
        assertEquals(listOf(null, null, listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), null), answers)
    }

    @Test
    fun smsConsentLaunchesConsentScreenAndHandsMessageToPage() {
        bridge.startSmsUserConsent()
        // Idling lets the consent start finish before any broadcast is sent.
        TestDevice.idle()
        grant(SmsRetriever.SEND_PERMISSION)

        // Sends the SMS_RETRIEVED broadcast with a status and a consent intent, then idles so that
        // receivers run.
        fun broadcast(status: Int, consent: Intent) = app.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)
        ).also { TestDevice.idle() }

        broadcast(CommonStatusCodes.TIMEOUT, Intent("consent.TIMEOUT"))
        // A timeout status launches no consent screen.
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        broadcast(CommonStatusCodes.SUCCESS, Intent("consent.SUCCESS"))
        // On success, the consent intent from the broadcast is launched for a result exactly as it
        // came.
        val consent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("consent.SUCCESS", consent.action)

        shadowOf(activity).receiveResult(
            consent, Activity.RESULT_OK, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "کد: \"1234\"")
        )
        // The message reaches the page as a quoted JavaScript string, with its inner quotes
        // escaped. true marks success.
        assertTrue(lastScript, lastScript.endsWith("mobileAppClientsService.onSmsReceived(true, \"کد: \\\"1234\\\"\")"))
    }

    @Test
    fun externalLoginOpensCustomTabAndCompletesOnceAcrossRecreation() {
        // The start is an https subdomain of the main site, so it is accepted. The evil.example
        // start below is not, and opens nothing.
        val start = "https://id.careers.example/login"
        val complete = "https://careers.example/login/complete"
        val callback = Intent(Intent.ACTION_VIEW, Uri.parse("mivovio://auth/callback?code=c0de"))

        bridge.openExternalLogin("https://evil.example/login", complete)
        assertNull(shadowOf(activity).nextStartedActivity)

        bridge.openExternalLogin(start, complete)
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(start, tab.dataString)
        // The Custom Tabs session extra shows this is a Custom Tab, not a plain VIEW intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        // Recreating between the start and the callback checks that the pending completion address
        // survives.
        controller.recreate()
        TestDevice.idle()
        controller.newIntent(callback)
        // The callback's query is appended to the completion address, and the result loads in the
        // WebView.
        assertEquals("$complete?code=c0de", shadowOf(webView).lastLoadedUrl)

        webView.loadUrl(HOME)
        controller.newIntent(callback)
        // A second callback after the login has completed loads nothing, so the WebView stays on
        // HOME.
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)

        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // tab cannot open.
        shadowOf(app).checkActivities(true)
        bridge.openExternalLogin(start, complete)
        // The failure shows a toast and leaves no login pending, so the later callback is ignored.
        assertEquals("مرورگری برای ورود پیدا نشد.", ShadowToast.getTextOfLatestToast())
        controller.newIntent(callback)
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
    }
}
