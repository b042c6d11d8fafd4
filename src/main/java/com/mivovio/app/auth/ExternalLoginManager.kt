/*
 * Opens an external login page in a Custom Tab and, when an auth callback deep link comes back,
 * returns the stored completion URL with the callback's code added. Call openInBrowser first, then
 * isCallback on the incoming uri, then consumeCallback. The only shared state is the pending
 * completion URL. saveState and restoreState carry it across activity recreation.
 */
package com.mivovio.app.auth

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivovio.app.utilities.UrlUtilities

class ExternalLoginManager(
    private val activity: AppCompatActivity
) {
    /**
     * Null means no login is waiting for a callback.
     */
    private var pendingCompleteUrl: String? = null

    companion object {
        private const val KEY_PENDING_COMPLETE_URL = "external_login_complete_url"
    }

    fun openInBrowser(startUrl: String, completeUrl: String) {
        // If either URL fails the trusted check, nothing is stored or launched.
        if (!UrlUtilities.isTrustedWebsite(startUrl) ||
            !UrlUtilities.isTrustedWebsite(completeUrl)) {
            return
        }
        // Stored before launching so it is already there when the browser returns.
        pendingCompleteUrl = completeUrl

        try {
            CustomTabsIntent.Builder()
                .build()
                .launchUrl(activity, Uri.parse(startUrl))
        } catch (e: ActivityNotFoundException) {
            // Cleared on failure so a later callback cannot complete a login that never opened.
            pendingCompleteUrl = null
            FirebaseCrashlytics.getInstance().recordException(e)
            Toast.makeText(
                activity,
                "مرورگری برای ورود پیدا نشد.",
                Toast.LENGTH_LONG
            ).show()
        }

        FirebaseCrashlytics.getInstance()
            .log("Action: External login in browser")
    }

    fun isCallback(uri: Uri?): Boolean {
        // Checks host and path only, so any uri with host "auth" and path "/callback" passes.
        return uri?.host == "auth" && uri.path == "/callback"
    }

    fun consumeCallback(uri: Uri): String? {
        // Clearing the value makes each login one-shot: a second callback returns null.
        val completeUrl = pendingCompleteUrl ?: return null
        pendingCompleteUrl = null
        // A callback with code=abc adds the query parameter code=abc; a missing code is added with
        // an empty value.
        return Uri.parse(completeUrl)
            .buildUpon()
            .appendQueryParameter(
                "code",
                uri.getQueryParameter("code").orEmpty()
            )
            .build()
            .toString()
    }

    fun saveState(outState: Bundle) {
        pendingCompleteUrl?.let {
            outState.putString(KEY_PENDING_COMPLETE_URL, it)
        }
    }

    fun restoreState(savedInstanceState: Bundle?) {
        // A null bundle or a missing key sets the pending URL back to null.
        pendingCompleteUrl = savedInstanceState?.getString(KEY_PENDING_COMPLETE_URL)
    }
}
