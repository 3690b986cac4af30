/*
 * Holds an SpO2 sensor's red and infrared wavelengths, default red and IR currents and variant
 * alongside the shared sensor identity fields, and makes the object Parcelable. Callers construct
 * it from the base fields and then supply the SpO2 values with setSpO2SensorCharacteristics;
 * before that they stay 0 and null. writeToParcel fixes a field order that the Parcel constructor
 * reads back one for one. CREATOR connects the two when Android turns a Parcel back into an
 * SpO2Sensor.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.enums.sensors.SpO2SensorVariant
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

class SpO2Sensor : SensorProperties {
    var redWavelength = 0
    var irWavelength = 0
    var defaultRedCurrent = 0
    var defaultIRCurrent = 0
    /**
     * With the private setter, outside code can change the variant only through
     * setSpO2SensorCharacteristics; inside the class, the Parcel constructor also assigns it.
     */
    var sensorVariant: SpO2SensorVariant? = null
        private set

    /**
     * The !! on sensorSleeveColor makes a null argument throw NullPointerException here rather
     * than inside the base class.
     */
    constructor(
        uid: ByteArray?,
        formatVersion: Int,
        sensorClass: SensorClass?,
        serialNumber: Int,
        hwVersion: Int,
        sensorType: SensorType?,
        timestamp: Long,
        sensorSleeveColor: SensorSleeveColor?,
        port: Int,
    ) : super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor!!, port)

    /**
     * Replaces all five SpO2 values in one call, storing each exactly as passed.
     */
    fun setSpO2SensorCharacteristics(
        redWavelength: Int,
        irWavelength: Int,
        defaultRedCurrent: Int,
        defaultIRCurrent: Int,
        sensorVariant: SpO2SensorVariant?
    ) {
        this.redWavelength = redWavelength
        this.irWavelength = irWavelength
        this.defaultRedCurrent = defaultRedCurrent
        this.defaultIRCurrent = defaultIRCurrent
        this.sensorVariant = sensorVariant
    }

    override fun toString(): String {
        return "SpO2Sensor{" +
                "sensorClass=" + sensorClass +
                ", redWavelength=" + redWavelength +
                ", irWavelength=" + irWavelength +
                ", defaultRedCurrent=" + defaultRedCurrent +
                ", defaultIRCurrent=" + defaultIRCurrent +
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

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Every write must line up with a read in the Parcel constructor, in this exact sequence,
        // or later fields are read from the wrong bytes.
        dest.writeInt(redWavelength)
        dest.writeInt(irWavelength)
        dest.writeInt(defaultRedCurrent)
        dest.writeInt(defaultIRCurrent)
        // -1 stands for a missing enum value
        dest.writeInt(if (sensorVariant == null) -1 else sensorVariant!!.ordinal)
        dest.writeInt(formatVersion)
        // The sensor class uses the -1 marker too, so null is kept through the round trip.
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        dest.writeInt(serialNumber)
        dest.writeInt(hwVersion)
        dest.writeParcelable(sensorType, flags)
        dest.writeLong(timestamp)
        // Unlike the two enums above, the sleeve color has no null marker; only the reader handles
        // -1, turning it into UNKNOWN.
        dest.writeInt(sensorSleeveColor.ordinal)
        dest.writeByteArray(uid)
        dest.writeInt(port)
    }

    protected constructor(`in`: Parcel) : super() {
        redWavelength = `in`.readInt()
        irWavelength = `in`.readInt()
        defaultRedCurrent = `in`.readInt()
        defaultIRCurrent = `in`.readInt()
        val tmpSensorVariant = `in`.readInt()
        // The ordinal is used as an index, e.g. 1 gives values()[1], so reordering
        // SpO2SensorVariant constants changes what an already-written value means.
        sensorVariant = if (tmpSensorVariant == -1) null else SpO2SensorVariant.values()[tmpSensorVariant]
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        // Passing SensorType's class loader lets readParcelable find the class to rebuild the
        // nested sensorType.
        sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        sensorSleeveColor =
            if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // The !! makes a uid that reads back as null throw instead of being stored.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * As the companion named CREATOR, this serves as the static creator Android looks up; newArray
     * returns an array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<SpO2Sensor> {
        override fun createFromParcel(parcel: Parcel): SpO2Sensor {
            return SpO2Sensor(parcel)
        }

        override fun newArray(size: Int): Array<SpO2Sensor?> {
            return arrayOfNulls(size)
        }
    }
}
