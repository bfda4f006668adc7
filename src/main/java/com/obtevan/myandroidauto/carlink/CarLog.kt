package com.obtevan.myandroidauto.carlink

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The link's own log: one `<time>  <level>  <text>` line per event (levels info, warn, error,
 * crash) in a text file in filesDir. When it grows past [MAX_BYTES] the older half is dropped.
 */
object CarLog {
    private const val FILE = "carlog.txt"
    private const val MAX_BYTES = 256 * 1024
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    private fun file(context: Context) = File(context.filesDir, FILE)

    fun read(context: Context): String = synchronized(this) {
        file(context).let { if (it.exists()) it.readText() else "" }
    }

    fun clear(context: Context) { synchronized(this) { file(context).delete() } }

    fun info(context: Context, text: String) = write(context, "info", text)
    fun warn(context: Context, text: String) = write(context, "warn", text)
    fun error(context: Context, text: String) = write(context, "error", text)

    fun crash(context: Context, e: Throwable) =
        write(context, "crash", e.stackTraceToString().lines().take(12).joinToString(" | "))

    /** Logs each uncaught exception as a crash line, then lets the previous handler act. */
    fun catchCrashes(context: Context) {
        val app = context.applicationContext
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { crash(app, e) }
            before?.uncaughtException(t, e)
        }
    }

    fun write(context: Context, level: String, text: String) = synchronized(this) {
        val f = file(context)
        f.appendText("${stamp.format(Date())}  $level  ${text.replace('\n', ' ')}\n")
        if (f.length() > MAX_BYTES) {
            val lines = f.readLines()
            f.writeText(lines.drop(lines.size / 2).joinToString("\n", postfix = "\n"))
        }
    }
}
