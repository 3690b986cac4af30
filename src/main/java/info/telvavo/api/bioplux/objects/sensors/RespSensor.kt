/*
 * Holds a respiration sensor's cut-off frequencies, voltage gain and variant on top of the shared
 * sensor identity fields, and makes the whole object Parcelable. An instance is built from the
 * base fields first and then filled in through setRespSensorCharacteristics, so until that call
 * the numbers read 0.0 and the variant is null. writeToParcel and the Parcel constructor must
 * handle the fields in the same order. CREATOR joins the two when a RespSensor is rebuilt from a
 * Parcel.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.RespSensorVariant
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import java.util.Arrays

class RespSensor : SensorProperties {
    var highCutFreq = 0.0
    var lowCutFreq = 0.0
    var voltageGain = 0.0
    var sensorVariant: RespSensorVariant? = null

    /**
     * sensorSleeveColor is asserted non-null before the base constructor runs, so passing null
     * throws NullPointerException; the other nullable arguments are passed on as given.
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
     * Stores the four respiration values exactly as given, replacing whatever was set before.
     */
    fun setRespSensorCharacteristics(
        highCutFreq: Double,
        lowCutFreq: Double,
        voltageGain: Double,
        sensorVariant: RespSensorVariant?
    ) {
        this.highCutFreq = highCutFreq
        this.lowCutFreq = lowCutFreq
        this.voltageGain = voltageGain
        this.sensorVariant = sensorVariant
    }

    override fun toString(): String {
        return "RespSensor{" +
                "sensorClass=" + sensorClass +
                ", highCutFreq=" + highCutFreq +
                ", lowCutFreq=" + lowCutFreq +
                ", voltageGain=" + voltageGain +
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
        // The write order here is the Parcel layout: the Parcel constructor reads the same values
        // in the same sequence, so adding or moving a field means changing both places together.
        dest.writeDouble(highCutFreq)
        dest.writeDouble(lowCutFreq)
        dest.writeDouble(voltageGain)
        // -1 stands for a missing enum value
        dest.writeInt(if (sensorVariant == null) -1 else sensorVariant!!.ordinal)
        dest.writeInt(formatVersion)
        // sensorClass uses the same -1 marker, so a null class survives the round trip as null.
        dest.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        dest.writeInt(serialNumber)
        dest.writeInt(hwVersion)
        dest.writeParcelable(sensorType, flags)
        dest.writeLong(timestamp)
        // The sleeve color is written as a bare ordinal with no null marker, though the reader
        // still maps -1 to UNKNOWN.
        dest.writeInt(sensorSleeveColor.ordinal)
        dest.writeByteArray(uid)
        dest.writeInt(port)
    }

    protected constructor(`in`: Parcel) : super() {
        highCutFreq = `in`.readDouble()
        lowCutFreq = `in`.readDouble()
        voltageGain = `in`.readDouble()
        val tmpSensorVariant = `in`.readInt()
        // A stored ordinal such as 2 comes back as values()[2], so the enum must keep the same
        // constant order on the writing and reading sides; -1 becomes null.
        sensorVariant = if (tmpSensorVariant == -1) null else RespSensorVariant.values()[tmpSensorVariant]
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        sensorSleeveColor =
            if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // createByteArray rebuilds the array written by writeByteArray, and the !! throws if it
        // comes back null.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Android uses to
     * rebuild instances; newArray only allocates null slots.
     */
    companion object CREATOR : Parcelable.Creator<RespSensor> {
        override fun createFromParcel(parcel: Parcel): RespSensor {
            return RespSensor(parcel)
        }

        override fun newArray(size: Int): Array<RespSensor?> {
            return arrayOfNulls(size)
        }
    }
}
