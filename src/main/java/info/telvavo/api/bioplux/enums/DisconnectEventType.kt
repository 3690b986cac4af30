/*
 * Names the reasons a device gives for disconnecting, decoded from a raw byte, and lets the value
 * travel through an Android Parcel. fromFirstByte matches the protocol byte, while the parcel
 * round trip uses the ordinal. The two numberings differ by one, so they must not be mixed.
 */
package info.telvavo.api.bioplux.enums

import android.os.Parcel
import android.os.Parcelable

enum class DisconnectEventType(private val firstByte: Byte) : Parcelable {
    DISCONNECT_TIMEOUT(0x01),
    DISCONNECT_BUTTON(0x02),
    DISCONNECT_CMD(0x03),
    DISCONNECT_DISCHARGED_BAT(0x04),
    DISCONNECT_USB(0x05),
    DISCONNECT_CHARGER_PLUGGED(0x06);

    constructor(parcel: Parcel) : this(parcel.readByte())

    companion object CREATOR : Parcelable.Creator<DisconnectEventType> {
        override fun createFromParcel(parcel: Parcel): DisconnectEventType {
            // Indexes values() directly, so an int outside 0..5 in the parcel throws
            // ArrayIndexOutOfBoundsException instead of returning a value.
            return DisconnectEventType.values()[parcel.readInt()]
        }

        // Walks every entry without stopping early and keeps the match. It returns null when no
        // entry has that byte, for example 0x00 or 0x07.
        fun fromFirstByte(firstByte: Byte): DisconnectEventType? {
            var returnType: DisconnectEventType? = null
            DisconnectEventType.values().forEach { disconnectEventTypeElement ->
                if (disconnectEventTypeElement.firstByte == firstByte)
                    returnType = disconnectEventTypeElement
            }
            return returnType
        }

        override fun newArray(size: Int): Array<DisconnectEventType?> {
            return arrayOfNulls(size)
        }
    }

    // createFromParcel reads the value back as an index into values()
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }
}
