package com.obtevan.myandroidauto.obd

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONObject

/**
 * Unit-test feature, switched off ([ON] is `false`): every member is a no-op stub.
 */
object UnitObd {
    /**
     * This is a compile-time constant, so UnitObdExtras.on is always false.
     */
    const val ON = false

    /** No instrumented connection while off. */
    fun open(context: Context, target: String, say: (String) -> Unit): Pair<Closeable, Pair<InputStream, OutputStream>>? = null

    /** Not available while off. */
    fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit): BluetoothSocket =
        throw UnsupportedOperationException()

    /**
     * LeScanCallback is a deprecated platform API. While off, this always returns false without
     * scanning.
     */
    fun legacyScan(bt: BluetoothAdapter?, callback: BluetoothAdapter.LeScanCallback, start: Boolean): Boolean = false

    /**
     * Text logged here is discarded.
     */
    fun log(context: Context, text: String) {}

    /** Empty when off. */
    fun rows(context: Context): List<Pair<String, String>> = emptyList()

    /** Empty when off. */
    fun tools(context: Context): List<Pair<String, String>> = emptyList()

    /** Returns true if [target] was a unit-test tool; never while off. */
    fun pick(activity: Activity, target: String, close: () -> Unit, chosen: () -> Unit): Boolean = false

    /**
     * Attach and detach both do nothing, and the obdJson supplier is never called.
     */
    fun webAttach(context: Context, obdJson: () -> JSONObject) {}

    fun webDetach() {}

    fun webDialog(activity: Activity) {}
}
