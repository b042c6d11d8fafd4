/*
 * Lets JavaScript in the page call into the app; each method is annotated with
 * @JavascriptInterface and hands its work to a platform API, an analytics library or an app
 * helper. Downloads go to the download manager held by MainApplication, links and shared text
 * leave through intents, and analytics events go to AppMetrica or AdTrace. Permission calls pass
 * the page's request code to PermissionUtilities. WebView runs these methods on a background
 * thread, not the main thread, so anything that touches UI must be posted, as openExternalLogin
 * does.
 */
package com.mivovio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivovio.app.download.FetchDownloadManager
import com.mivovio.app.utilities.PermissionUtilities
import com.yandex.metrica.YandexMetrica
import io.adtrace.sdk.AdTrace
import io.adtrace.sdk.AdTraceEvent
import org.json.JSONObject

class CustomJavascriptInterface(private val context: Context, private val activity: Activity) {

    @JavascriptInterface
    fun downloadFile(url: String, fileName: String, mimetype: String, authorization: String) {
        // The cast ties this bridge to MainApplication; any other Application class throws
        // ClassCastException here.
        val downloadManager = (activity.application as MainApplication).downloadManager
        // The page's authorization value travels with the item, while the WebView download
        // listener in CustomWebView always passes null.
        downloadManager.enqueue(FetchDownloadManager.DownloadItem(url, fileName, mimetype, authorization))
    }

    @JavascriptInterface
    fun openUrlInBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(url))
        // NEW_TASK is needed because context may not be an Activity, and starting an activity from
        // a non-activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        context.startActivity(intent)
        FirebaseCrashlytics.getInstance().log("Action: openUrlInBrowser: $url")
    }

    @JavascriptInterface
    fun startSmsUserConsent() {
        val client = SmsRetriever.getClient(context);
        // A null sender lets any sender's SMS match; the result reaches the page later through
        // CustomWebView.onSmsReceived.
        client.startSmsUserConsent(null);
        FirebaseCrashlytics.getInstance().log("Action: startSmsUserConsent")
    }

    @JavascriptInterface
    fun appMetricaReportEvent(eventName: String, jsonValue: String?) {
        // The JSON string is passed on as it is, without the parsing that adtraceTrackEvent does.
        YandexMetrica.reportEvent(eventName, jsonValue)
    }

    @JavascriptInterface
    fun adtraceTrackEvent(eventToken: String, jsonValue: String?) {
        if ("YOUR_ADTRACE_APP_TOKEN".startsWith("TODO_")) {
            return
        }
        // The event is built before parsing, so it is still tracked if the JSON turns out to be
        // invalid.
        val adTraceEvent = AdTraceEvent(eventToken)

        if (!jsonValue.isNullOrBlank()) {
            try {
                val jsonObj = JSONObject(jsonValue).apply {
                    // For example {"plan":"pro","count":2,"revenue":9.5,"currency":"USD"} adds
                    // plan=pro and count=2 as string parameters and leaves the other two keys for
                    // setRevenue.
                    keys().forEachRemaining { key ->
                        if (key != "revenue" && key != "currency") {
                            adTraceEvent.addEventParameter(key, get(key).toString())
                        }
                    }
                }

                // Revenue is set only when both keys exist; one without the other is dropped
                // entirely.
                if (jsonObj.has("revenue") && jsonObj.has("currency")) {
                    adTraceEvent.setRevenue(jsonObj.getDouble("revenue"), jsonObj.getString("currency"))
                }
            } catch (e: Exception) {
                // A parse error or a non-numeric revenue is recorded, and the event is then
                // tracked with whatever parameters were added before the failure.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }

        AdTrace.trackEvent(adTraceEvent)
    }

    @JavascriptInterface
    fun sharePlainText(text: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }

        val shareIntent = Intent.createChooser(sendIntent, null)
        context.startActivity(shareIntent)
        FirebaseCrashlytics.getInstance().log("Action: SharePlainText: $text")
    }


    @JavascriptInterface
    fun checkSelfPermission(requestCode :Int): Boolean {
        FirebaseCrashlytics.getInstance().log("Action: checkSelfPermission: $requestCode")
        return PermissionUtilities.checkSelfPermission(activity, requestCode)
    }

    @JavascriptInterface
    fun shouldShowRequestPermissionRationale(requestCode :Int): Boolean {
        FirebaseCrashlytics.getInstance().log("Action: shouldShowRequestPermissionRationale: $requestCode")
        return PermissionUtilities.shouldShowRequestPermissionRationale(activity, requestCode)
    }

    @JavascriptInterface
    fun requestPermissions(requestCode :Int) {
        FirebaseCrashlytics.getInstance().log("Action: requestPermissions: $requestCode")
        // The outcome is not returned here; it arrives later through
        // CustomWebView.onRequestPermissionsResult, which forwards it to CustomWebViewClient.
        return PermissionUtilities.requestPermissions(activity, requestCode)
    }

    @JavascriptInterface
    fun openExternalLogin(startUrl: String, completeUrl: String) {
        // The work is posted to the main thread because bridge calls arrive on a background
        // thread; the cast requires the activity to be MainActivity.
        activity.runOnUiThread {
            (activity as MainActivity).externalLogin.openInBrowser(startUrl, completeUrl);
        }
    }
}
