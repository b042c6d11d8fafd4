/*
 * Stand-in for the Yandex AppMetrica analytics SDK: the served release lacks reportAppOpen(Intent),
 * and the service is not rebuilt. It takes only the calls this app makes and logs what it is given
 * (tag "AppMetrica").
 */
package com.yandex.metrica

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

object YandexMetrica {
    private const val TAG = "AppMetrica"

    fun activate(context: Context, config: YandexMetricaConfig) {
        Log.i(TAG, "activate: ${config.apiKey}")
    }

    fun enableActivityAutoTracking(application: Application) {
        Log.i(TAG, "enableActivityAutoTracking: ${application.packageName}")
    }

    fun reportAppOpen(activity: Activity) {
        Log.i(TAG, "reportAppOpen: ${activity.intent}")
    }

    fun reportAppOpen(intent: Intent) {
        Log.i(TAG, "reportAppOpen: $intent")
    }

    fun reportEvent(eventName: String, jsonValue: String?) {
        Log.i(TAG, "reportEvent: $eventName $jsonValue")
    }
}

class YandexMetricaConfig private constructor(val apiKey: String) {
    class Builder internal constructor(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}
