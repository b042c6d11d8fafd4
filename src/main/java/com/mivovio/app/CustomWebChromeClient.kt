/*
 * Serves the WebView's browser-side requests: microphone permission, file picking for upload
 * inputs, and console output. For file picking, onShowFileChooser stores the page's callback in
 * uploadMessage and opens a system chooser through a launcher that is registered in the
 * constructor. The launcher's result handler answers that callback with one URI, or with null on
 * cancel, and then clears it, so at most one request is pending at a time. Because registration
 * has to happen before the activity is started, this client must be built early, and dispose must
 * unregister the launcher when the activity is done.
 */
package com.mivovio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivovio.app.consts.RequestPermissionCodes
import com.mivovio.app.utilities.PermissionUtilities
import com.mivovio.app.utilities.UrlUtilities

class CustomWebChromeClient(private val activity: Activity) : WebChromeClient(){
    /**
     * This is the page's pending file callback; it is non-null only between onShowFileChooser and
     * the matching activity result.
     */
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var fileChooserLauncher: ActivityResultLauncher<Intent>

    init {
        // AndroidX throws if registerForActivityResult is called after the activity reaches
        // STARTED, so this constructor must run during activity creation.
        fileChooserLauncher = (activity as MainActivity).registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            FirebaseCrashlytics.getInstance().log("Action: Application: Activity Result to upload file.")
            // A result that arrives with no pending request, for example after dispose, is
            // ignored.
            if (null == this.uploadMessage) {
                return@registerForActivityResult
            }
            // Leaving results null tells WebView that the choice was cancelled.
            var results: Array<Uri>? = null
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // Only the single data URI is read, so a multi-item selection comes back as at
                // most one file.
                val dataUri = result.data!!.data
                if (null != dataUri) {
                    results = arrayOf(dataUri)
                }
            }
            uploadMessage?.onReceiveValue(results)
            // The callback is cleared so that a later result cannot answer a request that is
            // already finished.
            uploadMessage = null
            FirebaseCrashlytics.getInstance().log("Action: Application: Activity Result to upload file. Send file to upload.")
        }
    }
    override fun onPermissionRequest(request: PermissionRequest) {
        if (PermissionUtilities.checkSelfPermission(activity, RequestPermissionCodes.VOICE_RECORD)) {
            FirebaseCrashlytics.getInstance().log("Action: WebView Request permission. Already has Permission")
        } else {
            if (PermissionUtilities.shouldShowRequestPermissionRationale(activity, RequestPermissionCodes.VOICE_RECORD)) {
                // This branch shows an explanation and requests nothing, so the grant check below
                // fails on this call.
                PermissionUtilities.showModal(activity, "لطفا جهت ذخیره سازی صوت به اپلیکیشن جاب‌ویژن دسترسی داده شود.")
                FirebaseCrashlytics.getInstance().log("Action: WebView Request permission (shouldShowRequestPermissionRationale is true)")
            } else {
                // The permission request is asynchronous, so the check below still sees no
                // permission and this page request is denied; the page has to ask again after the
                // user grants.
                PermissionUtilities.requestPermissions(activity, RequestPermissionCodes.VOICE_RECORD)
                FirebaseCrashlytics.getInstance().log("Action: WebView: Request permission (shouldShowRequestPermissionRationale is false)")
            }
        }
        // Only the main website gets the microphone, and only once the app holds its permission;
        // every other request is denied.
        if (UrlUtilities.isMainWebsite(request.origin.toString()) && PermissionUtilities.checkSelfPermission(activity, RequestPermissionCodes.VOICE_RECORD)
            && PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources) {
            // Only audio capture is granted, even if the page also asked for other resources.
            request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            request.deny()
        }
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        FirebaseCrashlytics.getInstance().log("Action: WebView: Request to show File Chooser")

        // Callback used to send a selected file back to the JavaScript context.
        // Set to null to dismiss the current request.
        if (null != uploadMessage) {
            // An earlier request that is still open gets a cancel answer before it is replaced, so
            // its callback is not left unanswered.
            uploadMessage!!.onReceiveValue(null)
        }
        uploadMessage = filePathCallback

        val chooserIntent = Intent(Intent.ACTION_GET_CONTENT)
        // Any MIME type is offered; the accept types in fileChooserParams are not applied.
        chooserIntent.setType("*/*")
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE)

        fileChooserLauncher.launch(Intent.createChooser(chooserIntent, "Select File"))

        // Returning true tells WebView that the app will answer filePathCallback itself.
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Every console message is logged at error level, whatever its own level.
        Log.e("WebViewConsole", consoleMessage.message() + " -- From line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId())
        // Returning true stops WebView from also printing the message by default.
        return true
    }

    public fun dispose() {
        uploadMessage = null
        // After this the launcher cannot be used again, and any pending callback is dropped
        // without an answer.
        fileChooserLauncher.unregister()
    }
}
