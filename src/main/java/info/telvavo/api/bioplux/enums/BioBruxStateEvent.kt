/*
 * Maps the device's one-byte state codes to named constants and makes them Parcelable. Each
 * constant holds its code, and getState scans every constant for a matching byte, falling back to
 * UNKNOWN_STATE. createFromParcel sends the written byte back through getState, so codes must stay
 * unique for a round trip to return the same constant.
 */
package info.telvavo.api.bioplux.enums

import android.os.Parcel
import android.os.Parcelable

enum class BioBruxStateEvent(private val state: Byte) : Parcelable {

    POWER_DOWN(0x00), SENSOR_UNPLUGGED(0x01), SENSOR_PLUGGED(0x02), LEADS_ON(0x03),
    BIOCAL(0x04), READY(0x05), ACQUIRING(0x06), STOP(0x07),
    BIOCAL_ENDED(0x08), CLENCHING(0x09), RELAX(0x0A), CLENCH_DETECTED(0x0B),
    UNKNOWN_STATE(0xFF.toByte());

    constructor(parcel: Parcel) : this(parcel.readByte())

    companion object CREATOR : Parcelable.Creator<BioBruxStateEvent> {
        override fun createFromParcel(parcel: Parcel): BioBruxStateEvent {
            // writeToParcel stores the state byte, not the ordinal
            return getState(parcel.readByte())
        }

        override fun newArray(size: Int): Array<BioBruxStateEvent?> {
            return arrayOfNulls(size)
        }

        // An unlisted byte such as 0x0C gives UNKNOWN_STATE, and so does 0xFF, which is that
        // constant's own code.
        fun getState(answerByte: Byte): BioBruxStateEvent {
            for (item in BioBruxStateEvent.values()) {
                if (item.state == answerByte) {
                    return item
                }
            }
            return UNKNOWN_STATE
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeByte(state)
}
