/*
 * Holds the identity that every sensor shares: its uid bytes, port and optional class. The
 * no-argument constructor leaves uid uninitialised, so reading it before a subclass sets it throws
 * UninitializedPropertyAccessException.
 */
package info.telvavo.api.bioplux.objects.sensors.base

import info.telvavo.api.bioplux.enums.sensors.SensorClass

abstract class BaseSensor {

    var sensorClass: SensorClass? = null
        protected set

    lateinit var uid: ByteArray
        protected set

    var port: Int = 0
        protected set

    constructor(uid: ByteArray, port: Int, sensorClass: SensorClass?) {
        this.uid = uid
        this.port = port
        this.sensorClass = sensorClass
    }

    constructor()
}
