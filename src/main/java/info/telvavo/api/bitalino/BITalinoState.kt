/*
 * Carries a decoded state answer through a Parcel. Fields are written as identifier, analog,
 * digital, battery, batThreshold and analogOutput, and the private Parcel constructor reads them
 * back in that same order, so both must change together.
 */
package info.telvavo.api.bitalino

import android.os.Parcel
import android.os.Parcelable

/**
 * The state answer of a second generation BITalino: the analog values of channels 0-5, the
 * battery value, the battery threshold, the PWM output (analogOutput, from firmware 5.2) and the
 * four digital values.
 */
class BITalinoState(var identifier: String) : Parcelable {
    val analog = IntArray(6)
    val digital = IntArray(4)
    var battery = 0
    var batThreshold = 0
    /**
     * Stays 0 until a caller assigns it.
     */
    var analogOutput = 0

    /**
     * The channel indexes the fixed array of 6 directly, so a value outside 0-5 throws
     * ArrayIndexOutOfBoundsException. setDigital works the same way with its array of 4.
     */
    fun setAnalog(channel: Int, value: Int) {
        analog[channel] = value
    }

    fun setDigital(channel: Int, value: Int) {
        digital[channel] = value
    }

    override fun toString(): String {
        return "Identifier: $identifier; Analog: ${analog.contentToString()}; Battery: $battery; BatThreshold: $batThreshold; " +
                "AnalogOutput: $analogOutput; Digital: ${digital.contentToString()}"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeIntArray(analog)
        dest.writeIntArray(digital)
        dest.writeInt(battery)
        dest.writeInt(batThreshold)
        dest.writeInt(analogOutput)
    }

    /**
     * A null identifier string becomes the text "null" through toString().
     */
    private constructor(`in`: Parcel) : this(`in`.readString().toString()) {
        // The arrays are filled in place, so the parceled lengths must be 6 and 4.
        `in`.readIntArray(analog)
        `in`.readIntArray(digital)
        battery = `in`.readInt()
        batThreshold = `in`.readInt()
        analogOutput = `in`.readInt()
    }

    /**
     * Naming the companion object CREATOR gives Java the static CREATOR field that Parcelable
     * lookup requires.
     */
    companion object CREATOR : Parcelable.Creator<BITalinoState> {
        override fun createFromParcel(`in`: Parcel): BITalinoState {
            return BITalinoState(`in`)
        }

        override fun newArray(size: Int): Array<BITalinoState?> {
            return arrayOfNulls(size)
        }
    }
}
