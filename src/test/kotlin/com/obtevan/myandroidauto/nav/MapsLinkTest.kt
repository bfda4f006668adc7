package com.obtevan.myandroidauto.nav

import com.obtevan.myandroidauto.nav.MapsLink.Target
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MapsLinkTest {
    @Test fun aLinkGivesItsPinElseTheTextToLookUp() {
        // 0,0 is no place: the query is looked up instead (google.navigation: arrives in this form)
        assertEquals(Target(null, "Main St 5, Town", null), MapsLink.resolve("geo:0,0?q=Main+St+5%2C+Town", null))
        assertEquals(Target(LatLng(45.1, 7.6), null, null), MapsLink.resolve("geo:45.1,7.6;u=20?z=15", null))
        // @ is only where the map looked: a search keeps its text
        assertEquals(Target(null, "pizza", null),
            MapsLink.resolve("https://www.google.com/maps/search/pizza/@45.1,7.6,14z", null))
        assertEquals(Target(LatLng(45.1, 7.6), null, "Mole"),
            MapsLink.resolve("https://www.google.it/maps/place/Mole/@45.1,7.6,17z", null))
        assertEquals("https://maps.google.com/?q=45.1,7.6", MapsLink.find("see https://example.com/x and https://maps.google.com/?q=45.1,7.6."))
        assertFalse(MapsLink.isMapsLink("https://www.google.com/search?q=maps"))
    }
}
