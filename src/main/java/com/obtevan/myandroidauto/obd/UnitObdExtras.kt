/*
 * Implements ObdExtras by delegating each overridden member to UnitObd, so it reports off, open
 * returns null and bluetooth throws UnsupportedOperationException.
 */
package com.obtevan.myandroidauto.obd

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context

/**
 * [ObdExtras] that forwards to [UnitObd].
 */
object UnitObdExtras : ObdExtras {
    override val on: Boolean get() = UnitObd.ON

    override fun open(context: Context, target: String, say: (String) -> Unit) =
        UnitObd.open(context, target, say)

    /**
     * Throws rather than returning a socket, because UnitObd.bluetooth does.
     */
    override fun bluetooth(context: Context, device: BluetoothDevice, say: (String) -> Unit): BluetoothSocket =
        UnitObd.bluetooth(context, device, say)

    override fun log(context: Context, text: String) = UnitObd.log(context, text)
}
