/*
 * Shared base for parameter records keyed by MAC address, port and parameter address, with a byte
 * payload assigned after construction. Subclasses extend its Parcel format by running these read
 * and write steps first.
 */
package info.telvavo.api.bioplux.objects.parameters

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

// class to store parameters
abstract class BaseParameter : Parcelable {
    @JvmField
    val macAddress: String

    @JvmField
    val port: Int

    @JvmField
    val paramAdd: Int
    /**
     * The primary constructor leaves this unset, so reading it, writing to a Parcel or calling
     * toString before it is assigned throws.
     */
    lateinit var paramArray: ByteArray

    constructor(macAddress: String, port: Int, paramAdd: Int) {
        this.macAddress = macAddress
        this.port = port
        this.paramAdd = paramAdd
    }

    protected constructor(`in`: Parcel) {
        // A null string in the Parcel becomes the text "null" instead of failing.
        macAddress = `in`.readString().toString()
        port = `in`.readInt()
        paramAdd = `in`.readInt()
        paramArray = `in`.createByteArray()!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(macAddress)
        dest.writeInt(port)
        dest.writeInt(paramAdd)
        dest.writeByteArray(paramArray)
    }

    override fun describeContents(): Int {
        return 0
    }

    // method to print
    override fun toString(): String {
        val str = StringBuilder()
        // Builds a hex list such as {0A; FF} for the bytes 0x0A and 0xFF, and an empty array
        // leaves the text empty.
        for (pos in paramArray.indices) {
            val byte = paramArray[pos]
            str.append(if (pos == 0) "{" else "")
            str.append(
                String.format("%02X", byte) +
                    if (pos == paramArray.size - 1) "" else "; "
            )
            str.append(if (pos == paramArray.size - 1) "}" else "")
        }
        return "Parameter{" +
                "macAddress='" + macAddress + '\'' +
                ", port=" + port +
                ", paramAdd=" + paramAdd +
                ", paramArray=" + str +
                '}'
    }
}
