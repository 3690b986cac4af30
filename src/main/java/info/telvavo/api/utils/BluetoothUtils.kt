/*
 * Removes Bluetooth bonds, either for one device or for every bonded device of the system adapter,
 * optionally sparing devices whose name contains plux. The bulk methods return early on a null or
 * empty bonded set and pass each device to unPairDevice.
 */
package info.telvavo.api.utils

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.Locale

object BluetoothUtils {
    fun unPairDevice(device: BluetoothDevice) {
        try {
            // removeBond is not public BluetoothDevice API, so it is found by reflection; any
            // failure, such as a missing method, is only logged.
            val m = device.javaClass.getMethod("removeBond")
            m.invoke(device)
        } catch (e: Exception) {
            Logger.e("BluetoothUtils", e.message)
        }
    }

    fun unPairAllDevices(context: Context) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        val bluetoothAdapter = bluetoothManager.adapter
        val bondedDevices = bluetoothAdapter.bondedDevices
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            return
        }
        for (bluetoothDevice in bondedDevices) {
            unPairDevice(bluetoothDevice)
        }
    }

    fun unPairAllNonPLUXDevices(context: Context) {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        val bluetoothAdapter = bluetoothManager.adapter
        val bondedDevices = bluetoothAdapter.bondedDevices
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            return
        }
        for (bluetoothDevice in bondedDevices) {
            // Case-insensitive match: "PLUX-1234" stays bonded, while "Headset" and devices with a
            // null name are unpaired.
            if (bluetoothDevice.name == null || !bluetoothDevice.name.lowercase(Locale.getDefault())
                    .contains("plux")
            ) unPairDevice(
                bluetoothDevice
            )
        }
    }
}
