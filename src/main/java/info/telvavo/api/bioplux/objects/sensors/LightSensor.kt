/*
 * Adds an integer wavelength and a double gamma to the shared sensor properties and makes the
 * result parcelable. The setter fills the two fields after construction, and they stay at 0 and
 * 0.0 until it is called. writeToParcel and the Parcel constructor must keep the same field order.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable.Creator
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

class LightSensor : SensorProperties {
    var wavelength = 0
    var gamma = 0.0


    /**
     * The !! on sensorSleeveColor throws if null is passed, because the shared property is
     * non-null.
     */
    constructor(uid: ByteArray?, formatVersion: Int, sensorClass: SensorClass?, serialNumber: Int, hwVersion: Int, sensorType: SensorType?, timestamp: Long, sensorSleeveColor: SensorSleeveColor?, port: Int) : super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor!!, port)

    /**
     * Stores both values unchecked, replacing any earlier ones.
     */
    fun setLightSensorCharacteristics(wavelength: Int, gamma: Double) {
        this.wavelength = wavelength
        this.gamma = gamma
    }

    override fun toString(): String {
        return "LightSensor{" +
                "sensorClass=" + sensorClass +
                ", wavelength=" + wavelength +
                ", gamma=" + gamma +
                ", uid=" + Arrays.toString(uid) +
                ", formatVersion=" + formatVersion +
                ", serialNumber=" + serialNumber +
                ", hwVersion=" + hwVersion +
                ", sensorType=" + sensorType +
                ", timestamp=" + timestamp +
                ", sensorSleeveColor=" + sensorSleeveColor +
                ", port=" + port +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes wavelength and gamma first, then the shared fields, mirroring the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.wavelength)
        dest.writeDouble(this.gamma)
        dest.writeInt(this.formatVersion)
        // A null sensor class is written as -1. Otherwise its ordinal is written, for example 3,
        // which reads back as values()[3].
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        dest.writeInt(serialNumber)
        dest.writeInt(hwVersion)
        dest.writeParcelable(this.sensorType, flags)
        dest.writeLong(this.timestamp)
        dest.writeInt(sensorSleeveColor.ordinal)
        dest.writeByteArray(this.uid)
        dest.writeInt(this.port)
    }

    /**
     * Reads in the same order the values were written. Changing one side alone misaligns every
     * later read.
     */
    protected constructor(`in`: Parcel) {
        this.wavelength = `in`.readInt()
        this.gamma = `in`.readDouble()
        this.formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        // -1 becomes UNKNOWN to keep the sleeve color non-null.
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // A null uid on the writing side comes back null here and the !! throws.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * Named CREATOR so Android's Parcelable handling can find it. createFromParcel delegates to
     * the Parcel constructor, and newArray returns a null-filled array.
     */
    companion object CREATOR : Creator<LightSensor> {
        override fun createFromParcel(parcel: Parcel): LightSensor {
            return LightSensor(parcel)
        }

        override fun newArray(size: Int): Array<LightSensor?> {
            return arrayOfNulls(size)
        }
    }
}
