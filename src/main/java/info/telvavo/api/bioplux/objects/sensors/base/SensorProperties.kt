/*
 * Extends BaseSensor with the descriptor fields decoded from a sensor header (format version,
 * serial number, hardware version, type, timestamp, sleeve colour) and makes subclasses
 * Parcelable. The full constructor passes uid, port and class up to BaseSensor, while the empty
 * one leaves every field at its default.
 */
package info.telvavo.api.bioplux.objects.sensors.base

import android.os.Parcelable

import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.objects.SensorType

abstract class SensorProperties: Parcelable, BaseSensor  {

    /**
     * The values -1, null and UNKNOWN mark fields never set, as the no-argument constructor leaves
     * them.
     */
    var formatVersion: Int = -1
        protected set

    var serialNumber: Int = -1
        protected set

    var hwVersion: Int = -1
        protected set

    var sensorType: SensorType? = null
        protected set

    var timestamp: Long = -1L
        protected set

    var sensorSleeveColor: SensorSleeveColor = SensorSleeveColor.UNKNOWN
        protected set

    /**
     * uid must not be null, because the !! throws NullPointerException before any field here is
     * assigned.
     */
    constructor(
        uid: ByteArray?,
        formatVersion: Int,
        sensorClass: SensorClass?,
        serialNumber: Int,
        hwVersion: Int,
        sensorType: SensorType?,
        timestamp: Long,
        sensorSleeveColor: SensorSleeveColor,
        port: Int
    ) : super(uid!!, port, sensorClass) {
        this.formatVersion = formatVersion
        this.serialNumber = serialNumber
        this.hwVersion = hwVersion
        this.sensorType = sensorType
        this.timestamp = timestamp
        this.sensorSleeveColor = sensorSleeveColor
    }

    constructor(): super()
}
