/*
 * Wraps a WebView for the activity. The constructor creates the chrome and page clients and
 * attaches two JavaScript bridges. init() then installs the clients, the download listener, the
 * settings and cookie policy, so init must run before content is loaded. Back presses, SMS results
 * and permission results are forwarded to the WebView or to CustomWebViewClient. The WebView's
 * history is saved to a parcel file in the cache directory, and a flag in the saved Bundle marks
 * that file as written by the last save. destroy releases the clients and then the view.
 */
package com.mivovio.app

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.URLUtil
import android.webkit.WebView
import com.mivovio.app.download.FetchDownloadManager
import com.webengage.sdk.android.bridge.WebEngageMobileBridge
import java.io.File

class CustomWebView(webView: WebView, context: Context, private val activity: Activity, listener: CustomWebViewClient.Listener) {
    companion object {
        /**
         * This flag tells restoreState that the cache file was written by a successful save.
         */
        private const val KEY_HAS_WEBVIEW_STATE = "has_webview_state"
        /**
         * Keeping the serialized state in a file leaves only a boolean in the Bundle, however long
         * the history is.
         */
        private const val WEBVIEW_STATE_FILE_NAME = "webview_state.parcel"

        /**
         * Save and restore both use this path; if the system clears the cache, restoreState
         * catches the missing file and returns false.
         */
        private fun webViewStateFile(activity: Activity) =
            File(activity.cacheDir, WEBVIEW_STATE_FILE_NAME)
    }

    private val customWebChromeClient: CustomWebChromeClient
    private val customWebViewClient: CustomWebViewClient

    val baseBrowser: WebView

    init {
        // Building the chrome client here registers its activity-result launcher, so CustomWebView
        // must be constructed before the activity starts.
        customWebChromeClient = CustomWebChromeClient(activity)
        customWebViewClient = CustomWebViewClient(context, activity, listener)
        // Page script reaches this bridge as window.mobileApp, for example
        // mobileApp.downloadFile(...).
        webView.addJavascriptInterface(CustomJavascriptInterface(context, activity), "mobileApp");
        webView.addJavascriptInterface(WebEngageMobileBridge(context), "__WEBENGAGE_MOBILE_BRIDGE__");
        // Remote debugging of web content is on only in a debuggable build, never in a release.
        WebView.setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        baseBrowser = webView
    }

    fun init() {
        baseBrowser.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        baseBrowser.isScrollbarFadingEnabled = false
        baseBrowser.webViewClient = customWebViewClient
        baseBrowser.webChromeClient =  customWebChromeClient
        baseBrowser.setBackgroundColor(Color.WHITE)
        // The user-agent and content-length arguments are ignored.
        baseBrowser.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            if (url == null) return@setDownloadListener
            val downloadManager = (activity.application as MainApplication).downloadManager
            // The file name is read from the Content-Disposition header, not the header itself.
            val fileName = contentDisposition?.takeIf { it.isNotBlank() }?.let { URLUtil.guessFileName(url, it, mimetype) }
            // Downloads that WebView starts carry no authorization, unlike downloadFile called
            // from JavaScript.
            downloadManager.enqueue(FetchDownloadManager.DownloadItem(url, fileName, mimetype, null))
        }
        val settings = baseBrowser.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.setGeolocationEnabled(true)
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.javaScriptCanOpenWindowsAutomatically = false
        // The package name is appended directly to the system http.agent value; if that property
        // is missing, the empty string makes WebView use its default user agent.
        settings.userAgentString = System.getProperty("http.agent")?.plus("com.mivovio.app") ?: ""
        settings.defaultTextEncodingName = "utf-8"
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // HTTPS pages are blocked from loading HTTP subresources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.allowContentAccess = false
        settings.setSupportMultipleWindows(false)
        settings.safeBrowsingEnabled = true
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(baseBrowser, true)
    }

    fun onBackPressed(): Boolean {
        // Back first steps through WebView history; false lets the caller fall back to the default
        // back handling.
        if (baseBrowser.canGoBack()) {
            baseBrowser.goBack()
            return true
        }
        return false
    }

    fun onSmsReceived(status: Boolean, message: String?) {
        // Results that have no message are dropped, and status is never forwarded on its own.
        if (message != null) {
            customWebViewClient.onSmsReceived(baseBrowser, status,  message);
        }
    }

    public fun onRequestPermissionsResult(permissionRequestCode: Int) {
        customWebViewClient.onRequestPermissionsResult(baseBrowser, permissionRequestCode);
    }

    fun saveState(outState: Bundle) {
        try {
            val webViewBundle = Bundle()
            // saveState returns null when there is nothing to save; the flag then stays unset and
            // restoreState returns false.
            if (baseBrowser.saveState(webViewBundle) == null) return

            val parcel = Parcel.obtain()
            try {
                webViewBundle.writeToParcel(parcel, 0)
                webViewStateFile(activity).writeBytes(parcel.marshall())
                // The flag is set only after the file write succeeds, so an exception leaves it
                // unset.
                outState.putBoolean(KEY_HAS_WEBVIEW_STATE, true)
            } finally {
                // The parcel is recycled even when marshalling or writing fails.
                parcel.recycle()
            }
        } catch (e: Exception) {
            Log.e("CustomWebView", "Failed to save WebView state", e)
        }
    }

    fun restoreState(savedState: Bundle): Boolean {
        // Without the flag the file is not read, because it may be left over from an older save.
        if (!savedState.getBoolean(KEY_HAS_WEBVIEW_STATE, false)) {
            return false
        }

        return try {
            val webViewState = webViewStateFile(activity).readBytes()
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(webViewState, 0, webViewState.size)
                // unmarshall leaves the read position at the end, so it is rewound before reading
                // the Bundle.
                parcel.setDataPosition(0)
                val webViewBundle = Bundle()
                webViewBundle.readFromParcel(parcel)
                // This is true only when WebView accepted the history, so on false the caller
                // knows to load content fresh.
                baseBrowser.restoreState(webViewBundle) != null
            } finally {
                parcel.recycle()
            }
        } catch (e: Exception) {
            // A missing file or corrupt bytes end here and make the method return false.
            Log.e("CustomWebView", "Failed to restore WebView state", e)
            false
        }
    }

    fun destroy() {
        // The chrome client's dispose unregisters its launcher and drops any pending upload
        // callback.
        customWebViewClient.dispose()
        customWebChromeClient.dispose()
        (baseBrowser.parent as? ViewGroup)?.removeView(baseBrowser)
        // The view has been detached from its parent just above, because WebView must be out of
        // the view hierarchy before destroy; this object cannot be used afterwards.
        this.baseBrowser.destroy()
    }
}
