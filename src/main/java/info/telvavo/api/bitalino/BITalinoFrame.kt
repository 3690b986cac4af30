/*
 * Carries one decoded acquisition frame through a Parcel. The private Parcel constructor reads
 * identifier, sequence, analog and digital in exactly the order writeToParcel writes them, so any
 * change to one side needs the same change on the other.
 */
package info.telvavo.api.bitalino

import android.os.Parcel
import android.os.Parcelable

/**
 * One BITalino acquisition frame: the sequence number (-1 when the CRC failed), the analog
 * values indexed by channel (0-5) and the four digital values.
 */
class BITalinoFrame(var identifier: String) : Parcelable {
    @JvmField
    var sequence = 0
    val analog = IntArray(6)
    val digital = IntArray(4)

    fun setSequence(sequence: Int) {
        this.sequence = sequence
    }

    /**
     * The channel indexes the fixed array of 6 directly, so a value outside 0-5 throws
     * ArrayIndexOutOfBoundsException.
     */
    fun setAnalog(channel: Int, value: Int) {
        analog[channel] = value
    }

    fun setDigital(channel: Int, value: Int) {
        digital[channel] = value
    }

    override fun toString(): String {
        return "Identifier: $identifier; Sequence: $sequence; Analog: ${analog.contentToString()}; Digital: ${digital.contentToString()}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeInt(sequence)
        dest.writeIntArray(analog)
        dest.writeIntArray(digital)
    }

    /**
     * A null identifier string becomes the text "null" through toString().
     */
    private constructor(`in`: Parcel) : this(`in`.readString().toString()) {
        sequence = `in`.readInt()
        // readIntArray fills the existing arrays in place and requires the parceled lengths to
        // match, 6 and 4 here.
        `in`.readIntArray(analog)
        `in`.readIntArray(digital)
    }

    /**
     * Naming the companion object CREATOR gives Java the static CREATOR field that Parcelable
     * lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<BITalinoFrame> {
        override fun createFromParcel(`in`: Parcel): BITalinoFrame {
            return BITalinoFrame(`in`)
        }

        override fun newArray(size: Int): Array<BITalinoFrame?> {
            return arrayOfNulls(size)
        }
    }
}
