package com.obtevan.myandroidauto.obd

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.content.ContextCompat
import com.obtevan.myandroidauto.R

/**
 * Bluetooth adapter picker with live discovery. Classic and BLE scans run together; discovered
 * devices are listed next to the paired ones, along with the Wi-Fi adapter, simulator and "off" entries.
 *
 * Remembers that the Bluetooth permissions were asked once, so a refusal doesn't re-prompt forever.
 */
class ObdAdapterPicker(
    private val activity: Activity,
    private val requestCode: Int,
    private val onChosen: () -> Unit
) {
    private val bt = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private val handler = Handler(Looper.getMainLooper())

    // Discovered devices (in addition to paired). target "bt:MAC" or "ble:MAC".
    private class Row(val label: String, val target: String, val device: BluetoothDevice? = null, val paired: Boolean = false)
    private val found = LinkedHashMap<String, Row>()
    private var rows: List<Row> = emptyList()
    private lateinit var adapter: ArrayAdapter<String>
    private var dialog: AlertDialog? = null
    private var scanning = false
    private var receiverOn = false

    // BLE scan callback (API 21+)
    private val leCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results are posted to the main looper, so found, rows and the list adapter are only
            // changed on that thread.
            handler.post {
                add(result.device, ble = true, advertised = result.scanRecord?.deviceName)
            }
        }

        override fun onScanFailed(errorCode: Int) {}
    }
    // Legacy BLE scan callback (pre-API 21).
    private val legacyCallback = BluetoothAdapter.LeScanCallback { device, _, _ -> handler.post { add(device, ble = true) } }
    private var legacyLe = false // legacy LE scan currently running
    // Classic discovery receiver
    private val classicReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // A broadcast without a device extra is ignored.
                    val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                    add(dev, ble = dev.type == BluetoothDevice.DEVICE_TYPE_LE)
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> { /* BLE/legacy may still run */ refresh() }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    refresh() // Bluetooth turned on/off — the paired list only exists while it's on
                    // startScan itself returns when Bluetooth is off, so turning Bluetooth off
                    // only refreshes the list.
                    if (bt != null && bt.isEnabled) startScan() // auto-start scanning once it's on
                }
            }
        }
    }
    private val stopLe = Runnable {
        try { bt?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        stopLegacy()
        scanning = false
        refresh()
    }

    /** Open the dialog; starts a scan. */
    fun show() {
        // Permissions are requested only on the first call in the process. After a refusal the
        // dialog opens anyway and shows only the fixed entries.
        if (!hasPermissions() && !asked) { asked = true; activity.requestPermissions(permissions(), requestCode); return }
        adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, ArrayList())
        val list = ListView(activity).apply {
            adapter = this@ObdAdapterPicker.adapter
            setOnItemClickListener { _, _, pos, _ -> pick(rows[pos]) }
        }
        // Receiver covers classic ACTION_FOUND/DISCOVERY_FINISHED and the Bluetooth state flips.
        val f = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        ContextCompat.registerReceiver(activity, classicReceiver, f, ContextCompat.RECEIVER_EXPORTED)
        receiverOn = true
        dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(R.string.obd_adapter_title)
            .setView(list)
            .setNeutralButton(R.string.obd_scan, null) // override below to keep dialog open
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { stopScan() }
            .show()
        // Wire the scan button AFTER show() so it never auto-dismisses the dialog.
        dialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.setOnClickListener {
            if (!hasPermissions()) activity.requestPermissions(permissions(), requestCode)
            else if (bt != null && bt.isEnabled) startScan()
            else turnOnBluetooth()
        }
        refresh()
        if (bt != null && bt.isEnabled) startScan() // auto-start scanning right away
    }

    /** Rebuild the list from paired + discovered + fixed entries. */
    private fun refresh() {
        val d = dialog ?: return
        // Collect into a local list first, then assign `rows` once at the end.
        val r = ArrayList<Row>()
        val btOn = bt != null && bt.isEnabled && hasPermissions()
        if (bt == null || !hasPermissions()) { /* no adapter / no perm: only fixed entries shown */ }
        else if (!btOn) {
            r.add(Row(activity.getString(R.string.obd_bt_off), TURN_ON))
        } else {
            // The paired set can be null or throw; either case yields an empty list.
            val paired = try { bt.bondedDevices ?: emptySet() } catch (_: Exception) { emptySet<BluetoothDevice>() }
            paired.sortedBy { it.name ?: it.address }.forEach {
                val kind = if (it.type == BluetoothDevice.DEVICE_TYPE_LE) "ble" else "bt"
                val nm = it.name ?: it.address
                r.add(Row(activity.getString(R.string.obd_bt_paired, nm), "$kind:${it.address}", it, paired = true))
            }
            // A discovered device whose address is also paired is skipped, so each address is
            // listed once and the paired row wins.
            found.values.forEach { if (paired.none { p -> p.address == it.device?.address }) r.add(it) }
        }
        UnitObd.rows(activity).forEach { r.add(Row(it.first, it.second)) }
        r.add(Row(activity.getString(R.string.obd_adapter_wifi), "tcp:192.168.0.10:35000"))
        r.add(Row(activity.getString(R.string.obd_adapter_sim), "sim"))
        r.add(Row(activity.getString(R.string.obd_adapter_off), ""))
        UnitObd.tools(activity).forEach { r.add(Row(it.first, it.second)) }
        rows = r
        val cur = ObdLink.target(activity)
        // The check mark needs a non-empty target, so the "off" row is never marked as current.
        val a = adapter; a.clear(); a.addAll(r.map { if (it.target == cur && it.target.isNotEmpty()) "✓  ${it.label}" else it.label })
        // The title shows scanning while the timed scan runs or classic discovery is still active.
        val searching = scanning || (try { bt?.isDiscovering == true } catch (_: Exception) { false })
        d.setTitle(activity.getString(if (searching) R.string.obd_adapter_scanning else R.string.obd_adapter_title))
        // Scan button doubles as "Turn on" when Bluetooth is off.
        d.getButton(AlertDialog.BUTTON_NEUTRAL)?.setText(if (btOn) R.string.obd_scan else R.string.obd_turn_on)
    }

    /** Record a discovered device. [ble] marks it as a BLE device, else classic RFCOMM; a device
     *  already recorded as classic stays classic. [advertised] is the name pulled straight from the
     *  BLE scan record, for devices the platform doesn't resolve to a name. */
    private fun add(d: BluetoothDevice, ble: Boolean = false, advertised: String? = null) {
        // The name comes from the platform first, then the BLE scan record, then the earlier
        // record for the same address. Devices with no non-blank name are dropped and never
        // listed.
        val nm = listOfNotNull(
            d.name,
            advertised,
            found[d.address]?.device?.name
        ).firstOrNull { it.isNotBlank() } ?: return
        // A device already recorded under a classic target stays classic even if a later BLE
        // result reports it; only new or already-BLE entries become "ble:" targets.
        val isBle = ble && found[d.address].let { it == null || it.target.startsWith("ble:") }
        val kind = activity.getString(if (isBle) R.string.obd_kind_ble else R.string.obd_kind_classic)
        found[d.address] = Row(activity.getString(R.string.obd_bt_found, nm, kind), "${if (isBle) "ble" else "bt"}:${d.address}", d)
        refresh()
    }

    private fun startScan() {
        val a = bt ?: return
        if (!a.isEnabled || !hasPermissions()) return
        // This clears any earlier timeout and scans but keeps the receiver registered, so state
        // changes and classic results still arrive.
        stopScan(keepReceiver = true)
        scanning = true
        try { a.startDiscovery() } catch (_: Exception) {}                         // classic
        try {                                                                      // BLE
            a.bluetoothLeScanner?.startScan(
                null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leCallback)
        } catch (_: Exception) {}
        // After 12 seconds only the BLE and legacy scans are stopped. Classic discovery ends on
        // its own and reports ACTION_DISCOVERY_FINISHED.
        handler.postDelayed(stopLe, 12_000)
        refresh()
    }
    private fun stopScan(keepReceiver: Boolean = false) {
        handler.removeCallbacks(stopLe)
        try { bt?.cancelDiscovery() } catch (_: Exception) {}
        try { bt?.bluetoothLeScanner?.stopScan(leCallback) } catch (_: Exception) {}
        stopLegacy()
        scanning = false
        if (!keepReceiver && receiverOn) {
            try { activity.unregisterReceiver(classicReceiver) } catch (_: Exception) {}
            receiverOn = false
        }
    }

    private fun turnOnBluetooth() {
        try { activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
        catch (_: Exception) { try { activity.startActivity(Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)) } catch (_: Exception) {} }
    }
    private fun pick(row: Row) {
        if (row.target == TURN_ON) { turnOnBluetooth(); return }
        // Host-unit targets are handled by UnitObd.
        if (UnitObd.pick(activity, row.target, { stopScan(); dialog?.dismiss() }, onChosen)) return
        stopScan()
        // Bond an unpaired classic device before using it.
        row.device?.let { if (!row.paired && row.target.startsWith("bt:") && it.bondState != BluetoothDevice.BOND_BONDED) {
            try { it.createBond() } catch (_: Exception) {}
        } }
        // The device name is preferred, then its address. Rows without a device fall back to
        // "Simulator" or the row label.
        val nm = row.device?.name ?: row.device?.address ?: if (row.target == "sim") "Simulator" else row.label
        // The "off" row stores an empty target with an empty name.
        ObdLink.setTarget(activity, row.target, if (row.target.isEmpty()) "" else nm)
        dialog?.dismiss(); onChosen()
    }

    private fun stopLegacy() {
        if (!legacyLe) return
        // Passing false stops the legacy LE scan started with legacyCallback.
        UnitObd.legacyScan(bt, legacyCallback, false)
        legacyLe = false
    }

    /** Android 12+ Bluetooth scan/connect perms; older: location. (Revoked → only fixed entries.) */
    private fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 31)
            /**
             * API 31+ scanning and connecting need these two; older versions need fine location to
             * discover devices.
             */
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    fun hasPermissions() = permissions().all {
        ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
    }

    companion object {
        private const val TURN_ON = "turn-on" // pseudo-target row: open the Bluetooth enable prompt
        /**
         * Kept in the companion, so this flag is shared by every picker instance.
         */
        private var asked = false // the missing runtime permissions were already requested once
    }
}
