package info.telvavo.api.bioplux.objects.sdCard

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.utils.BitwiseOperations
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The class DeviceSDCardSize contains information regarding the device's SD card size.
 *
 */
open class DeviceSDCardSize : Parcelable {
    /**
     * Gets the size of de SD card.
     *
     */
    @JvmField
    val sdCardSize: Long

    /**
     * Constructs a DeviceSDCardSize object.
     *
     * @param sdCardSize the capacity of device's SD card.
     */
    constructor(sdCardSize: Long) {
        // Stores the value as given; no range or sign check is applied.
        this.sdCardSize = sdCardSize
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeLong(sdCardSize)
    }

    override fun toString(): String {
        return "DeviceSDCardSize{" +
                "sdCardSize=" + sdCardSize +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<DeviceSDCardSize> {
        override fun createFromParcel(parcel: Parcel): DeviceSDCardSize {
            return DeviceSDCardSize(parcel)
        }

        override fun newArray(size: Int): Array<DeviceSDCardSize?> {
            return arrayOfNulls(size)
        }

        /**
         * Parses byte array with device's SD card size information and returns the corresponding object.
         *
         * @param sData the SD card size information
         * @return DeviceSDCardSize object containing SD card information.
         */
        @Throws(PLUXException::class)
        @JvmStatic
        fun parseSDSize(sData: ByteArray): DeviceSDCardSize {
            return try {
                // Only the first four bytes are read and any extra bytes are ignored. A shorter
                // array throws on indexing, which the catch below turns into a decode error.
                DeviceSDCardSize(BitwiseOperations.mergeBytes(sData[0], sData[1], sData[2], sData[3]).toLong())
            } catch (e: Exception) {
                // Every failure, including a short or empty array, surfaces as
                // ERROR_DECODE_INVALID_DATA and the original exception is dropped.
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }
    }

    protected constructor(parcel: Parcel) {
        // Reads the single long written by writeToParcel.
        sdCardSize = parcel.readLong()
    }
}
