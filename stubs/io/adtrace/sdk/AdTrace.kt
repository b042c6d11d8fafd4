/*
 * Stand-in for the AdTrace attribution SDK, which no registry here serves and whose service is not
 * rebuilt: it takes only the calls this app makes and logs what it is given (tag "AdTrace").
 */
package io.adtrace.sdk

import android.content.Context
import android.net.Uri
import android.util.Log

object AdTrace {
    private const val TAG = "AdTrace"

    fun appWillOpenUrl(url: Uri, context: Context) {
        Log.i(TAG, "appWillOpenUrl: $url")
    }

    fun trackEvent(event: AdTraceEvent) {
        Log.i(TAG, "trackEvent: ${event.eventToken} ${event.parameters} revenue=${event.revenue} ${event.currency}")
    }
}

class AdTraceEvent(val eventToken: String) {
    val parameters = linkedMapOf<String, String>()
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set

    fun addEventParameter(key: String, value: String) {
        parameters[key] = value
    }

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}
