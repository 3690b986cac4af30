/*
 * Carries a sensor's inherited identity fields plus a gain and offset calibration pair, and
 * serializes them through an Android Parcel. The public constructor sets the identity fields, and
 * setAnsaSensorCalibration adds the calibration, which stays 0.0 until then. The Parcel
 * constructor, reached through CREATOR, reads gain, offset and then the inherited fields in the
 * same order writeToParcel writes them.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties

open class AnsaSensor: SensorProperties {

    /**
     * Gain value for ANSA sensor.
     */
    var gain = 0.0

    /**
     * Offset value for ANSA sensor.
     */
    var offset = 0.0

    /**
     * Both values are stored as given; nothing in this class applies them to a reading.
     */
    fun setAnsaSensorCalibration(gain: Double, offset: Double) {
        this.gain = gain
        this.offset = offset
    }

    /**
     * A null sensorSleeveColor throws NullPointerException at the !!, as in the other sensor
     * classes.
     */
    constructor(
        uid: ByteArray?, formatVersion: Int, sensorClass: SensorClass?,
        serialNumber: Int, hwVersion: Int, sensorType: SensorType?,
        timestamp: Long, sensorSleeveColor: SensorSleeveColor?, port: Int) :
            super(
                uid, formatVersion, sensorClass, serialNumber,
                hwVersion, sensorType, timestamp, sensorSleeveColor!!, port
            )

    override fun toString(): String {
        return "AnsaSensor{" +
                "sensorClass=" + sensorClass +
                ", gain=" + gain +
                ", offset=" + offset +
                ", uid=" + uid.contentToString() +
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
     * The two doubles come first, so this layout differs from DefaultSensor and AccSensor, and a
     * parcel must be read by the CREATOR of the class that wrote it.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(gain)
        dest.writeDouble(offset)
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
        gain = `in`.readDouble()
        offset = `in`.readDouble()
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        // -1 reads back as null; any other value indexes SensorClass.values(), so the enum must
        // keep its order for parcels to decode the same.
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable<SensorType>(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        // -1 becomes SensorSleeveColor.UNKNOWN, so the property is set to a constant after every
        // successful read.
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN
        else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // A null uid in the parcel fails here through the !!.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    companion object CREATOR : Parcelable.Creator<AnsaSensor> {
        override fun createFromParcel(parcel: Parcel): AnsaSensor {
            return AnsaSensor(parcel)
        }

        override fun newArray(size: Int): Array<AnsaSensor?> {
            return arrayOfNulls(size)
        }
    }
}
