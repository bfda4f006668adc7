/*
 * Shows the text kept by CarLog in a scrolling view and offers two actions on it. Share filters
 * the log into a short report and hands it to the system chooser as plain text. Clear empties the
 * log and redraws through the same show helper used at start. Every action rereads the log, so no
 * copy is held between taps.
 */
package com.obtevan.myandroidauto

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.obtevan.myandroidauto.carlink.CarLog

/**
 * Log viewer: shows every line in [CarLog], scrolled to the end, and can share a
 * triaged report or clear the log.
 */
class CarLogActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carlog)
        AppHeader.attach(this)
        val text = findViewById<TextView>(R.id.logText)
        val scroll = findViewById<ScrollView>(R.id.logScroll)

        fun show() {
            val log = CarLog.read(this)
            text.text = if (log.isBlank()) getString(R.string.carlog_empty) else log
            // The scroll is posted so it runs after the new text is laid out; scrolling at once
            // would use the old height and stop short of the end.
            scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
        }
        show()

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.share).setOnClickListener {
            // Triaged report: the error/warning lines verbatim plus the last three
            // alive-beat lines before each crash; the plain tail when nothing stands out.
            val lines = CarLog.read(this).lines()
            // Indices go into a set so that a line picked by both rules appears only once. Sorting
            // them afterwards restores log order.
            val keep = mutableSetOf<Int>()
            lines.indices.filter { i ->
                listOf("  crash  ", "  error  ", "  warn  ", "ERROR ").any { lines[i].contains(it) }
            }.forEach { keep += it }
            // For a crash at index 50 with alive lines at 10, 20, 30 and 40, this adds 20, 30 and
            // 40.
            lines.indices.filter { lines[it].contains("  crash  ") }.forEach { c ->
                keep += (0 until c).filter { lines[it].contains("  info  alive, heap") }.takeLast(3)
            }
            val picked = keep.sorted().map { lines[it] }
            val report = buildString {
                append("myCarConnect report · phone app 1.64 · car app 0.262\n\n")
                // When nothing is picked, the last 300 raw lines are sent; otherwise only the
                // newest 200 picked lines.
                append((if (picked.isEmpty()) lines.takeLast(300) else picked.takeLast(200))
                    .joinToString("\n"))
            }
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "myCarConnect report")
                    .putExtra(Intent.EXTRA_TEXT, report),
                getString(R.string.carlog_share)))
        }
        findViewById<View>(R.id.clear).setOnClickListener {
            CarLog.clear(this)
            show()
        }
    }
}
