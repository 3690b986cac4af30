/*
 * Holds a set of device properties and carries them between Android components as a Parcelable.
 * Numeric fields start at -1 and strings at null until they are set.
 */
package info.telvavo.api

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

@Keep
open class DeviceProperties : Parcelable {
    var description: String? = null
    @JvmField
    var fwVersion = -1
    var hwVersion = -1
    var memorySize: Long = -1
    var path: String? = null
    @JvmField
    var productID = -1
    var uid: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the read order in the Parcel constructor; swapping two ints
     * would silently swap their values on the receiving side.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(description)
        dest.writeInt(fwVersion)
        dest.writeInt(hwVersion)
        dest.writeLong(memorySize)
        dest.writeString(path)
        dest.writeInt(productID)
        dest.writeString(uid)
    }

    constructor()

    protected constructor(`in`: Parcel) {
        description = `in`.readString()
        fwVersion = `in`.readInt()
        hwVersion = `in`.readInt()
        memorySize = `in`.readLong()
        path = `in`.readString()
        productID = `in`.readInt()
        uid = `in`.readString()
    }

    override fun toString(): String {
        return "DeviceProperties{" +
            "description='" + description + '\'' +
            ", fwVersion=" + fwVersion +
            ", hwVersion=" + hwVersion +
            ", memorySize=" + memorySize +
            ", path='" + path + '\'' +
            ", productID=" + productID +
            ", uid='" + uid + '\'' +
            '}'
    }

    /**
     * Naming the companion CREATOR gives Java a static CREATOR field, which Parcelable unpacking
     * looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<DeviceProperties> {
        override fun createFromParcel(`in`: Parcel): DeviceProperties {
            return DeviceProperties(`in`)
        }

        override fun newArray(size: Int): Array<DeviceProperties?> {
            return arrayOfNulls(size)
        }
    }
}
