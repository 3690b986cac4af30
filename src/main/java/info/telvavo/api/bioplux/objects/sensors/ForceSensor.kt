/*
 * Adds a force sensor's full-scale unit and value, its readings at zero and at full scale, and its
 * variant to the shared sensor properties, and makes the object parcelable. The public constructor
 * sets the shared fields, and setForceSensorCharacteristics fills the force fields afterwards;
 * until then they are 0 or null. writeToParcel and the Parcel constructor mirror each other field
 * for field, and CREATOR connects unparceling to that constructor.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable.Creator
import info.telvavo.api.bioplux.enums.sensors.ForceSensorUnit
import info.telvavo.api.bioplux.enums.sensors.ForceSensorVariant
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

/**
 * Class representing a force sensor
 */
open class ForceSensor : SensorProperties {

    /**
     * The force sensor full scale unit.
     */
    var fullScaleUnit: ForceSensorUnit? = null

    /**
     * The force sensor full scale value.
     */
    var fullScaleValue = 0

    /**
     * The force sensor value at zero.
     */
    var valueAtZero = 0

    /**
     * The force sensor value at full scale.
     */
    var valueAtFullScale = 0

    /**
     * The force sensor variant.
     */
    var sensorVariant: ForceSensorVariant? = null


    /**
     * @hide
     */
    constructor(uid: ByteArray?, formatVersion: Int, sensorClass: SensorClass?, serialNumber: Int, hwVersion: Int, sensorType: SensorType?, timestamp: Long, sensorSleeveColor: SensorSleeveColor?, port: Int) : super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor!!, port)

    /**
     * @hide
     */
    fun setForceSensorCharacteristics(fullScaleUnit: ForceSensorUnit?, fullScaleValue: Int, valueAtZero: Int, valueAtFullScale: Int, sensorVariant: ForceSensorVariant?) {
        // Assigns all five values as given, with no check that valueAtZero and valueAtFullScale
        // differ or lie in any range.
        this.fullScaleUnit = fullScaleUnit
        this.fullScaleValue = fullScaleValue
        this.valueAtZero = valueAtZero
        this.valueAtFullScale = valueAtFullScale
        this.sensorVariant = sensorVariant
    }

    /**
     * Uses Arrays.toString for uid so its bytes print rather than the array reference.
     */
    override fun toString(): String {
        return "ForceSensor{" +
                "sensorClass=" + sensorClass +
                ", fullScaleUnit=" + fullScaleUnit +
                ", fullScaleValue=" + fullScaleValue +
                ", valueAtZero=" + valueAtZero +
                ", valueAtFullScale=" + valueAtFullScale +
                ", sensorVariant=" + sensorVariant +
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
     * The write order must match the Parcel constructor read by read: force fields first, then the
     * shared fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A null unit is written as -1, and a unit with ordinal 1 is written as 1. The reader
        // turns these back into null and values()[1].
        dest.writeInt(if (fullScaleUnit == null) -1 else fullScaleUnit!!.ordinal)
        dest.writeInt(fullScaleValue)
        dest.writeInt(valueAtZero)
        dest.writeInt(valueAtFullScale)
        dest.writeInt(if (sensorVariant == null) -1 else sensorVariant!!.ordinal)
        dest.writeInt(formatVersion)
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        dest.writeInt(serialNumber)
        dest.writeInt(hwVersion)
        dest.writeParcelable(sensorType, flags)
        dest.writeLong(timestamp)
        // The sleeve color is non-null, so only its ordinal is written.
        dest.writeInt(sensorSleeveColor.ordinal)
        dest.writeByteArray(uid)
        dest.writeInt(port)
    }

    /**
     * Reads in exactly the order writeToParcel wrote. A read of the wrong type or count misaligns
     * every later value.
     */
    protected constructor(`in`: Parcel) {
        val tmpForceSensorUnit = `in`.readInt()
        // An ordinal outside the current enum's range makes values() indexing throw.
        fullScaleUnit = if (tmpForceSensorUnit == -1) null else ForceSensorUnit.values()[tmpForceSensorUnit]
        fullScaleValue = `in`.readInt()
        valueAtZero = `in`.readInt()
        valueAtFullScale = `in`.readInt()
        val tmpForceSensorVariant = `in`.readInt()
        sensorVariant = if (tmpForceSensorVariant == -1) null else ForceSensorVariant.values()[tmpForceSensorVariant]
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        // -1 maps to UNKNOWN so the sleeve color stays non-null, even though the writer never
        // emits -1 for it.
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // A uid written as null comes back null and makes the !! throw.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * Named CREATOR so Android's Parcelable handling can find it. It rebuilds instances through
     * the protected constructor.
     */
    companion object CREATOR : Creator<ForceSensor> {
        override fun createFromParcel(parcel: Parcel): ForceSensor {
            return ForceSensor(parcel)
        }

        /**
         * Gives a null-filled array of the requested size.
         */
        override fun newArray(size: Int): Array<ForceSensor?> {
            return arrayOfNulls(size)
        }
    }
}
