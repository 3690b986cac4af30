package info.telvavo.api.enums

import android.bluetooth.BluetoothDevice

/**
 * Bluetooth transport of a device, as BluetoothDevice.getType() reports it.
 */
enum class TypeOfCommunication(val id: Int) {
    BTH(BluetoothDevice.DEVICE_TYPE_CLASSIC),
    BLE(BluetoothDevice.DEVICE_TYPE_LE),
    DUAL(BluetoothDevice.DEVICE_TYPE_DUAL);

    companion object {
        /**
         * Returns null for any other type, such as DEVICE_TYPE_UNKNOWN.
         */
        fun getById(id: Int): TypeOfCommunication? = values().firstOrNull { it.id == id }
    }
}
