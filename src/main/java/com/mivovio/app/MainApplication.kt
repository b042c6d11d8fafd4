package com.mivovio.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.mivovio.app.download.FetchDownloadManager
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration

open class MainApplication : Application() {
    /**
     * One manager for the whole app, so the WebView, the page's bridge and the notification's
     * cancel action all reach the same downloads.
     */
    val downloadManager: FetchDownloadManager by lazy {
        FetchDownloadManager(this, Fetch.Impl.getInstance(FetchConfiguration.Builder(this).build()))
    }

    override fun onCreate() {
        super.onCreate()
        // Firebase is started here as well as by its content provider, which not every host runs.
        FirebaseApp.initializeApp(this)
    }
}
