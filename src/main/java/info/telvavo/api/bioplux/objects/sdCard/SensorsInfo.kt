package info.telvavo.api.bioplux.objects.sdCard

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmName

/**
 * The class SensorsInfo contains information about  the sensors' present session configuration of a given Bioplux device:
 * information regarding the port, number of bits, frequency and present channel mask.
 *
 */
open class SensorsInfo : Parcelable {
    /**
     * Returns the number of sensors of the device.
     *
     */
    @get:JvmName("getnSensors")
    @set:JvmName("setnSensors")
    var nSensors: Int = 0

    /**
     * Returns sensorsConfiguration ([List] of [SensorConfiguration])  - The sensor configuration.
     *
     */
    var sensorsConfiguration: List<SensorConfiguration>? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeList records each element's class name, so the reader must be able to load
     * SensorConfiguration.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(nSensors)
        dest.writeList(sensorsConfiguration)
    }

    constructor() {}

    override fun toString(): String {
        return "SensorsInfo{" +
                "nSensors=" + nSensors +
                ", sensorsConfiguration=" + sensorsConfiguration +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<SensorsInfo> {
        override fun createFromParcel(parcel: Parcel): SensorsInfo {
            return SensorsInfo(parcel)
        }

        override fun newArray(size: Int): Array<SensorsInfo?> {
            return arrayOfNulls(size)
        }
    }

    protected constructor(parcel: Parcel) {
        // nSensors is read back as stored and is not checked against the list size.
        nSensors = parcel.readInt()
        val sensors: MutableList<SensorConfiguration> = ArrayList()
        // The class loader lets readList recreate SensorConfiguration elements. A list written as
        // null reads back here as an empty list, not null.
        parcel.readList(sensors as List<*>, SensorConfiguration::class.java.classLoader)
        sensorsConfiguration = sensors
    }
}
