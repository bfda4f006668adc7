package com.obtevan.myandroidauto

import com.obtevan.myandroidauto.carlink.CarSession

/** Sets engine sound to the opposite of engineOn. */
object ToggleEngineSound : (CarSession) -> Unit {
    override fun invoke(s: CarSession) { s.engineSound = !s.engineOn }
}
