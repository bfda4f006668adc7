package com.obtevan.myandroidauto.obd

import java.io.IOException
import java.io.InputStream

/**
 * An input stream fed by [push] from any thread. A read returns what is queued without waiting
 * for more; once [closed], available throws and reads give end of stream.
 */
class QueueInputStream : InputStream() {
    private val lock = Object()
    private val queue = ArrayDeque<Byte>()

    @Volatile
    var closed = false
        set(value) {
            field = value
            synchronized(lock) { lock.notifyAll() }
        }

    fun push(bytes: ByteArray) = synchronized(lock) {
        if (closed) return
        bytes.forEach { queue.addLast(it) }
        lock.notifyAll()
    }

    override fun available(): Int = synchronized(lock) {
        if (closed) throw IOException("adapter link closed")
        queue.size
    }

    override fun read(): Int = synchronized(lock) {
        while (queue.isEmpty() && !closed) lock.wait()
        if (closed) -1 else queue.removeFirst().toInt() and 0xFF
    }

    /** Waits only for the first byte, then takes as many as are queued, up to [len]. */
    override fun read(b: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
        if (len == 0) return 0
        while (queue.isEmpty() && !closed) lock.wait()
        if (closed) return -1
        val n = minOf(len, queue.size)
        for (i in 0 until n) b[off + i] = queue.removeFirst()
        n
    }

    override fun close() {
        closed = true
    }
}
