/*
 * Decodes a device reply into a running-schedule number and a list of AcquisitionScheduled
 * records, each with its own Source list, and ships the result through Android Parcels.
 * parseSchedules walks the payload with one moving position: a leading byte, then repeated records
 * made of a 19-byte header plus 8 bytes per sensor, until the bytes run out. A truncated record
 * reads past the end and surfaces as a PLUXException for invalid data.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.utils.BitwiseOperations
import kotlin.Throws
import kotlin.jvm.JvmStatic

open class Schedules() : Parcelable {
    var runningSchedule = 0
        private set
    /**
     * This stays null on a new Schedules until parseSchedules or the Parcel constructor fills it.
     */
    var acquisitionScheduledList: List<AcquisitionScheduled>? = null
        private set

    protected constructor(`in`: Parcel) : this() {
        runningSchedule = `in`.readInt()
        acquisitionScheduledList = `in`.createTypedArrayList(AcquisitionScheduled.CREATOR)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(runningSchedule)
        dest.writeTypedList(acquisitionScheduledList)
    }

    override fun toString(): String {
        return "Schedules{" +
                "runningSchedule=" + runningSchedule +
                ", acquisitionScheduledList=" + acquisitionScheduledList +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<Schedules> {
        override fun createFromParcel(parcel: Parcel): Schedules {
            return Schedules(parcel)
        }

        override fun newArray(size: Int): Array<Schedules?> {
            return arrayOfNulls(size)
        }

        /**
         * Parse the schedules
         *
         * @param commandReply byte array
         * @return values of the schedules
         * @throws PLUXException Invalid data
         */
        @JvmStatic
        @Throws(PLUXException::class)
        fun parseSchedules(commandReply: ByteArray): Schedules {
            try {
                var position = 0
                val schedules = Schedules()
                // The first byte is read as unsigned, from 0 to 255. An empty reply fails here,
                // while a one-byte reply leaves an empty schedule list.
                schedules.runningSchedule = commandReply[position++].toInt() and 0xFF
                val acquisitionScheduledList: MutableList<AcquisitionScheduled> =
                    ArrayList()

                //parse schedule list, one schedule after another until the payload ends
                while (position < commandReply.size) {
                    // The header layout from the current position is: start time (4 bytes),
                    // duration (4), repeat count (2), repeat period (4), base frequency as raw
                    // float bits (4), and sensor count (1).
                    val acquisitionScheduled = AcquisitionScheduled()
                    acquisitionScheduled.startTime =
                        BitwiseOperations.mergeBytes(
                            commandReply[position],
                            commandReply[position + 1], commandReply[position + 2],
                            commandReply[position + 3]
                        ).toLong()
                    acquisitionScheduled.duration =
                        BitwiseOperations.mergeBytes(
                            commandReply[position + 4],
                            commandReply[position + 5], commandReply[position + 6],
                            commandReply[position + 7]
                        ).toLong()
                    acquisitionScheduled.nRepeats =
                        BitwiseOperations.mergeBytes(commandReply[position + 8], commandReply[position + 9])
                    acquisitionScheduled.repeatPeriod =
                        BitwiseOperations.mergeBytes(
                            commandReply[position + 10],
                            commandReply[position + 11], commandReply[position + 12],
                            commandReply[position + 13]
                        ).toLong()
                    // The four merged bytes are a float bit pattern, so intBitsToFloat
                    // reinterprets them rather than converting a number.
                    acquisitionScheduled.baseFreq =
                        java.lang.Float.intBitsToFloat(
                            BitwiseOperations.mergeBytes(
                                commandReply[position + 14],
                                commandReply[position + 15], commandReply[position + 16],
                                commandReply[position + 17]
                            )
                        )
                    acquisitionScheduled.nSensors = commandReply[position + 18].toInt() and 0xFF
                    position += 19

                    //parse Sources of schedule list
                    val sources: MutableList<Source> = ArrayList()
                    var i = 0
                    // Each sensor entry is 8 bytes. With 2 sensors a record takes 19 + 16 = 35
                    // bytes, so a reply holding one such record is 36 bytes long.
                    while (i < acquisitionScheduled.nSensors) {
                        // The port is the low four bits and bit 7 selects the resolution. For
                        // example, a first byte of 0x83 gives port 3 with 16 bits, and 0x03 gives
                        // port 3 with 8 bits.
                        val port = commandReply[position].toInt() and 0x0F
                        val nBits =
                            if ((commandReply[position].toInt() and 0x80) shr 7 == 1) 16 else 8
                        val freqDivisor =
                            BitwiseOperations.mergeBytes(
                                commandReply[position + 1],
                                commandReply[position + 2]
                            )
                        val channelMask = commandReply[position + 3]
                        // Only bytes 0 to 3 of the entry are decoded. The remaining four are
                        // skipped so the next entry or record starts at the right offset.
                        position += 8
                        i++
                        sources.add(Source(port, nBits, channelMask, freqDivisor))
                    }

                    //add sources to schedule list
                    acquisitionScheduled.sources = sources

                    //add schedule to list
                    acquisitionScheduledList.add(acquisitionScheduled)
                }
                schedules.acquisitionScheduledList = acquisitionScheduledList
                return schedules
            } catch (e: Exception) {
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }
    }
}
