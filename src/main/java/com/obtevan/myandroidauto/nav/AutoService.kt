package com.obtevan.myandroidauto.nav

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.PlaceListNavigationTemplate
import androidx.car.app.validation.HostValidator
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.carlink.CarLinkService

/**
 * What the Android Auto host binds to. Its Session opens the car's MapScreen on the running car
 * link's NavEngine, starting the link first when it is not running.
 */
class AutoService : CarAppService() {

    // Any host may show the screens: the app has no list of host signatures to check against.
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen {
            CarLinkService.session?.let { return MapScreen(carContext, it.nav) }
            runCatching { carContext.startService(Intent(carContext, CarLinkService::class.java)) }
            return LinkWait(carContext)
        }
    }

    /** Shown while the link starts; gives its place to the MapScreen once the link's session is up. */
    private class LinkWait(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {
        private val handler = Handler(Looper.getMainLooper())
        private val poll = object : Runnable {
            override fun run() {
                val s = CarLinkService.session ?: return run { handler.postDelayed(this, 200) }
                screenManager.push(MapScreen(carContext, s.nav))
                screenManager.remove(this@LinkWait)
            }
        }

        init {
            lifecycle.addObserver(this)
            handler.post(poll)
        }

        override fun onDestroy(owner: LifecycleOwner) = handler.removeCallbacks(poll)

        override fun onGetTemplate(): Template = PlaceListNavigationTemplate.Builder()
            .setTitle(carContext.getString(R.string.carlink_starting)).setLoading(true).build()
    }
}
