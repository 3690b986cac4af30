/*
 * Decides whether a Bioplux command can be sent to a device, from the product ID and firmware
 * version in DeviceProperties. isCommandSupported is the only entry point. It resolves the product
 * ID to a PluxDevicesPID, then sends each gated command to a private check that compares that PID
 * against a fixed device list. Only GET_SENSORS also checks firmware, so only it can throw
 * ERROR_NOT_SUPPORTED instead of returning false. The object has no mutable state.
 */
package info.telvavo.api.bioplux.utils

import info.telvavo.api.DeviceProperties
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID

internal object CommandUtils {
    private const val TAG = "CommandUtils"
    /**
     * 775 is 0x0307.
     */
    private const val FIRMWARE_VERSION_3_7 = 775

    /**
     * An unknown product ID throws ERROR_UNDEFINED before the command is checked. Commands not
     * listed below, including null, count as supported on every device.
     */
    @Throws(PLUXException::class)
    fun isCommandSupported(command: Bioplux?, deviceProperties: DeviceProperties): Boolean {
        val devicePID = PluxDevicesPID.getByProductID(deviceProperties.productID) ?:
            throw PLUXException(GenericErrorTypes.ERROR_UNDEFINED)
        return when (command) {
            // An unknown firmware version (-1) throws instead of returning false.
            Bioplux.GET_SENSORS -> if (deviceProperties.fwVersion == -1) {
                throw PLUXException(GenericErrorTypes.ERROR_UNDEFINED)
            } else isGetSensorsSupported(devicePID, deviceProperties.fwVersion)
            // Both SD-card read commands share one device list, so a device added there gains
            // both.
            Bioplux.READ_BLOCKS, Bioplux.READ_HEADER_BLOCK -> isReadSDCardSupported(devicePID)
            Bioplux.GET_BIOBRUX_STATE -> isGetBioBruxStateSupported(devicePID)
            else -> true
        }
    }

    private fun isReadSDCardSupported(devicePID: PluxDevicesPID): Boolean {
        // A device absent from this list gets false, with no exception.
        return devicePID == PluxDevicesPID.BIOSIGNALSPLUX4CH ||
                devicePID == PluxDevicesPID.BIOSIGNALSPLUX8CH ||
                devicePID == PluxDevicesPID.FNIRS ||
                devicePID == PluxDevicesPID.BIOSIGNALSPLUXPRO ||
                devicePID == PluxDevicesPID.OPENBANPLUX2 ||
                devicePID == PluxDevicesPID.SCOLIOSIS ||
                devicePID == PluxDevicesPID.HSAT ||
                devicePID == PluxDevicesPID.CARDIOBANBLE ||
                devicePID == PluxDevicesPID.MUSCLEBANBLE ||
                devicePID == PluxDevicesPID.RESPIBANBLE
    }

    @Throws(PLUXException::class)
    private fun isGetSensorsSupported(devicePID: PluxDevicesPID, fwVersion: Int): Boolean {
        // Firmware below this throws ERROR_NOT_SUPPORTED. Newer firmware still reaches the device
        // check, which can return false.
        if (fwVersion < FIRMWARE_VERSION_3_7)
            throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)
        // With fwVersion 775, BIOSIGNALSPLUX4CH returns true and OPENBANPLUX2 returns false. With
        // 774, either device throws.
        return devicePID == PluxDevicesPID.BIOSIGNALSPLUX4CH ||
                devicePID == PluxDevicesPID.BIOSIGNALSPLUX8CH ||
                devicePID == PluxDevicesPID.BIOSIGNALSPLUXPRO
    }

    private fun isGetBioBruxStateSupported(devicePID: PluxDevicesPID): Boolean {
        return devicePID == PluxDevicesPID.OPENBANPLUX2
    }
}
