/*
 * Lists the generic error codes as ErrorType constants, each pairing a numeric code with a
 * readable message, and lets a caller turn a numeric code back into its constant through a lookup
 * table built once in the companion.
 */
package info.telvavo.api.enums

import info.telvavo.api.interfaces.ErrorType

enum class GenericErrorTypes(val errorValue: Int, val errorDescription: String) : ErrorType {
    ERROR_DEVICE_NOT_FOUND(0, "Bluetooth Device not connected"),
    ERROR_DEVICE_NOT_CONNECTED(1, "Bluetooth Device not connected"),
    ERROR_DEVICE_ALREADY_CONNECTED(2, "Device already connected."),
    ERROR_DEVICE_NOT_IDLE(3, "Device not in idle mode"),
    ERROR_DEVICE_NOT_IN_ACQUISITION_MODE(4, "Device not is acquisition mode"),
    ERROR_LOST_COMMUNICATION(5, "The communication was lost"),
    ERROR_INVALID_MAC_ADDRESS(6, "MAC address not valid."),
    ERROR_DECODE_INVALID_DATA(7, "Invalid Data"),
    ERROR_COMMAND_REPLY_PENDING(8, "Command reply pending."),
    ERROR_BTH_MANAGER_NOT_AVAILABLE(9, "Unable to initialize BluetoothManager."),
    ERROR_BTH_ADAPTER_NOT_AVAILABLE(10, "Unable to obtain a BluetoothAdapter."),
    ERROR_INVALID_DEVICE_TYPE(11, "Invalid Device Type."),
    ERROR_INVALID_BLUETOOTH_DEVICE(12, "Bluetooth Device Invalid"),
    ERROR_NOT_SUPPORTED(13, "This method is not supported for this device."),
    /**
     * Int.MAX_VALUE keeps the catch-all code far above the sequential codes 0 to 13.
     */
    ERROR_UNDEFINED(Integer.MAX_VALUE, "Undefined error.");

    override val description: String
        get() = errorDescription

    override val value: Int
        get() = errorValue

    companion object {

        /**
         * Keyed by value; since every code is distinct, each constant gets its own entry.
         */
        private val map: MutableMap<Int, GenericErrorTypes> = hashMapOf()

        init {
            for (error in GenericErrorTypes.values()) {
                map[error.value] = error
            }
        }

        /**
         * Returns null for a code with no constant, e.g. 14.
         */
        fun fromValue(value: Int): ErrorType? {
            return map[value]
        }
    }
}
