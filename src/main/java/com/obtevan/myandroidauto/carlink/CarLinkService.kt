/*
 * The car link while it runs: a foreground service that owns the one CarSession (exposed through
 * the companion's session, null while stopped), the HTTP server the car talks to on PORT, the
 * phone's own player, and the web instrument page (WebShare) beside it. The server is a plain
 * ServerSocket answering one request per connection: POST /car (the protocol, in CarSession.car),
 * GET /stream/<n>, /speech/<key>.wav and /photo/<i>?w=<px>. The STOP action ends it all, and is
 * handled also when the service was not running.
 */
package com.obtevan.myandroidauto.carlink

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.WebShare
import com.obtevan.myandroidauto.account.Account
import com.obtevan.myandroidauto.obd.ObdLink
import com.obtevan.myandroidauto.obd.UnitObd
import com.obtevan.myandroidauto.obd.UnitObdExtras
import com.obtevan.myandroidauto.obdWebJson
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * onStartCommand starts the link only while session is null, and both the STOP action and
 * onDestroy go through stopLink. stopLink returns at once when there is no session, so the two may
 * run in either order and more than once.
 */
class CarLinkService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private var server: ServerSocket? = null
    private var pool: ExecutorService? = null
    private var player: PhonePlayer? = null
    private var web: WebShare? = null
    private var beatAt = 0L
    /**
     * Read from assets the first time the web share asks for the page, then kept in memory for
     * later requests.
     */
    private val page by lazy { assets.open("webshare.html").use { it.readBytes() } }

    /**
     * Runs on the main thread once a second: session.tick, then a heartbeat line at most every
     * BEAT_MS. shr 20 turns bytes into MB, so 52,428,800 bytes is logged as 50.
     */
    private val tick = object : Runnable {
        override fun run() {
            session?.tick()
            if (SystemClock.elapsedRealtime() - beatAt >= BEAT_MS) {
                beatAt = SystemClock.elapsedRealtime()
                val rt = Runtime.getRuntime()
                CarLog.info(this@CarLinkService,
                    "alive, heap ${(rt.totalMemory() - rt.freeMemory()) shr 20} of ${rt.maxMemory() shr 20} MB")
            }
            // The runnable reposts itself until stopLink removes it.
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Account.load(applicationContext)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This branch also runs when the service was created just for this intent; stopLink then
        // finds no session and only stopSelf has an effect.
        if (intent?.action == ACTION_STOP) {
            stopLink()
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands never open a second session. START_STICKY lets the system
        // recreate the service, which then arrives here with a null intent and starts the link
        // again.
        if (session == null) startLink()
        return START_STICKY
    }

    override fun onDestroy() {
        stopLink()
        super.onDestroy()
    }

    private fun startLink() {
        // The flag lives in the companion, so the crash handler is installed once per process even
        // when the service is created again; otherwise it would wrap itself.
        if (!crashesCaught) { crashesCaught = true; CarLog.catchCrashes(this) }
        ObdLink.extras = UnitObdExtras
        // Location joins the types only once it is granted: Android 14 refuses a type whose permission is missing.
        val located = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // The overload that takes a foreground type only exists from API 29.
        if (Build.VERSION.SDK_INT < 29) startForeground(NOTE_ID, notification())
        else startForeground(NOTE_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
            if (located) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
        val s = CarSession(this)
        s.onCarChanged = ::showState
        s.start()
        // The session is published before anything can call showState, which only posts while
        // session is non-null.
        session = s
        // If the port cannot be bound, the failure is logged and the rest of the link still starts
        // without the HTTP server; server and pool stay null.
        try { serve(s) } catch (e: Exception) { CarLog.error(this, "car link port $PORT: ${e.message}") }
        player = PhonePlayer(this, s) { showState() }.also { it.start() }
        // This is read each time the web page's JSON is built, so a change to the setting shows
        // without a restart.
        val hud = { getSharedPreferences("obd", MODE_PRIVATE).getBoolean("screenHud", false) }
        web = WebShare({ page }, { obdWebJson(s.obdJson(), hud()) }).also {
            try { it.start(WebShare.DEFAULT_PORT) } catch (e: Exception) { CarLog.warn(this, "web share: ${e.message}") }
        }
        UnitObd.webAttach(this) { s.obdJson() }
        // Starting the clock now puts the first heartbeat one minute in rather than on the first
        // tick.
        beatAt = SystemClock.elapsedRealtime()
        main.post(tick)
        CarLog.info(this, "link started on port $PORT")
    }

    private fun stopLink() {
        val s = session ?: return
        // The session is cleared first, so showState stops posting and other readers see the link
        // as stopped while teardown continues.
        session = null
        main.removeCallbacks(tick)
        UnitObd.webDetach()
        web?.stop(); web = null
        player?.stop(); player = null
        // Closing the socket makes the blocked accept throw, which ends the accept thread's loop.
        // shutdownNow then interrupts the workers.
        runCatching { server?.close() }; server = null
        pool?.shutdownNow(); pool = null
        // The session is stopped last, after everything that reads it has been shut down.
        s.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        CarLog.info(this, "link stopped")
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating the channel on every build is allowed, and an existing channel keeps the user's
        // settings.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.carlink_channel),
            NotificationManager.IMPORTANCE_LOW))
        // Playback on the phone takes precedence over a connected car in the notification text.
        val text = when {
            player?.active == true -> R.string.carlink_playing_here
            session?.isCarConnected() == true -> R.string.carlink_connected
            else -> R.string.carlink_waiting
        }
        // The button sends ACTION_STOP back to this service, which reaches the stop branch of
        // onStartCommand.
        val stop = PendingIntent.getService(this, 0,
            Intent(this, CarLinkService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(getString(R.string.carlink_title))
            .setContentText(getString(text))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.carlink_stop), stop).build())
            .build()
    }

    private fun showState() {
        // Callbacks that arrive after stopLink do not bring back the notification that
        // stopForeground removed.
        if (session != null) getSystemService(NotificationManager::class.java).notify(NOTE_ID, notification())
    }

    private fun serve(s: CarSession) {
        // reuseAddress is set before bind so a quick restart can take the port while old
        // connections linger.
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
        // Threads are made on demand, one for each concurrent connection, and idle ones are
        // reused. Daemon threads do not keep the process alive.
        val workers = Executors.newCachedThreadPool { r -> Thread(r, "car-link").apply { isDaemon = true } }
        server = socket
        pool = workers
        Thread({
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                // After shutdownNow, execute rejects new work, so the accepted client is closed
                // here instead.
                try { workers.execute { handle(s, client) } } catch (_: Exception) { client.close() }
            }
        }, "car-link-accept").apply { isDaemon = true }.start()
    }

    /** One request per connection; any failure just drops it. */
    private fun handle(s: CarSession, socket: Socket) = socket.use {
        try {
            // A read that blocks for more than 10 s throws, and the catch below drops the
            // connection.
            socket.soTimeout = 10_000
            val input = DataInputStream(socket.getInputStream().buffered())
            // For the request line "GET /photo/3?w=640 HTTP/1.1", method is GET, target is
            // /photo/3?w=640, path is /photo/3 and arg is 3.
            val request = line(input) ?: return@use
            var length = 0
            // Headers are read up to the blank line. Only Content-Length is kept, matched
            // case-insensitively, and a value that does not parse counts as 0.
            while (true) {
                val h = line(input) ?: break
                if (h.isEmpty()) break
                if (h.startsWith("content-length:", true)) length = h.substringAfter(':').trim().toIntOrNull() ?: 0
            }
            val method = request.substringBefore(' ')
            val target = request.substringAfter(' ').substringBefore(' ')
            val path = target.substringBefore('?')
            val out = BufferedOutputStream(socket.getOutputStream())
            val arg = path.substringAfterLast('/')
            when {
                method == "POST" && path == "/car" -> {
                    // readFully needs all length bytes; a body that ends early throws and the
                    // request is dropped. With a length of 0 the empty text fails to parse, which
                    // gives the 400 reply.
                    val body = ByteArray(length).also { input.readFully(it) }
                    val j = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrNull()
                    val (code, reply) = if (j == null) 400 to JSONObject().put("error", "bad JSON")
                        else s.car(j, socket.inetAddress.hostAddress ?: "")
                    reply(out, code, "application/json", reply.toString().toByteArray())
                }
                // Any method other than POST /car or GET gets 405, which head reports through its
                // fallback reason.
                method != "GET" -> reply(out, 405, "text/plain", "GET or POST /car".toByteArray())
                path.startsWith("/stream/") -> {
                    // arg indexes the current queue, so /stream/2 is queue[2]. A non-numeric or
                    // out-of-range index gives 404.
                    val track = arg.toIntOrNull()?.let { s.queue.getOrNull(it) }
                    val src = track?.let { runCatching { contentResolver.openInputStream(it.uri) }.getOrNull() }
                    if (track == null || src == null) reply(out, 404, "text/plain", "no such track".toByteArray())
                    else src.use {
                        // When the length is unknown, -1 makes head leave out Content-Length, and
                        // the body ends when the connection closes.
                        val size = runCatching { contentResolver.openAssetFileDescriptor(track.uri, "r")?.use { it.length } }
                            .getOrNull() ?: -1L
                        head(out, 200, contentResolver.getType(track.uri) ?: "audio/mpeg", size)
                        // The track is streamed in chunks rather than read into memory.
                        it.copyTo(out)
                    }
                }
                path.startsWith("/speech/") -> s.speech.file(arg)?.let { reply(out, 200, "audio/wav", it.readBytes()) }
                    ?: reply(out, 404, "text/plain", "no such speech".toByteArray())
                path.startsWith("/photo/") -> {
                    // The match must start the query or follow an &, so ?q=1&w=640 yields 640
                    // while aw=5 is not taken. Without w the width is 1280.
                    val w = Regex("(?:^|&)w=(\\d+)").find(target.substringAfter('?', ""))?.groupValues?.get(1)?.toIntOrNull()
                    arg.toIntOrNull()?.let { PhotoSource.image(this, it, w ?: 1280) }?.let { reply(out, 200, "image/jpeg", it) }
                        ?: reply(out, 404, "text/plain", "no photo".toByteArray())
                }
                else -> reply(out, 404, "text/plain", "Not found".toByteArray())
            }
            // Output is buffered, so nothing reaches the car until this flush; socket.use then
            // closes the connection.
            out.flush()
        } catch (_: Exception) {
        }
    }

    /** One header line without its CR LF; null at the end of the stream. */
    private fun line(input: InputStream): String? {
        // Each byte becomes one char, so header bytes beyond ASCII are not decoded as UTF-8.
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            // At end of stream, a partial line is still returned, and null comes only when nothing
            // was read.
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            // A bare LF also ends a line; a trailing CR is dropped.
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            b.append(c.toChar())
        }
    }

    private fun head(out: OutputStream, code: Int, type: String, length: Long) {
        // Any code not listed here gets the 405 reason phrase.
        val reason = when (code) { 200 -> "OK"; 400 -> "Bad Request"; 403 -> "Forbidden"; 404 -> "Not Found"; else -> "Method Not Allowed" }
        out.write(("HTTP/1.1 $code $reason\r\nContent-Type: $type\r\n" +
            (if (length >= 0) "Content-Length: $length\r\n" else "") + "Connection: close\r\n\r\n").toByteArray())
    }

    private fun reply(out: OutputStream, code: Int, type: String, body: ByteArray) {
        head(out, code, type, body.size.toLong())
        out.write(body)
    }

    companion object {
        /**
         * The car link's port (WebShare keeps 8080). The system property carlink.port moves it, so
         * that test runs side by side on one machine don't take each other's port.
         */
        val PORT: Int get() = Integer.getInteger("carlink.port", 8091)
        const val ACTION_STOP = "com.obtevan.myandroidauto.carlink.STOP"
        private const val CHANNEL = "carlink"
        private const val NOTE_ID = 1
        private const val BEAT_MS = 60_000L
        /**
         * This flag is per process, not per service instance.
         */
        private var crashesCaught = false

        /** The running link's session; null while the link is stopped. */
        @Volatile var session: CarSession? = null
            private set
    }
}
