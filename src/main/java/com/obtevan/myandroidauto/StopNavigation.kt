/*
 * Stateless session action that calls the session's stopNavigation directly.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Stops navigation. */
object StopNavigation : (CarSession) -> Unit {
    override fun invoke(it: CarSession) { it.stopNavigation() }
}
