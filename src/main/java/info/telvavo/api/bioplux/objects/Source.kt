/*
 * Describes one acquisition source by port, bit count, channel mask and frequency divisor, and
 * carries it across a Parcel as int, int, byte, int in constructor order.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

open class Source(@JvmField val port: Int, private val nBits: Int, @JvmField val channelMask: Byte, @JvmField val freqDivisor: Int) :
    Parcelable {

    fun getnBits(): Int {
        return nBits
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(port)
        dest.writeInt(nBits)
        dest.writeByte(channelMask)
        dest.writeInt(freqDivisor)
    }

    /**
     * channelMask prints as a signed decimal, so a mask of 0xFF shows as -1.
     */
    override fun toString(): String {
        return "Source{" +
                "port=" + port +
                ", nBits=" + nBits +
                ", channelMask=" + channelMask +
                ", freqDivisor=" + freqDivisor +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<Source> {
        override fun createFromParcel(parcel: Parcel): Source {
            return Source(parcel)
        }

        override fun newArray(size: Int): Array<Source?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads port, nBits, channelMask and freqDivisor in the order writeToParcel wrote them and
     * hands them to the primary constructor.
     */
    protected constructor(`in`: Parcel) : this(
        `in`.readInt(),
        `in`.readInt(),
        `in`.readByte(),
        `in`.readInt()
    )

}
