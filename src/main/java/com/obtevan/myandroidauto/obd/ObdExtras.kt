package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/**
 * Hook for optional extra OBD transports supplied outside the base code.
 */
interface ObdExtras {
    /** Whether the extras are available. */
    val on: Boolean

    /** A live stream to the target selected at [target], or null to fall through to direct RFCOMM. */
    fun open(context: Context, target: String, say: (String) -> Unit): Pair<Closeable, Pair<InputStream, OutputStream>>?

    /** Bluetooth RFCOMM connect for an SPP/OBD adapter, or null to decline. */
    fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit): BluetoothSocket?

    // Trace sink.
    fun log(context: Context, text: String)
}
