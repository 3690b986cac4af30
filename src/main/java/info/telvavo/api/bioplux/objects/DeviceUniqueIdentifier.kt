/*
 * Holds a device identifier string and builds it from a raw command reply. It can be passed
 * between Android components as a Parcelable. The Parcel round trip writes and reads exactly one
 * string, so both sides must stay in step.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import kotlin.Throws
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

open class DeviceUniqueIdentifier(@JvmField val identifier: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
    }

    protected constructor(`in`: Parcel) : this(`in`.readString().toString())

    override fun toString(): String {
        return identifier
    }

    companion object CREATOR : Parcelable.Creator<DeviceUniqueIdentifier> {
        /**
         * Builds the identifier from the payload bytes as colon separated hexadecimal pairs.
         */
        @JvmStatic
        @Throws(PLUXException::class)
        fun parseUID(commandReplyPayload: ByteArray): DeviceUniqueIdentifier {
            return try {
                val identifier = StringBuilder()
                // Each byte becomes two uppercase hex digits, with a colon before every byte
                // except the first. For example, bytes 0x0A and 0xF3 give "0A:F3", and an empty
                // payload gives an empty identifier.
                commandReplyPayload.forEachIndexed { index, a ->
                    identifier.append(if (index == 0) "" else ":").append(String.format("%02X", a))
                }
                DeviceUniqueIdentifier(identifier.toString())
            } catch (e: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }

        override fun createFromParcel(parcel: Parcel): DeviceUniqueIdentifier {
            return DeviceUniqueIdentifier(parcel)
        }

        override fun newArray(size: Int): Array<DeviceUniqueIdentifier?> {
            return arrayOfNulls(size)
        }
    }
}
