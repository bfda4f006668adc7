package com.obtevan.myandroidauto.nav

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.PlaceListNavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obtevan.myandroidauto.R
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android Auto map screen, the root of the car's screens. The map is drawn on the car's surface
 * by the same MapRenderer as the phone's TileMapView and follows the car. Until navigation starts
 * it lists the places NavActivity saved (favourites, then the recents that are not favourites);
 * choosing one pushes a RoutePreviewScreen. While navigating it shows the next step and the
 * remaining distance and time, with Stop.
 */
class MapScreen(carContext: CarContext, private val engine: NavEngine) :
    Screen(carContext), DefaultLifecycleObserver, NavEngine.Listener, SurfaceCallback {

    private val main = Handler(Looper.getMainLooper())
    /** Tiles arrive on background threads; the surface is redrawn on the main thread. */
    val renderer = MapRenderer(carContext.resources.displayMetrics.density) { main.post { draw() } }
    private var surface: SurfaceContainer? = null
    private var following = true
    private var shownState = listOf<Boolean>()

    init {
        renderer.zoom = FOLLOW_ZOOM
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        engine.addListener(this)
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(this)
        onNavStateChanged()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        engine.removeListener(this)
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
    }

    override fun onNavStateChanged() {
        renderer.location = engine.location
        renderer.bearing = engine.bearing
        renderer.destination = engine.destination?.location
        renderer.route = engine.route?.points
        // A preview that went away (Back, or navigation stopped) gives the map back to the car.
        if (engine.route == null && !following) recenter()
        if (following) engine.location?.let { renderer.center = it }
        // Guidance changes with every fix; the place list only when navigation starts or stops, or
        // when the first fix lets it tell each place's distance.
        val state = listOf(engine.navigating, engine.location != null)
        if (engine.navigating || state != shownState) invalidate()
        shownState = state
        draw()
    }

    /** Draws [points] (a previewed route) and fits the map to them. */
    fun showRoute(points: List<LatLng>) {
        following = false
        renderer.route = points
        renderer.fit(points)
        draw()
    }

    /** Follows the car again. */
    fun recenter() {
        following = true
        renderer.zoom = FOLLOW_ZOOM
        engine.location?.let { renderer.center = it }
        draw()
    }

    override fun onSurfaceAvailable(container: SurfaceContainer) {
        surface = container
        renderer.width = container.width
        renderer.height = container.height
        draw()
    }

    override fun onSurfaceDestroyed(container: SurfaceContainer) { surface = null }

    override fun onVisibleAreaChanged(visibleArea: Rect) = draw()

    private fun draw() {
        val c = surface ?: return
        val s = c.surface?.takeIf { it.isValid } ?: return
        renderer.night = carContext.isDarkMode
        val canvas = try { s.lockCanvas(null) } catch (e: Exception) { return }
        try { renderer.draw(canvas, c.width, c.height) } finally { s.unlockCanvasAndPost(canvas) }
    }

    override fun onGetTemplate(): Template {
        if (engine.navigating) return guidance()
        val list = PlaceListNavigationTemplate.Builder().setTitle(carContext.getString(R.string.where_to))
        // The host wants each place's distance from the car, so the list waits for a first fix.
        val at = engine.location ?: return list.setLoading(true).build()
        val items = ItemList.Builder().setNoItemsMessage(carContext.getString(R.string.no_places))
        for ((place, line) in savedPlaces()) {
            val text = SpannableString("  \u00b7 $line")
            text.setSpan(DistanceSpan.create(distance(Geo.distanceM(at, place.location))), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            items.addItem(Row.Builder().setTitle(place.name).addText(text)
                .setOnClickListener { screenManager.push(RoutePreviewScreen(carContext, engine, this, place)) }
                .build())
        }
        return list.setItemList(items.build()).build()
    }

    /** The next step with its distance, the remaining distance and time, and Stop. */
    private fun guidance(): Template {
        val b = NavigationTemplate.Builder().setActionStrip(ActionStrip.Builder()
            .addAction(Action.Builder().setTitle(carContext.getString(R.string.stop))
                .setOnClickListener { engine.stopNavigation() }.build())
            .build())
        engine.nextStep?.let { step ->
            val cue = step.road.ifBlank { engine.destination?.name.orEmpty() }
            b.setNavigationInfo(RoutingInfo.Builder()
                .setCurrentStep(Step.Builder(cue).build(), distance(engine.distanceToStepM)).build())
        }
        val arrival = System.currentTimeMillis() + (engine.remainingTimeS * 1000).toLong()
        return b.setDestinationTravelEstimate(
            TravelEstimate.Builder(distance(engine.remainingDistanceM), DateTimeWithZone.create(arrival, TimeZone.getDefault()))
                .setRemainingTimeSeconds(engine.remainingTimeS.toLong().coerceAtLeast(0))
                .build())
            .build()
    }

    private fun distance(m: Double): Distance =
        if (m >= 1000) Distance.create(m / 1000, Distance.UNIT_KILOMETERS)
        else Distance.create(Math.rint(m), Distance.UNIT_METERS)

    /**
     * NavActivity's favourites ("saved": name, long, lat, lon) then recents ("recent"), from its
     * "nav" preferences, each with its row's second line; a recent at a favourite's spot is left out.
     */
    private fun savedPlaces(): List<Pair<Place, String>> {
        val prefs = carContext.getSharedPreferences("nav", Context.MODE_PRIVATE)
        fun list(key: String): List<JSONObject> {
            val arr = try { JSONArray(prefs.getString(key, "[]")) } catch (e: Exception) { JSONArray() }
            return List(arr.length()) { arr.getJSONObject(it) }
        }
        fun same(a: JSONObject, b: JSONObject) =
            Math.abs(a.optDouble("lat") - b.optDouble("lat")) < 1e-5 && Math.abs(a.optDouble("lon") - b.optDouble("lon")) < 1e-5
        fun place(j: JSONObject) = Place(j.optString("name"), "", LatLng(j.optDouble("lat"), j.optDouble("lon")))
        val saved = list("saved")
        val recent = list("recent").filterNot { r -> saved.any { same(it, r) } }
        return saved.map { f ->
            place(f) to f.optString("long").replace('\n', ' ').trim().ifEmpty { carContext.getString(R.string.saved_place) }
        } + recent.map { place(it) to carContext.getString(R.string.recent_place) }
    }

    companion object {
        private const val FOLLOW_ZOOM = 16
    }
}
