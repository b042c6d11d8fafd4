/*
 * Stand-in for the Fetch2 download library (com.tonyodev.fetch2), which no registry here serves.
 * A small working downloader over HTTP with only the members this app calls: each request runs
 * on a background thread with its headers, writes its file and reports its events on the main
 * thread. Pause stops the transfer and resume starts it again from the beginning; remove stops it,
 * deletes its file and reports it removed.
 */
package com.tonyodev.fetch2

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class Fetch private constructor() {

    companion object Impl {
        fun getInstance(configuration: FetchConfiguration): Fetch = Fetch()
    }

    private enum class State { QUEUED, DOWNLOADING, PAUSED, DONE, REMOVED }

    private class Task(val request: Request) {
        @Volatile
        var state = State.QUEUED

        @Volatile
        var progress = 0

        fun download() = Download(request.id, request.file, progress)
    }

    private val executor = Executors.newFixedThreadPool(3) { runnable ->
        Thread(runnable, "fetch-download").apply { isDaemon = true }
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<FetchListener>()
    private val tasks = ConcurrentHashMap<Int, Task>()

    fun addListener(listener: FetchListener): Fetch {
        listeners.add(listener)
        return this
    }

    fun enqueue(request: Request, func: Func<Request>? = null, func2: Func<Error>? = null): Fetch {
        val previous = tasks[request.id]
        // The same url and file may be queued again only once the earlier download has ended.
        if (previous != null && previous.state != State.DONE && previous.state != State.REMOVED) {
            mainHandler.post { func2?.call(Error.REQUEST_ALREADY_EXIST) }
            return this
        }
        val task = Task(request)
        tasks[request.id] = task
        mainHandler.post { func?.call(request) }
        emit(task) { download -> onAdded(download); onQueued(download, false) }
        executor.execute { run(task) }
        return this
    }

    fun pause(id: Int): Fetch {
        val task = tasks[id] ?: return this
        synchronized(task) {
            when (task.state) {
                State.QUEUED -> {
                    task.state = State.PAUSED
                    emit(task) { onPaused(it) }
                }
                // The transfer thread sees the new state, stops and reports the pause.
                State.DOWNLOADING -> task.state = State.PAUSED
                else -> {}
            }
        }
        return this
    }

    fun resume(id: Int): Fetch {
        val task = tasks[id] ?: return this
        synchronized(task) {
            if (task.state != State.PAUSED) return this
            task.state = State.QUEUED
        }
        emit(task) { onResumed(it) }
        executor.execute { run(task) }
        return this
    }

    fun remove(id: Int): Fetch {
        val task = tasks[id] ?: return this
        synchronized(task) {
            if (task.state == State.REMOVED) return this
            val running = task.state == State.DOWNLOADING
            task.state = State.REMOVED
            // A running transfer reports the removal itself once its file is closed.
            if (!running) removed(task)
        }
        return this
    }

    private fun run(task: Task) {
        synchronized(task) {
            if (task.state != State.QUEUED) return
            task.state = State.DOWNLOADING
        }
        emit(task) { onStarted(it, emptyList(), 1) }

        var connection: HttpURLConnection? = null
        try {
            connection = URL(task.request.url).openConnection() as HttpURLConnection
            task.request.headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (connection.responseCode !in 200..299) {
                fail(task, Error.REQUEST_NOT_SUCCESSFUL, null)
                return
            }
            val total = connection.contentLengthLong
            var written = 0L
            connection.inputStream.use { input ->
                FileOutputStream(task.request.file).use { output ->
                    val buffer = ByteArray(8192)
                    while (task.state == State.DOWNLOADING) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        written += count
                        // -1 while the size is unknown
                        val progress = if (total > 0) (written * 100 / total).toInt() else -1
                        if (progress != task.progress) {
                            task.progress = progress
                            emit(task) { onProgress(it, -1, -1) }
                        }
                    }
                    if (task.state == State.DOWNLOADING && total > 0 && written < total) {
                        throw IOException("The connection closed after $written of $total bytes")
                    }
                }
            }
            synchronized(task) {
                when (task.state) {
                    State.DOWNLOADING -> {
                        task.state = State.DONE
                        task.progress = 100
                        emit(task) { onCompleted(it) }
                    }
                    State.PAUSED -> emit(task) { onPaused(it) }
                    State.REMOVED -> removed(task)
                    else -> {}
                }
            }
        } catch (e: IOException) {
            fail(task, Error.UNKNOWN_IO_ERROR, e)
        } finally {
            connection?.disconnect()
        }
    }

    private fun fail(task: Task, error: Error, throwable: Throwable?) {
        synchronized(task) {
            if (task.state == State.REMOVED) {
                removed(task)
                return
            }
            task.state = State.DONE
        }
        emit(task) { onError(it, error, throwable) }
    }

    private fun removed(task: Task) {
        File(task.request.file).delete()
        emit(task) { onRemoved(it) }
    }

    /** Listeners hear every event on the main thread, with the download as it was when it fired. */
    private fun emit(task: Task, event: FetchListener.(Download) -> Unit) {
        val download = task.download()
        mainHandler.post { listeners.forEach { it.event(download) } }
    }
}
