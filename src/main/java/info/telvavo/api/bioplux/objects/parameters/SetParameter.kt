/*
 * Parameter record that also tracks whether the set succeeded. Its Parcel layout is the base
 * fields followed by one flag byte, so the Parcel constructor reads the base first and the flag
 * last.
 */
package info.telvavo.api.bioplux.objects.parameters

import android.os.Parcel
import android.os.Parcelable

// class to store parameters
open class SetParameter : BaseParameter, Parcelable {
    /**
     * Starts false when built from arguments, and only the Parcel path restores a stored value.
     */
    var isSuccessfullySet: Boolean = false

    constructor(
        macAddress: String?,
        port: Int,
        paramAdd: Int,
    ) : super(macAddress!!, port, paramAdd)

    protected constructor(`in`: Parcel) : super(`in`) {
        isSuccessfullySet = `in`.readByte() != 0.toByte()
    }

    // method to print
    override fun toString(): String {
        // Unlike the base hex form, contentToString prints signed decimals, so the bytes 0x0A and
        // 0xFF appear as [10, -1].
        return "SetParameter{" +
                "macAddress='" + macAddress + '\'' +
                ", port=" + port +
                ", paramAdd=" + paramAdd +
                ", paramArray=" + paramArray.contentToString() +
                ", successfullySet=" + isSuccessfullySet +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        super.writeToParcel(parcel, i)
        parcel.writeByte((if (isSuccessfullySet) 1 else 0).toByte())
    }

    companion object CREATOR : Parcelable.Creator<SetParameter> {
        override fun createFromParcel(parcel: Parcel): SetParameter {
            return SetParameter(parcel)
        }

        override fun newArray(size: Int): Array<SetParameter?> {
            return arrayOfNulls(size)
        }
    }
}
