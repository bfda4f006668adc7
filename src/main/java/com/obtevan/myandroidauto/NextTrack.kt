/*
 * Session action that calls markPhoneStart on the session, then next.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Skips forward a track. */
object NextTrack : (CarSession) -> Unit {
    override fun invoke(it: CarSession) { it.markPhoneStart(); it.next() }
}
