/*
 * Holds seven connection capability flags of a sensor type, decoded from a single reply byte or
 * restored from a Parcel. The byte constructor takes its flags by position from the capability
 * list that the enum-side SensorType derives from that byte. writeToParcel stores each flag as a 1
 * or 0 byte in declaration order, and the Parcel constructor reads them back in that same order.
 * Only four flags have accessor methods, while all seven appear in toString.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable

open class SensorType : Parcelable {
    private val connectsToAnalogPort: Boolean
    private val connectsToDigitalPort: Boolean
    private val connectsToGround: Boolean
    private val isDigitalPortConfigIO: Boolean
    private val supports1WCommunication: Boolean
    private val isSPISlave: Boolean
    private val isSPISlaveWithInterrupt: Boolean

    /**
     * Positions 0 to 6 fix which flag each entry becomes, so the capability list for commandReply
     * must hold at least seven entries or indexing throws.
     */
    constructor(commandReply: Byte) {
        val connectionCapabilities =
            info.telvavo.api.bioplux.enums.sensors.SensorType.getConnectionCapabilities(commandReply)
        connectsToAnalogPort = connectionCapabilities[0]
        connectsToDigitalPort = connectionCapabilities[1]
        connectsToGround = connectionCapabilities[2]
        isDigitalPortConfigIO = connectionCapabilities[3]
        supports1WCommunication = connectionCapabilities[4]
        isSPISlave = connectionCapabilities[5]
        isSPISlaveWithInterrupt = connectionCapabilities[6]
    }

    /**
     * Any nonzero byte reads as true, and these seven reads must stay in the same order as the
     * writes in writeToParcel or flags would land in the wrong fields.
     */
    protected constructor(`in`: Parcel) {
        connectsToAnalogPort = `in`.readByte().toInt() != 0
        connectsToDigitalPort = `in`.readByte().toInt() != 0
        connectsToGround = `in`.readByte().toInt() != 0
        isDigitalPortConfigIO = `in`.readByte().toInt() != 0
        supports1WCommunication = `in`.readByte().toInt() != 0
        isSPISlave = `in`.readByte().toInt() != 0
        isSPISlaveWithInterrupt = `in`.readByte().toInt() != 0
    }

    fun connectsToAnalogPort(): Boolean {
        return connectsToAnalogPort
    }

    fun connectsToDigitalPort(): Boolean {
        return connectsToDigitalPort
    }

    fun connectsToGround(): Boolean {
        return connectsToGround
    }

    fun supports1WCommunication(): Boolean {
        return supports1WCommunication
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (connectsToAnalogPort) 1 else 0).toByte())
        dest.writeByte((if (connectsToDigitalPort) 1 else 0).toByte())
        dest.writeByte((if (connectsToGround) 1 else 0).toByte())
        dest.writeByte((if (isDigitalPortConfigIO) 1 else 0).toByte())
        dest.writeByte((if (supports1WCommunication) 1 else 0).toByte())
        dest.writeByte((if (isSPISlave) 1 else 0).toByte())
        dest.writeByte((if (isSPISlaveWithInterrupt) 1 else 0).toByte())
    }

    override fun toString(): String {
        return "SensorType{" +
                "connectsToAnalogPort=" + connectsToAnalogPort +
                ", connectsToDigitalPort=" + connectsToDigitalPort +
                ", connectsToGround=" + connectsToGround +
                ", isDigitalPortConfigIO=" + isDigitalPortConfigIO +
                ", supports1WCommunication=" + supports1WCommunication +
                ", isSPISlave=" + isSPISlave +
                ", isSPISlaveWithInterrupt=" + isSPISlaveWithInterrupt +
                '}'
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that the Android
     * Parcelable machinery looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<SensorType> {
        override fun createFromParcel(parcel: Parcel): SensorType {
            return SensorType(parcel)
        }

        override fun newArray(size: Int): Array<SensorType?> {
            return arrayOfNulls(size)
        }
    }
}
