/*
 * Callback that receives a found BluetoothDevice, which may be null.
 */
package info.telvavo.api.interfaces

import android.bluetooth.BluetoothDevice
import androidx.annotation.Keep

@Keep
interface IDeviceFound {
    fun OnDeviceFound(bluetoothDevice: BluetoothDevice?)
}
