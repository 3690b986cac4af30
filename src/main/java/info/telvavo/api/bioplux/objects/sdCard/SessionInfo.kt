package info.telvavo.api.bioplux.objects.sdCard

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXDevice
import info.telvavo.api.bioplux.objects.DeviceUniqueIdentifier
import kotlin.jvm.JvmField
import kotlin.jvm.JvmName

/**
 * The class SessionInfo contains information regarding a Bioplux device's session version and header information.
 *
 */
class SessionInfo : Parcelable {
    /**
     * Returns the header version.
     *
     */
    var headerVersion: Int = 0

    /**
     * Returns the number of blocks associated with the session.
     *
     */
    @get:JvmName("getnHeaderBlocks")
    @set:JvmName("setnHeaderBlocks")
    var nHeaderBlocks: Int = 0

    /**
     * Returns device version.
     *
     */
    @JvmField
    var device: PLUXDevice? = null

    /**
     * Returns device's unique identifier.
     *
     */
    @JvmField
    var macAddress: DeviceUniqueIdentifier? = null

    /**
     * Returns device's basal frequency.
     *
     */
    @JvmField
    var baseFreq: Float = 0.0f

    /**
     * Returns session's start time.
     *
     */
    @JvmField
    var startTime: Long = 0

    /**
     * Returns number of frames associated with the session's header.
     *
     */
    @get:JvmName("getnFrames")
    @set:JvmName("setnFrames")
    var nFrames: Int = 0

    /**
     * Returns device's schedule ID.
     *
     */
    @JvmField
    var scheduleID: Long = 0

    /**
     * Returns number of data blocks associated with the session.
     *
     */
    @get:JvmName("getnDataBlocks")
    @set:JvmName("setnDataBlocks")
    var nDataBlocks: Int = 0

    /**
     * Constructs an empty SessionInfo object.
     */
    constructor() {}

    /**
     * Field order must match writeToParcel exactly. device and macAddress are nested Parcelables
     * and read back as null when written as null.
     */
    protected constructor(parcel: Parcel) {
        headerVersion = parcel.readInt()
        nHeaderBlocks = parcel.readInt()
        device = parcel.readParcelable(PLUXDevice::class.java.classLoader)
        macAddress = parcel.readParcelable(DeviceUniqueIdentifier::class.java.classLoader)
        baseFreq = parcel.readFloat()
        startTime = parcel.readLong()
        nFrames = parcel.readInt()
        scheduleID = parcel.readLong()
        nDataBlocks = parcel.readInt()
    }

    /**
     * The companion named CREATOR supplies the static CREATOR field that Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<SessionInfo> {
        override fun createFromParcel(parcel: Parcel): SessionInfo {
            return SessionInfo(parcel)
        }

        override fun newArray(size: Int): Array<SessionInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Changing this order requires the same change in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(headerVersion)
        dest.writeInt(nHeaderBlocks)
        dest.writeParcelable(device, flags)
        dest.writeParcelable(macAddress, flags)
        dest.writeFloat(baseFreq)
        dest.writeLong(startTime)
        dest.writeInt(nFrames)
        dest.writeLong(scheduleID)
        dest.writeInt(nDataBlocks)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * device is printed using its own toString, without a field label.
     */
    override fun toString(): String {
        return "SessionInfo{" +
                "headerVersion=" + headerVersion +
                ", nHeaderBlocks=" + nHeaderBlocks +
                ", " + device +
                ", macAddress='" + macAddress + '\'' +
                ", baseFreq=" + baseFreq +
                ", startTime=" + startTime +
                ", nFrames=" + nFrames +
                ", scheduleID=" + scheduleID +
                ", nDataBlocks=" + nDataBlocks +
                '}'
    }
}
