/*
 * Finds nearby and already paired Bluetooth devices that look like PLUX units and reports each one
 * to IDeviceFound. The constructor takes the default adapter and, if one exists, registers a
 * receiver for discovery results. doDiscovery and stopScan start and cancel discovery, and
 * pairedDevices walks the bonded devices. Both paths filter through testPLUXDevice, and the
 * receiver stays registered until closeScanReceiver is called.
 */
package info.telvavo.api

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.annotation.Keep

import info.telvavo.api.interfaces.IDeviceFound

import java.util.Locale

@Keep
class DeviceScan(private val context: Context, private val iDeviceFound: IDeviceFound?) {
    private val TAG = javaClass.simpleName
    private lateinit var receiver: BroadcastReceiver
    private val adapter: BluetoothAdapter?
    private var isReceiverRegistered = false
    fun closeScanReceiver() {
        if (isReceiverRegistered) {
            context.unregisterReceiver(receiver)
            isReceiverRegistered = false
        }
    }

    /**
     * A Unit-typed property read only for its side effect: each read re-scans the bonded set and
     * calls OnDeviceFound for every match. Nothing happens when the adapter is missing or nothing
     * is paired.
     */
    val pairedDevices: Unit
        get() {
            val pairedDevices = adapter?.bondedDevices

            if (pairedDevices != null && !pairedDevices.isEmpty()) {
                for (device in pairedDevices) {
                    if (testPLUXDevice(device.name, device.address)) {
                        iDeviceFound?.OnDeviceFound(device)
                    }
                }
            }
        }

    fun stopScan() {
        if (adapter == null) {
            return
        }
        adapter.cancelDiscovery()
    }

    fun doDiscovery() {
        if (adapter == null) {
            return
        }
        // Any running discovery is cancelled first, so each call starts a fresh scan.
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
        }
        adapter.startDiscovery()
    }

    /**
     * Internal method
     *
     * @param name    - the name of the PLUX device that shows in the device listing
     * @param address - the Bluetooth MAC address of the PLUX device
     */
    fun testPLUXDevice(name: String?, address: String): Boolean {
        // && binds tighter than ||, so the address test applies even when name is null. For
        // example, a null name with an address containing "20:16" returns true, and the name
        // "MyPlux" matches case-insensitively.
        return name != null && name.toLowerCase(Locale.getDefault()).contains("plux") || address.contains("20:15")
            || address.contains("20:16")
    }

    init {
        adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter == null) {
        } else {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val action = intent.action

                    when (action) {
                        BluetoothDevice.ACTION_FOUND -> {
                            // Get the BluetoothDevice object from the Intent
                            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                            if (device != null && testPLUXDevice(device.name, device.address)) {
                                iDeviceFound?.OnDeviceFound(device)
                            }
                        }
                        BluetoothDevice.ACTION_NAME_CHANGED -> {
                            val deviceNameChanged = intent.getStringExtra(BluetoothDevice.EXTRA_NAME)
                        }
                    }
                }
            }

            // Register for broadcasts when a device is discovered
            var filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            context.registerReceiver(receiver, filter)

            isReceiverRegistered = true
        }
    }
}
