/*
 * Stand-in for WebEngage's JavaScript bridge (see ../WebEngage.kt). The app only adds it to the
 * WebView as __WEBENGAGE_MOBILE_BRIDGE__; the stand-in offers the page no calls.
 */
package com.webengage.sdk.android.bridge

import android.content.Context

class WebEngageMobileBridge(context: Context)
