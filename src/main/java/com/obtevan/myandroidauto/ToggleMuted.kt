/*
 * Session action that reads muted and writes back its negation.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Toggles mute. */
object ToggleMuted : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.muted = !it.muted
    }
}
