package com.mivovio.app.utilities

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object StoreUtilities {
    /** The package of the store that installed the app, or "unknown" when it was side-loaded. */
    fun storeId(context: Context): String {
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

        return installer ?: "unknown"
    }
}
