package com.obtevan.myandroidauto.trips

import com.obtevan.myandroidauto.carlink.CarLinkService

/** Where the app's location comes from when the phone may not give its own. */
object LocationAsk {
    /** True while a car is linked: its GPS fixes then stand in for the phone's. */
    fun carLinked(): Boolean = CarLinkService.session?.isCarConnected() == true
}
