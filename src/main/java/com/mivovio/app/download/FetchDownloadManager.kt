/*
 * Queues file downloads through a Fetch instance into the app's download directory, and mirrors
 * each download's progress and outcome into notifications and short toasts. enqueue picks a file
 * name not yet on disk, builds a Request with Accept and optional Authorization headers, and hands
 * it to Fetch. One listener, attached at construction, then reports progress until a completed,
 * cancelled, error or removed event adds the id to a shared set. Later progress events for that id
 * are ignored until resume clears the mark. Completed files are opened, and cancelled or removed
 * ones are deleted.
 */
package com.mivovio.app.download

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivovio.app.utilities.FileOpenUtil
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import java.io.File
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

class FetchDownloadManager(
    private val context: Context,
    private val fetch: Fetch
) {

    data class DownloadItem(
        val url: String,
        val fileName: String?,
        val mimeType: String?,
        val auth: String?
    )

    private val notificationHelper = DownloadNotificationHelper(context)
    /**
     * Ids that reached a terminal event. Ids are removed only by resume, so the set grows by one
     * for each finished download. It is a concurrent set, so listener callbacks and the public
     * methods can share it without extra locking.
     */
    private val terminalDownloadIds = ConcurrentHashMap.newKeySet<Int>()

    init {
        /**
         * Each instance adds its own listener, so two managers on the same Fetch would each post a
         * notification and toast for every event.
         */
        attachListener()
    }

    // ======================
    // PUBLIC API
    // ======================

    fun enqueue(item: DownloadItem) {
        try {
            // The name is chosen by checking the disk now, before Fetch creates the file.
            val downloadFileName =
                resolveFileName(item.url, item.fileName, item.mimeType)

            val request = Request(
                item.url,
                File(getDownloadDir(), downloadFileName).absolutePath
            ).apply {
                priority = Priority.HIGH
                networkType = NetworkType.ALL

                addHeader("Accept", item.mimeType ?: "*/*")
                item.auth?.let { addHeader("Authorization", it) }
            }

            // Only the success callback receives the request, so its id keys the notification. The
            // failure callback has no id and reports under -1.
            fetch.enqueue(
                request,
                { enqueuedRequest ->
                    notificationHelper.onQueued(
                        enqueuedRequest.id,
                        downloadFileName
                    )
                    toast("در حال دانلود...")
                },
                {
                    notificationHelper.onError(-1)
                    toast("دانلود ناموفق بود")
                }
            )
        } catch (e: Exception) {
            // Failures while resolving the name or building the request are recorded and shown the
            // same way as a failed enqueue.
            FirebaseCrashlytics.getInstance().recordException(e)
            notificationHelper.onError(-1)
            toast("دانلود ناموفق بود")
        }
    }

    fun pause(id: Int) =
        fetch.pause(id)

    fun resume(id: Int) {
        // The mark must be cleared before resuming, or the progress listener would keep dropping
        // updates for this id.
        terminalDownloadIds.remove(id)
        fetch.resume(id)
    }

    /**
     * Fetch's remove raises onRemoved, which deletes the partial file and shows the cancelled
     * notification.
     */
    fun cancel(id: Int) =
        fetch.remove(id)

    // ======================
    // FETCH LISTENER
    // ======================

    private fun attachListener() {
        fetch.addListener(object : FetchListener {

            override fun onProgress(
                download: Download,
                etaInMilliSeconds: Long,
                downloadedBytesPerSecond: Long
            ) {
                // A late progress event must not replace a completed, cancelled or failed
                // notification.
                if (download.id in terminalDownloadIds) return
                notificationHelper.onProgress(
                    download.id,
                    download.progress
                )
            }

            override fun onCompleted(download: Download) {
                // Marking before notifying stops any progress event that arrives afterwards from
                // overwriting the completed state.
                terminalDownloadIds.add(download.id)
                val file = File(download.file)

                notificationHelper.onCompleted(
                    download.id,
                    file
                )

                // openFile catches its own exceptions, so the success toast still appears if no
                // app can open the file.
                openFile(file)
                toast("دانلود با موفقیت انجام شد")
            }

            override fun onCancelled(download: Download) {
                terminalDownloadIds.add(download.id)
                deleteFile(download.file)
                notificationHelper.onCancelled(download.id)
                toast("دانلود لغو شد")
            }

            override fun onError(
                download: Download,
                error: Error,
                throwable: Throwable?
            ) {
                // Unlike cancel and remove, an error leaves the partial file on disk.
                terminalDownloadIds.add(download.id)
                notificationHelper.onError(download.id)
                toast("دانلود ناموفق بود")
            }

            override fun onRemoved(download: Download) {
                terminalDownloadIds.add(download.id)
                deleteFile(download.file)
                notificationHelper.onCancelled(download.id)
                toast("دانلود لغو شد")
            }

            // The remaining callbacks are left empty, so queued, paused and resumed states do not
            // change the notification from here.
            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
            override fun onWaitingNetwork(download: Download) {}
            override fun onAdded(download: Download) {}
            override fun onStarted(
                download: Download,
                downloadBlocks: List<DownloadBlock>,
                totalBlocks: Int
            ) {}
            override fun onDownloadBlockUpdated(
                download: Download,
                downloadBlock: DownloadBlock,
                totalBlocks: Int
            ) {}
            override fun onPaused(download: Download) {}
            override fun onResumed(download: Download) {}
            override fun onDeleted(download: Download) {}
        })
    }

    // ======================
    // HELPERS
    // ======================

    private fun getDownloadDir(): File {
        // getExternalFilesDir returns null when external storage is unavailable, so files then go
        // to a "Download" folder under internal storage. The result of mkdirs is not checked.
        val downloadDir = context.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS
        ) ?: File(context.filesDir, "Download")

        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        return downloadDir
    }

    private fun deleteFile(path: String) {
        runCatching { File(path).delete() }
            .onFailure {
                FirebaseCrashlytics.getInstance().recordException(it)
            }
    }

    private fun openFile(file: File) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. Errors
            // while building the intent fall to the outer catch, which only records them.
            val intent =
                FileOpenUtil.getOpenIntent(context, file)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                // This fails when no installed app handles the intent, and the user is told so.
                context.startActivity(intent)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Toast.makeText(
                    context,
                    "برنامه‌ای برای باز کردن فایل یافت نشد",
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    private fun resolveFileName(
        url: String,
        fileName: String?,
        mimeType: String?
    ): String {
        // Example: if "report.pdf" exists, the loop tries "report(1).pdf", then "report(2).pdf",
        // and so on. "notes" becomes "notes(1)", and ".cfg" becomes "(1).cfg".
        val guessedName = sanitizeFileName(guessFileName(url, fileName, mimeType))
        val downloadDir = getDownloadDir().apply {
            if (!exists()) mkdirs()
        }

        var uniqueName = guessedName
        var targetFile = File(downloadDir, uniqueName)
        var index = 1

        while (targetFile.exists()) {
            // The parts are split from the original guess, not from the last candidate, so
            // suffixes never stack, as in "a(1)(2)".
            val namePart = guessedName.substringBeforeLast(".")
            val extensionPart = guessedName.substringAfterLast(".", "")
            uniqueName = if (extensionPart.isNotEmpty() && extensionPart != guessedName) {
                "$namePart($index).$extensionPart"
            } else {
                "$namePart($index)"
            }
            targetFile = File(downloadDir, uniqueName)
            index++
        }

        return uniqueName
    }

    private fun sanitizeFileName(name: String): String {
        // Only the part after the last '/' or '\' is kept, so "../../x.txt" becomes "x.txt" and
        // the file cannot leave the download directory.
        val normalizedName = name.substringAfterLast('/')
            .substringAfterLast('\\')
            .trim()

        // An empty name, "." or ".." falls back to "mivovio_file".
        return normalizedName
            .takeIf { it.isNotEmpty() && it != "." && it != ".." }
            ?: "mivovio_file"
    }

    /**
     * Preference order: the caller's name, then URLUtil's guess, then the URL's last segment, then
     * a name built from the URL extension, then a fixed name.
     */
    private fun guessFileName(
        url: String,
        fileName: String?,
        mimeType: String?
    ): String {
        // 1) Preferred name
        fileName
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // 2) Android standard helper
        val helperName = try {
            // No Content-Disposition is passed, so the guess comes from the URL and mimeType
            // alone.
            URLUtil.guessFileName(url, null, mimeType)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
        helperName?.takeIf { it.isNotBlank() }?.let { return it }

        // 3) URL last segment fallback
        getFileNameFromURL(url)
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        // 4) Extension-based fallback
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (!extension.isNullOrBlank()) {
            return "mivovio_file.$extension"
        }

        // 5) Last fallback
        return "mivovio_file"
    }

    private fun getFileNameFromURL(url: String): String? {
        if (url.isBlank()) return null

        // A URL that ends with its host has no path segment to use
        try {
            val host = URL(url).host
            if (host.isNotEmpty() && url.endsWith(host)) {
                return null
            }
        } catch (e: MalformedURLException) {
            FirebaseCrashlytics.getInstance().recordException(e)
            return null
        }

        // This is the last '/' anywhere in the string, query included. So ".../dl?p=a/b.txt" gives
        // "b.txt". With no '/', the index is 0.
        val startIndex = url.lastIndexOf('/') + 1
        val length = url.length

        val lastQMPos = url.lastIndexOf('?')
        val queryEnd = if (lastQMPos == -1) length else lastQMPos
        val lastHashPos = url.lastIndexOf('#')

        // The end is whichever of the last '?' or the last '#' comes first. For example,
        // ".../file.zip?x=1#y" gives "file.zip".
        val endIndex = minOf(queryEnd, if (lastHashPos != -1) lastHashPos else length)
        // A trailing slash, as in ".../dir/", puts the start at the end of the string, so the
        // result is null.
        if (startIndex >= endIndex) {
            return null
        }

        return try {
            url.substring(startIndex, endIndex)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            null
        }
    }
}
