/*
 * Session action that reads volume and writes back 10 more, so 50 becomes 60.
 */
package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Raises volume by 10. */
object VolumeUp : (CarSession) -> Unit {
    override fun invoke(it: CarSession) {
        it.volume = it.volume + 10
    }
}
