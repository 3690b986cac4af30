/*
 * Represents a sensor of unrecognised type, keeping only its uid and port with the class fixed to
 * SensorClass.UNKNOWN. It writes and reads those three fields through a Parcel in the same order.
 */
package info.telvavo.api.bioplux.objects.sensors

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.objects.sensors.base.BaseSensor
import java.util.Arrays

open class UnknownSensor : BaseSensor, Parcelable {
    /**
     * The !! on uid makes a null argument throw NullPointerException.
     */
    constructor(uid: ByteArray?, port: Int) : super(uid!!, port, SensorClass.UNKNOWN)

    override fun toString(): String {
        return "UnknownSensor{" +
                "sensorClass=" + sensorClass +
                ", uid=" + Arrays.toString(uid) +
                ", port=" + port +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only class, uid and port are written; the Parcel constructor reads them back in this same
     * order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // -1 stands for a missing sensor class
        parcel.writeInt(if (sensorClass == null) -1 else sensorClass!!.ordinal)
        parcel.writeByteArray(uid)
        parcel.writeInt(port)
    }

    protected constructor(`in`: Parcel) : super() {
        val tmpSensorClass = `in`.readInt()
        // -1 maps back to null; any other value is used as an index into SensorClass.values().
        sensorClass = if (tmpSensorClass == -1) null else SensorClass.values()[tmpSensorClass]
        uid = `in`.createByteArray()!!
        port = `in`.readInt()
    }

    companion object CREATOR : Parcelable.Creator<UnknownSensor> {
        override fun createFromParcel(parcel: Parcel): UnknownSensor {
            return UnknownSensor(parcel)
        }

        override fun newArray(size: Int): Array<UnknownSensor?> {
            return arrayOfNulls(size)
        }
    }
}
