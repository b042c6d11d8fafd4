/*
 * Maps the app's request codes to sets of Android permissions, chosen by SDK level, and checks,
 * explains or requests a whole set at once. Each public call first resolves the code through
 * permissions. An unknown code makes the check and the rationale false, and the request does
 * nothing. A code that needs no permission on this Android version checks as held, because all
 * over an empty array is true. showModal stands apart and only shows a message.
 */
package com.mivovio.app.utilities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.mivovio.app.consts.RequestPermissionCodes

/**
 * Permissions are asked for by their RequestPermissionCodes code, and the same code comes back in
 * onRequestPermissionsResult.
 */
object PermissionUtilities {
    /**
     * The Android permissions behind a code. Empty means this Android version needs none for it;
     * null means the code is unknown.
     */
    private fun permissions(requestCode: Int): Array<String>? = when (requestCode) {
        RequestPermissionCodes.BASIC -> arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Below Android 10, writing to shared storage needs the runtime permission. From Android
        // 10 on, nothing is asked for this code.
        RequestPermissionCodes.DOWNLOAD ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                emptyArray()
            }

        RequestPermissionCodes.VOICE_RECORD -> arrayOf(Manifest.permission.RECORD_AUDIO)

        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions need
        // nothing.
        RequestPermissionCodes.NOTIFICATION ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                emptyArray()
            }

        else -> null
    }

    fun checkSelfPermission(context: Context, requestCode: Int): Boolean {
        val permissions = permissions(requestCode) ?: return false

        // Every permission must be granted. For example, BASIC with only coarse location granted
        // returns false.
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun shouldShowRequestPermissionRationale(activity: Activity, requestCode: Int): Boolean {
        val permissions = permissions(requestCode) ?: return false

        // One permission that wants a rationale is enough to return true.
        return permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
    }

    fun requestPermissions(activity: Activity, requestCode: Int) {
        val permissions = permissions(requestCode) ?: return

        // The code is passed along so the same value returns in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /**
     * A dialog with the message and one button whose null listener only dismisses it.
     */
    fun showModal(activity: Activity, message: String) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("باشه", null)
            .show()
    }
}
