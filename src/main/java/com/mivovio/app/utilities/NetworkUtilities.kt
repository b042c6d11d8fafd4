/*
 * Reports whether the active network says it offers internet. A missing connectivity service or no
 * active network gives false.
 */
package com.mivovio.app.utilities

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtilities {
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
            ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return false

        // This capability is declared by the network and not validated, so a network that cannot
        // actually reach the internet can still count.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
