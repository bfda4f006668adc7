/*
 * Shows recorded trips from a TripLog as a filtered list with totals, and lets the user tick trips
 * to combine or delete, import a CSV chosen in the document picker, or share the current period as
 * a CSV. Every change ends in show(): the period pills, search text, clearing, combining,
 * deleting, importing and resuming all call it. show() rebuilds the adapter from log.all(), prunes
 * stale ticks and redraws the choosing bar. The chosen set is shared state, where null means
 * browsing, and the item click, long-press, back and action-bar handlers all branch on it.
 * onResume fills the list at once and again after a background sync of the log finishes.
 */
package com.obtevan.myandroidauto.trips

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.obtevan.myandroidauto.AppHeader
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.onMain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The trips library: recorded drives with period filters, search, totals,
 * multi-select combine and delete, and CSV import and export.
 */
class TripsActivity : Activity() {

    /**
     * Created in onCreate before any listener can fire, since every handler and onResume read it.
     */
    private lateinit var log: TripLog
    private lateinit var list: ListView
    private lateinit var totals: TextView
    private lateinit var search: EditText
    /**
     * Keys are the same strings since() switches on; a key it does not know would fall through to
     * all time.
     */
    private lateinit var periodButtons: Map<String, Button>

    /** null = browsing; otherwise the ids ticked for combining or deleting. */
    private var chosen: MutableSet<Long>? = null

    /** "all" | "week" | "month" — the summary and the list follow the pill. */
    private var period = "all"

    /**
     * Only wiring happens here; the list is first filled by onResume, which always follows
     * onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trips)
        AppHeader.attach(this)
        log = TripLog(applicationContext)

        list = findViewById(R.id.list)
        totals = findViewById(R.id.totals)
        search = findViewById(R.id.search)
        findViewById<View>(R.id.back).setOnClickListener { finish() }

        periodButtons = mapOf(
            "all" to findViewById<Button>(R.id.periodAll),
            "week" to findViewById<Button>(R.id.periodWeek),
            "month" to findViewById<Button>(R.id.periodMonth)
        )
        // Each pill sets period before show(), so the list, the totals and the pill colours change
        // together.
        periodButtons.forEach { (p, b) ->
            b.setOnClickListener { period = p; show() }
        }
        // Only afterTextChanged acts; each keystroke filters the whole log again.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) {}
            override fun afterTextChanged(s: Editable?) = show()
        })

        findViewById<View>(R.id.export).setOnClickListener { export() }
        findViewById<View>(R.id.tripSettings).setOnClickListener { TripSettings.show(this) }
        findViewById<View>(R.id.importTrips).setOnClickListener { pickImport() }
        // After toggling, the button rereads DriveRecorder.manual, so its icon follows the
        // recorder's state rather than a local flag.
        findViewById<View>(R.id.tripRecord).setOnClickListener {
            DriveRecorder.toggleManual(this)
            showRecordButton()
        }
        // Every icon-only button names itself on long-press.
        listOf(R.id.tripRecord, R.id.tripSettings, R.id.export, R.id.importTrips, R.id.clearAll).forEach {
            val v = findViewById<View>(it)
            v.tooltipText = v.contentDescription
        }
        findViewById<View>(R.id.clearAll).setOnClickListener {
            // On confirm the log is cleared and show() runs, which also empties any ticks through
            // its retainAll.
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setMessage(R.string.trips_clear_confirm)
                .setPositiveButton(android.R.string.ok) { _, _ -> log.clear(); show() }
                .setNegativeButton(android.R.string.cancel, null).show()
        }
        // Tap opens the trip; long-press starts choosing. While choosing, taps
        // only flip the ticks and the action bar does the work.
        list.setOnItemClickListener { _, _, pos, _ ->
            val id = (list.adapter as TripAdapter).trips[pos].id
            // Copied to a local so the null check holds. remove returns false only for an unticked
            // id, so the add runs just then, and a tap flips the tick either way.
            val pick = chosen
            if (pick != null) {
                if (!pick.remove(id)) pick.add(id)
                showChoosing()
            } else startActivity(
                Intent(this, TripDetailActivity::class.java).putExtra("id", id)
            )
        }
        // Long-press starts a new set when browsing or adds to the existing one. Returning true
        // consumes the press so the plain click handler does not also run.
        list.setOnItemLongClickListener { _, _, pos, _ ->
            val id = (list.adapter as TripAdapter).trips[pos].id
            (chosen ?: mutableSetOf<Long>().also { chosen = it }).add(id)
            showChoosing()
            true
        }
        // Setting null ends choosing; showChoosing then hides the bar and, through the adapter
        // refresh, the ticks.
        findViewById<View>(R.id.chooseCancel).setOnClickListener { chosen = null; showChoosing() }
        findViewById<View>(R.id.chooseCombine).setOnClickListener { combineChosen() }
        findViewById<View>(R.id.chooseDelete).setOnClickListener { deleteChosen() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back inside the trips screen steps out of choosing before it leaves.
        if (chosen != null) {
            chosen = null
            showChoosing()
        } else super.onBackPressed()
    }

    /** Choosing mode: show the action bar, the count, and the ticks. */
    private fun showChoosing() {
        // The count reads 0 while browsing. The safe cast skips the refresh when no adapter is set
        // yet, and notifyDataSetChanged makes getView redraw each tick.
        val pick = chosen
        findViewById<View>(R.id.chooseBar).visibility =
            if (pick != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.chosenCount).text =
            getString(R.string.trips_chosen, pick?.size ?: 0)
        (list.adapter as? TripAdapter)?.notifyDataSetChanged()
    }

    /** Fold every ticked trip into one, after a confirmation. */
    private fun combineChosen() {
        // The snapshot taken here is what the confirm dialog acts on, even if ticks change before
        // the user answers.
        val ids = chosen?.toSet() ?: return
        // One ticked trip gives a toast and no dialog; two or more go on to the confirm.
        if (ids.size < 2) {
            Toast.makeText(this, R.string.trips_combine_few, Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(getString(R.string.trips_combine_confirm, ids.size))
            .setPositiveButton(R.string.trips_combine) { _, _ ->
                try {
                    // A null result from combine is raised as an error, so it reaches the same
                    // dialog as a thrown failure. Ticks are cleared only on success, so a failed
                    // combine keeps the selection.
                    log.combine(ids) ?: error(getString(R.string.trips_combine_few))
                    chosen = null
                    show()
                    Toast.makeText(this, R.string.trips_combined, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    showError(getString(R.string.trips_combine), e.message ?: e.toString())
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Delete every ticked trip, one confirm for the lot. */
    private fun deleteChosen() {
        val ids = chosen?.toSet() ?: return
        if (ids.isEmpty()) return
        // With one trip the message names it by date and distance; if log.get finds nothing,
        // orEmpty leaves that part blank.
        val msg = if (ids.size == 1)
            getString(R.string.trip_delete_confirm, log.get(ids.first())?.let { describe(it) }.orEmpty())
        else getString(R.string.trips_delete_chosen_confirm, ids.size)
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok) { _, _ -> log.delete(ids); chosen = null; show() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for request codes 42 and 43 go back to TripSettings.askPermissions; other codes
        // are ignored.
        if (requestCode == 42 || requestCode == 43) TripSettings.askPermissions(this, requestCode)
    }

    override fun onResume() {
        super.onResume()
        // The record button is refreshed first, since recording may have been toggled elsewhere
        // while this screen was away.
        showRecordButton()
        // Sync the log in the background, then refresh the list on the main thread.
        Io.run { log.sync() }.onMain(this) { _, _ -> show() }
        // Draws the current log right away; the sync callback above draws it again once the sync
        // completes.
        show()
    }

    /** Lower edge of the active summary period (0 = all time). */
    private fun since(): Long = when (period) {
        "week" -> TripLog.startOfWeek()
        "month" -> TripLog.startOfMonth()
        else -> 0
    }

    /**
     * Rebuilds the list and the summary from the log on every call, using the period, the search
     * text and the current ticks.
     */
    private fun show() {
        val query = search.text.toString().trim().lowercase()
        val from = since()
        // A trip is kept if it starts at or after the period edge and the query is empty or occurs
        // in any of the six fields. For example, "mon" matches a trip whose formatted date begins
        // with Mon.
        val trips = log.all().filter { it.startAt >= from }.filter {
            query.isEmpty() || listOf(
                it.startName, it.endName, it.destination, it.note, it.tag, dateOf(it)
            ).any { v -> v.lowercase().contains(query) }
        }
        // The active period's pill is lit, the others fade back.
        periodButtons.forEach { (p, b) ->
            b.setBackgroundResource(if (p == period) R.drawable.pill_accent else R.drawable.pill_quiet)
            b.setTextColor(getColor(if (p == period) R.color.text else R.color.text_dim))
        }
        // The week and month figures use their own edges, whatever pill is active, while the shown
        // figures cover exactly the filtered list, search included.
        val week = log.totals(TripLog.startOfWeek())
        val month = log.totals(TripLog.startOfMonth())
        val shown = log.totals(0, trips)
        totals.text = getString(
            R.string.trips_totals,
            shown.trips,
            Instructions.distanceText(shown.distanceM),
            Instructions.durationText(shown.durationS),
            Instructions.distanceText(week.distanceM),
            Instructions.distanceText(month.distanceM)
        )
        list.adapter = TripAdapter(trips)
        findViewById<View>(R.id.empty).visibility =
            if (trips.isEmpty()) View.VISIBLE else View.GONE
        // Drop ticks for trips that no longer exist (deleted, merged away).
        chosen?.retainAll(log.all().map { it.id }.toSet())
        // Runs after the pruning, so the count shown matches the ticks that still exist.
        showChoosing()
    }

    /**
     * Uses the device locale, so the date search matches the text the rows show.
     */
    private fun dateOf(t: Trip) =
        SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(t.startAt))

    /**
     * Short label used only in the single-trip delete confirmation.
     */
    private fun describe(t: Trip) = "${dateOf(t)}, ${Instructions.distanceText(t.distanceM)}"

    /** The record toggle mirrors the manual recording state. */
    private fun showRecordButton() {
        val on = DriveRecorder.manual
        val b = findViewById<android.widget.ImageButton>(R.id.tripRecord)
        b.setImageResource(if (on) R.drawable.ic_record_stop else R.drawable.ic_record)
        // Uses the danger colour while recording; otherwise a fixed ARGB literal.
        b.backgroundTintList =
            android.content.res.ColorStateList.valueOf(
                if (on) getColor(R.color.danger) else 0xFF3B3550.toInt()
            )
        b.contentDescription =
            getString(if (on) R.string.trip_record_stop else R.string.trip_record)
    }

    /** Let the user pick a CSV file of trips to import. */
    private fun pickImport() {
        // The type stays broad while EXTRA_MIME_TYPES narrows the picker, so CSV files labelled as
        // plain text or generic binary also appear.
        val intent = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(android.content.Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(
                android.content.Intent.EXTRA_MIME_TYPES,
                arrayOf("text/csv", "text/comma-separated-values", "text/plain", "application/octet-stream")
            )
        // startActivityForResult throws if no app handles the picker; the error is shown instead
        // of crashing.
        try {
            startActivityForResult(intent, PICK_IMPORT)
        } catch (e: Exception) {
            showError(getString(R.string.trips_import_failed), e.message ?: e.toString())
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes return silently.
        if (requestCode != PICK_IMPORT || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        try {
            // The whole file is read into memory as UTF-8. A null stream becomes an error, which
            // the catch below shows.
            val text = contentResolver.openInputStream(uri)?.use { s ->
                String(s.readBytes(), Charsets.UTF_8)
            } ?: error("The file could not be opened.")
            // importCsv yields the added and skipped counts, which the long toast reports.
            val (added, skipped) = log.importCsv(text)
            Toast.makeText(this, getString(R.string.trips_imported, added, skipped), Toast.LENGTH_LONG).show()
            show()
        } catch (e: Exception) {
            showError(getString(R.string.trips_import_failed), e.message ?: e.toString())
        }
    }

    /** An error dialog whose message can be selected and copied. */
    private fun showError(title: String, message: String) {
        // Selectable text lets the user copy the message. The padding values are raw pixels.
        val tv = TextView(this).apply {
            text = message
            setTextIsSelectable(true)
            setPadding(48, 24, 48, 0)
            textSize = 15f
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(title)
            .setView(tv)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Holds the filtered list; the click handlers index into trips, so row positions match.
     */
    private inner class TripAdapter(val trips: List<Trip>) : BaseAdapter() {

        /**
         * One formatter per adapter, reused for every row.
         */
        private val time = SimpleDateFormat("HH:mm", Locale.getDefault())

        override fun getCount() = trips.size

        override fun getItem(position: Int) = trips[position]

        override fun getItemId(position: Int) = trips[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when the ListView offers one, and inflates only otherwise.
            val v = convertView ?: layoutInflater.inflate(R.layout.item_trip, parent, false)
            val t = trips[position]
            // While choosing, each row shows a tick box that taps toggle.
            val pick = chosen
            v.findViewById<android.widget.ImageView>(R.id.tripCheck).apply {
                visibility = if (pick != null) View.VISIBLE else View.GONE
                setImageResource(
                    if (pick?.contains(t.id) == true) R.drawable.ic_check_done else R.drawable.ic_check_todo
                )
            }
            v.findViewById<TextView>(R.id.tripWhen).text =
                "${dateOf(t)} · ${time.format(Date(t.startAt))}–${time.format(Date(t.endAt))}"
            // The destination wins, then the end place, then the unknown-place text.
            val to = t.destination.ifEmpty { t.endName }
                .ifEmpty { getString(R.string.trip_unknown_place) }
            val from = t.startName.ifEmpty { getString(R.string.trip_unknown_place) }
            v.findViewById<TextView>(R.id.tripRoute).text = "$from → $to"
            // Blank tag and note become null and are dropped. For example, no tag and the note
            // "work" gives distance · duration · work.
            v.findViewById<TextView>(R.id.tripFacts).text = listOf(
                Instructions.distanceText(t.distanceM),
                Instructions.durationText(t.durationS),
                t.tag.takeIf { it.isNotBlank() }?.let { "#$it" },
                t.note.takeIf { it.isNotBlank() }
            ).filterNotNull().joinToString(" · ")
            return v
        }
    }

    /**
     * Exports the active period only; the search text does not narrow the file.
     */
    private fun export() {
        val from = since()
        val trips = log.all().filter { it.startAt >= from }
        val dir = java.io.File(cacheDir, "exports").apply { mkdirs() }
        // Locale.US keeps the timestamp digits ASCII. Two exports in the same minute share a name,
        // so the later one overwrites the earlier.
        val file = java.io.File(dir, "trips-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())}.csv")
        file.writeText(log.csv(trips))
        // The authority must match the FileProvider declared for the app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
        val send = android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType("text/csv")
            .putExtra(android.content.Intent.EXTRA_STREAM, uri)
            .putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.trips_export_subject))
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(android.content.Intent.createChooser(send, getString(R.string.trips_export)))
    }

    private companion object {
        /**
         * Links the picker launched in pickImport to its result in onActivityResult.
         */
        const val PICK_IMPORT = 51
    }
}
