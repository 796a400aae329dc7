package com.dradaza.tv.data

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * File logger. Writes happen on a single background thread so the UI never blocks on
 * disk I/O. The log rotates at 500 KB; once all log files together exceed ~2.5 MB the
 * oldest ones are deleted.
 */
object AppLog {
    /**
     * One worker thread keeps log lines in call order and serialises rotation with writes.
     */
    private val exec = Executors.newSingleThreadExecutor()
    @Volatile private var dir: File? = null
    private const val MAX_FILE = 500_000L
    private const val MAX_TOTAL = 2_500_000L
    private const val KEEP = 6

    fun init(ctx: Context) {
        // Falls back to internal storage when external storage is unavailable.
        dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
    }

    fun i(tag: String, msg: String) = enqueue("I", tag, msg, null)
    fun w(tag: String, msg: String) = enqueue("W", tag, msg, null)
    fun e(tag: String, msg: String) = enqueue("E", tag, msg, null)
    fun e(tag: String, msg: String, t: Throwable) = enqueue("E", tag, msg, t)
    /** Waits (at most 2 s) until the lines queued so far are written, e.g. before a crash ends the process. */
    fun flush() { runCatching { exec.submit {}.get(2, TimeUnit.SECONDS) } }

    private fun enqueue(level: String, tag: String, msg: String, t: Throwable?) {
        // Messages logged before init are dropped silently.
        val d = dir ?: return
        val full = if (t != null) "$msg\n${Log.getStackTraceString(t)}" else msg
        exec.execute {
            try {
                val f = File(d, "dradaza.log")
                // The size check runs before the write, so a file can exceed MAX_FILE by one
                // entry.
                if (f.length() >= MAX_FILE) rotate(d, f)
                val ts = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
                    .format(Date())
                FileWriter(f, true).use { w -> w.append("$ts $level/$tag $full\n") }
            } catch (e: Exception) {
            }
        }
    }

    private fun rotate(d: File, f: File) {
        try {
            // Shift archives up by one (.5 -> .6, ..., .1 -> .2), then the current log becomes .1.
            for (i in KEEP - 1 downTo 1) {
                val src = File(d, "dradaza.log.$i"); if (src.exists())
                    src.renameTo(File(d, "dradaza.log.${i + 1}"))
            }
            if (f.exists()) f.renameTo(File(d, "dradaza.log.1"))
            prune(d)
        } catch (e: Exception) {
        }
    }

    private fun prune(d: File) {
        try {
            // Newest first; once the running total exceeds MAX_TOTAL, delete the rest.
            val files = d.listFiles { fn -> fn.name.startsWith("dradaza.log") } ?: return
            var total = 0L
            // Sorting newest first keeps the most recent files; everything older than the file
            // that crosses the budget is deleted.
            files.sortedByDescending { it.lastModified() }.forEach {
                total += it.length()
                if (total > MAX_TOTAL) it.delete()
            }
        } catch (e: Exception) {
        }
    }
}
