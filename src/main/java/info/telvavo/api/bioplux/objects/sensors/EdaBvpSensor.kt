/*
 * Holds a sensor's identity fields from SensorProperties plus four double values, and flattens and
 * rebuilds the whole object through an Android Parcel. The internal constructor takes the identity
 * values, and setEdaBvpSensorCharacteristics fills the four doubles afterwards; they stay 0.0
 * until then. writeToParcel and the Parcel constructor share one field order: four doubles, then
 * formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sleeve color
 * ordinal, uid and port.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

open class EdaBvpSensor : SensorProperties {
    var highCutFreq = 0.0
    var lowCutFreq = 0.0
    var currentGain = 0.0
    var voltageOffset = 0.0

    /**
     * The !! throws on a null sleeve color, which lets writeToParcel read its ordinal without a
     * check.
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
     * Stores all four values as given; currentGain is a Double here, not an Int gain.
     */
    fun setEdaBvpSensorCharacteristics(
        highCutFreq: Double, lowCutFreq: Double,
        currentGain: Double, voltageOffset: Double
    ) {
        this.highCutFreq = highCutFreq
        this.lowCutFreq = lowCutFreq
        this.currentGain = currentGain
        this.voltageOffset = voltageOffset
    }

    /**
     * Arrays.toString lists uid's bytes instead of the array reference.
     */
    override fun toString(): String {
        return "EdaBvpSensor{" +
                "sensorClass=" + sensorClass +
                ", highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", currentGain=" + currentGain +
                ", voltageOffset=" + voltageOffset +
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
     * All four extra values go out with writeDouble, and the reader must use readDouble for each,
     * including currentGain.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(highCutFreq)
        dest.writeDouble(lowCutFreq)
        dest.writeDouble(currentGain)
        dest.writeDouble(voltageOffset)
        dest.writeInt(formatVersion)
        // A null sensorClass is written as -1, which the reader turns back into null.
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        dest.writeInt(serialNumber)
        dest.writeInt(hwVersion)
        dest.writeParcelable(sensorType, flags)
        dest.writeLong(timestamp)
        dest.writeInt(sensorSleeveColor.ordinal)
        dest.writeByteArray(uid)
        dest.writeInt(port)
    }

    /**
     * A type mismatch with writeToParcel, for example reading currentGain with readInt, would
     * shift every later read.
     */
    protected constructor(`in`: Parcel) : super() {
        highCutFreq = `in`.readDouble()
        lowCutFreq = `in`.readDouble()
        currentGain = `in`.readDouble()
        voltageOffset = `in`.readDouble()
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        // -1 maps to UNKNOWN. The writer above never produces -1, since sensorSleeveColor is
        // never null.
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // A null uid written as a null array reads back as null and makes the !! throw.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * The companion named CREATOR is the static field Android uses to rebuild this class from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<EdaBvpSensor> {
        override fun createFromParcel(parcel: Parcel): EdaBvpSensor {
            return EdaBvpSensor(parcel)
        }

        override fun newArray(size: Int): Array<EdaBvpSensor?> {
            return arrayOfNulls(size)
        }
    }


}
