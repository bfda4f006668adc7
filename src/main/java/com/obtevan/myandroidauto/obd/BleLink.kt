package com.obtevan.myandroidauto.obd

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.SystemClock
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * A GATT link to a BLE ELM327: finds its serial-like characteristic pair, turns on notifications
 * and turns the pair into streams. Notifications go into the input queue; writes go out in 20-byte
 * chunks, one GATT write at a time. A disconnect or [close] ends the input, which Elm sees as the
 * link closing. The caller (ObdLink) has checked the Bluetooth permissions.
 */
@SuppressLint("MissingPermission")
class BleLink(private val context: Context, private val device: BluetoothDevice) : Closeable {
    private val input = QueueInputStream()
    private val lock = Object()
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var writer: BluetoothGattCharacteristic? = null
    /** Set once notifications are on; [failure] says why the link could not be made. */
    private var ready = false
    private var failure: String? = null
    private var writing = false

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) fail("service discovery did not start")
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                input.closed = true
                fail("disconnected (status $status)")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val pair = characteristics(g) ?: return fail("no serial service on ${device.address}")
            val (notify, write) = pair
            writer = write
            g.setCharacteristicNotification(notify, true)
            val cccd = notify.getDescriptor(CCCD) ?: return signal { ready = true }
            val value = if (notify.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            val started = if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(cccd, value) == BluetoothGatt.GATT_SUCCESS
                else @Suppress("DEPRECATION") run { cccd.value = value; g.writeDescriptor(cccd) }
            if (!started) fail("notifications could not be turned on")
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) signal { ready = true } else fail("notifications refused ($status)")
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            input.push(value)
        }

        // Before API 33 only this form is called; from 33 on both are, so it is ignored there.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT < 33) c.value?.let { input.push(it) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            signal { writing = false }
        }
    }

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            while (at < off + len) {
                val chunk = b.copyOfRange(at, minOf(at + 20, off + len))
                send(chunk)
                at += chunk.size
            }
        }
    }

    /** Connects, discovers and turns on notifications; blocks until ready or throws IOException. */
    fun open(): ObdPipe {
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: throw IOException("BLE connect refused")
        await(15_000) { ready }
        return ObdPipe(input, output, this)
    }

    /** Writes one chunk and waits for the adapter to take it. */
    private fun send(chunk: ByteArray) {
        val g = gatt ?: throw IOException("BLE link closed")
        val c = writer ?: throw IOException("BLE link closed")
        val type = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        synchronized(lock) { writing = true }
        val started = if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(c, chunk, type) == BluetoothGatt.GATT_SUCCESS
            else @Suppress("DEPRECATION") run { c.writeType = type; c.value = chunk; g.writeCharacteristic(c) }
        if (!started) throw IOException("BLE write refused")
        await(3000) { !writing }
    }

    /** Waits on [lock] until [done], throwing on a failure, a close or the timeout. */
    private fun await(ms: Long, done: () -> Boolean) = synchronized(lock) {
        val deadline = SystemClock.elapsedRealtime() + ms
        while (!done()) {
            failure?.let { throw IOException(it) }
            val left = deadline - SystemClock.elapsedRealtime()
            if (left <= 0) throw IOException("BLE adapter did not answer")
            lock.wait(left)
        }
    }

    private fun signal(change: () -> Unit) = synchronized(lock) { change(); lock.notifyAll() }

    private fun fail(why: String) = signal { if (failure == null) failure = why }

    /** The known ELM327 pairs first, else the first service with a notify and a write characteristic. */
    private fun characteristics(g: BluetoothGatt): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? {
        for ((s, n, w) in KNOWN) {
            val service = g.getService(s) ?: continue
            val notify = service.getCharacteristic(n) ?: continue
            return notify to (service.getCharacteristic(w) ?: continue)
        }
        val notifies = BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE
        val writes = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        for (service in g.services) {
            val notify = service.characteristics.firstOrNull { it.properties and notifies != 0 } ?: continue
            return notify to (service.characteristics.firstOrNull { it.properties and writes != 0 } ?: continue)
        }
        return null
    }

    override fun close() {
        fail("BLE link closed")
        input.closed = true
        gatt?.let { runCatching { it.disconnect() }; runCatching { it.close() } }
        gatt = null
    }

    private companion object {
        fun short(id: String): UUID = UUID.fromString("0000$id-0000-1000-8000-00805F9B34FB")
        val CCCD = short("2902")
        /** Service, notify and write characteristics of the common adapters. */
        val KNOWN = listOf(
            Triple(short("FFF0"), short("FFF1"), short("FFF2")),
            Triple(short("FFE0"), short("FFE1"), short("FFE1")),
            Triple(UUID.fromString("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2"),
                UUID.fromString("BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F"),
                UUID.fromString("BEF8D6C9-9C21-4C9E-B632-BD58C1009F9F")),
        )
    }
}
