package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Toggles audio output between car and phone. */
object ToggleOutput : (CarSession) -> Unit {
    /**
     * Any output value other than "car" switches it to "car".
     */
    override fun invoke(s: CarSession) { s.output = if (s.output == "car") "phone" else "car" }
}
