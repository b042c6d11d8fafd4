/*
 * Separate integer request codes that tell permission results apart.
 */
package com.mivovio.app.consts

object RequestPermissionCodes {
    const val BASIC = 100
    const val DOWNLOAD = 101
    const val VOICE_RECORD = 102
    const val NOTIFICATION = 103
}
