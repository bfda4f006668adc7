package com.obtevan.myandroidauto.obd

import com.obtevan.myandroidauto.AnalogDial

/**
 * One reading: a mode-01 PID with its SAE J1979 formula, or a figure worked out from the ids it
 * [needs]. [id] keys the readings and the saved tiles; [name] is what the tile shows.
 */
class ObdParam(
    val id: String,
    val pid: Int?,
    val name: String,
    val unit: String,
    val decimals: Int,
    val needs: List<String> = emptyList(),
    /** How many data bytes (A, B, …) the formula reads. */
    private val size: Int = 0,
    private val formula: ((List<Int>) -> Double)? = null,
) {
    /** The value from the data bytes after "41 xx"; null when fewer came than the formula reads. */
    fun decode(data: List<Int>): Double? = formula?.takeIf { data.size >= size }?.invoke(data)
}

/** Every reading the link knows, one instance each, so callers compare them with ===. */
object ObdParams {
    private fun pid(pid: Int, name: String, unit: String, decimals: Int, size: Int, f: (List<Int>) -> Double) =
        ObdParam("%02X".format(pid), pid, name, unit, decimals, size = size, formula = f)

    private fun derived(id: String, name: String, unit: String, decimals: Int, needs: List<String>) =
        ObdParam(id, null, name, unit, decimals, needs)

    // A is the first data byte; a word is 256A + B.
    private fun a(d: List<Int>) = d[0].toDouble()
    private fun word(d: List<Int>) = d[0] * 256.0 + d[1]

    val SPEED = pid(0x0D, "Speed", "km/h", 0, 1) { a(it) }
    val RPM = pid(0x0C, "RPM", "rpm", 0, 2) { word(it) / 4 }
    val COOLANT = pid(0x05, "Coolant", "°C", 0, 1) { a(it) - 40 }
    val FUEL_LEVEL = pid(0x2F, "Fuel level", "%", 0, 1) { a(it) * 100 / 255 }
    val FUEL_RATE = pid(0x5E, "Fuel rate", "L/h", 2, 2) { word(it) / 20 }
    val MAF = pid(0x10, "Air flow", "g/s", 2, 2) { word(it) / 100 }
    val MAP = pid(0x0B, "Manifold pressure", "kPa", 0, 1) { a(it) }
    val INTAKE_TEMP = pid(0x0F, "Intake air", "°C", 0, 1) { a(it) - 40 }
    /** The adapter's supply voltage, read with ATRV rather than a PID. */
    val BATTERY = ObdParam("BATT", null, "Battery", "V", 1)

    /** What economy works from: speed and the fuel rate, else MAF, else manifold pressure, rpm and intake air. */
    private val MILEAGE_NEEDS = listOf(SPEED.id, FUEL_RATE.id, MAF.id, MAP.id, RPM.id, INTAKE_TEMP.id)
    val MILEAGE = derived("KMPL", "Mileage", "km/L", 1, MILEAGE_NEEDS)
    val SMOOTH_MILEAGE = derived("KMPL5", "Mileage 5 s", "km/L", 1, MILEAGE_NEEDS)
    val AVG_MILEAGE = derived("AVGKMPL", "Trip mileage", "km/L", 1, MILEAGE_NEEDS)
    val FUEL_PER_100 = derived("L100", "Consumption", "L/100 km", 1, MILEAGE_NEEDS)
    val SPEED_DIAL = derived(AnalogDial.SPEED, "Speedometer", "km/h", 0, listOf(SPEED.id))
    val RPM_DIAL = derived(AnalogDial.RPM, "Tachometer", "rpm", 0, listOf(RPM.id))

    /** The other PIDs the simulator and most cars answer. */
    private val EXTRAS = listOf(
        pid(0x04, "Engine load", "%", 0, 1) { a(it) * 100 / 255 },
        pid(0x06, "Short fuel trim", "%", 1, 1) { (a(it) - 128) * 100 / 128 },
        pid(0x07, "Long fuel trim", "%", 1, 1) { (a(it) - 128) * 100 / 128 },
        pid(0x0E, "Timing advance", "°", 1, 1) { a(it) / 2 - 64 },
        pid(0x11, "Throttle", "%", 0, 1) { a(it) * 100 / 255 },
        pid(0x1F, "Run time", "s", 0, 2) { word(it) },
        pid(0x21, "Distance with MIL on", "km", 0, 2) { word(it) },
        pid(0x31, "Distance since codes cleared", "km", 0, 2) { word(it) },
        pid(0x33, "Barometric pressure", "kPa", 0, 1) { a(it) },
        pid(0x42, "Module voltage", "V", 2, 2) { word(it) / 1000 },
        pid(0x46, "Ambient air", "°C", 0, 1) { a(it) - 40 },
        pid(0x5C, "Oil temperature", "°C", 0, 1) { a(it) - 40 },
        pid(0xA6, "Odometer", "km", 1, 4) { (word(it) * 65536 + it[2] * 256 + it[3]) / 10 },
    )

    /** Every reading, in the order the tile picker lists them. */
    val ALL: List<ObdParam> = listOf(SPEED_DIAL, SPEED, RPM_DIAL, RPM, MILEAGE, SMOOTH_MILEAGE, AVG_MILEAGE,
        FUEL_PER_100, COOLANT, FUEL_LEVEL, BATTERY, FUEL_RATE, MAF, MAP, INTAKE_TEMP) + EXTRAS

    private val index = ALL.associateBy { it.id }

    fun byId(id: String): ObdParam? = index[id]

    /** The km/L readings, coloured against the mileage threshold. */
    val MILEAGE_IDS = setOf(MILEAGE.id, SMOOTH_MILEAGE.id, AVG_MILEAGE.id)

    /** The tiles shown until the driver picks others. */
    val DEFAULT_MONITOR = listOf(SPEED_DIAL.id, RPM_DIAL.id, MILEAGE.id, COOLANT.id, FUEL_LEVEL.id, BATTERY.id)

    /**
     * Litres of fuel per hour, worked out as ObdLink.economy does: the fuel rate when read, else
     * air from MAF, else the speed-density estimate (engine [litres], 85% volumetric efficiency,
     * intake air 35 °C when unread); air g/s × 3600 / 10833.9 (AFR 14.7 × 737 g/L). Null without a
     * flow figure.
     */
    fun fuelLitresPerHour(v: Map<String, Double>, litres: Double): Double? {
        v[FUEL_RATE.id]?.let { return it }
        val maf = v[MAF.id] ?: run {
            val map = v[MAP.id] ?: return null
            val rpm = v[RPM.id] ?: return null
            val iat = (v[INTAKE_TEMP.id] ?: 35.0) + 273.15
            (rpm / 2) / 60.0 * litres / 1000.0 * 0.85 * (map * 1000.0) / (287.05 * iat) * 1000.0
        }
        return 3600.0 * maf / 10833.9
    }
}
