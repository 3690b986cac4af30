/*
 * Concrete form of BaseParameter that adds no fields, so its Parcel layout and hex toString are
 * exactly those of the base.
 */
package info.telvavo.api.bioplux.objects.parameters

import android.os.Parcel
import android.os.Parcelable

// class to store parameters
open class Parameter : BaseParameter, Parcelable {
    // parameter constructor
    constructor(macAddress: String?, port: Int, paramAdd: Int) : super(macAddress!!, port, paramAdd) {}

    protected constructor(`in`: Parcel?) : super(`in`!!) {}

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        super.writeToParcel(parcel, i)
    }

    companion object CREATOR : Parcelable.Creator<Parameter> {
        override fun createFromParcel(parcel: Parcel): Parameter {
            return Parameter(parcel)
        }

        override fun newArray(size: Int): Array<Parameter?> {
            return arrayOfNulls(size)
        }
    }
}
