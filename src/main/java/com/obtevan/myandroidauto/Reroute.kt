package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Asks for a new route. */
object Reroute : (CarSession) -> Unit {
    /**
     * Holds no state, so one shared object serves every caller.
     */
    override fun invoke(it: CarSession) { it.reroute() }
}
