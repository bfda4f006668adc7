package com.obtevan.myandroidauto

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The instrument panel as a web page, served over the hotspot.
 *
 * It publishes whatever [page] and [snapshot] hand it; nothing is computed here.
 *
 * Access is read-only and unauthenticated: nothing here accepts input, only
 * GET and HEAD of the page, its one JSON endpoint, and an event stream.
 */
class WebShare(
    private val page: () -> ByteArray,
    private val snapshot: () -> String,
) {
    private var pool: ThreadPoolExecutor? = null
    private var server: ServerSocket? = null
    private val viewers = AtomicInteger(0)
    @Volatile
    var port = 0
        private set

    /**
     * Event loops poll this, so stop() also ends every open stream.
     */
    val running get() = server?.isClosed == false

    /**
     * Binds [port] and starts accepting on the web-share thread, after closing
     * any previous socket. Throws if the port can't be bound.
     */
    @Synchronized
    fun start(port: Int) {
        // Release the previous socket and pool before binding, so a restart on the same port
        // doesn't collide with itself. reuseAddress lets the port rebind while old connections
        // linger.
        stop()
        val socket = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) }
        // Updated only after bind succeeds. A failed bind leaves the old value, with server
        // already null.
        this.port = port
        server = socket
        // Four fixed workers and a queue of eight. A 13th concurrent connection is rejected below.
        // Event streams may occupy at most three workers, so one is always left for the page and
        // JSON.
        val executor = ThreadPoolExecutor(
            MAX_CLIENTS, MAX_CLIENTS, 30, TimeUnit.SECONDS,
            ArrayBlockingQueue(MAX_CLIENTS * 2),
        )
        pool = executor
        // Uses the local socket and executor, not the fields, so a later start() closing this
        // socket ends only this loop. accept() throws once closed, which breaks out.
        Thread({
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: Exception) { break }
                try {
                    executor.execute { handle(client) }
                } catch (_: RejectedExecutionException) {
                    // Pool and queue are full: refuse the connection rather
                    // than leave it hanging.
                    runCatching { client.close() }
                }
            }
        }, "web-share").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun stop() {
        runCatching { server?.close() }
        server = null
        // Interrupts running handlers, which ends event streams in their sleep.
        pool?.shutdownNow()
        pool = null
    }

    /** The current snapshot with a `t` timestamp inserted. */
    private fun json(): String = snapshot().let {
        "{\"t\":" + System.currentTimeMillis() + "," + it.removePrefix("{")
    }

    /**
     * Reads one request per connection; browsers are fine with
     * Connection: close, and it keeps the parser trivial. The request head is
     * read under a 5 s socket timeout; any failure just drops the connection.
     */
    private fun handle(socket: Socket) {
        socket.use { s ->
            try {
                // Applies to reads only. The event loop never reads, so long streams are not cut
                // by it.
                s.soTimeout = 5000
                val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.US_ASCII))
                // A client that closes before sending anything is dropped silently.
                val requestLine = reader.readLine() ?: return
                // Skip the headers up to the blank line.
                while (true) {
                    // End of stream also ends the header skip.
                    if ((reader.readLine() ?: break).isEmpty()) break
                }

                // "GET /data.json?x=1 HTTP/1.1" gives method "GET" and path "/data.json".
                val parts = requestLine.split(' ')
                val method = parts.getOrElse(0) { "" }
                val path = (parts.getOrNull(1) ?: "").substringBefore('?')
                val out = s.getOutputStream()

                if (method != "GET" && method != "HEAD") {
                    // The body is sent whatever the method, since HEAD never reaches here.
                    reply(out, 405, "text/plain", "Read-only".toByteArray(), false)
                    return
                }
                when (path) {
                    "/", "/index.html" -> reply(out, 200, "text/html; charset=utf-8", page(), method == "HEAD")
                    "/data.json" -> reply(
                        out, 200, "application/json; charset=utf-8",
                        json().toByteArray(), method == "HEAD",
                    )
                    "/events" -> events(s, out)
                    else -> reply(out, 404, "text/plain", "Not found".toByteArray(), false)
                }
            } catch (_: Exception) {
            }
        }
    }

    /** [json]'s shape with a stream stamp, as SSE `data:` lines. */
    private fun events(s: Socket, out: OutputStream) {
        // Increment first, then check, so concurrent callers can't both take the last seat. With
        // three open, a fourth sees 4 and undoes its increment.
        if (viewers.incrementAndGet() > MAX_EVENT_STREAMS) {
            viewers.decrementAndGet()
            reply(out, 503, "text/plain", "Too many viewers".toByteArray(), false)
            return
        }
        // SSE holds the connection open: it is bounded by the stream cap, and
        // ends with the first write that fails once the viewer goes away; the
        // finally frees the seat.
        try {
            // No Content-Length. The stream lasts until the connection closes.
            out.write((
                "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/event-stream\r\n" +
                    "Cache-Control: no-cache\r\n" +
                    "Connection: keep-alive\r\n" +
                    "Access-Control-Allow-Origin: *\r\n\r\n" +
                    "retry: 2000\n\n"
                ).toByteArray())
            out.flush()
            // Polled twice a second: a fresh snapshot goes out as soon as it
            // changes, otherwise a heartbeat after three idle seconds.
            var lastPayload = ""
            // Zero makes the first tick always send.
            var lastWrite = 0L
            while (!s.isClosed && running) {
                val payload = snapshot()
                val now = System.currentTimeMillis()
                // An unchanged payload is resent once more than 3000 ms have passed since the last
                // write.
                if (payload != lastPayload || now - lastWrite > HEARTBEAT_MS) {
                    lastPayload = payload
                    lastWrite = now
                    // Same shape as json(), stamped with this tick's time.
                    out.write(("data: {\"t\":" + now + "," + payload.removePrefix("{") + "\n\n").toByteArray())
                    out.flush()
                }
                Thread.sleep(EVENTS_TICK_MS)
            }
        } catch (_: SocketException) {
            // viewer went away - the normal exit
        } catch (_: InterruptedException) {
            // pool shut down mid-sleep
        } finally {
            // Also runs when another IOException escapes to handle(), so the seat is always freed.
            viewers.decrementAndGet()
        }
    }

    private fun reply(out: OutputStream, code: Int, type: String, body: ByteArray, head: Boolean) {
        // Any code not listed is labelled Service Unavailable. Only 503 reaches that branch here.
        val reason = when (code) { 200 -> "OK"; 404 -> "Not Found"; 405 -> "Method Not Allowed"; else -> "Service Unavailable" }
        out.write((
            "HTTP/1.1 $code $reason\r\n" +
                "Content-Type: $type\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Cache-Control: no-store\r\n" +
                "Access-Control-Allow-Origin: *\r\n" +
                "Connection: close\r\n\r\n"
            ).toByteArray())
        // HEAD still advertises the full body's Content-Length.
        if (!head) out.write(body)
        out.flush()
    }

    companion object {
        const val DEFAULT_PORT = 8080

        /** Worker threads serving requests. */
        const val MAX_CLIENTS = 4
        /** Concurrent event streams; past it the answer is 503. */
        private const val MAX_EVENT_STREAMS = 3
        private const val EVENTS_TICK_MS = 500L
        private const val HEARTBEAT_MS = 3000L

        // Interface name prefixes of mobile-data and tunnel links, which are
        // never offered as addresses.
        private val CELLULAR = listOf("rmnet", "ccmni", "pdp", "v4-rmnet", "dummy", "tun")

        /**
         * The IPv4 addresses of up, non-loopback, non-cellular interfaces, for
         * display. Empty when there are none or the lookup fails.
         */
        fun addresses(): List<String> = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .filterNot { ni -> CELLULAR.any { ni.name.startsWith(it) } }
                .flatMap { Collections.list(it.inetAddresses) }
                .filterIsInstance<Inet4Address>()
                .map { it.hostAddress.orEmpty() }
                .filter { it.isNotEmpty() }
                .distinct()
        } catch (_: Exception) { emptyList() }
    }
}
