/*
 * Session action that keeps the checkbox state it was built with and writes it to acceptingCars.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** The car-accepting checkbox action. */
class SetAcceptingCars(private val checked: Boolean) : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.acceptingCars = checked
    }
}
