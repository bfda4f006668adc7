/*
 * A navigation screen that turns a typed query, a shared or viewed link, a nearby-category chip or
 * a saved place into a route preview on the map, and then starts or stops guidance. Input flows
 * through search(), which picks a maps-link resolution, typed coordinates or a place search. Each
 * result row carries a JSON object with name, lat and lon, and choose() passes it to the engine's
 * previewRoute. Every change ends in refresh(), which copies engine state to the map renderer and
 * rewrites the status line and buttons. Favourites and recents live as JSON arrays in the "nav"
 * preferences, and a pin mode lets the map centre set a favourite's point.
 */
package com.obtevan.myandroidauto

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.obtevan.myandroidauto.nav.Geo
import com.obtevan.myandroidauto.nav.Instructions
import com.obtevan.myandroidauto.nav.LatLng
import com.obtevan.myandroidauto.nav.MapsLink
import com.obtevan.myandroidauto.nav.NavEngine
import com.obtevan.myandroidauto.nav.Place
import com.obtevan.myandroidauto.nav.Places
import com.obtevan.myandroidauto.nav.TileMapView
import com.obtevan.myandroidauto.trips.LocationAsk

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nothing works until onLinked supplies the engine: refresh then shows only the starting message,
 * and searches, nearby lookups and choose() return without acting.
 */
class NavActivity : LinkedActivity() {

    private lateinit var query: EditText
    private lateinit var area: EditText
    private lateinit var map: TileMapView
    private lateinit var status: TextView
    private lateinit var results: ListView
    private lateinit var actions: View
    private lateinit var primary: Button
    private lateinit var secondary: Button

    /**
     * Set in onLinked and cleared in onStop; when null, every engine-dependent action silently
     * does nothing.
     */
    private var engine: NavEngine? = null
    private var searching = false      // a place search is in flight
    private var finding = false        // a route lookup is in flight
    private var following = true       // camera glued to the car
    /**
     * Compared by identity, so each route object is fitted once, and a newly computed route is
     * fitted again even if its points are equal.
     */
    private var fitRoute: Any? = null  // last route we fitted the camera to
    private var sharedHandled = false  // the current share/VIEW intent was already searched

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nav)
        AppHeader.attach(this)
        query = findViewById(R.id.query)
        area = findViewById(R.id.area)
        map = findViewById(R.id.map)
        // The same "nav" file, also reached through placePrefs, holds "area", "saved" and
        // "recent".
        val prefs = getSharedPreferences("nav", Context.MODE_PRIVATE)
        area.setText(prefs.getString("area", ""))
        // The search area is remembered as it is typed
        area.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Written on every keystroke; apply() saves asynchronously, so typing is not
                // blocked.
                prefs.edit().putString("area", s?.toString() ?: "").apply()
            }
        })
        findViewById<View>(R.id.paste).setOnClickListener { pasteAndSearch() }

        // The row receives, in order, the add-favourite chip, the favourites chip, and then one
        // chip per Places.NEARBY_KINDS entry.
        val row = findViewById<LinearLayout>(R.id.nearbyRow)
        row.addView(Button(this).apply {
            text = getString(R.string.fav_add_chip)
            isAllCaps = false
            textSize = 14f
            setTextColor(getColor(R.color.text))
            setBackgroundResource(R.drawable.pill_accent)
            minHeight = 0
            minimumHeight = 0
            setPadding(dp(16), dp(8), dp(16), dp(8))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40)).apply {
                marginEnd = dp(8)
            }
            // An empty draft has NaN coordinates, so it has no point until one is typed, taken
            // from the car or pinned.
            setOnClickListener { editFavourite(FavDraft()) }
        })
        row.addView(Button(this).apply {
            text = getString(R.string.fav_chip)
            isAllCaps = false
            textSize = 14f
            setTextColor(getColor(R.color.text))
            setBackgroundResource(R.drawable.pill_quiet)
            minHeight = 0
            minimumHeight = 0
            setPadding(dp(16), dp(8), dp(16), dp(8))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40)).apply {
                marginEnd = dp(8)
            }
            // Passing true hides the keyboard and leaves recents out.
            setOnClickListener { showPlaces(true) }
        })
        findViewById<View>(R.id.pinCancel).setOnClickListener { endPin(null) }
        // The map's current centre becomes the draft's point.
        findViewById<View>(R.id.pinSet).setOnClickListener { endPin(map.renderer.center) }
        // The label is shown on the chip; word and tag are passed on to Places.nearby.
        for ((label, word, tag) in Places.NEARBY_KINDS) {
            val chip = Button(this)
            chip.text = label
            chip.isAllCaps = false
            chip.textSize = 14f
            chip.setTextColor(getColor(R.color.text))
            chip.setBackgroundResource(R.drawable.pill_quiet)
            chip.minHeight = 0
            chip.minimumHeight = 0
            chip.setPadding(dp(16), dp(8), dp(16), dp(8))
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(40))
            lp.marginEnd = dp(8)
            chip.layoutParams = lp
            chip.setOnClickListener { nearby(word, tag, label) }
            row.addView(chip)
        }
        findViewById<View>(R.id.shareEta).setOnClickListener { shareEta() }

        status = findViewById(R.id.status)
        results = findViewById(R.id.results)
        actions = findViewById(R.id.actions)
        primary = findViewById(R.id.primary)
        secondary = findViewById(R.id.secondary)
        findViewById<View>(R.id.back).setOnClickListener { leave() }
        findViewById<View>(R.id.go).setOnClickListener { search() }
        // Either the IME search action or a hardware Enter runs the search; returning true
        // consumes the event.
        query.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
                search()
                true
            } else false
        }
        // While navigating it stops and stays on the screen. With a previewed route it starts
        // guidance and closes the screen, skipping refresh. Otherwise it only refreshes.
        primary.setOnClickListener {
            val e = engine ?: return@setOnClickListener
            if (e.navigating) {
                e.stopNavigation()
            } else if (e.route != null) {
                e.startNavigation()
                finish()
                return@setOnClickListener
            }
            refresh()
        }
        // Clearing fitRoute means the next previewed route gets its own whole-route fit.
        secondary.setOnClickListener {
            engine?.clearPreview()
            fitRoute = null
            refresh()
            showPlaces()
        }
        // An emptied search box brings the saved places back
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // While a search is in flight the list belongs to that search, so it is not
                // replaced.
                if (s.isNullOrBlank() && !searching) showPlaces()
            }
        })
        // A manual pan stops refresh from recentring on the car.
        map.setOnUserPan { following = false }
    }

    /**
     * Returns true only when it started a search from the current intent: SEND supplies text, and
     * VIEW supplies its data string.
     */
    private fun takeShared(): Boolean {
        if (sharedHandled) return false
        val i = intent ?: return false
        val value = when (i.action) {
            Intent.ACTION_SEND -> i.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> {
                // google.navigation:q=<encoded address> is searched as a geo: query
                var raw = i.dataString
                if (raw != null && raw.startsWith("google.navigation:")) {
                    // Example: "google.navigation:q=Main+St&mode=d" becomes "geo:0,0?q=Main+St".
                    // The query stays encoded, and a link without "q=" becomes "geo:0,0?q=".
                    raw = "geo:0,0?q=" + raw.substringAfter("q=", "").substringBefore('&')
                }
                raw
            }
            else -> null
        } ?: return false
        val text = value.trim()
        if (text.isBlank()) return false
        // Marked before searching, so a later onLinked for the same intent does not search again.
        sharedHandled = true
        query.setText(text)
        search()
        return true
    }

    /**
     * One instance is kept so that the same object is added in onLinked and removed in onStop.
     */
    private val navListener = NavEngine.Listener { refresh() }

    // ---- Favourites + Recents, kept as JSON arrays in the "nav" preferences ----
    // Recents are capped at the last ten.

    private val placePrefs by lazy { getSharedPreferences("nav", Context.MODE_PRIVATE) }

    /**
     * Unparseable stored JSON gives an empty list instead of throwing.
     */
    private fun placeList(key: String): MutableList<JSONObject> {
        val arr = try { JSONArray(placePrefs.getString(key, "[]")) } catch (e: Exception) { JSONArray() }
        return MutableList(arr.length()) { arr.getJSONObject(it) }
    }
    /**
     * Replaces the whole stored array; apply() writes asynchronously.
     */
    private fun savePlaceList(key: String, list: List<JSONObject>) =
        placePrefs.edit().putString(key, JSONArray(list).toString()).apply()

    /**
     * Both coordinates must lie within 1e-5 degrees, roughly a metre of latitude. A missing lat or
     * lon reads as NaN, and NaN never passes the test, so such an entry matches nothing.
     */
    private fun samePlace(a: JSONObject, b: JSONObject): Boolean =
        kotlin.math.abs(a.optDouble("lat") - b.optDouble("lat")) < 1e-5 &&
        kotlin.math.abs(a.optDouble("lon") - b.optDouble("lon")) < 1e-5

    /**
     * Any older entry at the same spot is dropped and the new one goes first. Example: ten recents
     * plus a new place make eleven, and the oldest falls off.
     */
    private fun remember(place: JSONObject) {
        val recent = placeList("recent").filterNot { samePlace(it, place) }.toMutableList()
        recent.add(0, place)
        savePlaceList("recent", recent.take(10))
    }

    // Favourites first (short title, long address, a star as the icon), then the recents
    // that are not already favourites.
    //
    // favouritesOnly: leave the recents out and say so when there are no favourites.
    private fun showPlaces(favouritesOnly: Boolean = false) {
        // The stored order of "saved" is the display order, and Move up/down changes it.
        val saved = placeList("saved")
        if (favouritesOnly) {
            getSystemService(android.view.inputmethod.InputMethodManager::class.java)
                .hideSoftInputFromWindow(query.windowToken, 0)
            if (saved.isEmpty()) Toast.makeText(this, R.string.fav_none, Toast.LENGTH_SHORT).show()
        }
        // Recents at the same spot as a favourite are hidden, so a place is listed once.
        val recent = if (favouritesOnly) emptyList() else
            placeList("recent").filterNot { r -> saved.any { samePlace(it, r) } }
        val rows = saved.map { f ->
            val addr = f.optString("long").replace('\n', ' ').trim()
            Row(f.optString("name"), addr.ifEmpty { getString(R.string.saved_place) },
                null, R.drawable.ic_star, f) { placeMenu(it) }
        } + recent.map { p ->
            Row(p.optString("name"), getString(R.string.recent_place), null, R.drawable.ic_history, p) { placeMenu(it) }
        }
        // With no favourites and no recents, the list is hidden entirely.
        if (rows.isEmpty()) {
            results.visibility = View.GONE
            return
        }
        results.visibility = View.VISIBLE
        results.adapter = RowAdapter(rows)
        // Both listeners index into this call's rows, matching the adapter just set.
        results.setOnItemClickListener { _, _, i, _ -> choose(rows[i].data) }
        results.setOnItemLongClickListener { _, _, i, _ -> placeMenu(rows[i]); true }
    }

    // On a favourite: Go, Edit, Remove, Move up/down.
    // On anything else: Go, Save as favourite, Forget.
    private fun placeMenu(row: Row) {
        // favourite is the stored entry at this row's spot, and at is its index, or -1 when it is
        // not saved.
        val saved = placeList("saved")
        val favourite = saved.firstOrNull { samePlace(it, row.data) }
        val at = saved.indexOfFirst { samePlace(it, row.data) }
        // The when below depends on these positions: for a favourite, 0 Go, 1 Edit, 2 Remove, 3
        // Up, 4 Down; otherwise 0 Go, 1 Save, 2 Forget.
        val items = if (favourite != null) arrayOf<CharSequence>(
            getString(R.string.fav_go), getString(R.string.fav_edit_action),
            getString(R.string.fav_remove), getString(R.string.fav_up), getString(R.string.fav_down))
        else arrayOf<CharSequence>(getString(R.string.fav_go), getString(R.string.fav_save_this), getString(R.string.forget_place))
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(row.title)
            .setItems(items) { _, which ->
                when {
                    // For a favourite, the stored entry's name and coordinates are used, not the
                    // row's copy.
                    which == 0 -> choose(favourite ?: row.data)
                    // Editing keeps the old entry so saving replaces it
                    which == 1 && favourite != null -> editFavourite(
                        FavDraft(favourite.optString("name"), favourite.optString("long"),
                                 favourite.optDouble("lat"), favourite.optDouble("lon"), favourite))
                    // Not a favourite yet: start one from this place
                    which == 1 -> editFavourite(FavDraft(
                        row.data.optString("name"), "", row.data.optDouble("lat"), row.data.optDouble("lon")))
                    // Only favourites have items 3 and 4. Item 3 moves up and item 4 moves down.
                    // Example: at=0 with Up gives to=-1, so the bounds check leaves the list
                    // unchanged.
                    which >= 3 -> {
                        val to = if (which == 3) at - 1 else at + 1
                        if (at >= 0 && to >= 0 && to < saved.size) {
                            savePlaceList("saved", saved.toMutableList().also { java.util.Collections.swap(it, at, to) })
                        }
                        showPlaces()
                    }
                    // Item 2 on a favourite removes every saved entry at that spot.
                    favourite != null -> {
                        savePlaceList("saved", saved.filterNot { samePlace(it, row.data) })
                        showPlaces()
                    }
                    else -> {           // a recent: forget just it
                        savePlaceList("recent", placeList("recent").filterNot { samePlace(it, row.data) })
                        showPlaces()
                    }
                }
            }
            .show()
    }

    // Name, address, and the point it leads to: typed, taken from the car, or placed with a pin.
    private fun editFavourite(draft: FavDraft) {
        // The form is built in code: name, address, coordinates field, and two buttons that set
        // the point.
        val pad = dp(20)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, dp(8), pad, 0) }
        val nameField = EditText(this).apply {
            hint = getString(R.string.fav_short_hint); setText(draft.short)
            setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val addressField = EditText(this).apply {
            hint = getString(R.string.fav_long_hint); setText(draft.long)
            minLines = 2; maxLines = 5; gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        // Latitude, longitude as plain decimals; blank means no point yet.
        val spotField = EditText(this).apply {
            hint = getString(R.string.fav_coords_hint); isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT; textSize = 15f
        }
        // Fills the coordinates field from the draft, or leaves it blank when the draft has no
        // point.
        showSpot(spotField, draft)

        fun favButton(label: Int, bg: Int) = Button(this).apply {
            text = getString(label); isAllCaps = false; setTextColor(getColor(R.color.text))
            setBackgroundResource(bg)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(8) }
        }
        val useCar = favButton(R.string.fav_use_current, R.drawable.pill_quiet)
        val usePin = favButton(R.string.fav_use_pin, R.drawable.pill_quiet)

        box.addView(nameField); box.addView(addressField); box.addView(spotField)
        box.addView(useCar); box.addView(usePin)
        // Save has a null listener here because a default click would dismiss the dialog; the real
        // handler is attached once the dialog is shown.
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(if (draft.editing != null) R.string.fav_edit else R.string.fav_new)
            .setView(android.widget.ScrollView(this).apply { addView(box) })
            .setPositiveButton(R.string.fav_save, null)
            .setNegativeButton(R.string.cancel, null)
            .create()

        fun fail(msg: Int) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

        // Only the point changes; the name and address typed so far stay in their fields.
        useCar.setOnClickListener {
            val here = engine?.location
            if (here == null) {
                Toast.makeText(this, R.string.waiting_for_gps, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            draft.lat = here.lat; draft.lon = here.lon; showSpot(spotField, draft)
        }
        // The pin closes the dialog; endPin() reopens it on the same draft
        usePin.setOnClickListener {
            // Copies the typed name and address into the draft so that they survive the pin round
            // trip. Its false result is ignored, so unreadable coordinates keep the draft's
            // previous point.
            keepDraft(draft, nameField, addressField, spotField)
            dialog.dismiss()
            startPin(draft)
        }

        // Save is wired here so a rejected entry leaves the dialog open
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                // Checks run in order: coordinates must parse, then a name is needed, then a
                // point.
                if (!keepDraft(draft, nameField, addressField, spotField)) {
                    fail(R.string.fav_bad_coords); return@setOnClickListener
                }
                val short = draft.short
                val long = draft.long
                if (short.isEmpty()) {
                    Toast.makeText(this, R.string.fav_need_short, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                if (!draft.hasSpot) {
                    Toast.makeText(this, R.string.fav_need_spot, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val place = JSONObject().put("name", short).put("long", long)
                    .put("lat", draft.lat).put("lon", draft.lon)
                // Drops the entry being edited (found by its original spot) and any entry at the
                // new spot, then puts the new one first. For a new favourite, editing is null, and
                // the empty object's NaN coordinates match nothing.
                val kept = placeList("saved").filterNot {
                    samePlace(it, draft.editing ?: JSONObject()) || samePlace(it, place)
                }
                savePlaceList("saved", listOf(place) + kept)
                Toast.makeText(this, R.string.fav_saved, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                query.setText("")
                showPlaces()     // the new favourite is first in the list
            }
        }
        dialog.show()
    }

    /**
     * Locale.US guarantees a '.' decimal separator, the only one typedSpot accepts; six decimals
     * are kept.
     */
    private fun showSpot(spot: EditText, draft: FavDraft) {
        spot.setText(if (draft.hasSpot) "%.6f, %.6f".format(Locale.US, draft.lat, draft.lon) else "")
    }

    /**
     * A mutable draft that outlives the dialog, so the pin screen can fill in its point and
     * editFavourite can reopen on it. NaN means no point, and editing holds the original JSON that
     * a save replaces.
     */
    private class FavDraft(
        var short: String = "", var long: String = "",
        var lat: Double = Double.NaN, var lon: Double = Double.NaN,
        val editing: JSONObject? = null,
    ) { val hasSpot get() = !lat.isNaN() && !lon.isNaN() }

    // Copies the typed fields into the draft; false when the coordinates cannot be read.
    // A blank coordinates field clears the point.
    private fun keepDraft(draft: FavDraft, nameField: EditText, addressField: EditText, spotField: EditText): Boolean {
        draft.short = nameField.text.toString().trim()
        draft.long = addressField.text.toString().trim()
        val typed = spotField.text.toString().trim()
        // A blank field is valid and means no point.
        if (typed.isEmpty()) { draft.lat = Double.NaN; draft.lon = Double.NaN; return true }
        val spot = typedSpot(typed) ?: return false
        draft.lat = spot.lat; draft.lon = spot.lon
        return true
    }

    // The favourite being placed on the map while the pin bar is up
    private var pinning: FavDraft? = null

    /**
     * A non-null pinning changes Back, hides the actions through refresh, and tells endPin which
     * draft to resume.
     */
    private fun startPin(draft: FavDraft) {
        pinning = draft
        (getSystemService(android.view.inputmethod.InputMethodManager::class.java))
            .hideSoftInputFromWindow(query.windowToken, 0)
        results.visibility = View.GONE
        status.visibility = View.GONE
        following = false
        val r = map.renderer
        (if (draft.hasSpot) LatLng(draft.lat, draft.lon) else engine?.location)?.let { r.center = it }
        // Example: zoom 12 becomes 17, and zoom 18 is kept.
        if (r.zoom < 16) r.zoom = 17
        map.invalidate()
        findViewById<View>(R.id.pinMark).visibility = View.VISIBLE
        findViewById<View>(R.id.pinBar).visibility = View.VISIBLE
        refresh()
    }

    // null keeps the draft's point; either way the editor comes back
    private fun endPin(spot: LatLng?) {
        // Does nothing when the pin bar is not up.
        val draft = pinning ?: return
        pinning = null
        findViewById<View>(R.id.pinMark).visibility = View.GONE
        findViewById<View>(R.id.pinBar).visibility = View.GONE
        status.visibility = View.VISIBLE
        if (spot != null) { draft.lat = spot.lat; draft.lon = spot.lon }
        // Restores the list that startPin hid.
        showPlaces()
        refresh()
        editFavourite(draft)
    }

    // Back leaves the pin first, the screen second
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (pinning != null) endPin(null) else leave()
    }

    private var openedPlace = false    // the place passed in the extras was already chosen

    /**
     * Clears an unstarted preview so it does not remain on the engine after the screen closes.
     */
    private fun leave() {
        engine?.clearPreview()
        finish()
    }

    /**
     * Storing the intent and clearing sharedHandled lets takeShared read and search the new share.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        sharedHandled = false
        // Already linked: search it now; otherwise onLinked picks it up
        if (engine != null) takeShared()
    }

    /**
     * Priority order: a shared or viewed intent, then the one-time place extras, then the saved
     * places.
     */
    override fun onLinked() {
        val e = session?.nav
        e?.addListener(navListener)
        engine = e
        if (takeShared()) return
        // A launch with place extras previews that place once
        if (intent?.hasExtra(EXTRA_LAT) == true && !openedPlace) {
            openedPlace = true
            choose(JSONObject()
                .put("name", intent.getStringExtra(EXTRA_NAME) ?: "")
                .put("lat", intent.getDoubleExtra(EXTRA_LAT, 0.0))
                .put("lon", intent.getDoubleExtra(EXTRA_LON, 0.0)))
            return
        }
        // Keeps search results that are already on screen.
        if (results.visibility != View.VISIBLE) showPlaces()
    }

    /**
     * Detaches before dropping the engine, so no callback reaches a stopped screen.
     */
    override fun onStop() {
        engine?.removeListener(navListener)
        engine = null
        super.onStop()
    }

    /**
     * Intent extras for opening with a place; lat and lon are read as doubles, with a default of
     * 0.0.
     */
    companion object {
        const val EXTRA_NAME = "name"
        const val EXTRA_LAT = "lat"
        const val EXTRA_LON = "lon"
    }

    // Routes (plus the selected one) the chips were last built for
    private var shownChoices: List<Any?> = emptyList()

    /**
     * Chips appear only before guidance, with at least two alternatives and no search in progress.
     */
    private fun showRouteChoices(e: NavEngine) {
        val box = findViewById<View>(R.id.routeChoices)
        val alts = e.alternatives
        if (e.navigating || alts.size < 2 || searching) { box.visibility = View.GONE; return }
        box.visibility = View.VISIBLE
        // The key includes the selected route so a new selection repaints the chips
        val key = alts + listOf(e.route)
        // List equality compares each route and the selected one, so unchanged choices skip
        // rebuilding the views.
        if (key == shownChoices) return        // cheap gate: refresh() is called a lot
        shownChoices = key
        val row = findViewById<LinearLayout>(R.id.routeChoiceRow)
        row.removeAllViews()
        val current = e.route
        val fastest = alts.minOf { it.durationS }
        val density = resources.displayMetrics.density
        // This local float version shadows the class's Int dp inside this method.
        fun dp(v: Float) = (v * density).toInt()
        alts.forEachIndexed { i, r ->
            val picked = r === current
            // Whole minutes slower than the fastest route, truncated. Example: 1500 s against 1200
            // s gives 5, while 1250 s against 1200 s gives 0, and that route is labelled fastest
            // too.
            val extra = ((r.durationS - fastest) / 60).toInt()
            val label = getString(
                R.string.route_choice, i + 1,
                Instructions.durationText(r.durationS), Instructions.distanceText(r.distanceM))
            val line = if (extra <= 0) getString(R.string.route_fastest)
                       else getString(R.string.route_slower, extra)
            row.addView(TextView(this).apply {
                text = "$label\n$line"
                setTextColor(getColor(R.color.text))
                textSize = 14f
                setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
                setBackgroundResource(if (picked) R.drawable.pill_accent else R.drawable.pill_quiet)
                // The index refers to alternatives. A selection changes e.route and so the key,
                // which makes the next refresh repaint the chips.
                setOnClickListener { e.selectRoute(i) }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                         LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(8f)
            })
        }
    }

    /**
     * Truncates. Example: 16 at density 2.625 is 42.0, which gives 42.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Needs both the engine and a fix. The list is shown empty while the lookup runs.
     */
    private fun nearby(word: String, tag: String, label: String) {
        val e = engine ?: return
        val near = e.location
        if (near == null) {
            Toast.makeText(this, R.string.waiting_for_gps, Toast.LENGTH_SHORT).show()
            return
        }
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(query.windowToken, 0)
        searching = true
        results.visibility = View.VISIBLE
        results.adapter = RowAdapter(emptyList())
        refresh()
        Io.run { Places.nearby(word, tag, near) }.onMain(this) { places, error ->
            searching = false
            if (places == null) {
                Toast.makeText(this, error?.message ?: getString(R.string.search_failed), Toast.LENGTH_LONG).show()
                refresh()
                return@onMain
            }
            // Distances are measured from the fix used for the lookup. Each row's data has exactly
            // the name, lat and lon that choose reads.
            val rows = places.map { p ->
                Row(p.name, Instructions.distanceText(Geo.distanceM(near, p.location)) + " \u00b7 " + p.address,
                    null, R.drawable.ic_place,
                    JSONObject().put("name", p.name).put("lat", p.location.lat).put("lon", p.location.lon))
            }
            // With no results, the toast names the chip's label and the list is still set to the
            // empty adapter.
            if (rows.isEmpty()) {
                Toast.makeText(this, getString(R.string.nothing_nearby, label), Toast.LENGTH_SHORT).show()
            }
            results.adapter = RowAdapter(rows)
            results.setOnItemClickListener { _, _, i, _ -> choose(rows[i].data) }
            results.setOnItemLongClickListener { _, _, i, _ -> placeMenu(rows[i]); true }
            refresh()
        }
    }

    /**
     * The ETA is now plus the remaining seconds, shown as a short time in the device locale. The
     * button is visible only while navigating.
     */
    private fun shareEta() {
        val e = engine ?: return
        val eta = DateFormat.getTimeInstance(DateFormat.SHORT)
            .format(Date(System.currentTimeMillis() + (e.remainingTimeS * 1000).toLong()))
        val text = getString(R.string.eta_message, e.destination?.name ?: "", eta,
            Instructions.durationText(e.remainingTimeS))
        startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
            getString(R.string.share_eta)))
    }

    private fun pasteAndSearch() {
        val clip = getSystemService(ClipboardManager::class.java).primaryClip
        // Takes only the first clip item, coerced to text and trimmed; an empty clip or blank text
        // gives the toast.
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.trim()
        if (text.isNullOrEmpty()) {
            Toast.makeText(this, R.string.nothing_to_paste, Toast.LENGTH_SHORT).show()
            return
        }
        query.setText(text)
        search()
    }

    // Two decimal numbers as a point. Both orders are tried; when both are valid the one
    // nearer the car wins, and without a fix latitude-first is assumed.
    private fun typedSpot(text: String): LatLng? {
        // Two numbers with up to three integer digits, an optional fraction and an optional minus
        // sign, separated by a comma, semicolon or whitespace. Anything more fails the match.
        val m = Regex("^\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*[,;\\s]\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*$").find(text)
            ?: return null
        val a = m.groupValues[1].toDouble()
        val b = m.groupValues[2].toDouble()
        // Two whole numbers are not taken as a point
        if (!m.groupValues[1].contains('.') && !m.groupValues[2].contains('.')) return null
        // Example: "12.5, 130.25" gives lat 130.25 in this order, which is out of range, so this
        // is null and latitude-first wins. "120.5 200.5" fits neither order and gives null.
        val asLonLat = LatLng(b, a).takeIf { kotlin.math.abs(b) <= 90.0 && kotlin.math.abs(a) <= 180.0 }
        val asLatLon = LatLng(a, b).takeIf { kotlin.math.abs(a) <= 90.0 && kotlin.math.abs(b) <= 180.0 }
        val here = engine?.location
        // Example: with "45.1 7.6" both orders are valid, so the one nearer the fix wins; without
        // a fix, 45.1 is taken as the latitude.
        return if (asLonLat != null && asLatLon != null && here != null) {
            if (Geo.distanceM(here, asLatLon) < Geo.distanceM(here, asLonLat)) asLatLon else asLonLat
        } else asLatLon ?: asLonLat
    }

    // A maps link is resolved, typed coordinates are used as they are, anything else is a place search
    private fun search() {
        // Order of attempts: a maps link, then typed coordinates, then a place search in the typed
        // area.
        val typed = query.text.toString().trim()
        if (typed.isEmpty()) return
        getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(query.windowToken, 0)
        // A raw geo: text counts as a link, including the one takeShared builds from
        // google.navigation.
        val link = MapsLink.find(typed) ?: typed.takeIf { it.startsWith("geo:") }
        if (link != null && MapsLink.isMapsLink(link)) {
            searching = true
            refresh()
            val near = engine?.location
            Io.run { MapsLink.resolve(link, near) }.onMain(this) { target, error ->
                searching = false
                Log.i("NavActivity", "Maps link $link -> $target", error)
                val spot = target?.location
                val address = target?.query
                // A resolved point takes precedence over an address; the address is shown in the
                // box and then geocoded.
                if (spot != null) {
                    choose(JSONObject()
                        .put("name", target?.name ?: getString(R.string.pinned_place))
                        .put("lat", spot.lat)
                        .put("lon", spot.lon))
                } else if (address != null) {
                    query.setText(address)
                    geocodeLinkAddress(address)
                } else {
                    Toast.makeText(this, R.string.link_unreadable, Toast.LENGTH_LONG).show()
                    refresh()
                }
            }
            return
        }
        val spot = typedSpot(typed)
        if (spot != null) {
            // The name is the point itself, rounded to five decimals.
            choose(JSONObject()
                .put("name", "%.5f, %.5f".format(Locale.US, spot.lat, spot.lon))
                .put("lat", spot.lat)
                .put("lon", spot.lon))
            return
        }
        searchPlaces(typed, area.text.toString().trim())
    }

    // The address a maps link carried; the first hit becomes the destination
    private fun geocodeLinkAddress(address: String) {
        // Returns before setting searching if unlinked. The result pairs the places with how many
        // address parts were dropped.
        val e = engine ?: return
        searching = true
        refresh()
        val near = e.location
        Io.run { Places.geocodeAddress(address, near) }.onMain(this) { result, _ ->
            searching = false
            val places = result?.first ?: emptyList()
            val dropped = result?.second ?: 0
            if (places.isEmpty()) {
                Toast.makeText(this, R.string.link_address_unknown, Toast.LENGTH_LONG).show()
                refresh()
                return@onMain
            }
            val top = places.first()
            // Part of the address was dropped to find anything: only the area is known
            if (dropped > 0) {
                Toast.makeText(this, getString(R.string.link_area_only, top.name), Toast.LENGTH_LONG).show()
            }
            // Example: "Main St 5, Town" is named "Main St 5"; an address starting with a comma
            // uses the hit's name.
            val name = address.substringBefore(',').trim().ifEmpty { top.name }
            choose(JSONObject().put("name", name).put("lat", top.location.lat).put("lon", top.location.lon))
        }
    }

    /**
     * Even a failed or empty search ends with the Google Maps row, so there is always a fallback.
     */
    private fun searchPlaces(q: String, where: String = "") {
        val e = engine ?: return
        searching = true
        results.visibility = View.VISIBLE
        results.adapter = RowAdapter(emptyList())
        refresh()
        val near = e.location
        Io.run { if (where.isEmpty()) Places.search(q, near) else Places.searchIn(q, where, near) }.onMain(this) { places, error ->
            searching = false
            if (places == null) {
                Toast.makeText(this, error?.message ?: getString(R.string.search_failed), Toast.LENGTH_LONG).show()
            } else if (places.isEmpty()) {
                Toast.makeText(this, R.string.no_places, Toast.LENGTH_SHORT).show()
            }
            // The last row hands the search to Google Maps
            val rows = (places ?: emptyList()).map { p ->
                Row(p.name, p.address, null, R.drawable.ic_place,
                    JSONObject().put("name", p.name).put("lat", p.location.lat).put("lon", p.location.lon))
            } + Row(getString(R.string.google_maps_search, q), getString(R.string.google_maps_search_sub),
                null, R.drawable.ic_place,
                JSONObject().put("google", if (where.isEmpty()) q else "$q, $where"))
            results.adapter = RowAdapter(rows)
            results.setOnItemClickListener { _, _, i, _ ->
                val d = rows[i].data
                // Rows that carry "google" open the external search; all others preview a route.
                if (d.has("google")) openGoogleMaps(d.getString("google")) else choose(d)
            }
            // The external-search row has no place to go to, save or forget.
            results.setOnItemLongClickListener { _, _, i, _ -> if (!rows[i].data.has("google")) placeMenu(rows[i]); true }
            refresh()
        }
    }

    // The Google Maps app if installed, else any viewer for the link
    private fun openGoogleMaps(q: String) {
        // Uri.encode keeps the query intact as one parameter.
        val uri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(q))
        val maps = Intent(Intent.ACTION_VIEW, uri).setPackage("com.google.android.apps.maps")
        try {
            // Restricting to the Maps package throws ActivityNotFoundException when it is not
            // installed, which leads to the generic viewer.
            startActivity(maps)
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                Toast.makeText(this, R.string.google_maps_missing, Toast.LENGTH_LONG).show()
                return
            }
        }
        // Shown only when one of the two launches succeeded.
        Toast.makeText(this, R.string.google_maps_search_sub, Toast.LENGTH_LONG).show()
    }

    private fun choose(place: JSONObject) {
        val e = engine ?: return
        // Recorded before routing, so a place is kept in recents even if no route is found.
        remember(place)
        results.visibility = View.GONE
        finding = true
        refresh()
        // Missing coordinates read as NaN, and the address is always empty.
        val to = Place(place.optString("name"), "", LatLng(place.optDouble("lat"), place.optDouble("lon")))
        e.previewRoute(to) { route, problem ->
            finding = false
            // Either way finding ends and refresh redraws; the engine's own state decides what
            // appears.
            if (route == null) {
                Toast.makeText(this, problem ?: getString(R.string.no_route), Toast.LENGTH_LONG).show()
            }
            refresh()
        }
    }

    /**
     * Engine state is copied to the renderer first, then the camera is set, then the panels are
     * shown or hidden, and finally the status text is chosen. Status priority: searching, finding,
     * navigating, preview, permission, waiting for GPS, hint.
     */
    override fun refresh() {
        val e = engine
        val r = map.renderer
        if (e == null) {
            status.text = getString(R.string.carlink_starting)
            actions.visibility = View.GONE
            return
        }
        r.location = e.location
        r.bearing = e.bearing
        r.destination = e.destination?.location
        r.route = e.route?.points
        // Alternatives are drawn only before guidance starts.
        r.alternatives = if (e.navigating) emptyList() else e.alternatives.map { it.points }
        val route = e.route
        showRouteChoices(e)
        val location = e.location
        // The first refresh after a new route fits the whole route and stops following. Without a
        // route, a following camera tracks the car.
        if (route != null && fitRoute !== route) {
            // A new route: show all of it once, then leave the camera alone
            fitRoute = route
            following = false
            r.fit(route.points)
        } else if (route == null && location != null && following) {
            r.center = location
            // Example: zoom 10 becomes 15, and zoom 14 is kept.
            if (r.zoom < 13) r.zoom = 15
        }
        map.invalidate()
        // Actions hide while searching and during pin mode, so primary and secondary need no
        // checks of their own for those states.
        actions.visibility = if (route != null && !searching && pinning == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.shareEta).visibility = if (e.navigating) View.VISIBLE else View.GONE
        r.night = session?.isNight() == true
        if (searching) {
            status.text = getString(R.string.searching)
        } else if (finding) {
            status.text = getString(R.string.finding_route)
        } else if (e.navigating) {
            val eta = DateFormat.getTimeInstance(DateFormat.SHORT)
                .format(Date(System.currentTimeMillis() + (1000 * e.remainingTimeS).toLong()))
            status.text = getString(R.string.nav_driving, e.destination?.name ?: "",
                Instructions.distanceText(e.remainingDistanceM),
                Instructions.durationText(e.remainingTimeS), eta)
            // The primary label and colour change only in the navigating and preview branches, the
            // only cases in which the actions are visible.
            primary.text = getString(R.string.stop)
            primary.setBackgroundResource(R.drawable.pill_danger)
            secondary.visibility = View.GONE
        } else if (route != null) {
            status.text = getString(R.string.nav_preview, e.destination?.name ?: "",
                Instructions.distanceText(route.distanceM),
                Instructions.durationText(route.durationS))
            primary.text = getString(R.string.start)
            primary.setBackgroundResource(R.drawable.pill_accent)
            secondary.visibility = View.VISIBLE
        } else if (!e.hasLocationPermission() && !LocationAsk.carLinked()) {
            status.text = getString(R.string.location_needed)
        } else if (e.location == null) {
            status.text = getString(R.string.waiting_for_gps)
        } else {
            status.text = getString(R.string.nav_hint)
        }
    }
}
