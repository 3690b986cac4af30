/*
 * Holds a sensor's identity fields from SensorProperties plus two frequency doubles and an integer
 * gain, and flattens and rebuilds the whole object through an Android Parcel. The internal
 * constructor sets identity, and setEegGoniRespSensorCharacteristics fills the three extra values
 * afterwards. The Parcel constructor reads fields in the exact order writeToParcel writes them:
 * two doubles, then one int, then the inherited fields.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

open class EegGoniRespSensor : SensorProperties {
    var highCutFreq = 0.0
    var lowCutFreq = 0.0
    var voltageGain = 0

    /**
     * The !! rejects a null sleeve color with an exception, while sensorClass may stay null.
     */
    internal constructor(
        uid: ByteArray?,
        formatVersion: Int,
        sensorClass: SensorClass?,
        serialNumber: Int,
        hwVersion: Int,
        sensorType: SensorType?,
        timestamp: Long,
        sensorSleeveColor: SensorSleeveColor?,
        port: Int
    ) : super(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor!!, port)

    /**
     * Stores the values as given; they keep 0.0 and 0 until this is called.
     */
    fun setEegGoniRespSensorCharacteristics(
        highCutFreq: Double, lowCutFreq: Double, voltageGain: Int
    ) {
        this.highCutFreq = highCutFreq
        this.lowCutFreq = lowCutFreq
        this.voltageGain = voltageGain
    }

    override fun toString(): String {
        return "EegGoniRespSensor{" +
                "sensorClass=" + sensorClass +
                ", highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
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
     * Any change to this order must be matched in the Parcel constructor, or later fields are read
     * from the wrong bytes.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(highCutFreq)
        dest.writeDouble(lowCutFreq)
        dest.writeInt(voltageGain)
        dest.writeInt(formatVersion)
        // -1 stands for a null sensorClass, and any other value is the enum ordinal, so reordering
        // SensorClass constants changes what stored values mean.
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
     * Calls the no-argument superclass constructor and then assigns every field, inherited ones
     * included, from the Parcel.
     */
    protected constructor(`in`: Parcel) : super() {
        highCutFreq = `in`.readDouble()
        lowCutFreq = `in`.readDouble()
        voltageGain = `in`.readInt()
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        // A stored -1 becomes UNKNOWN; any ordinal outside SensorSleeveColor.values() throws
        // ArrayIndexOutOfBoundsException.
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * Android finds this companion through its static CREATOR name when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<EegGoniRespSensor> {
        override fun createFromParcel(parcel: Parcel): EegGoniRespSensor {
            return EegGoniRespSensor(parcel)
        }

        override fun newArray(size: Int): Array<EegGoniRespSensor?> {
            return arrayOfNulls(size)
        }
    }


}
