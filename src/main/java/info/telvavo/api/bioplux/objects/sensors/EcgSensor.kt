/*
 * Holds a sensor's identity fields from SensorProperties plus three setup values and six measured
 * values, and flattens and rebuilds the whole object through an Android Parcel. The internal
 * constructor takes the identity values, and the two setters fill the extra values afterwards;
 * until then they keep their 0.0 and 0 defaults. writeToParcel and the Parcel constructor must
 * handle every field in the same order with the same types, because a Parcel stores no field
 * names. CREATOR links Android's unparceling to that constructor.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

/**
 * Open, so subclasses can extend it; the protected Parcel constructor lets them reuse the same
 * read sequence.
 */
open class EcgSensor : SensorProperties {
    var highCutFreq = 0.0
    var lowCutFreq = 0.0
    var voltageGain = 0
    //--- measurement data
    var voltageGainLowOutBand = 0.0
    var voltageGainHighPassPole = 0.0
    var voltageGainLowPassPole = 0.0
    var voltageGainHighOutBand = 0.0
    var voltageGainPassBand = 0.0
    var cmrrPassBand = 0.0

    /**
     * A null sensorSleeveColor throws at the !! before the superclass runs, while sensorClass and
     * sensorType are passed on as nullable.
     */
    internal constructor(
        uid: ByteArray?, formatVersion: Int, sensorClass: SensorClass?,
        serialNumber: Int, hwVersion: Int, sensorType: SensorType?,
        timestamp: Long, sensorSleeveColor: SensorSleeveColor?, port: Int
    ) : super(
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
     * Stores the values as given, with no range or ordering check between the two frequencies.
     */
    fun setEcgSensorCharacteristics(highCutFreq: Double, lowCutFreq: Double, voltageGain: Int) {
        this.highCutFreq = highCutFreq
        this.lowCutFreq = lowCutFreq
        this.voltageGain = voltageGain
    }

    /**
     * Each of the six values stays 0.0 until it is set here or read back from a Parcel.
     */
    fun setEcgSensorMeasurementData(
        voltageGainLowOutBand: Double, voltageGainHighPassPole: Double,
        voltageGainLowPassPole: Double, voltageGainHighOutBand: Double,
        voltageGainPassBand: Double, cmrrPassBand: Double
    ) {
        this.voltageGainLowOutBand = voltageGainLowOutBand
        this.voltageGainHighPassPole = voltageGainHighPassPole
        this.voltageGainLowPassPole = voltageGainLowPassPole
        this.voltageGainHighOutBand = voltageGainHighOutBand
        this.voltageGainPassBand = voltageGainPassBand
        this.cmrrPassBand = cmrrPassBand
    }

    /**
     * uid goes through Arrays.toString so that its bytes print, for example as [1, 2], rather than
     * the array's identity hash.
     */
    override fun toString(): String {
        return "EcgSensor{" +
                "sensorClass=" + sensorClass +
                ", highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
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
     * 0 means the flattened form holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes eight doubles and one int of sensor data first, then the inherited fields; the Parcel
     * constructor reads them back in exactly this sequence, so any added, removed or reordered
     * write must be mirrored there, or every later field is read from the wrong bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(highCutFreq)
        dest.writeDouble(lowCutFreq)
        dest.writeInt(voltageGain)
        dest.writeDouble(voltageGainLowOutBand)
        dest.writeDouble(voltageGainHighPassPole)
        dest.writeDouble(voltageGainLowPassPole)
        dest.writeDouble(voltageGainHighOutBand)
        dest.writeDouble(voltageGainPassBand)
        dest.writeDouble(cmrrPassBand)
        dest.writeInt(formatVersion)
        // The enum is stored by ordinal, with -1 for null: a null class writes -1 and reads back
        // as null, while ordinal 2 reads back as SensorClass.values()[2], so reordering the enum's
        // constants changes what stored values mean.
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        dest.writeInt(serialNumber)
        dest.writeInt(hwVersion)
        dest.writeParcelable(sensorType, flags)
        dest.writeLong(timestamp)
        // Unlike sensorClass, sensorSleeveColor is never null, so there is no -1 branch here.
        dest.writeInt(sensorSleeveColor.ordinal)
        dest.writeByteArray(uid)
        dest.writeInt(port)
    }

    /**
     * Uses the superclass's no-argument constructor, then assigns every field, inherited ones
     * included, from the Parcel.
     */
    protected constructor(`in`: Parcel) : super() {
        highCutFreq = `in`.readDouble()
        lowCutFreq = `in`.readDouble()
        voltageGain = `in`.readInt()
        voltageGainLowOutBand = `in`.readDouble()
        voltageGainHighPassPole = `in`.readDouble()
        voltageGainLowPassPole = `in`.readDouble()
        voltageGainHighOutBand = `in`.readDouble()
        voltageGainPassBand = `in`.readDouble()
        cmrrPassBand = `in`.readDouble()
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        // An ordinal outside the range of SensorClass.values() throws
        // ArrayIndexOutOfBoundsException.
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // createByteArray returns null when a null array was written, and the !! then throws.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * by name when it rebuilds the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<EcgSensor> {
        override fun createFromParcel(parcel: Parcel): EcgSensor {
            return EcgSensor(parcel)
        }

        /**
         * Returns a null-filled array of the requested size for Parcel to fill.
         */
        override fun newArray(size: Int): Array<EcgSensor?> {
            return arrayOfNulls(size)
        }
    }


}
