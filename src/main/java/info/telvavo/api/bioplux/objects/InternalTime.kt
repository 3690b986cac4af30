/*
 * Wraps a device internal time counter, decoded from a reply payload and moved through Android
 * Parcels as a single Long. parseInternalTime builds instances from bytes. The Parcel constructor
 * and writeToParcel exchange only that one Long, so both must change together.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.utils.BitwiseOperations
import kotlin.Throws
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Internal Time Constructor
 *
 * @param internalTime internal time
 */
class InternalTime(@JvmField val internalTime: Long) : Parcelable {
    protected constructor(`in`: Parcel) : this(`in`.readLong())

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeLong(internalTime)
    }

    override fun toString(): String {
        return "InternalTime{" +
                "internalTime=" + internalTime +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<InternalTime> {
        override fun createFromParcel(parcel: Parcel): InternalTime {
            return InternalTime(parcel)
        }

        override fun newArray(size: Int): Array<InternalTime?> {
            return arrayOfNulls(size)
        }

        /**
         * Parses the internal time
         *
         * @param sData input array
         * @return InternalTime
         * @throws PLUXException Invalid data
         */
        @JvmStatic
        @Throws(PLUXException::class)
        fun parseInternalTime(sData: ByteArray): InternalTime {
            return try {
                // Only the first four bytes are read, so any trailing bytes are ignored. A shorter
                // array throws and is rethrown as invalid data. The merged Int is widened to Long
                // and keeps its sign.
                val timestamp = BitwiseOperations.mergeBytes(sData[0], sData[1], sData[2], sData[3]).toLong()
                InternalTime(timestamp)
            } catch (e: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }
    }
}
