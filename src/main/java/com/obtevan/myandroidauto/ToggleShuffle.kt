/*
 * Session action that flips shuffle, so true becomes false and false becomes true.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Toggles shuffle. */
object ToggleShuffle : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.shuffle = !it.shuffle
    }
}
