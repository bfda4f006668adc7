/*
 * Emulates an ELM327 adapter in memory: bytes written to the output stream are collected until a
 * carriage return, then answered, with the reply pushed into the input queue for the reader.
 * open() hands both ends out as a pipe, and close() marks that queue closed. Every reply is
 * computed from the time elapsed since construction, so values follow a repeating 80 s drive
 * cycle.
 */
package com.obtevan.myandroidauto.obd

import java.io.Closeable
import java.io.OutputStream
import java.util.Locale
import kotlin.math.exp
import kotlin.math.sin

/** A fake ELM327 that speaks the same wire protocol the real adapter does. It answers the start/AT
 * handshakes, then serves a set of PIDs from a simulated drive cycle (speed, throttle, pedal, rpm,
 * coolant plus the extras). */
class SimulatedAdapter : Closeable {

    private val input = QueueInputStream()
    private val start = System.currentTimeMillis()
    private var echo = true
    /**
     * Holds the partial command between writes and is cleared on each carriage return.
     */
    private val line = StringBuilder()

    private val output = object : OutputStream() {
        override fun write(b: Int) {
            val c = b.toChar()
            if (c == '\r') {
                val cmd = line.toString().trim().uppercase()
                line.setLength(0)
                if (cmd.isEmpty()) return
                // Delays the reply like real hardware (ATZ longest) and restores the interrupt
                // flag if woken early.
                try { Thread.sleep(if (cmd == "ATZ") 600 else 40) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                // Reply is the optional echo, the answer, then a blank line and the ">" prompt the
                // reader waits for.
                val body = (if (echo) cmd + "\r" else "") + respond(cmd) + "\r\r>"
                // Echo is turned off only after building the reply, so ATE0 itself is still
                // echoed.
                if (cmd == "ATE0") echo = false
                input.push(body.toByteArray(Charsets.US_ASCII))
            } else line.append(c)
        }
    }

    /** "Connect" by handing back the fake's two ends as a pipe. */
    fun open(): ObdPipe = ObdPipe(input, output, this)

    override fun close() { input.closed = true }

    /** The simulated live drive: 60 s of driving then 20 s idle, repeating. */
    private fun respond(cmd: String): String {
        val t = (System.currentTimeMillis() - start) / 1000.0
        val cycle = 80.0
        val phase = t % cycle
        val driving = phase < 60
        // Speed envelope: phase 4 gives 0.5 while ramping up, phase 30 gives 1, phase 57 gives 0.5
        // while ramping down.
        val ramp = if (!driving) 0.0 else minOf(1.0, phase / 8, (60 - phase) / 6)
        val speed = (50 + 30 * sin(t / 9)) * ramp
        val pedal = if (driving) (0.25 + 0.4 * speed / cycle + 0.1 * sin(t / 4)).coerceIn(0.1, 0.95) else 0.05
        // Idles at 800 rpm and reaches at most 800 + 2400 × 0.95 = 3080.
        val rpm = 800 + if (driving) 2400 * pedal else 0.0
        // Warms from 20 toward 90 with a 90 s time constant, giving about 64 at t = 90.
        val coolant = 20 + 70 * (1 - exp(-t / 90))

        return when (cmd) {
            "ATZ" -> "\r\rELM327 v1.5"; "ATRV" -> "%.1fV".format(Locale.US,
                (if (driving) 13.9 else 12.6) + 0.2 * sin(t / 3)); "ATDPN" -> "A6"
            else -> if (cmd.startsWith("AT")) "OK" else handleObd(cmd, t, speed, rpm, pedal, coolant)
        }
    }

    private fun handleObd(cmd: String, t: Double, speed: Double, rpm: Double, pedal: Double, coolant: Double): String =
        when (cmd) {
            "0100" -> "41009E3E8003"; "0120" -> "41208002A001"; "0140" -> "414044000011"
            "0160" -> "416000000001"; "0180" -> "418000000001"; "01A0" -> "41A004000000"
            "0121" -> "41210000"; "0131" -> "4131" + word(1234.0); "01A6" -> "41A6" + "%08X".format((482134 + 10 * (t / 36) * 0.5).toLong())
            "0104" -> "4104" + byte(255 * (0.15 + 0.7 * pedal)); "0105" -> "4105" + byte(coolant + 40)
            "0106" -> "4106" + byte(128 + 3 * sin(t)); "0107" -> "4107" + byte(130.0)
            "010B" -> "410B" + byte(25 + 70 * pedal); "010C" -> "410C" + word(rpm * 4)
            "010D" -> "410D" + byte(speed); "010E" -> "410E" + byte(152.0); "010F" -> "410F" + byte(75.0)
            "0111" -> "4111" + byte(255 * (0.1 + 0.7 * pedal)); "011F" -> "411F" + word(t)
            "012F" -> "412F" + byte(158.1); "0133" -> "4133" + byte(101.0); "0142" -> "4142" + word(14100.0)
            "0146" -> "4146" + byte(68.0); "015C" -> "415C" + byte(coolant + 5 + 40)
            else -> "NO DATA"
        }

    /**
     * Clamps to one hex byte, e.g. coolant 60 + 40 = 100 becomes "64".
     */
    private fun byte(v: Double) = "%02X".format(v.toInt().coerceIn(0, 255))
    /**
     * Clamps to two hex bytes, e.g. rpm 1000 × 4 = 4000 becomes "0FA0".
     */
    private fun word(v: Double) = "%04X".format(v.toInt().coerceIn(0, 65535))
}
