/*
 * Checks where distance and duration text switch units: each input sits just either side of a
 * rounding edge.
 */
package com.obtevan.myandroidauto.nav

import org.junit.Assert.assertEquals
import org.junit.Test

class InstructionsTest {
    @Test fun distancesChangeUnitWhereTheyRoundOver() {
        // The text changes unit only when the rounded value reaches the next unit. For example,
        // 994.9 m rounds to 990 m, while 995 m rounds to 1000 m and shows as 1.0 km.
        assertEquals(listOf("0 m", "850 m", "990 m", "1.0 km", "3.4 km", "9.9 km", "10 km", "27 km"),
            listOf(4.0, 847.0, 994.9, 995.0, 3420.0, 9949.0, 9950.0, 26_800.0).map { Instructions.distanceText(it) })
    }

    @Test fun durationsChangeUnitWhereTheyRoundOver() {
        assertEquals(listOf("0 s", "59 s", "1 min", "12 min", "59 min", "1 h 00 min", "1 h 05 min", "25 h 00 min"),
            listOf(0.0, 59.4, 59.6, 720.0, 3569.0, 3570.0, 3900.0, 90_000.0).map { Instructions.durationText(it) })
    }
}
