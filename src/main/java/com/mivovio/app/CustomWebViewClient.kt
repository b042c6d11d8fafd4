/*
 * Hosts the app's website in a WebView: it decides which navigations load, opens phone links
 * outside the page, and gives main-website pages app data and a JavaScript bridge. Many WebView
 * callbacks call injectRequirementToPage, which checks the page's current URL each time and either
 * writes localStorage values, the messaging token and the "mobileApp" interface, or removes that
 * interface. Main-frame load failures and renderer loss go to Crashlytics and to the Listener. A
 * shared disposed flag, set by dispose() or by renderer loss, stops navigation, injection and page
 * callbacks from then on. onSmsReceived and onRequestPermissionsResult send native results back
 * into the page's mobileAppClientsService.
 */
package com.mivovio.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.mivovio.app.utilities.StoreUtilities
import com.mivovio.app.utilities.UrlUtilities
import com.mivovio.app.utilities.WebViewUtilities
import com.webengage.sdk.android.WebEngage
import org.json.JSONObject

/**
 * The activity is only passed on to the JavaScript interface; context is kept for starting intents
 * and reading store and WebView details.
 */
class CustomWebViewClient(
    private val context: Context,
    activity: Activity,
    private val listener: Listener
) : WebViewClient() {

    /**
     * The host is told when the main frame starts, fails to load or loses its renderer;
     * subresource failures are never reported here.
     */
    interface Listener {
        fun onMainFrameStarted(view: WebView)
        fun onMainFrameError(view: WebView)
        fun onRendererGone(view: WebView)
    }
    /**
     * Set by dispose() or onRenderProcessGone and never cleared, so a disposed client cannot be
     * revived.
     */
    private var disposed = false

    /**
     * One interface instance is reused for every main-website page this client sees.
     */
    private val javascriptInterface = CustomJavascriptInterface(context, activity)
    /**
     * Computed on the first injection and reused for every later page.
     */
    private val storeId by lazy { StoreUtilities.storeId(context) }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
    }

    /**
     * Returning false lets the WebView load the URL, while true cancels it. Once disposed, every
     * navigation is cancelled. Injection runs first, against the page the view is on rather than
     * the requested URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (disposed) return true

        injectRequirementToPage(view)
        // A request without a URL falls back to the WebView's default loading.
        val requestUrl = request?.url?.toString() ?: return false

        return when {
            // Order matters: valid site URLs load in place, phone links go to another app, and
            // anything else is blocked.
            UrlUtilities.isValid(requestUrl) -> {
                FirebaseCrashlytics.getInstance().log("Action: Navigated to: $requestUrl")
                FirebaseCrashlytics.getInstance()
                    .setCustomKey("last_page_route", requestUrl)

                false
            }

            UrlUtilities.isValidTelUrl(requestUrl) -> {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(requestUrl)
                    // The dialer receives only the number, with no access to content URIs.
                    removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No app takes the link, as on a tablet without a phone app; it stays blocked.
                }

                FirebaseCrashlytics.getInstance().log("Action: Open tell: $requestUrl")

                true
            }

            else -> {
                // Unknown schemes and other sites are dropped and only logged.
                FirebaseCrashlytics.getInstance().log("Action: Stop navigation: $requestUrl")

                true
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (disposed) return
        // The listener hears about the start before any script is injected.
        view?.let { listener.onMainFrameStarted(it) }

        // Records "unknown" when the URL is null or Uri.parse finds no host in it.
        FirebaseCrashlytics.getInstance().setCustomKey(
            "webview_last_host",
            url?.let { Uri.parse(it).host } ?: "unknown"
        )

        injectRequirementToPage(view)
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        injectRequirementToPage(view)
        super.onPageCommitVisible(view, url)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // The base handler runs even after disposal; only the reporting is skipped.
        if (disposed) return

        // Failures of images, scripts and other subresources are ignored, so one missing asset
        // does not mark the page as failed.
        if (view == null || request?.isForMainFrame != true) return

        logMainFrameError(
            kind = "network",
            code = error?.errorCode ?: 0
        )

        listener.onMainFrameError(view)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // Same flow as onReceivedError, with the HTTP status, such as 404, as the code.
        if (disposed) return

        if (view == null || request?.isForMainFrame != true) return

        logMainFrameError(
            kind = "http",
            code = errorResponse?.statusCode ?: 0
        )

        listener.onMainFrameError(view)
    }


    override fun onFormResubmission(view: WebView?, dontResend: Message?, resend: Message?) {
        injectRequirementToPage(view)
        super.onFormResubmission(view, dontResend, resend)
    }

    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        injectRequirementToPage(view)
        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        injectRequirementToPage(view)
        super.onReceivedSslError(view, handler, error)
    }

    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
        injectRequirementToPage(view)
        super.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        injectRequirementToPage(view)
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }


    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
        injectRequirementToPage(view)
        return super.shouldOverrideKeyEvent(view, event)
    }

    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
        injectRequirementToPage(view)
        super.onUnhandledKeyEvent(view, event)
    }

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        injectRequirementToPage(view)
        super.onScaleChanged(view, oldScale, newScale)
    }

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ) {
        injectRequirementToPage(view)
        super.onReceivedLoginRequest(view, realm, account, args)
    }

    /**
     * Returning true tells the WebView the app has handled the dead renderer, so the app keeps
     * running; this view cannot be used again, which is why the flag is set before anything else.
     */
    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?
    ): Boolean {
        disposed = true

        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("webview_renderer_crashed", detail?.didCrash() ?: false)
            // Reports -1 when no detail is given.
            setCustomKey("webview_renderer_priority", detail?.rendererPriorityAtExit() ?: -1)
            recordException(IllegalStateException("WebView renderer terminated"))
        }

        view?.let { listener.onRendererGone(it) }

        return true
    }


    override fun onSafeBrowsingHit(
        view: WebView?,
        request: WebResourceRequest?,
        threatType: Int,
        callback: SafeBrowsingResponse?
    ) {
        injectRequirementToPage(view)
        super.onSafeBrowsingHit(view, request, threatType, callback)
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

// region Callbacks
    fun onSmsReceived(view: WebView, status: Boolean, message: String) {
        // Results are only passed to a page that is still on the main website.
        if (disposed) return

        val currentUrl = view.url
        if (currentUrl == null || !UrlUtilities.isMainWebsite(currentUrl))
            return

        // The message is passed as a quoted string literal so its content cannot alter the script
        val functionCall =
            "if(typeof mobileAppClientsService !== 'undefined') mobileAppClientsService.onSmsReceived($status, ${JSONObject.quote(message)})"
        // The script checks that the page service exists, so a page without it just ignores the
        // call.
        view.evaluateJavascript(functionCall, null)

        FirebaseCrashlytics.getInstance().log("Action: Application: SMS Received")
    }

    /**
     * Delivers the permission request code to the page as a plain number.
     */
    fun onRequestPermissionsResult(view: WebView, permissionRequestCode: Int) {
        if (disposed) return

        val currentUrl = view.url
        if (currentUrl == null || !UrlUtilities.isMainWebsite(currentUrl))
            return

        val functionCall =
            "if(typeof mobileAppClientsService !== 'undefined') mobileAppClientsService.onRequestPermissionsResult($permissionRequestCode)"
        view.evaluateJavascript(functionCall, null)

    }

// endregion

// region Methods
    private fun injectRequirementToPage(view: WebView?) {
        // May run many times per page, because many callbacks call it; each run writes the values
        // again and adds the interface again.
        if (disposed || view == null) return

        // Page data, the token and the "mobileApp" interface go only to the main website; any
        // other page also loses the interface that an earlier page was given.
        val currentUrl = view.url
        // A null URL, such as before the first load, counts as not being on the main website.
        if (currentUrl == null || !UrlUtilities.isMainWebsite(currentUrl)) {
            view.removeJavascriptInterface("mobileApp")
            return
        }

        // The app version values are fixed in the script; quote() turns each string into a
        // JavaScript string literal.
        val scriptBuilder = StringBuilder("localStorage.isMobileApp = true;")
            .append("localStorage.mobileAppVersionCode = 87;")
            .append("localStorage.mobileAppVersionName = ${JSONObject.quote("16.2.0")};")
            .append("localStorage.storeId = ${JSONObject.quote(storeId)};")

        // When no WebView package can be read, placeholder values are written so the page still
        // finds every key.
        if (WebViewUtilities.isAvailable(context)) {
            scriptBuilder
                .append("localStorage.mobileAppWebViewPackageName = ${JSONObject.quote(WebViewUtilities.packageName(context))};")
                .append("localStorage.mobileAppWebViewVersionCode = ${WebViewUtilities.versionCode(context)};")
                .append("localStorage.mobileAppWebViewVersionName = ${JSONObject.quote(WebViewUtilities.versionName(context))};")
        } else {
            scriptBuilder
                .append("localStorage.mobileAppWebViewPackageName = 'not available';")
                .append("localStorage.mobileAppWebViewVersionCode = 0;")
                .append("localStorage.mobileAppWebViewVersionName = 'not available';")
        }

        // Runs without waiting for a result.
        view.evaluateJavascript(scriptBuilder.toString(), null)

        // The token arrives asynchronously and may come after disposal or after the view has left
        // the main website, so both are checked again before writing it to the page.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->

            if (disposed || token.isNullOrBlank() || view.url?.let { UrlUtilities.isMainWebsite(it) } != true) return@addOnSuccessListener

            view.evaluateJavascript("localStorage.mobileAppFirebaseToken = ${JSONObject.quote(token)};", null)

            // The same token is also registered with WebEngage for push delivery.
            WebEngage.get().setRegistrationID(token)
        }

        // The WebView makes an added interface visible to page scripts only from the next page
        // load, so a new page may not see it at once.
        view.addJavascriptInterface(javascriptInterface, "mobileApp")
    }
// endregion

    fun dispose() {
        // Only sets the flag; the listener, the interface and the WebView are left as they are.
        disposed = true
    }

    /**
     * Custom keys keep only the latest failure's kind and code, while the log line keeps a record
     * of each failure.
     */
    private fun logMainFrameError(kind: String, code: Int) {
        val crashlytics = FirebaseCrashlytics.getInstance()

        crashlytics.setCustomKey("webview_error_kind", kind)
        crashlytics.setCustomKey("webview_error_code", code)

        crashlytics.log("WebView main-frame load failed: $kind ($code)")
    }
}
