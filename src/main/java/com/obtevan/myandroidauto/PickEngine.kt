/*
 * Session action that passes its stored engine index unchanged to pickEngine.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Picks engine [i]. */
class PickEngine(private val i: Int) : (CarSession) -> Unit {
    override fun invoke(s: CarSession) { s.pickEngine(i) }
}
