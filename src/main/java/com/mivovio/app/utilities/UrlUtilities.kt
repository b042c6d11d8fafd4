package com.mivovio.app.utilities

import android.net.Uri

object UrlUtilities {
    private const val MAIN_HOST = "careers.example"

    /** An http or https address with a host. */
    fun isValid(url: String): Boolean {
        val uri = Uri.parse(url)

        return (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrBlank()
    }

    /** A tel: link with a number, which only a phone app can open. */
    fun isValidTelUrl(url: String): Boolean {
        val uri = Uri.parse(url)

        return uri.scheme == "tel" && !uri.schemeSpecificPart.isNullOrBlank()
    }

    /** The careers site itself or one of its subdomains, such as the test site. */
    fun isMainWebsite(url: String): Boolean {
        if (!isValid(url)) return false
        val host = Uri.parse(url).host!!.lowercase()

        return host == MAIN_HOST || host.endsWith(".$MAIN_HOST")
    }

    /** A main website address over https, the only kind the external login may open or return to. */
    fun isTrustedWebsite(url: String): Boolean =
        Uri.parse(url).scheme == "https" && isMainWebsite(url)
}
