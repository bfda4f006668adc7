/*
 * Shows a route preview for one place on the car screen. Creating the screen asks the engine for a
 * preview route. The callback stores the result, draws it on the shared map screen and invalidates
 * so the host requests a new template. That template shows a loading state, a route summary with a
 * start action, or a message. Destroying the screen clears the engine's preview.
 */
package com.obtevan.myandroidauto.nav

import android.text.SpannableString
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obtevan.myandroidauto.R

class RoutePreviewScreen(
    carContext: CarContext,
    private val engine: NavEngine,
    private val mapScreen: MapScreen,
    private val place: Place
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * All three are set only by the preview callback. Until it runs, loading stays true; after
     * that, route and error decide the template.
     */
    private var route: Route? = null
    private var error: String? = null
    private var loading = true

    init {
        lifecycle.addObserver(this)
        engine.previewRoute(place) { r, err ->
            loading = false
            route = r
            error = err
            r?.let { mapScreen.showRoute(it.points) }
            invalidate()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Discard the preview route when the screen goes away.
        engine.clearPreview()
    }

    override fun onGetTemplate(): Template {
        val r = route
        // Before the callback, r is null and loading is true, so a loading template is returned.
        // After a failed request, loading is false and r is null, so control falls to the message
        // template.
        if (loading || r != null) {
            val tb = RoutePreviewNavigationTemplate.Builder()
                .setTitle(place.name)
                .setHeaderAction(Action.BACK)
            if (r == null) return tb.setLoading(true).build()

            val distance = Instructions.distanceText(r.distanceM)
            tb.setItemList(
                ItemList.Builder().setOnSelectedListener {}
                    .addItem(Row.Builder()
                        .setTitle(SpannableString(carContext.getString(R.string.route_summary,
                            distance,
                            Instructions.durationText(r.durationS))).apply {
                            // The host requires the distance as a span; it covers the distance text.
                            setSpan(DistanceSpan.create(Distance.create(r.distanceM / 1000, Distance.UNIT_KILOMETERS_P1)),
                                0, distance.length, 0)
                        })
                        .apply {
                            // First named road along the route, if any.
                            val via = r.steps.map { s -> s.road }
                                .firstOrNull { s -> s.isNotBlank() }
                            // Blank names are skipped: roads "", "Main St", "Oak Ave" give "Main
                            // St", and no text is added when every name is blank.
                            if (via != null) addText(carContext.getString(R.string.via, via))
                        }
                        .build())
                    .build()
            )
            tb.setNavigateAction(
                Action.Builder()
                    .setTitle(carContext.getString(R.string.start))
                    .setOnClickListener {
                        // Navigation starts before the map recenters, then every screen above the
                        // root is popped.
                        engine.startNavigation()
                        mapScreen.recenter()
                        screenManager.popToRoot()
                    }
                    .build()
            )
            return tb.build()
        }

        // The engine's error text is shown, or the generic no-route string when it gave none.
        return MessageTemplate.Builder(error ?: carContext.getString(R.string.no_route))
            .setTitle(place.name)
            .setHeaderAction(Action.BACK)
            .build()
    }
}
