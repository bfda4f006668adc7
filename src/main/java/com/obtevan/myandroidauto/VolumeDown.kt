/*
 * Session action that reads volume and writes back 10 less, so 50 becomes 40.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Lowers volume by 10. */
object VolumeDown : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.volume = it.volume - 10
    }
}
