/*
 * Decodes a digital input change notification into an id, a clock value and a state, and carries
 * them through Android Parcels. The Parcel constructor reads the fields in the order writeToParcel
 * writes them (Int, Long, Int), so reordering one side breaks the other.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.utils.BitwiseOperations
import kotlin.Throws

open class DigitalInputChange(val id: Int, private val clock: Long, val state: Int) : Parcelable {
    protected constructor(`in`: Parcel) : this(`in`.readInt(), `in`.readLong(), `in`.readInt())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeLong(clock)
        dest.writeInt(state)
    }

    override fun toString(): String {
        return "DigitalInputChange{" +
                "id=" + id +
                ", clock=" + clock +
                ", state=" + state +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<DigitalInputChange> {
        override fun createFromParcel(parcel: Parcel): DigitalInputChange {
            return DigitalInputChange(parcel)
        }

        override fun newArray(size: Int): Array<DigitalInputChange?> {
            return arrayOfNulls(size)
        }

        /**
         * Parse the Digital Input Change Payload
         *
         * @param array input array
         * @param isBLE indicates if it is BLE
         * @return DigitalInputChange
         */
        @Throws(PLUXException::class)
        fun parseDigitalInputChange(array: ByteArray, isBLE: Boolean): DigitalInputChange {
            // On non-BLE payloads the fields start one byte later. Six bytes follow the offset, so
            // a BLE payload needs at least 7 bytes and a non-BLE payload at least 8.
            val i = if (isBLE) 1 else 2
            return try {
                // The id and the state are read as unsigned values from 0 to 255, while the clock
                // comes from the four bytes between them.
                val id = array[i].toInt() and 0xff
                val clock = BitwiseOperations.mergeBytes(
                    array[i + 1], array[i + 2],
                    array[i + 3], array[i + 4]
                ).toLong()
                val state = array[i + 5].toInt() and 0xff
                DigitalInputChange(id, clock, state)
            } catch (e: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }
    }
}
