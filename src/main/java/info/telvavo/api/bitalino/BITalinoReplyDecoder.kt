/*
 * Parses a device's version reply into DeviceProperties or a BITalinoDescription. It records on
 * the instance whether the device is a BITalino 2 and, from version 5.2, that its state frame is
 * 17 bytes. getVersionArray must run first because checkBITalinoVersion reads the isBITalino2 it
 * sets.
 */
package info.telvavo.api.bitalino

import android.os.Parcelable
import info.telvavo.api.DeviceProperties
import info.telvavo.api.PLUXException
import info.telvavo.api.bitalino.enums.BITalino
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.utils.BitwiseOperations
import info.telvavo.api.utils.Logger
import kotlin.math.roundToInt

class BITalinoReplyDecoder {
    private val TAG = javaClass.simpleName
    private var isBITalino2 = false
    /**
     * This flag is set only to true and never reset, so it and stateTotalBytes carry over to later
     * replies. BITalinoStateDecoder takes the same flag to choose 17 bytes over 16.
     */
    var isStateCorrect = false
        private set
    var stateTotalBytes = 16
        private set

    fun getCommandReply(command: BITalino?, bluetoothDeviceAddress: String?, deviceName: String?, byteArray: ByteArray, isBLE: Boolean): Parcelable {
        return try {
            val versionArray = getVersionArray(deviceName, byteArray, isBLE)
            val description: String = versionArray[0]
            val version = checkBITalinoVersion(isBITalino2, versionArray, isBLE)
            if (command == BITalino.PROPERTIES) {
                val deviceProperties = DeviceProperties()
                deviceProperties.productID = if (isBITalino2) PluxDevicesPID.BITALINO2.getPID() else PluxDevicesPID.BITALINO1.getPID()
                deviceProperties.description = description
                deviceProperties.fwVersion = getFwVersion(version)
                deviceProperties.path = bluetoothDeviceAddress
                deviceProperties.uid = bluetoothDeviceAddress
                deviceProperties
            } else {
                BITalinoDescription(isBITalino2, version)
            }
        } catch (e: Exception) {
            throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
        }
    }

    @Suppress("SpellCheckingInspection")
    private fun getVersionArray(deviceName: String?, byteArray: ByteArray, isBLE: Boolean): Array<String> {
        val versionArray: Array<String>
        if (isBLE) {
            // Splitting on "_v" turns a reply like "abc_v5.2" into ["abc", "5.2"] and drops
            // trailing empty pieces.
            versionArray = String(byteArray).split("_v".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (versionArray[1].toFloat() >= 5.0f) {
                isBITalino2 = true
                Logger.d(TAG, "isBITalino2: $isBITalino2 -> ${versionArray[1].toFloat()}")
                if(versionArray[1].toFloat() >= 5.2f) {
                    isStateCorrect = true
                    stateTotalBytes = 17
                }
            }
        } else {
            // Only the exact name "bitalino" splits on "_", which keeps any leading 'v' that
            // checkBITalinoVersion later strips. This branch also forces isBITalino2 to false.
            if (deviceName != null && deviceName == "bitalino") {
                versionArray = String(byteArray).split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                isBITalino2 = false
            } else {
                versionArray = String(byteArray).split("_v".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (versionArray[1].toFloat() >= 5.0f) {
                    isBITalino2 = true
                }
            }
        }
        return versionArray
    }

    private fun checkBITalinoVersion(isBITalino2: Boolean, versionArray: Array<String>, isBLE: Boolean): Float {
        return if (isBLE) {
            versionArray[1].toFloat()
        } else if (isBITalino2) {
            // Non-BLE replies set the 17-byte state fields here, because getVersionArray only does
            // so over BLE.
            if(versionArray[1].toFloat() >= 5.2f) {
                isStateCorrect = true
                stateTotalBytes = 17
            }
            versionArray[1].toFloat()
        } else {
            // The three characters after any leading 'v' hold the version, so "v4.2" and "4.2" give
            // 4.2.
            versionArray[1].removePrefix("v").substring(0, 3).toFloat()
        }
    }

    private fun getFwVersion(version: Float): Int {
        val parsedVersion = IntArray(2)
        parsedVersion[0] = version.toInt() // integer part
        // Rounding rather than truncating matters: 5.2f is stored as about 5.1999998, so the
        // tenths come to 1.999998 and round to 2. Only one decimal digit survives.
        parsedVersion[1] = ((version - parsedVersion[0]) * 10).roundToInt() // decimal part
        return BitwiseOperations.mergeBytes(parsedVersion[1].toByte(), parsedVersion[0].toByte())
    }
}
