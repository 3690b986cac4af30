/*
 * Carries a BITalino version answer through a Parcel. writeToParcel stores the generation flag as
 * an int and then the firmware version as a float, and CREATOR reads them back in that same order,
 * so the two sides must change together.
 */
package info.telvavo.api.bitalino

import android.os.Parcel
import android.os.Parcelable

/**
 * The version answer of a BITalino: its generation and firmware version.
 */
class BITalinoDescription(val isBITalino2: Boolean, val fwVersion: Float) : Parcelable {

    override fun toString(): String {
        return "isBITalino2: $isBITalino2; FwVersion: $fwVersion"
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (isBITalino2) 1 else 0)
        dest.writeFloat(fwVersion)
    }

    companion object CREATOR : Parcelable.Creator<BITalinoDescription> {
        override fun createFromParcel(`in`: Parcel): BITalinoDescription {
            // Any int other than 1 reads back as false.
            return BITalinoDescription(`in`.readInt() == 1, `in`.readFloat())
        }

        override fun newArray(size: Int): Array<BITalinoDescription?> {
            return arrayOfNulls(size)
        }
    }
}
