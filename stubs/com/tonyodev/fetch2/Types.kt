/* Stand-in for Fetch2's request, download and callback types (see Fetch.kt). */
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

/** A download of url into the file at the path file. */
class Request(val url: String, val file: String) {
    /** The same url and file always give the same id. */
    val id: Int = url.hashCode() * 31 + file.hashCode()
    var priority = Priority.NORMAL
    var networkType = NetworkType.ALL
    val headers = mutableMapOf<String, String>()

    fun addHeader(key: String, value: String) {
        headers[key] = value
    }
}

/** A download as it stood when an event fired; progress is a percentage, -1 while unknown. */
class Download(val id: Int, val file: String, val progress: Int)

enum class Priority { NORMAL, HIGH }

enum class NetworkType { ALL }

enum class Error { REQUEST_ALREADY_EXIST, REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR }

fun interface Func<R> {
    fun call(result: R)
}

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCompleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
}
