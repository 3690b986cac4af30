package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.BiopluxCRC
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.utils.BitwiseOperations
import kotlin.jvm.JvmField

/**
 * Class for data objects for a bioplux. It packs individual frame
 * data for the bioplux. Incloses all information about the frame received
 * from the bioplux.
 */
@Suppress("unused") open class DataFrameEvent( //Container identifier
    @JvmField
    val identifier: String
) : Parcelable {
    /**
     * Byte 2-5 includes the timestamp
     */
    @JvmField
    var timestamp: Long = 0

    /**
     * Byte 6-7 includes the analog value
     */
    @JvmField
    var analog: Int = 0

    /**
     * Byte 8-9 includes the data of the accelerometer x
     */
    @JvmField
    var accX: Int = 0

    /**
     * Byte 10-11 includes the data of the accelerometer y value
     */
    @JvmField
    var accY: Int = 0

    /**
     * Byte 12-13 includes the data of the accelerometer z value
     */
    @JvmField
    var accZ: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeLong(timestamp)
        dest.writeInt(analog)
        dest.writeInt(accX)
        dest.writeInt(accY)
        dest.writeInt(accZ)
    }

    protected constructor(`in`: Parcel) : this(`in`.readString().toString()) {
        timestamp = `in`.readLong()
        analog = `in`.readInt()
        accX = `in`.readInt()
        accY = `in`.readInt()
        accZ = `in`.readInt()
    }

    override fun toString() : String {
        return "DataFrame{" +
                "identifier='" + identifier + '\'' +
                ", timestamp=" + timestamp +
                ", analog=" + analog +
                ", accX=" + accX +
                ", accY=" + accY +
                ", accZ=" + accZ +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<DataFrameEvent> {
        /**
         * Decodes a frame whose last byte is the CRC8 of the preceding bytes.
         * A CRC mismatch yields a frame with timestamp -1.
         */
        @Throws(PLUXException::class)
        fun decodeDataFrameEvent(identifier: String, buffer: ByteArray): DataFrameEvent {
            val frame = DataFrameEvent(identifier)

            try {
                // The last byte is the CRC8 over all bytes before it. An empty buffer fails here
                // with an index error, which surfaces as PLUXException.
                val CRCByte = buffer[buffer.size - 1]
                val bufferCRC: ByteArray = buffer.copyOfRange(0, buffer.size - 1)
                // Fields are decoded only after the CRC matches. Decoding reads up to index 13, so
                // a matching frame shorter than 15 bytes throws instead of returning.
                if (CRCByte == BiopluxCRC.getCrc8(bufferCRC)) {
                     // Bytes 0 and 1 are not decoded. The timestamp passes bytes 2 to 5 in
                     // ascending order.
                     frame.timestamp =
                        BitwiseOperations.mergeBytes(buffer[2], buffer[3], buffer[4], buffer[5]).toLong()
                    // Each 16-bit field passes its higher-index byte first, the reverse of the
                    // timestamp's order. Swapping the arguments changes every decoded value.
                    frame.analog = BitwiseOperations.mergeBytes(buffer[7], buffer[6])
                    frame.accX = BitwiseOperations.mergeBytes(buffer[9], buffer[8])
                    frame.accY = BitwiseOperations.mergeBytes(buffer[11], buffer[10])
                    frame.accZ = BitwiseOperations.mergeBytes(buffer[13], buffer[12])
                } else {
                    // A timestamp of -1 is the only sign of a CRC mismatch, and analog and the
                    // accelerometer fields stay 0. Check the timestamp before trusting them.
                    frame.timestamp = -1
                }
            } catch (ex: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
            return frame
        }

        override fun createFromParcel(`in`: Parcel): DataFrameEvent {
            return DataFrameEvent(`in`)
        }

        override fun newArray(size: Int): Array<DataFrameEvent?> {
            return arrayOfNulls(size)
        }
    }
}
