package com.mivovio.app.utilities

import android.content.Context
import android.webkit.WebView

/** The system WebView provider, which is missing when it is disabled or not installed. */
object WebViewUtilities {
    fun isAvailable(context: Context): Boolean = WebView.getCurrentWebViewPackage() != null

    fun packageName(context: Context): String? = WebView.getCurrentWebViewPackage()?.packageName

    fun versionName(context: Context): String? = WebView.getCurrentWebViewPackage()?.versionName

    fun versionCode(context: Context): Long = WebView.getCurrentWebViewPackage()?.longVersionCode ?: 0
}
