package com.mivovio.app

import android.content.ComponentName
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs this in place of MainApplication (its Test<name> convention). Android would bind
 * Firebase's session service and hand back its binder; Robolectric hands back none, and Firebase's
 * send to it then crashes a background thread. Here the binding gets a messenger that takes the
 * messages, as a device's service would.
 */
class TestMainApplication : MainApplication() {
    override fun onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, "com.google.firebase.sessions.SessionLifecycleService"),
            Messenger(Handler(Looper.getMainLooper())).binder
        )
        super.onCreate()
    }
}
