/*
 * Represents a sensor with no type-specific values beyond the SensorProperties identity fields,
 * and passes them through an Android Parcel. writeToParcel emits format version, sensor class,
 * serial number, hardware version, sensor type, timestamp, sleeve color, uid and port. The
 * protected constructor, used by CREATOR, reads them back in that order.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties

class DefaultSensor : SensorProperties {

    /**
     * The !! throws NullPointerException for a null sensorSleeveColor before SensorProperties is
     * reached.
     */
    constructor(uid: ByteArray?, formatVersion: Int, sensorClass: SensorClass?,
                serialNumber: Int, hwVersion: Int, sensorType: SensorType?,
                timestamp: Long, sensorSleeveColor: SensorSleeveColor?, port: Int) : super(
        uid, formatVersion, sensorClass, serialNumber, hwVersion,
        sensorType, timestamp, sensorSleeveColor!!, port
    )

    override fun toString(): String {
        return "DefaultSensor{" +
                "sensorClass=" + sensorClass +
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
     * This write order and the reads in the Parcel constructor must change together; AccSensor and
     * AnsaSensor repeat the same sequence after their own fields, so a change to the inherited
     * fields touches all three.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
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
        formatVersion = `in`.readInt()
        val tmpSensorClass = `in`.readInt()
        // For example, a sensor class with ordinal 3 is written as 3 and read back as
        // SensorClass.values()[3], while -1 gives null.
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        serialNumber = `in`.readInt()
        hwVersion = `in`.readInt()
        sensorType = `in`.readParcelable<SensorType>(SensorType::class.java.classLoader)
        timestamp = `in`.readLong()
        val tmpSensorSleeveColor = `in`.readInt()
        sensorSleeveColor = if (tmpSensorSleeveColor == -1) SensorSleeveColor.UNKNOWN
        else SensorSleeveColor.values()[tmpSensorSleeveColor]
        // createByteArray returns null for a uid written as null, which the !! turns into a
        // NullPointerException.
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    companion object CREATOR : Parcelable.Creator<DefaultSensor> {
        override fun createFromParcel(parcel: Parcel): DefaultSensor {
            return DefaultSensor(parcel)
        }

        override fun newArray(size: Int): Array<DefaultSensor?> {
            return arrayOfNulls(size)
        }
    }
}
