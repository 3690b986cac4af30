/*
 * Decodes the sensor description block of a command reply into a list of sensor objects and
 * carries that list across parcels. parseSensorsFromCommandReply de-interleaves ten fixed-size
 * descriptions, skips empty slots, and lets SensorFactory build each sensor from its bytes and its
 * SensorClass. setSensorProperties appends each result to the shared list, which writeToParcel and
 * the Parcel constructor serialize.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.objects.sensors.base.BaseSensor
import info.telvavo.api.bioplux.utils.SensorFactory
import info.telvavo.api.enums.GenericErrorTypes
import kotlin.jvm.JvmStatic

/**
 * Object representation of a device properties.
 */
@Suppress("unused") open class DeviceSensorsProperties() : Parcelable {
    /**
     * Sensor properties of the device.
     */
    val sensorProperties = ArrayList<BaseSensor?>()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeList(sensorProperties as List<Any?>)
    }

    protected constructor(`in`: Parcel) : this() {
        // Fills the list created with the instance, resolving element classes through BaseSensor's
        // class loader so that subclasses written by writeList can be rebuilt.
        `in`.readList(sensorProperties as MutableList<Any?>, BaseSensor::class.java.classLoader)
    }

    override fun toString(): String {
        return "DeviceSensorsProperties{" +
                sensorProperties +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<DeviceSensorsProperties> {
        override fun createFromParcel(`in`: Parcel): DeviceSensorsProperties {
            return DeviceSensorsProperties(`in`)
        }

        override fun newArray(size: Int): Array<DeviceSensorsProperties?> {
            return arrayOfNulls(size)
        }

        /**
         * The payload interleaves the 48-byte descriptions of 10 sensors:
         * byte j of sensor n is at index n + j * 10.
         */
        @Suppress("NAME_SHADOWING")
        @JvmStatic
        @Throws(
            PLUXException::class
        )
        /**
         * The payload must hold at least 480 bytes, since the last index read is 9 + 47 * 10 =
         * 479.
         */
        fun parseSensorsFromCommandReply(commandReplyPayload: ByteArray): DeviceSensorsProperties {
            try {
                val deviceSensorsProperties = DeviceSensorsProperties()

                val numberOfSensors: Int = 10
                var nSensor = 0
                val sensorDescription = ByteArray(48)
                var sensor : BaseSensor? = null
                var sensorClass: SensorClass? = null
                while (nSensor < numberOfSensors) {
                    for ( j in 0 until sensorDescription.size) {
                        // For example, byte 9 of the second slot (nSensor 1) comes from index 1 +
                        // 9 * 10 = 91.
                        sensorDescription[j] = commandReplyPayload[nSensor + j * numberOfSensors]
                    }
                    sensorClass = SensorClass.getSensorClass(sensorDescription[9])
                    // A zero first byte marks an empty slot, which is skipped, so the list holds
                    // only present sensors, in slot order.
                    if (sensorDescription[0] != 0.toByte()) {
                        // The factory receives the one-based slot number, so slot index 0 is
                        // passed as 1.
                        sensor = SensorFactory.getSensor(sensorClass, sensorDescription, nSensor + 1)
                        deviceSensorsProperties.setSensorProperties(sensor)
                    }
                    nSensor++
                }
                return deviceSensorsProperties
            } catch (ex: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }
    }

    /**
     * Sets the sensor property.
     * @param sensorProperties Property to register to the device.
     */
    fun setSensorProperties(sensorProperties: BaseSensor?) {
        this.sensorProperties.add(sensorProperties)
    }
}
