package info.telvavo.api.bioplux.objects.sdCard

import android.os.Parcel
import android.os.Parcelable

/**
 * The class SensorConfiguration contains information about the sensor's present session configuration.
 * Provides information regarding the port, number of bits, frequency and present channel mask.
 *
 */
open class SensorConfiguration : Parcelable {
    /**
     * Returns the port where the device is connected.
     *
     */
    var port: Int = 0

    /**
     * Returns the number of bits of the device.
     *
     */
    var resolution: Int = 0

    /**
     * Returns the divider used by the device to calculate the sampling frequency.
     *
     */
    var divider: Int = 0
        private set

    /**
     * Returns the present channel mask of the device.
     *
     * @return channel mask ([Int]) - connected channels in the device
     */
    var chMask: Int = 0
        private set

    private var sensorIDSize: Int = 0
    private lateinit var uid: ByteArray

    /**
     * Constructs a SensorConfiguration object.
     *
     * @param port the peripheral's port
     * @param resolution the peripheral's number of bits
     * @param divider the peripheral's divisor
     * @param chMask the peripheral's channels' mask
     * @param sensorIDSize the peripheral's UID's size
     * @param uid the peripheral's UID
     */
    constructor(port: Int, resolution: Int, divider: Int, chMask: Int, sensorIDSize: Int, uid: ByteArray) {
        this.port = port
        this.resolution = resolution
        this.divider = divider
        this.chMask = chMask
        this.sensorIDSize = sensorIDSize
        this.uid = uid
    }

    /**
     * Field order here must match the Parcel constructor exactly: port, resolution, divider,
     * chMask, sensorIDSize, uid.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(port)
        dest.writeInt(resolution)
        dest.writeInt(divider)
        dest.writeInt(chMask)
        dest.writeInt(sensorIDSize)
        dest.writeByteArray(uid)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Sets the device's channel mask.
     *
     * @param chMask the present channel mask
     */
    fun setChMask(chMask: Byte) {
        // Byte.toInt() sign-extends, so a mask byte of 0x80 or above becomes negative; for example
        // 0x81 gives -127, not 129.
        this.chMask = chMask.toInt()
    }

    /**
     * All numeric fields start at 0.
     */
    constructor() {}

    /**
     * A negative chMask prints as 32 binary digits, because Integer.toBinaryString shows the
     * two's-complement form.
     */
    override fun toString(): String {
        return "SensorConfiguration{" +
                "port=" + port +
                ", resolution=" + resolution +
                ", divider=" + divider +
                ", chMask=" + Integer.toBinaryString(chMask) +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<SensorConfiguration> {
        override fun createFromParcel(parcel: Parcel): SensorConfiguration {
            return SensorConfiguration(parcel)
        }

        override fun newArray(size: Int): Array<SensorConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected constructor(parcel: Parcel) {
        port = parcel.readInt()
        resolution = parcel.readInt()
        divider = parcel.readInt()
        chMask = parcel.readInt()
        sensorIDSize = parcel.readInt()
        // writeToParcel passes the non-null uid, so for parcels written by this class the non-null
        // assertion holds.
        uid = parcel.createByteArray()!!
    }
}
