/*
 * Checks OBD PID decoding against worked byte values, null for replies one byte short, and which
 * source fuelLitresPerHour uses first.
 */
package com.obtevan.myandroidauto.obd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ObdParamsTest {
    /**
     * byId(...)!! fails the test on an unknown id, and decode returns null for a reply too short
     * for its formula.
     */
    private fun decode(id: String, vararg bytes: Int) = ObdParams.byId(id)!!.decode(bytes.toList())

    @Test fun pidsDecodeWithTheJ1979FormulasAndShortRepliesGiveNothing() {
        listOf(
            decode("0C", 0x1F, 0x40) to 2000.0, decode("0D", 60, 0xFF) to 60.0, decode("05", 90) to 50.0,
            decode("2F", 158) to 158 * 100 / 255.0, decode("42", 0x37, 0x14) to 14.1, decode("10", 0x04, 0xD2) to 12.34,
            decode("5E", 0x00, 0x82) to 6.5, decode("0B", 60) to 60.0, decode("0F", 75) to 35.0,
            decode("06", 131) to 300 / 128.0, decode("0E", 152) to 12.0, decode("A6", 0x00, 0x07, 0x5B, 0x56) to 48213.4,
        ).forEach { (got, want) -> assertEquals(want, got!!, 1e-9) }
        // Each reply here is one byte short of what its formula reads.
        listOf(decode("0C", 0x1F), decode("0D"), decode("42", 0x37), decode("5E", 1), decode("A6", 0, 7, 0x5B))
            .forEach { assertNull(it) }
    }

    @Test fun fuelFlowTakesTheFuelRateThenMafThenSpeedDensity() {
        val flow = ObdParams::fuelLitresPerHour
        // 5E, the fuel rate, wins even when MAF (10) is present.
        assertEquals(5.0, flow(mapOf("5E" to 5.0, "10" to 20.0), 1.0)!!, 1e-9)
        // With no fuel rate, MAF is used and manifold pressure (0B) is ignored.
        assertEquals(3600 * 10.0 / 10833.9, flow(mapOf("10" to 10.0, "0B" to 60.0), 1.0)!!, 1e-9)
        // 2000 rpm, 60 kPa, 35 °C on 1.0 L: 9.61 g/s of air.
        assertEquals(3.19, flow(mapOf("0C" to 2000.0, "0B" to 60.0), 1.0)!!, 0.01)
        // With no manifold pressure (0B) the speed-density fallback cannot run, and speed alone
        // gives nothing.
        assertNull(flow(mapOf("0C" to 2000.0, "0D" to 50.0), 1.0))
    }
}
