/*
 * Holds an EMG sensor's filter characteristics and measured gain data on top of the shared sensor
 * properties, and lets the object be written to and rebuilt from an Android Parcel. The public
 * constructor takes the shared properties. The two setters then fill in the EMG fields, which stay
 * at 0, 0.0 or null until they are called. writeToParcel and the Parcel constructor must handle
 * the fields in exactly the same order, and CREATOR sends unparceling into that constructor.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable.Creator
import info.telvavo.api.bioplux.enums.sensors.EmgSensorVariant
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

/**
 * Class representing an EMG Sensor
 */
open class EmgSensor : SensorProperties {

    /**
     * The high cut frequency of the sensor.
     */
    var highCutFreq = 0.0

    /**
     * The low cut frequency of the sensor.
     */
    var lowCutFreq = 0.0

    /**
     * The voltage gain of the sensor.
     */
    var voltageGain = 0

    /**
     * The EMG sensor variant.
     */
    var sensorVariant: EmgSensorVariant? = null

    /**
     * The measured voltage gain in the low out band.
     */
    var voltageGainLowOutBand = 0.0

    /**
     * The measured voltage gain at the high pass pole.
     */
    var voltageGainHighPassPole = 0.0

    /**
     * The measured voltage gain at the low pass pole.
     */
    var voltageGainLowPassPole = 0.0

    /**
     * The measured voltage gain in the high out band.
     */
    var voltageGainHighOutBand = 0.0

    /**
     * The measured voltage gain in the pass band.
     */
    var voltageGainPassBand = 0.0

    /**
     * The measured CMRR in the pass band.
     */
    var cmrrPassBand = 0.0


    /**
     * @hide
     */
    constructor(uid: ByteArray?, formatVersion: Int, sensorClass: SensorClass?, serialNumber: Int, hwVersion: Int, sensorType: SensorType?, timestamp: Long, sensorSleeveColor: SensorSleeveColor?, port: Int) : super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor!!, port)

    /**
     * @hide
     */
    fun setEmgSensorCharacteristics(highCutFreq: Double, lowCutFreq: Double, voltageGain: Int, sensorVariant: EmgSensorVariant?) {
        // Stores the values as given, with no range checks, and replaces whatever an earlier call
        // stored.
        this.highCutFreq = highCutFreq
        this.lowCutFreq = lowCutFreq
        this.voltageGain = voltageGain
        this.sensorVariant = sensorVariant
    }

    /**
     * @hide
     */
    fun setEmgSensorMeasurementData(voltageGainLowOutBand: Double, voltageGainHighPassPole: Double, voltageGainLowPassPole: Double, voltageGainHighOutBand: Double, voltageGainPassBand: Double, cmrrPassBand: Double) {
        // Overwrites all six measured values at once. Until this runs they keep their 0.0 initial
        // values, which toString and the parcel pass on unchanged.
        this.voltageGainLowOutBand = voltageGainLowOutBand
        this.voltageGainHighPassPole = voltageGainHighPassPole
        this.voltageGainLowPassPole = voltageGainLowPassPole
        this.voltageGainHighOutBand = voltageGainHighOutBand
        this.voltageGainPassBand = voltageGainPassBand
        this.cmrrPassBand = cmrrPassBand
    }

    /**
     * Prints the EMG fields first, then the shared ones. uid goes through Arrays.toString so the
     * bytes print, for example [1, 2], instead of the array's identity.
     */
    override fun toString(): String {
        return "EmgSensor{" +
                "sensorClass=" + sensorClass +
                ", highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
                ", sensorVariant=" + sensorVariant +
                ", voltageGainLowOutBand=" + voltageGainLowOutBand +
                ", voltageGainHighPassPole=" + voltageGainHighPassPole +
                ", voltageGainLowPassPole=" + voltageGainLowPassPole +
                ", voltageGainHighOutBand=" + voltageGainHighOutBand +
                ", voltageGainPassBand=" + voltageGainPassBand +
                ", cmrrPassBand=" + cmrrPassBand +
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

    /**
     * Zero means the parcel carries no special contents such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the subclass fields first and the shared ones after, in the order the Parcel
     * constructor reads them. Adding, dropping or moving one write without the matching read
     * shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(this.highCutFreq)
        dest.writeDouble(this.lowCutFreq)
        dest.writeInt(this.voltageGain)
        // A nullable enum is sent as its ordinal, with -1 standing for null. A variant with
        // ordinal 2 writes 2 and is read back as values()[2], so reordering the enum constants
        // changes what is read.
        dest.writeInt(if (this.sensorVariant == null) -1 else this.sensorVariant!!.ordinal)
        dest.writeDouble(this.voltageGainLowOutBand)
        dest.writeDouble(this.voltageGainHighPassPole)
        dest.writeDouble(this.voltageGainLowPassPole)
        dest.writeDouble(this.voltageGainHighOutBand)
        dest.writeDouble(this.voltageGainPassBand)
        dest.writeDouble(this.cmrrPassBand)
        dest.writeInt(this.formatVersion)
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)

        dest.writeInt(this.serialNumber)
        dest.writeInt(this.hwVersion)
        dest.writeParcelable(this.sensorType, flags)
        dest.writeLong(this.timestamp)
        // The sleeve color is non-null, so it is written as a plain ordinal with no -1 case.
        dest.writeInt(sensorSleeveColor.ordinal)
        // If uid were null here, createByteArray would return null on read and the !! there would
        // throw.
        dest.writeByteArray(this.uid)
        dest.writeInt(this.port)
    }

    /**
     * Rebuilds the object by reading values in the same order writeToParcel wrote them. It assigns
     * the shared fields directly instead of passing them through the public constructor.
     */
    protected constructor(`in`: Parcel) {
        this.highCutFreq = `in`.readDouble()
        this.lowCutFreq = `in`.readDouble()
        this.voltageGain = `in`.readInt()
        val tmpSensorVariant = `in`.readInt()
        // -1 maps back to null. Any other value indexes values(), which throws if it is out of
        // range for the current enum.
        this.sensorVariant = if (tmpSensorVariant == -1) null else EmgSensorVariant.values()[tmpSensorVariant]
        this.voltageGainLowOutBand = `in`.readDouble()
        this.voltageGainHighPassPole = `in`.readDouble()
        this.voltageGainLowPassPole = `in`.readDouble()
        this.voltageGainHighOutBand = `in`.readDouble()
        this.voltageGainPassBand = `in`.readDouble()
        this.cmrrPassBand = `in`.readDouble()
        this.formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        this.sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        this.serialNumber = `in`.readInt()
        this.hwVersion = `in`.readInt()
        this.sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        this.timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        // Here -1 becomes UNKNOWN rather than null, because the sleeve color is kept non-null.
        this.sensorSleeveColor =
                if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        this.uid = `in`.createByteArray()!!
        this.port = `in`.readInt()
    }

    /**
     * Named CREATOR so Android's Parcelable handling can find it. createFromParcel hands the
     * parcel to the protected constructor.
     */
    companion object CREATOR : Creator<EmgSensor> {
        override fun createFromParcel(parcel: Parcel): EmgSensor {
            return EmgSensor(parcel)
        }

        /**
         * Returns an array of the requested size filled with nulls, used when arrays of this type
         * are unparceled.
         */
        override fun newArray(size: Int): Array<EmgSensor?> {
            return arrayOfNulls(size)
        }
    }
}
