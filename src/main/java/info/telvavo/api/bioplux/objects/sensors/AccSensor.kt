/*
 * Holds an accelerometer's characteristics alongside the identity fields inherited from
 * SensorProperties, and carries them across Android Parcels. Objects are filled in two steps: the
 * public constructor sets the identity fields, then setAccSensorCharacteristics sets the seven
 * accelerometer values, which keep null or zero defaults until then. writeToParcel writes the
 * accelerometer values first and the inherited fields after. The Parcel constructor, reached
 * through CREATOR, reads them back in that same order.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties

open class AccSensor : SensorProperties {

    /**
     * Values are stored as given with no range checks, so nothing stops minAcceleration from
     * exceeding maxAcceleration or numberOfAxis from disagreeing with axis.
     */
    fun setAccSensorCharacteristics(
        axis: String?, numberOfAxis: Int, bandwidth: Int,
        maxAcceleration: Double, minAcceleration: Double,
        minRestAcceleration: Int, maxRestAcceleration: Int
    ) {
        this.axis = axis
        this.numberOfAxis = numberOfAxis
        this.bandwidth = bandwidth
        this.maxAcceleration = maxAcceleration
        this.minAcceleration = minAcceleration
        this.minRestAcceleration = minRestAcceleration
        this.maxRestAcceleration = maxRestAcceleration
    }

    /**
     * Axis of the accelerometer sensor.
     */
    var axis: String? = null

    /**
     * Number of axis of the accelerometer sensor.
     */
    var numberOfAxis = 0

    /**
     * Bandwidth of the accelerometer sensor.
     */
    var bandwidth = 0

    /**
     * Max acceleration of the accelerometer sensor.
     */
    var maxAcceleration = 0.0

    /**
     * Min acceleration of the accelerometer sensor.
     */
    var minAcceleration = 0.0

    /**
     * Min rest acceleration of the accelerometer sensor.
     */
    var minRestAcceleration = 0

    /**
     * Max rest acceleration of the accelerometer sensor.
     */
    var maxRestAcceleration = 0

    /**
     * The !! throws NullPointerException for a null sensorSleeveColor, so callers must pass a
     * color, while sensorClass is handed on as nullable.
     */
    constructor(uid: ByteArray?, formatVersion: Int, sensorClass: SensorClass?,
                serialNumber: Int, hwVersion: Int, sensorType: SensorType?,
                timestamp: Long, sensorSleeveColor: SensorSleeveColor?, port: Int) : super(
        uid,
        formatVersion,
        sensorClass,
        serialNumber,
        hwVersion,
        sensorType,
        timestamp,
        sensorSleeveColor!!,
        port
    )

    /**
     * contentToString prints the uid's bytes rather than the array's identity.
     */
    override fun toString(): String {
        return "AccSensor{" +
                "sensorClass=" + sensorClass +
                ", axis='" + axis + '\'' +
                ", numberOfAxis=" + numberOfAxis +
                ", bandwidth=" + bandwidth +
                ", maxAcceleration=" + maxAcceleration +
                ", minAcceleration=" + minAcceleration +
                ", minRestAcceleration=" + minRestAcceleration +
                ", maxRestAcceleration=" + maxRestAcceleration +
                ", formatVersion=" + formatVersion +
                ", serialNumber=" + serialNumber +
                ", hwVersion=" + hwVersion +
                ", sensorType=" + sensorType +
                ", timestamp=" + timestamp +
                ", sensorSleeveColor=" + sensorSleeveColor +
                ", uid=" + uid.contentToString() +
                ", port=" + port +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel data is positional: each write here must match a read of the same type at the same
     * position in the protected constructor, or every later field decodes wrong.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(axis)
        dest.writeInt(numberOfAxis)
        dest.writeInt(bandwidth)
        dest.writeDouble(maxAcceleration)
        dest.writeDouble(minAcceleration)
        dest.writeInt(minRestAcceleration)
        dest.writeInt(maxRestAcceleration)
        dest.writeInt(formatVersion)
        // -1 marks a missing sensor class
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        dest.writeInt(serialNumber)
        dest.writeInt(hwVersion)
        dest.writeParcelable(sensorType, flags)
        dest.writeLong(timestamp)
        dest.writeInt(sensorSleeveColor.ordinal)
        dest.writeByteArray(uid)
        dest.writeInt(port)
    }

    protected constructor(`in`: Parcel) : super() {
        axis = `in`.readString()
        numberOfAxis = `in`.readInt()
        bandwidth = `in`.readInt()
        maxAcceleration = `in`.readDouble()
        minAcceleration = `in`.readDouble()
        minRestAcceleration = `in`.readInt()
        maxRestAcceleration = `in`.readInt()
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        // The ordinal indexes SensorClass.values(), so 2 becomes the third constant; an ordinal
        // outside the enum throws ArrayIndexOutOfBoundsException, and reordering the enum changes
        // what each number decodes to.
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable<SensorType>(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        // Unlike sensorClass, -1 here yields SensorSleeveColor.UNKNOWN rather than null, and other
        // values index the enum constants by ordinal.
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN
        else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // A uid written as null comes back null from createByteArray and then fails at the !!.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * Android finds the parcel factory through a static field named CREATOR, which this companion
     * object supplies; newArray returns an array of nulls for the caller to fill.
     */
    companion object CREATOR : Parcelable.Creator<AccSensor> {
        override fun createFromParcel(parcel: Parcel): AccSensor {
            return AccSensor(parcel)
        }

        override fun newArray(size: Int): Array<AccSensor?> {
            return arrayOfNulls(size)
        }
    }
}
