/*
 * Wraps a raw parameter byte array so it can travel through a Parcel on its own, written with
 * writeByteArray and read back with createByteArray.
 */
package info.telvavo.api.bioplux.objects.parameters

import android.os.Parcel
import android.os.Parcelable

open class ParamArray : Parcelable {
    val paramArray: ByteArray

    constructor(paramArray: ByteArray) {
        this.paramArray = paramArray
    }

    protected constructor(`in`: Parcel) {
        // The non-null assertion throws if a null array was written.
        paramArray = `in`.createByteArray()!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByteArray(paramArray)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ParamArray> {
        override fun createFromParcel(parcel: Parcel): ParamArray {
            return ParamArray(parcel)
        }

        override fun newArray(size: Int): Array<ParamArray?> {
            return arrayOfNulls(size)
        }
    }
}
