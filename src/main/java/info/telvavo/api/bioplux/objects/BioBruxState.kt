/*
 * Carries five boolean flags describing a BioBrux device's electrode, leads, calibration and
 * acquisition status. Instances come either from a raw command reply through
 * parseBioBruxStateFromCommandReply or from a parcel. They are written back to a parcel as one
 * byte per flag, and the companion object serves both as the parser's home and as the Parcelable
 * creator.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Object representation of the BioBrux state.
 * Provides information about the current BioBrux state.
 */
@Suppress("unused") open class BioBruxState  (
    /**
     * True when the electrode is connected.
     */
    @JvmField
    val isElectrodeConnected: Boolean,
    /**
     * True when the leads are on.
     */
    val isAreLeadsOn: Boolean,
    /**
     * True while performing a calibration.
     */
    @JvmField
    val isInCalibration: Boolean,
    /**
     * True if the calibration was good.
     */
    val isWasCalibrationGood: Boolean,
    /**
     * True while acquisition is running.
     */
    @JvmField
    val isInAcquisition: Boolean
) : Parcelable {
    /**
     * Reads the five flag bytes in the order writeToParcel writes them, and any non-zero byte
     * becomes true.
     */
    protected constructor(`in`: Parcel) : this(
        `in`.readByte().toInt() != 0,
        `in`.readByte().toInt() != 0,
        `in`.readByte().toInt() != 0,
        `in`.readByte().toInt() != 0,
        `in`.readByte().toInt() != 0
    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (isElectrodeConnected) 1 else 0).toByte())
        dest.writeByte((if (isAreLeadsOn) 1 else 0).toByte())
        dest.writeByte((if (isInCalibration) 1 else 0).toByte())
        dest.writeByte((if (isWasCalibrationGood) 1 else 0).toByte())
        dest.writeByte((if (isInAcquisition) 1 else 0).toByte())
    }

    companion object CREATOR : Parcelable.Creator<BioBruxState> {
        override fun createFromParcel(`in`: Parcel): BioBruxState {
            return BioBruxState(`in`)
        }

        override fun newArray(size: Int): Array<BioBruxState?> {
            return arrayOfNulls(size)
        }

        @JvmStatic
        @Throws(
            PLUXException::class
        )
        /**
         * Only a byte equal to exactly 1 counts as true, so 2 or -1 give false. For a reply [1, 0,
         * 1, 1, 0] the result has the electrode connected, leads off, calibration running and
         * good, and no acquisition. Bytes past index 4 are ignored.
         */
        fun parseBioBruxStateFromCommandReply(commandReply: ByteArray): BioBruxState {
            try {
                val isElectrodeConnected = commandReply[0] == 1.toByte()
                val areLeadsOn = commandReply[1] == 1.toByte()
                val isInCalibration = commandReply[2] == 1.toByte()
                val wasCalibrationGood = commandReply[3] == 1.toByte()
                val isInAcquisition = commandReply[4] == 1.toByte()
                return BioBruxState(isElectrodeConnected,areLeadsOn,isInCalibration,wasCalibrationGood,isInAcquisition)
            } catch (ex: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }

    }

    override fun toString() : String {
        return "BioBruxState{" +
                "isElectrodeConnected=" + isElectrodeConnected +", " +
                "areLeadsOn=" + isAreLeadsOn +", " +
                "isInCalibration=" + isInCalibration +", " +
                "wasCalibrationGood=" + isWasCalibrationGood +", " +
                "isInAcquisition=" + isInAcquisition +
                '}'
    }

}
