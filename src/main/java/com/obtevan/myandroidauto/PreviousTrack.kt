/*
 * Session action that calls markPhoneStart on the session, then previous.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Skips back a track. */
object PreviousTrack : (CarSession) -> Unit {
    override fun invoke(it: CarSession) { it.markPhoneStart(); it.previous() }
}
