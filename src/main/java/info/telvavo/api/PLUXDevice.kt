/*
 * Describes a device by product name, product identifier, firmware version and hardware version,
 * built from a version command reply and carried between components as a Parcelable. parseVersion
 * hands the first two reply bytes to the byte constructor, which resolves the name and identifier,
 * and then fills in both versions.
 */
package info.telvavo.api

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.utils.BitwiseOperations
import info.telvavo.api.utils.Logger

@Keep
open class PLUXDevice : Parcelable {
    @JvmField
    var productName: String? = null

    @JvmField
    var productIdentifier: Int = 0

    @JvmField
    var firmwareVersion: Int = 0

    @JvmField
    var hardwareVersion: Int = 0
    var description: String? = null

    /**
     * Any exception from the PID lookup leaves productName as "unknown" instead of failing
     * construction. productIdentifier is always computed from both bytes, with minorPID passed to
     * mergeBytes first.
     */
    constructor(majorPID: Byte, minorPID: Byte) {
        productName = try {
            Logger.v("TAG", "Minor PID $minorPID/ Major PID $majorPID")
            PluxDevicesPID.getByPID(majorPID.toInt(), minorPID.toInt()).name
        } catch (e: Exception) {
            "unknown"
        }
        productIdentifier = BitwiseOperations.mergeBytes(minorPID, majorPID)
    }

    override fun toString(): String {
        return "DEV: $productName; PID: $productIdentifier; FW version: $firmwareVersion; HW version: $hardwareVersion"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must mirror the read order in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productName)
        dest.writeInt(productIdentifier)
        dest.writeInt(firmwareVersion)
        dest.writeInt(hardwareVersion)
        dest.writeString(description)
    }

    protected constructor(`in`: Parcel) {
        productName = `in`.readString()
        productIdentifier = `in`.readInt()
        firmwareVersion = `in`.readInt()
        hardwareVersion = `in`.readInt()
        description = `in`.readString()
    }

    companion object CREATOR : Parcelable.Creator<PLUXDevice> {
        @JvmStatic
        @Throws(PLUXException::class)
        fun parseVersion(commandReplyPayload: ByteArray): PLUXDevice {
            try {
                val pluxDevice = PLUXDevice(commandReplyPayload[0], commandReplyPayload[1])
                pluxDevice.firmwareVersion = BitwiseOperations.mergeBytes(commandReplyPayload[3], commandReplyPayload[2])
                pluxDevice.hardwareVersion = BitwiseOperations.mergeBytes(commandReplyPayload[5], commandReplyPayload[4])
                return pluxDevice
            } catch (e: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }

        override fun createFromParcel(`in`: Parcel): PLUXDevice {
            return PLUXDevice(`in`)
        }

        override fun newArray(size: Int): Array<PLUXDevice?> {
            return arrayOfNulls(size)
        }
    }
}
