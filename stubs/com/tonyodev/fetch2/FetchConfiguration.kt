/* Stand-in for Fetch2's FetchConfiguration (see Fetch.kt): the settings a Fetch is built from. */
package com.tonyodev.fetch2

import android.content.Context

class FetchConfiguration private constructor(val context: Context) {
    class Builder(context: Context) {
        private val context = context.applicationContext

        fun build() = FetchConfiguration(context)
    }
}
