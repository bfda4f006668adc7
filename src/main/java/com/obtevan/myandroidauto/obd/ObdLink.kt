/*
 * Keeps one OBD-II connection per ObdLink and publishes its latest values in volatile properties
 * that other threads read. start launches a background thread whose loop opens the chosen link
 * (simulator, extension, TCP, BLE or Classic Bluetooth), hands the streams to Elm for the ELM327
 * command exchange, and then polls parameters round after round. When the link drops, the loop
 * reconnects after a growing wait. Each round works out per-round, windowed and trip km/L and
 * banks distance for service reminders. feed and checkRemote let the head unit's readings stand in
 * for the local loop, halting it while they arrive and restarting it when they stop, and the
 * companion holds the SharedPreferences settings and the JSON exchanged with the display and the
 * other side.
 */
package com.obtevan.myandroidauto.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.obtevan.myandroidauto.AnalogDial
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to an ELM327 OBD adapter (Bluetooth, BLE, Wi-Fi, the simulator or an extension's link) on
 * its own thread and keeps the latest readings, or takes them from the head unit's adapter when it
 * sends them.
 */
class ObdLink(private val context: Context) {
    /** The most recent reading per parameter id, timestamped by elapsedRealtime. */
    @Volatile
    var readings: Map<String, Double> = emptyMap()
        /**
         * Every write assigns a new map instead of changing the old one, so a reader holding a
         * reference never sees it change under it.
         */
        private set
    /**
     * elapsedRealtime of the last readings write. json and remoteJson treat readings older than 6
     * s as stale.
     */
    @Volatile
    var readingsAt = 0L
        private set

    /** The km/L figure to show: the shown mileage tile's, else the windowed or the round's own. */
    @Volatile
    var mileage: Double? = null
        private set

    /** When [mileage] was set, in elapsedRealtime ms. */
    @Volatile
    var mileageAt = 0L
        private set

    /** The last RPM, from the fast RPM reads or from the head unit. */
    @Volatile
    var rpm: Double? = null
        private set
    /**
     * Moves only when an RPM value actually arrives, so the fast-RPM path compares it before and
     * after a read to detect a miss. remoteJson drops rpm older than 1.5 s.
     */
    @Volatile
    var rpmAt = 0L
        private set

    /** When set, the loop reads only RPM, as fast as the adapter answers. */
    @Volatile
    var fastRpm = false

    /** Fuel level and coolant, read every 20 s or taken from the head unit. */
    val health: MutableMap<String, Double> = ConcurrentHashMap()
    /**
     * Set on every 20 s health pass even when neither value could be read. remoteJson sends health
     * for two minutes after it.
     */
    @Volatile
    var healthReadAt = 0L
        private set
    /**
     * Loop-only timer for the 20 s health cadence. Unlike healthReadAt, feed does not touch it.
     */
    private var healthAt = 0L

    /**
     * The setter logs only real changes, so the loop can assign the same text on every probe
     * without flooding the log.
     */
    @Volatile
    var status: String = ""
        private set(value) {
            if (field != value) note("state: ${value.ifEmpty { "off" }}")
            field = value
        }

    /**
     * Every log line goes to the extension when one is set. runCatching keeps a failing logger
     * from breaking the loop or the caller.
     */
    private fun note(message: String) {
        runCatching { extras?.log(context, message) }
    }

    /**
     * The head unit has its own adapter and is sending us its readings instead — while they are
     * arriving this link stays off and says so.
     */
    fun feed(values: Map<String, Double>, kmpl: Double?, engineRpm: Double?, unitHealth: Map<String, Double>) {
        val now = SystemClock.elapsedRealtime()
        val prev = remoteAt
        val speed = values[ObdParams.SPEED.id]
        // Distance from the head unit's speed is elapsed ms × km/h / 3,600,000. For example, 1000
        // ms at 72 km/h adds 0.02 km. The first feed, or a gap of REMOTE_MS or more, adds nothing.
        if (speed != null && prev > 0 && now - prev < REMOTE_MS) {
            pendingKm += (now - prev) * speed / 3_600_000.0
            // Banked in steps of at least 0.2 km to limit preference writes. The remainder stays
            // in pendingKm, which the local loop also uses for its own banking.
            if (pendingKm >= 0.2) {
                addServiceKm(context, pendingKm)
                pendingKm = 0.0
            }
        }
        // Only a running loop is set aside. pausedForRemote remembers it so checkRemote can bring
        // it back.
        if (running) {
            note("head unit's adapter is reading: this adapter set aside")
            halt()
            pausedForRemote = true
        }
        remoteAt = now
        // An empty map keeps the previous readings instead of blanking them. Null kmpl, null rpm
        // and empty health below are handled the same way.
        if (values.isNotEmpty()) {
            readings = HashMap(values)
            readingsAt = now
        }
        kmpl?.let {
            mileage = it
            mileageAt = now
        }
        engineRpm?.let {
            rpm = it
            rpmAt = now
        }
        if (unitHealth.isNotEmpty()) {
            // putAll merges, so a key the head unit stops sending keeps its old value.
            health.putAll(unitHealth)
            healthReadAt = now
        }
        // Plain "connected", which every screen shows as linked; json's label then reads "Head unit".
        status = "connected"
    }

    /** When the head unit's readings stop coming, clears them and starts this link again if it was set aside. */
    fun checkRemote() {
        // A non-zero remoteAt that is no longer within REMOTE_MS means the feed has stopped.
        // Resetting it to 0 makes this block run once per outage. rpm and health are left alone,
        // and their own age checks retire them.
        if (remoteAt != 0L && !remote) {
            remoteAt = 0L
            mileage = null
            readings = emptyMap()
            status = ""
            if (pausedForRemote) {
                pausedForRemote = false
                note("head unit's adapter stopped: this adapter again")
                start()
            }
        }
    }

    /** Readings delivered recently — the phone is borrowing the head unit's adapter. */
    val remote get() = remoteAt > 0 && SystemClock.elapsedRealtime() - remoteAt < REMOTE_MS

    /** When the head unit's readings last came in, in elapsedRealtime ms; 0 for none. */
    @Volatile
    var remoteAt = 0L
        private set

    /**
     * halt clears this from another thread. The loop rechecks it between steps, and the close plus
     * interrupt in halt unblock any read or sleep in progress.
     */
    @Volatile private var running = false

    /**
     * Counts starts. A loop whose number is no longer current was stopped, even when a restart has
     * set running again before it noticed.
     */
    @Volatile private var generation = 0

    private fun live(gen: Int) = running && gen == generation

    /**
     * Set when start or feed defers to the head unit. Cleared by stop so a link the user stopped
     * is not revived.
     */
    @Volatile private var pausedForRemote = false

    /** Fractional kilometres not yet banked for service reminders. */
    private var pendingKm = 0.0
    /**
     * Written by start and cleared by halt. halt only interrupts it.
     */
    private var thread: Thread? = null
    /**
     * Whatever open last created. halt closes it, and so does loop between retries, which unblocks
     * reads and releases the link.
     */
    private var socket: Closeable? = null
    /**
     * True while the local loop runs or the head unit's readings are live, so the link counts as
     * on in either case.
     */
    fun isRunning() = running || remote

    fun start() {
        // Does nothing when already running. running is set before the thread starts, so the
        // loop's while condition holds on entry.
        if (running) return
        // The head unit has its own adapter and is sending its readings instead.
        if (remote) {
            // The loop is not started now. checkRemote starts it once the head unit's readings
            // stop.
            pausedForRemote = true
            return
        }
        val target = target(context)
        // With no saved target, or the simulator while the extension is on, the link stays off
        // with a blank status.
        if (target.isEmpty()) {
            status = ""
            return
        }
        running = true
        val gen = ++generation
        thread = Thread({ loop(target, gen) }, "obd").also { it.start() }
    }

    fun stop() {
        // Cleared first so that checkRemote will not restart a link the user has stopped.
        pausedForRemote = false
        halt()
        mileage = null
        readings = emptyMap()
        status = ""
    }

    /** Stops the loop and closes the link; unlike [stop] it keeps the readings. */
    private fun halt() {
        // Clearing running before closing the socket makes the loop treat the resulting exception
        // as a stop rather than a drop.
        running = false
        runCatching { socket?.close() }
        thread?.interrupt()
        thread = null
    }

    /** Stops and starts again with the current target. */
    fun restart() {
        // Goes through stop, so the readings and mileage are cleared before the new target
        // connects.
        stop()
        start()
    }

    /**
     * Each pass opens the link and runs poll until it throws or running goes false. It then waits
     * and tries again. delay resets to 2 s after every successful open.
     */
    private fun loop(target: String, gen: Int) {
        // poll reads this to recognise the USB bridge by its prefix.
        linkTarget = target
        var delay = 2000L
        while (live(gen)) {
            val t0 = SystemClock.elapsedRealtime()
            rounds = 0
            try {
                note("connecting to $target (${label(context)})")
                status = "connecting…"
                val streams = open(target)
                val tOpen = SystemClock.elapsedRealtime() - t0
                note("link open after $tOpen ms")
                status = "connected"
                extras?.log(context, "Connected")
                delay = 2000L
                // poll returns only when running goes false. A dropped link or an unanswered
                // command reaches the catch below as an exception.
                poll(Elm(streams.first, streams.second) { note(it) }, gen)
                note("reading stopped after ${(SystemClock.elapsedRealtime() - t0) / 1000} s, $rounds rounds")
            } catch (e: InterruptedException) {
                note("stopped")
                return
            } catch (e: Exception) {
                Log.w(TAG, "OBD link: ${e.message}")
                // After halt closes the socket, the read throws an ordinary IOException. A false
                // running (or a newer start) tells that apart from a real drop.
                if (!live(gen)) return
                note("DROPPED after ${(SystemClock.elapsedRealtime() - t0) / 1000} s, $rounds rounds: $e")
                status = "not connected (${e.message ?: e.javaClass.simpleName}), retrying"
                extras?.log(context, "Not connected: ${e.message ?: e.javaClass.simpleName}")
            }
            if (!live(gen)) return
            // No mileage to report while the link is down.
            mileage = null
            // Closing here releases a half-open link before the pause, so the next open starts
            // fresh.
            runCatching { socket?.close() }
            note("trying again in ${delay / 1000} s")
            try {
                Thread.sleep(delay)
            } catch (e: InterruptedException) {
                return
            }
            // Back off before retrying, doubling up to 30 s; a USB link is capped at 4 s.
            val cap = if (target.startsWith("usb:")) 4000L else 30_000L
            // For example, repeated failures wait 2, 4, 8, 16, 30 and then 30 s again. A usb:
            // target stops growing at 4 s.
            delay = (delay * 2).coerceAtMost(cap)
        }
    }

    /** Polling rounds since the link came up. */
    private var rounds = 0

    /** The target the loop is running for. */
    private var linkTarget = ""

    /**
     * Tries link kinds in a fixed order: simulator, then whatever the extension claims, then tcp:,
     * then Bluetooth. Each branch stores its Closeable in socket before returning, so halt can
     * close whichever kind is open.
     */
    @SuppressLint("MissingPermission")
    private fun open(target: String): Pair<InputStream, OutputStream> {
        if (target == SIMULATOR) {
            val sim = SimulatedAdapter()
            socket = sim
            val s = sim.open()
            return s.input to s.output
        }
        // Anything the extension can open itself takes its turn next.
        extras?.open(context, target) { status = "connecting… ($it)" }?.let {
            // A non-null result from the extension ends the search. Its first item is what halt
            // will close.
            socket = it.first
            return it.second
        }
        if (target.startsWith("tcp:")) {
            // The address splits at its last colon. A missing or non-numeric port falls back to
            // 35000. For example, "tcp:myhost" yields host "myhost" on port 35000, because
            // substringAfterLast returns the whole string when there is no colon.
            val addr = target.removePrefix("tcp:")
            val host = addr.substringBeforeLast(':')
            val port = addr.substringAfterLast(':').toIntOrNull() ?: 35000
            val s = Socket()
            // Stored before the connect, so a halt can close it while it blocks.
            socket = s
            // Five-second connect timeout. Nagle is turned off so each short command goes out at
            // once.
            s.connect(InetSocketAddress(host, port), 5000)
            s.tcpNoDelay = true
            return s.getInputStream() to s.getOutputStream()
        }
        // Everything after this point treats the target as a prefix, a colon and a Bluetooth
        // address. substringAfter takes what follows the first colon.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: throw IOException("no Bluetooth on this phone")
        if (!adapter.isEnabled) throw IOException("Bluetooth is off")
        val ble = target.startsWith("ble:")
        val device = adapter.getRemoteDevice(target.substringAfter(':'))
        // An ongoing discovery scan slows Bluetooth connections, so it is cancelled before
        // connecting.
        adapter.cancelDiscovery()
        if (ble) return openBle(device)
        // When the extension is on, it opens the Classic link.
        val vendor = extras
        // With the extension on, its Classic socket is used and the SPP and channel-1 attempts
        // below are skipped. On failure, only a dual-mode device falls back to BLE.
        if (vendor != null && vendor.on) {
            try {
                val s = vendor.bluetooth(context, device) { status = "connecting… ($it)" }
                    ?: throw IOException("${device.address}: declined by the extension")
                socket = s
                return s.getInputStream() to s.getOutputStream()
            } catch (e: IOException) {
                if (device.type != BluetoothDevice.DEVICE_TYPE_DUAL) throw e
                // Dual-mode devices get a second try over BLE.
                return openBle(device)
            }
        }
        val s = try {
            // SPP first, then RFCOMM channel 1 through the hidden createRfcommSocket. Each is
            // stored before its connect, so a halt can close it while it blocks.
            device.createRfcommSocketToServiceRecord(SPP_UUID).apply { socket = this; connect() }
        } catch (e: IOException) {
            // A failed attempt's socket is closed before the next one replaces it.
            runCatching { socket?.close() }
            try {
                val m = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                (m.invoke(device, 1) as BluetoothSocket).apply { socket = this; connect() }
            } catch (e2: Exception) {
                runCatching { socket?.close() }
                // BLE is tried only after both Classic attempts fail, and only for a dual-mode
                // device. A Classic-only device gets an error the driver can read.
                if (device.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    // Dual-mode devices get a second try over BLE.
                    return openBle(device)
                }
                throw IOException("could not reach ${device.name ?: device.address} (in use by another app, or out of range)")
            }
        }
        socket = s
        return s.getInputStream() to s.getOutputStream()
    }

    /**
     * The BleLink is stored as socket before its open runs, so a halt during that open can still
     * close it.
     */
    private fun openBle(device: BluetoothDevice): Pair<InputStream, OutputStream> {
        val s = BleLink(context, device)
        socket = s
        val streams = s.open()
        return streams.input to streams.output
    }

    /**
     * Runs init once, then repeats rounds while running. Each round is one of three things:
     * probing until the car answers, an RPM-only read when fastRpm is set, or a full read of every
     * needed parameter. A full read is followed by the derived figures, publication of readings
     * and mileage, health reads and service distance. Any IOException from Elm leaves through
     * loop's catch.
     */
    private fun poll(elm: Elm, gen: Int) {
        elm.init()
        val litres = engineLitres(context)
        var lastProbe = 0L
        var lastRound = 0L
        // The bridge is recognised by this prefix only. Other USB targets never get #STATUS?
        // queries.
        val isBridge = linkTarget.startsWith("usb:303A")
        // Starting from now means the first counters query comes a minute into the link.
        var nextBridge = SystemClock.elapsedRealtime()
        val values = HashMap<String, Double>()
        // What the car said it has, for the log.
        note("car answers PIDs: ${elm.supported.sorted().joinToString(" ") { pid -> "%02X".format(pid) }}, protocol ${elm.protocol}")

        while (live(gen)) {
            // carReady stays false until a probe gets an answer. Each probe can block for its 15 s
            // timeout, so the 4 s spacing is a minimum.
            if (!elm.carReady) {
                // Ask again every 4 s until the car answers.
                val now = SystemClock.elapsedRealtime()
                if (now - lastProbe > 4000) {
                    lastProbe = now
                    status = if (elm.probe()) "connected" else "connected, waiting for the car (ignition on?)"
                }
                Thread.sleep(500)
                continue
            }
            if (fastRpm) {
                // RPM alone, as fast as the adapter answers; a missed read waits 200 ms.
                val before = rpmAt
                readRpm(elm, values)
                // An unchanged rpmAt means readRpm got nothing. The pause keeps a silent car from
                // being polled in a tight loop.
                if (rpmAt == before) Thread.sleep(200)
                continue
            }
            // Re-read every round, so a change to the tiles takes effect on the next round without
            // a restart.
            val monitor = monitorIds(context).mapNotNull { ObdParams.byId(it) }
            // Fuel economy is never read by itself — it needs speed and a flow figure, so what a
            // parameter needs in order to be worked out joins the reading.
            val ids = LinkedHashSet<String>()
            // What the mileage figure needs is always read.
            ids.addAll(ObdParams.MILEAGE.needs)
            // A parameter with needs is derived, so its inputs are read instead of itself.
            // LinkedHashSet keeps first-seen order and drops repeats, so speed needed by both
            // mileage and a speed tile is read once.
            monitor.forEach { param ->
                if (param.needs.isEmpty()) ids.add(param.id) else ids.addAll(param.needs)
            }
            val order = ids.toList()
            for (id in order) {
                // Checked per parameter, so switching to fast RPM does not wait for the rest of
                // the round.
                if (fastRpm) break
                val param = ObdParams.byId(id) ?: continue
                // Each branch yields a value or null. A null removes the id from values, so a
                // failed read never leaves the previous round's figure behind.
                when {
                    param === ObdParams.BATTERY -> elm.voltage()
                    // Parameters without a PID are not read here.
                    param.pid == null -> null
                    // Skip what the car said it does not have; an empty set means unknown.
                    elm.supported.isNotEmpty() && param.pid !in elm.supported -> null
                    else -> elm.readBytes(param.pid)?.let { param.decode(it) }
                }?.let { values[id] = it } ?: values.remove(id)
            }
            val t = SystemClock.elapsedRealtime()
            // Counted before the log line so the note shows this round's number.
            rounds++
            // The USB bridge reports its counters once a minute.
            if (isBridge && t - nextBridge >= 60_000) {
                // Resetting to the current time keeps queries a minute apart even if a round runs
                // long.
                nextBridge = t
                elm.bridgeCounters()
            }
            note("round $rounds, ${if (lastRound > 0) t - lastRound else 0} ms: ${order.joinToString(" ") { "$it=${values[it]}" }}")
            lastRound = t
            // This round's km/L, from this round's values alone.
            val roundKmpl = economy(values, litres)
            // Hours since the last round; 1.0 before the first.
            val hours = if (lastTickAt > 0) (t - lastTickAt) / 3_600_000.0 else 1.0
            // Trip totals; a gap of 36 s or more between rounds is not counted.
            val speedNow = values[ObdParams.SPEED.id]
            val flow = ObdParams.fuelLitresPerHour(values, litres)
            // The 1.0 hours used before the first round also fails the 0.01 test, so the first
            // round adds nothing. For example, a 500 ms gap at 60 km/h adds 60 × 0.5 / 3600 ≈
            // 0.0083 km.
            if (speedNow != null && flow != null && hours < 0.01) {
                tripKm += speedNow * hours
                tripLitres += flow * hours
            }
            // The short-window mileage: kilometres run and fuel burnt over about the last five
            // seconds of our own readings; a long gap empties it.
            if (hours < 0.01 && speedNow != null && flow != null) {
                // Each entry holds the round's time, the km it ran and the litres it burnt.
                window.addLast(doubleArrayOf(t.toDouble(), speedNow * hours, flow * hours))
            } else if (hours >= 0.01) {
                // A short gap with speed or flow missing keeps the window as it is. Only a gap of
                // 36 s or more empties it.
                window.clear()
            }
            // At least three samples stay however old, so a slow adapter still has something to
            // average. Older samples beyond 5 s are dropped from the front.
            while (window.size > 3 && t - window.first()[0] > 5000.0) window.removeFirst()
            // Worked out at most once a second; null with fewer than two samples or under 2 km/h.
            if (t - lastWindowShown >= 1000) {
                lastWindowShown = t
                val km = window.sumOf { it[1] }
                val fuelLitres = window.sumOf { it[2] }
                // The span is the window's age in hours. The 1e-9 keeps the division finite when
                // the only sample was taken this round.
                val span = if (window.isEmpty()) 0.0 else (t - window.first()[0]) / 3_600_000.0 + 1e-9
                // km / span is the window's average speed. For example, 0.05 km over 5 s is 36
                // km/h, which passes the check, and 0.05 km on 0.004 L shows 12.5 km/L. Distance
                // with no fuel reports the 99.9 ceiling.
                windowKmpl = if (window.size < 2 || km / span < 2.0) null
                    else if (fuelLitres <= 0.0) 99.9 else (km / fuelLitres).coerceAtMost(99.9)
            }
            lastTickAt = t
            // The low-frequency health readings, when their turn comes.
            if (t - healthAt > 20_000) {
                // Set before the reads, so a slow or failing read does not make the next round try
                // again.
                healthAt = t
                listOf(ObdParams.FUEL_LEVEL, ObdParams.COOLANT).forEach { p ->
                    when {
                        // A value read this round is reused. Otherwise the PID is read now, if the
                        // car lists it or its list is unknown. A failed read keeps the older
                        // health value.
                        values.containsKey(p.id) -> health[p.id] = values[p.id]!!
                        p.pid != null && (elm.supported.isEmpty() || p.pid in elm.supported) -> {
                            elm.readBytes(p.pid)?.let { p.decode(it) }?.let { health[p.id] = it }
                        }
                    }
                }
                healthReadAt = t
            }
            // Service reminders on our own readings.
            if (speedNow != null && hours < 0.01) {
                // Same 0.2 km banking as feed, with the remainder shared through pendingKm.
                pendingKm += speedNow * hours
                if (pendingKm >= 0.2) {
                    addServiceKm(context, pendingKm)
                    pendingKm = 0.0
                }
            }
            // The readings with the derived figures added.
            val merged = HashMap(values)
            // Derived figures go only into the published copy. values keeps raw readings, so the
            // next round's removals work on raw ids.
            roundKmpl?.let { merged[ObdParams.MILEAGE.id] = it }
            // The windowed mileage is always carried too, so it is there if it is wanted in a tile.
            windowKmpl?.let { merged[ObdParams.SMOOTH_MILEAGE.id] = it }
            // Speed and rpm are mirrored for the dials even when no tile asks for them.
            speedNow?.let { merged[ObdParams.SPEED_DIAL.id] = it }
            // RPM_DIAL mirrors only an RPM read this round, because values drops RPM when its read
            // fails.
            values[ObdParams.RPM.id]?.let { merged[ObdParams.RPM_DIAL.id] = it }
            // Litres per 100 km, only from 2 km/h up.
            if (speedNow != null && flow != null && speedNow >= 2.0) {
                // For example, 6 L/h at 60 km/h gives 100 × 6 / 60 = 10 L/100 km, capped at 99.9.
                merged[ObdParams.FUEL_PER_100.id] = (100.0 * flow / speedNow).coerceAtMost(99.9)
            }
            // Trip economy = trip distance / trip fuel; needs a little of each to mean anything.
            if (tripLitres >= 0.01 && tripKm >= 0.1) {
                // For example, 12 km on 0.8 L gives 15 km/L.
                merged[ObdParams.AVG_MILEAGE.id] = (tripKm / tripLitres).coerceAtMost(99.9)
            }
            // Published as a new map once per round, after every derived figure is in place.
            readings = merged
            readingsAt = t
            // Whichever km/L tile is shown, else the windowed figure when steady mileage is on,
            // else this round's own.
            val shown = monitor.firstOrNull { it.id in ObdParams.MILEAGE_IDS }?.id
            // A shown tile whose figure is not in merged yet gives null. For example, an average
            // tile shows nothing before 0.1 km and 0.01 L are reached.
            mileage = if (shown != null) merged[shown] else if (steadyMileage(context)) windowKmpl else roundKmpl
            mileageAt = t
        }
    }

    /**
     * Uses the same support check as the full round. Only a decoded value updates rpm and rpmAt.
     */
    private fun readRpm(elm: Elm, values: HashMap<String, Double>) {
        val pid = ObdParams.RPM.pid ?: return
        if (elm.supported.isNotEmpty() && pid !in elm.supported) return
        val v = elm.readBytes(pid)?.let { ObdParams.RPM.decode(it) } ?: return
        values[ObdParams.RPM.id] = v
        rpm = v
        rpmAt = SystemClock.elapsedRealtime()
    }

    /**
     * Kilometres per litre from speed and the fuel rate (5E), else MAF (10), else an estimate of
     * the air from manifold pressure, rpm and intake temperature.
     */
    private fun economy(v: Map<String, Double>, litres: Double): Double? {
        // No speed, or under 2 km/h, gives null, so standing still never shows a figure.
        val kmh = v[ObdParams.SPEED.id] ?: return null
        if (kmh < 2) return null
        // The fuel rate PID is used directly when present. Otherwise air mass comes from MAF, or
        // from the estimate below.
        val fuelLph = v[ObdParams.FUEL_RATE.id] ?: run {
            // Litres of fuel per hour from the air in g/s.
            val maf = v[ObdParams.MAF.id] ?: run {
                // No MAF: estimate air from manifold pressure, rpm and intake temp.
                val map = v[ObdParams.MAP.id] ?: return null
                // Manifold pressure and rpm are both required for the estimate. Either missing
                // gives null.
                val rpm = v[ObdParams.RPM.id] ?: return null
                // Intake temperature defaults to 35 °C when it was not read, and is converted to
                // kelvin.
                val iat = (v[ObdParams.INTAKE_TEMP.id] ?: 35.0) + 273.15
                val volumeEff = 0.85
                // Speed-density estimate: intake strokes per second (rpm / 2 / 60) × displacement
                // in m³ × 85% efficiency gives the air volume. That volume × pressure in Pa /
                // (air's gas constant × kelvin) gives kg/s, then × 1000 gives g/s. For example,
                // 2000 rpm, 1.0 L, 50 kPa and 35 °C give about 8.0 g/s.
                (rpm / 2) / 60.0 * litres / 1000.0 * volumeEff * (map * 1000.0) /
                    (287.05 * iat) * 1000.0
            }
            // Converts grams of air per second to litres of fuel per hour: × 3600, then divided by
            // the fixed factor. For example, 8.0 g/s gives about 2.66 L/h.
            3600.0 * maf / 10833.9
        }
        // A zero or negative flow while moving reports the 99.9 ceiling.
        if (fuelLph <= 0) return 99.9
        // For example, 60 km/h on 2.66 L/h gives about 22.6 km/L.
        return (kmh / fuelLph).coerceAtMost(99.9)
    }

    /** The ELM327 conversation: reset, quiet down, find the car, read what it can answer. */
    class Elm(
        private val input: InputStream,
        private val output: OutputStream,
        private val note: (String) -> Unit,
    ) {
        /**
         * Reused for every read. pending collects the text until a '>' prompt completes a reply.
         */
        private val buf = ByteArray(1024)
        private val pending = StringBuilder()

        /** PIDs the car said it has (mode 01); empty until known. */
        var supported = setOf<Int>()
        /** The protocol number the adapter reports (ATDPN). */
        var protocol = ""
        /**
         * Becomes true on the first answered probe and stays true. poll only probes again while it
         * is false.
         */
        var carReady = false
        /**
         * True until init finishes. While it is set, sendOnce logs every exchange with its timing.
         */
        private var setUp = true

        /**
         * Must run before any reads. ATZ resets with a 4 s allowance, then echo, linefeeds, spaces
         * and headers are turned off, which is what lets bytes find "41xx" in compact lines. A
         * probe that fails here is not an error, because poll keeps probing.
         */
        fun init() {
            send("ATZ", 4000); send("ATE0"); send("ATL0"); send("ATS0")
            send("ATH0")
            // Automatic protocol search.
            send("ATSP0")
            // Adaptive timing.
            send("ATAT1")
            probe()
            setUp = false
        }

        /** Asks which PIDs the car has. Sets [carReady], [supported] and [protocol]; false when the
         *  car does not answer. */
        fun probe(): Boolean {
            // A sleeping car costs the timeout.
            val first = bytes(send("0100", 15_000), 0x00) ?: return false
            val set = mutableSetOf<Int>()
            var offset = 0
            var map: List<Int>? = first
            // Each answer is a 4-byte bitmap whose highest bit stands for PID offset+1. For
            // example, a first byte of 0xBE adds PIDs 01, 03, 04, 05, 06 and 07. An answer shorter
            // than four bytes ends the loop.
            while (map != null && map.size >= 4) {
                for (i in 0 until 32) if ((map[i / 8] shr (7 - i % 8)) and 1 == 1) set.add(offset + i + 1)
                // Bit offset+32 says whether the next block exists. The loop asks at most six
                // blocks, 0100 through 01A0.
                if (offset + 32 > 0xA0 || offset + 32 !in set) break
                offset += 32
                // Later blocks get 3 s each. A null answer ends the loop with what has been
                // gathered so far.
                map = bytes(send("01%02X".format(offset), 3000), offset)
            }
            supported = set
            protocol = send("ATDPN", 2000).trim()
            // Set even when supported ends up empty. Callers then treat the empty set as unknown
            // and try every PID.
            carReady = true
            return true
        }

        /** The raw data bytes for [pid] (mode 01), or null when the car didn't answer it. */
        fun readBytes(pid: Int): List<Int>? {
            val cmd = "01%02X".format(pid)
            val response = send(cmd, 3000)
            val data = bytes(response, pid)
            // A parsed answer on the first try is returned without any note.
            if (data != null) return data
            // An unsupported or no-data PID is an answer in itself — don't waste a second
            // asking twice. Everything else is asked once more.
            if ("NO DATA" in response || "UNABLE" in response || "?" in response) {
                note("$cmd answered: ${response.replace("\n", " ").take(60)}")
                return null
            }
            note("$cmd answered: ${response.replace("\n", " ").take(60)}, asking again")
            // One second request only. A second failure returns null after noting the reply.
            val again = send(cmd, 3000)
            val retry = bytes(again, pid)
            if (retry == null) note("$cmd answered: ${again.replace("\n", " ").take(60)}")
            return retry
        }

        /** Asks the USB bridge's firmware for its counters and notes the reply. */
        fun bridgeCounters() {
            try {
                // Leftover text is dropped first. This exchange waits up to 500 ms for a
                // "#STATUS:" line ending in a newline rather than for '>'. Because sendOnce
                // filters lines starting with '#', such output is never taken as an answer.
                pending.clear()
                output.write("#STATUS?\r".toByteArray(Charsets.US_ASCII))
                output.flush()
                val deadline = SystemClock.elapsedRealtime() + 500
                while (SystemClock.elapsedRealtime() < deadline &&
                    !(pending.contains("#STATUS:") && pending.indexOf("\n", pending.indexOf("#STATUS:")) > 0)) {
                    if (input.available() <= 0) {
                        Thread.sleep(10)
                        continue
                    }
                    // A closed stream ends the wait early. Whatever arrived is still searched.
                    val n = input.read(buf)
                    if (n < 0) break
                    pending.append(String(buf, 0, n, Charsets.US_ASCII))
                }
                val idx = pending.indexOf("#STATUS:")
                if (idx >= 0) {
                    // Only the first line of the status text is noted.
                    val line = pending.substring(idx).lineSequence().first().trim()
                    note("Bridge counters: $line")
                }
                pending.clear()
            } catch (e: IOException) {
                note("Bridge counters: $e")
            }
        }

        /** Dash battery via ATRV ("12.6V"). */
        fun voltage(): Double? {
            // Takes the first number followed by V. For example, "12.6V" gives 12.6, and a reply
            // without one gives null.
            val voltsPattern = Regex("(\\d+(?:\\.\\d+)?)\\s*V")
            return voltsPattern.find(send("ATRV"))?.groupValues?.get(1)?.toDoubleOrNull()
        }

        /** Finds "41 xx <bytes>" in the response and returns the data bytes. */
        private fun bytes(response: String, pid: Int): List<Int>? {
            // For example, "41 0D 3C" asked for 0x0D cleans to "410D3C" and returns [60]. A line
            // with an empty, odd-length or non-hex remainder is skipped, and the next line is
            // tried.
            val wanted = "41%02X".format(pid)
            for (line in response.lines()) {
                val clean = line.replace(" ", "").uppercase()
                val at = clean.indexOf(wanted)
                if (at < 0) continue
                val hex = clean.substring(at + wanted.length)
                if (hex.isEmpty() || hex.length % 2 != 0 || hex.any { it !in "0123456789ABCDEF" }) continue
                return hex.chunked(2).map { it.toInt(16) }
            }
            return null
        }

        /** Running average of first-try reply times, for sizing the first wait. */
        private var typicalMs = 300.0

        /** Sends a command and returns its reply up to the '>' prompt, trying again when none
         *  comes in time. */
        fun send(command: String, timeoutMs: Long = 2000): String {
            // First wait: four times the typical reply time, 0.5–1.5 s, never over the timeout.
            val firstWait = (typicalMs * 4).toLong().coerceIn(500, 1500).coerceAtMost(timeoutMs)
            // Short commands are retried with growing waits; long ones get their full wait, then
            // one more 3 s try.
            val tries = if (timeoutMs <= 3000) longArrayOf(firstWait, 2 * firstWait, timeoutMs)
                else longArrayOf(timeoutMs, 3000)
            // For example, with typicalMs 300 a 2000 ms command waits 1200, 2400, then 2000 ms.
            // With typicalMs 100 it waits 500, 1000, then 2000 ms. A 15 s command waits 15000,
            // then 3000 ms.
            for (i in tries.indices) {
                val windowMs = tries[i]
                val t0 = SystemClock.elapsedRealtime()
                val result = sendOnce(command, windowMs)
                val took = SystemClock.elapsedRealtime() - t0
                // No reply within this try's window moves on to the next window.
                if (result == null) {
                    note("no reply to $command in $windowMs ms (try ${i + 1}); had: ${pending.toString().take(60).replace("\r", " ")}")
                    continue
                }
                // STOPPED means the adapter dropped the command because input arrived while it
                // worked. This retries unless it is the last try, where the reply is returned as
                // it is.
                if ("STOPPED" in result && i < tries.size - 1) {
                    note("$command was cut off by a late answer (try ${i + 1})")
                    continue
                }
                when {
                    i > 0 -> note("$command answered on try ${i + 1} after $took ms")
                    // Only first-try answers to short commands feed the average, at 0.9 old plus
                    // 0.1 new. For example, 300 ms and a 200 ms reply give 290 ms.
                    timeoutMs <= 3000 -> typicalMs = typicalMs * 0.9 + took * 0.1
                }
                return result
            }
            // Running out of tries throws, which ends poll and makes loop reconnect.
            throw IOException("no reply to $command")
        }

        private fun sendOnce(command: String, timeoutMs: Long): String? {
            // Leftovers from an earlier command are dropped before this one is written.
            pending.clear()
            val t0 = SystemClock.elapsedRealtime()
            output.write((command + "\r").toByteArray(Charsets.US_ASCII))
            output.flush()
            // Read until the '>' prompt or the deadline.
            val deadline = t0 + timeoutMs
            while (pending.indexOf(">") < 0) {
                // null tells send to try again with its next window.
                if (SystemClock.elapsedRealtime() > deadline) return null
                if (input.available() <= 0) {
                    Thread.sleep(10)
                    continue
                }
                val n = input.read(buf)
                // End of stream means the link itself is gone, so this throws instead of returning
                // null.
                if (n < 0) throw IOException("adapter link closed")
                pending.append(String(buf, 0, n, Charsets.US_ASCII))
            }
            val end = pending.indexOf(">")
            // NUL bytes are stripped before the reply is used.
            val result = pending.substring(0, end).replace("\u0000", "")
            // Drop the reply and its prompt from the buffer.
            pending.delete(0, end + 1)
            if (setUp) note("$command -> ${result.trim().replace("\r", " ").replace("\n", " ").take(80)} (${SystemClock.elapsedRealtime() - t0} ms)")
            // The echoed command, SEARCHING... and any '#' lines are removed. The remaining
            // trimmed lines are joined with newlines for bytes and the text checks.
            return result.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && it != command && it != "SEARCHING..." && !it.startsWith("#") }
                .joinToString("\n")
        }
    }

    companion object {
        private const val TAG = "ObdLink"
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** Optional extension hooks for logging and extra link types; null when not set. */
        @Volatile
        var extras: ObdExtras? = null

        /** Target that reads from [SimulatedAdapter] instead of a real adapter. */
        const val SIMULATOR = "sim"

        /** How long the head unit's readings count as live, in ms. */
        const val REMOTE_MS = 5000L

        /**
         * Every setting, the target and the service distance live in this one private file.
         */
        private fun prefs(context: Context) = context.getSharedPreferences("obd", Context.MODE_PRIVATE)

        /**
         * The readings, mileage, rpm and health this link holds, as JSON for the other side to
         * feed in. Anything stale is left out.
         */
        fun remoteJson(o: ObdLink): JSONObject {
            // Freshness windows: readings 6 s, mileage 5 s, rpm 1.5 s, health 2 min. A stale item
            // is left out, so the receiver's feed keeps its own older value.
            val now = SystemClock.elapsedRealtime()
            val out = JSONObject()
            if (now - o.readingsAt < 6000) out.put("readings", JSONObject(o.readings))
            // Mileage up to 5 s old.
            o.mileage?.takeIf { now - o.mileageAt < 5000 }?.let { out.put("mileage", it) }
            // RPM up to 1.5 s old.
            o.rpm?.takeIf { now - o.rpmAt < 1500 }?.let { out.put("rpm", it) }
            // Copied into a HashMap first, so the JSON is built from a snapshot of the concurrent
            // map.
            if (now - o.healthReadAt < 120_000) out.put("health", JSONObject(HashMap(o.health)))
            return out
        }

        /**
         * A missing key gives an empty map. optDouble returns NaN for a non-numeric entry, and
         * those entries are dropped.
         */
        private fun JSONObject.feedFromMap(k: String): Map<String, Double> {
            val m = HashMap<String, Double>()
            val o = optJSONObject(k) ?: return m
            val ks = o.keys()
            while (ks.hasNext()) {
                val id = ks.next()
                o.optDouble(id).takeIf { !it.isNaN() }?.let { m[id] = it }
            }
            return m
        }

        /**
         * Reads what remoteJson writes. Absent items become null or empty, which feed treats as
         * keeping what it already has.
         */
        fun feedFrom(o: ObdLink, j: JSONObject) = o.feed(
            j.feedFromMap("readings"),
            if (j.has("mileage")) j.optDouble("mileage") else null,
            if (j.has("rpm")) j.optDouble("rpm") else null,
            j.feedFromMap("health"),
        )

        fun json(context: Context, o: ObdLink?): JSONObject {
            // Older than 6 s counts as not live, so every tile goes out without a value.
            val fresh = o != null && SystemClock.elapsedRealtime() - o.readingsAt < 6000
            val values = if (o != null && fresh) o.readings else emptyMap()
            val tiles = JSONArray()
            for (id in monitorIds(context)) {
                val p = ObdParams.byId(id) ?: continue
                val tile = JSONObject().put("id", p.id).put("name", p.name)
                    .put("unit", p.unit).put("decimals", p.decimals)
                // Only the speed dial carries the limit, so the page can draw the over-limit zone.
                if (p === ObdParams.SPEED_DIAL) tile.put("limit", maxSpeed(context))
                // The style travels with the dials so the page draws them without asking.
                if (AnalogDial.isDial(p.id)) tile.put("style", dialStyle(context))
                values[p.id]?.let { v ->
                    tile.put("value", v)
                    // A km/L tile takes the mileage warning colour.
                    if (p.id in ObdParams.MILEAGE_IDS) {
                        // The colour uses the rounded figure. For example, 14.6 rounds to 15,
                        // which at a threshold of 15 takes the OK colour with breached false. With
                        // the threshold off, nothing is added.
                        mileageColour(context, Math.round(v).toInt()).takeIf { it != 0 }?.let { c ->
                            tile.put("colour", c)
                            tile.put("breached", Math.round(v).toInt() < minMileage(context))
                        }
                    }
                    // Speed tiles take the OK or the over-limit colour.
                    val limit = maxSpeed(context)
                    // Over means strictly above the limit. For example, 80.4 km/h rounds to 80 and
                    // is not over a limit of 80.
                    if ((p === ObdParams.SPEED || p === ObdParams.SPEED_DIAL) && limit > 0) {
                        val over = Math.round(v).toInt() > limit
                        tile.put("breached", over)
                        tile.put("colour", if (over) speedBadColour(context) else speedOkColour(context))
                    }
                }
                tiles.put(tile)
            }
            // The label reads "Head unit" while the readings come from the head unit, and the
            // saved label otherwise.
            val out = JSONObject()
                // On when this phone has its own adapter or is showing the head unit's readings.
                .put("adapter", target(context).isNotEmpty() || o?.remote == true)
                .put("status", o?.status ?: "")
                .put("label", if (o?.remote == true) "Head unit" else label(context))
                .put("live", o != null && fresh)
                .put("beep", beep(context))
                .put("tiles", tiles)
                .put("settings", settings(context))
            // Speed also gets its own readout, coloured against the limit when one is set.
            values[ObdParams.SPEED.id]?.let {
                // The readout is the rounded speed. A colour is added only when a limit is set.
                val v = Math.round(it).toInt()
                out.put("speed", v)
                val limit = maxSpeed(context)
                if (limit > 0) out.put("speedColour", if (v > limit) speedBadColour(context) else speedOkColour(context))
            }
            // Mileage up to 5 s old, when above zero.
            if (o != null) {
                o.mileage?.takeIf { SystemClock.elapsedRealtime() - o.mileageAt < 5000 }?.let { m ->
                    val rounded = Math.round(m).toInt()
                    // A figure that rounds to 0, such as 0.4, is left out entirely.
                    if (rounded > 0) {
                        out.put("mileage", rounded)
                        mileageColour(context, rounded).takeIf { it != 0 }?.let { out.put("mileageColour", it) }
                    }
                }
            }
            return out
        }

        /** Kilometres run since the service reminder was last cleared. */
        fun serviceKm(context: Context) = prefs(context).getFloat("serviceKm", 0f).toDouble()

        /** The interval the reminder counts out, in kilometres. */
        fun serviceEveryKm(context: Context) = prefs(context).getInt("serviceEvery", 5000)

        /**
         * Synchronized on the companion, so banking from the feed and from the loop cannot
         * interleave their read-add-write. The total is stored as a float.
         */
        @Synchronized
        fun addServiceKm(context: Context, km: Double) {
            prefs(context).edit().putFloat("serviceKm", (serviceKm(context) + km).toFloat()).apply()
        }

        /**
         * Zeroes the distance. The interval itself is unchanged.
         */
        fun serviceDone(context: Context) = prefs(context).edit().putFloat("serviceKm", 0f).apply()

        /** "sim" for the simulator, "tcp:<host>:<port>" for a Wi-Fi adapter, "ble:<address>" for
         *  BLE, a prefixed Bluetooth address for Classic, or empty for none. */
        fun target(context: Context): String {
            // A missing value reads as empty, which start treats as no adapter.
            val value = prefs(context).getString("target", "") ?: ""
            // The simulator is not offered while the extension is on.
            if (extras?.on == true && value == SIMULATOR) return ""
            return value
        }

        /**
         * Target and label are written together, so the label always names the current target.
         */
        fun setTarget(context: Context, target: String, label: String) {
            prefs(context).edit().putString("target", target).putString("label", label).apply()
        }

        /** What the target is called to the driver. */
        fun label(context: Context): String = prefs(context).getString("label", "") ?: ""

        /**
         * Show the windowed, steadied figure in the car's mileage display rather than the raw
         * round value. On by default.
         */
        fun steadyMileage(context: Context) = prefs(context).getBoolean("steady", true)

        fun setSteadyMileage(context: Context, on: Boolean) {
            prefs(context).edit().putBoolean("steady", on).apply()
        }

        /** The cluster's mileage-display text colours: the value at or above the alert threshold, and below it. */
        fun mileageOkColour(context: Context) = prefs(context).getInt("colourOk", 0xFF00E5A0.toInt())

        fun mileageBadColour(context: Context) = prefs(context).getInt("colourBad", 0xFFFF5252.toInt())

        fun setMileageColours(context: Context, ok: Int, bad: Int) {
            prefs(context).edit().putInt("colourOk", ok).putInt("colourBad", bad).apply()
        }

        /** The colour the car's km/L should be: the bad colour below the alert threshold, the OK
         *  colour at or above it. 0 when the threshold is off or there is no reading. */
        fun mileageColour(context: Context, shownKmpl: Int): Int {
            // For example, with a threshold of 15, a shown 12 gets the bad colour and 15 the OK
            // colour. A threshold or reading of 0 or less gives 0.
            val min = minMileage(context)
            if (min <= 0 || shownKmpl <= 0) return 0
            return if (shownKmpl < min) mileageBadColour(context) else mileageOkColour(context)
        }

        /** The display settings as one JSON object. */
        private fun settings(context: Context): JSONObject {
            // Sent with every json reply and read back by keepSettings. Keys missing on the way
            // back keep their current values.
            return JSONObject()
                .put("dialStyle", dialStyle(context))
                .put("maxSpeed", maxSpeed(context))
                .put("speedOk", speedOkColour(context))
                .put("speedBad", speedBadColour(context))
                .put("minMileage", minMileage(context))
                .put("colourOk", mileageOkColour(context))
                .put("colourBad", mileageBadColour(context))
                .put("steady", steadyMileage(context))
                .put("beep", beep(context))
                .put("litres", engineLitres(context))
        }

        /**
         * Stores settings received as JSON, keeping the current value for any that are missing;
         * nothing is written when they are the same as last time.
         */
        fun keepSettings(context: Context, s: JSONObject) {
            // Compares the whole JSON text, so the same settings with keys in a different order
            // are written again. The raw text is stored as "kept" for the next comparison.
            val json = s.toString()
            if (prefs(context).getString("kept", null) == json) return
            // Each optX falls back to the current stored value. Unlike the setters, values taken
            // from here are not clamped.
            prefs(context).edit()
                .putString("kept", json)
                .putString("dialStyle", s.optString("dialStyle", dialStyle(context)))
                .putInt("maxSpeed", s.optInt("maxSpeed", maxSpeed(context)))
                .putInt("speedOk", s.optInt("speedOk", speedOkColour(context)))
                .putInt("speedBad", s.optInt("speedBad", speedBadColour(context)))
                .putInt("minMileage", s.optInt("minMileage", minMileage(context)))
                .putInt("colourOk", s.optInt("colourOk", mileageOkColour(context)))
                .putInt("colourBad", s.optInt("colourBad", mileageBadColour(context)))
                .putBoolean("steady", s.optBoolean("steady", steadyMileage(context)))
                .putBoolean("beep", s.optBoolean("beep", beep(context)))
                .putFloat("litres", s.optDouble("litres", engineLitres(context)).toFloat())
                .apply()
        }

        /** The dial style by name; "ring" by default. */
        fun dialStyle(context: Context) = prefs(context).getString("dialStyle", null) ?: "ring"

        fun setDialStyle(context: Context, style: String) {
            prefs(context).edit().putString("dialStyle", style).apply()
        }

        /** Speed at which the speedometer changes colour, in km/h; 0 for none. */
        fun maxSpeed(context: Context) = prefs(context).getInt("maxSpeed", 0)

        /**
         * Stored clamped to 0–200 km/h. 0 turns the limit off.
         */
        fun setMaxSpeed(context: Context, kmh: Int) = prefs(context).edit().putInt("maxSpeed", kmh.coerceIn(0, 200)).apply()

        /** The speedometer's two colours — under the limit and over it. */
        fun speedOkColour(context: Context) = prefs(context).getInt("speedOk", 0xFF00E5A0.toInt())

        fun speedBadColour(context: Context) = prefs(context).getInt("speedBad", 0xFFFF5252.toInt())

        fun setSpeedColours(context: Context, ok: Int, bad: Int) {
            prefs(context).edit().putInt("speedOk", ok).putInt("speedBad", bad).apply()
        }

        /** Beeping when the speed limit is crossed. On by default. */
        fun beep(context: Context) = prefs(context).getBoolean("beep", true)

        /**
         * Applies without clamping or validation.
         */
        fun setBeep(context: Context, on: Boolean) = prefs(context).edit().putBoolean("beep", on).apply()

        /**
         * The minimum acceptable mileage, in km/L. Default 15: below it the mileage takes the bad
         * colour. 0 turns the colouring off.
         */
        fun minMileage(context: Context): Int = prefs(context).getInt("minMileage", 15)

        /**
         * Stored clamped to 0–30 km/L. 0 turns the mileage colouring off.
         */
        fun setMinMileage(context: Context, kmPerLitre: Int) {
            prefs(context).edit().putInt("minMileage", kmPerLitre.coerceIn(0, 30)).apply()
        }

        /** The mileage text's visibility, in percent; default 10. */
        fun mileageVisibility(context: Context): Int = prefs(context).getInt("visibility", 10)

        /**
         * Stored clamped to 0–100 percent.
         */
        fun setMileageVisibility(context: Context, percent: Int) {
            prefs(context).edit().putInt("visibility", percent.coerceIn(0, 100)).apply()
        }

        /** The mileage text's size, in percent; default 70. */
        fun mileageSize(context: Context): Int = prefs(context).getInt("size", 70)

        /** Stored clamped to 20–70 percent. */
        fun setMileageSize(context: Context, percent: Int) {
            prefs(context).edit().putInt("size", percent.coerceIn(20, 70)).apply()
        }

        /**
         * The parameter ids shown as tiles. Saved lists keep only known ids; at most 8 are stored.
         */
        fun monitorIds(context: Context): List<String> {
            // With nothing stored, the default list is used. A stored empty string gives an empty
            // list, because its single blank item is filtered out.
            val raw = prefs(context).getString("monitor", null) ?: return ObdParams.DEFAULT_MONITOR
            return raw.split(",").filter { it.isNotBlank() && ObdParams.byId(it) != null }
        }

        /**
         * Only the first eight are kept. Ids are not checked here; monitorIds drops unknown ones
         * on read.
         */
        fun setMonitorIds(context: Context, ids: List<String>) =
            prefs(context).edit().putString("monitor", ids.take(8).joinToString(",")).apply()

        /** Engine displacement in litres, for the MAF-free fallback; default 1.0. */
        fun engineLitres(context: Context): Double = prefs(context).getFloat("litres", 1.0f).toDouble()

        /**
         * Stored as a float, so the value read back may differ slightly from the one given.
         */
        fun setEngineLitres(context: Context, litres: Double) =
            prefs(context).edit().putFloat("litres", litres.toFloat()).apply()
    }

    // Trip accumulators for the average km/L.
    private var lastTickAt = 0L
    /**
     * Only poll adds to these. Nothing in this class resets them, so the average covers the whole
     * life of the ObdLink.
     */
    private var tripKm = 0.0
    private var tripLitres = 0.0

    // Short rolling window of {elapsed ms, km, L} for the smoothed mileage display.
    private val window = ArrayDeque<DoubleArray>()
    /**
     * Recomputed at most once a second in poll. It is always published as SMOOTH_MILEAGE and used
     * for mileage when steady mileage is on and no km/L tile is shown.
     */
    private var windowKmpl: Double? = null
    /**
     * Time of the last windowed figure, which spaces the recomputations a second apart.
     */
    private var lastWindowShown = 0L
}
