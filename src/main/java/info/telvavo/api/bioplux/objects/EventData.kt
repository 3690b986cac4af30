/*
 * Carries a device event as an identifier, a description, a battery level, an on-body value and a
 * disconnect text, and passes it between Android components as a Parcelable. parseBattery tags the
 * event with Constants.BATTERY_EVENT and fills only the battery level, leaving onBody at 0 and
 * disconnectEvent null. writeToParcel and the Parcel constructor must keep the same field order:
 * description first, then identifier, which is the reverse of the public constructor's parameters.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.utils.BitwiseOperations
import kotlin.Throws
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

open class EventData : Parcelable {
    val identifier: String

    @JvmField
    val eventDescription: String

    @JvmField
    var batteryLevel = 0

    var onBody = 0

    /**
     * The setter is private, and in the shown code the only place this is assigned is the Parcel
     * constructor.
     */
    var disconnectEvent: String? = null
        private set

    constructor(identifier: String, eventDescription: String) {
        this.identifier = identifier
        this.eventDescription = eventDescription
    }

    protected constructor(`in`: Parcel) {
        eventDescription = `in`.readString().toString()
        identifier = `in`.readString().toString()
        batteryLevel = `in`.readInt()
        onBody = `in`.readInt()
        disconnectEvent = `in`.readString()
    }

    override fun toString(): String {
        return "$identifier; $eventDescription; $batteryLevel; $onBody; $disconnectEvent"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(eventDescription)
        dest.writeString(identifier)
        dest.writeInt(batteryLevel)
        dest.writeInt(onBody)
        dest.writeString(disconnectEvent)
    }

    companion object CREATOR : Parcelable.Creator<EventData> {
        override fun createFromParcel(parcel: Parcel): EventData {
            return EventData(parcel)
        }

        override fun newArray(size: Int): Array<EventData?> {
            return arrayOfNulls(size)
        }

        /**
         * Parse the information from the Battery Event
         *
         * @param mBluetoothDeviceAddress device address
         * @param sData                   input array
         * @return EventData
         * @throws PLUXException Invalid data
         */
        @JvmStatic
        @Throws(PLUXException::class)
        fun parseBattery(mBluetoothDeviceAddress: String, sData: ByteArray): EventData {
            return try {
                val eventData: EventData = EventData(mBluetoothDeviceAddress, Constants.BATTERY_EVENT)
                // Only the first two bytes are read. toShort keeps the low 16 bits as a signed
                // value before it is widened back to Int. A payload shorter than two bytes throws
                // here and is reported as invalid data.
                val batteryLevel: Short = BitwiseOperations.mergeBytes(sData[0], sData[1]).toShort()
                eventData.batteryLevel = batteryLevel.toInt()
                eventData
            } catch (e: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }
    }
}
