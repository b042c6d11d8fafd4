/*
 * Stand-in for the WebEngage marketing SDK, which no registry here serves and whose service is
 * not rebuilt: it takes only the calls this app makes and logs what it is given (tag "WebEngage").
 */
package com.webengage.sdk.android

import android.app.Activity
import android.util.Log

class WebEngage private constructor() {
    fun analytics(): Analytics = Analytics

    fun user(): User = User

    fun setRegistrationID(registrationId: String) {
        Log.i(TAG, "setRegistrationID: $registrationId")
    }

    fun receive(data: Map<String, String>) {
        Log.i(TAG, "receive: $data")
    }

    companion object {
        internal const val TAG = "WebEngage"
        private val instance = WebEngage()

        fun get(): WebEngage = instance
    }
}

object Analytics {
    fun start(activity: Activity) {
        Log.i(WebEngage.TAG, "analytics start: ${activity.javaClass.simpleName}")
    }

    fun stop(activity: Activity) {
        Log.i(WebEngage.TAG, "analytics stop: ${activity.javaClass.simpleName}")
    }
}

object User {
    fun setDevicePushOptIn(optIn: Boolean) {
        Log.i(WebEngage.TAG, "setDevicePushOptIn: $optIn")
    }
}
