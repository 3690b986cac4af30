/*
 * Session holds one session header read from a device's SD card, with its SessionInfo, session
 * text, optional data and SensorsInfo. parseSessionInfo walks the reply bytes with one running
 * index, so each field's position depends on the lengths read before it. It builds a SessionInfo
 * from the fixed-size fields, reads a length-prefixed text, skips the optional data and adds one
 * SensorConfiguration per sensor record. The Parcelable members write and read the same five
 * fields in the same order, which lets createFromParcel rebuild what writeToParcel stored.
 */
package info.telvavo.api.bioplux.objects.sdCard

import android.os.Parcel
import android.os.Parcelable
import info.telvavo.api.PLUXDevice
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.objects.DeviceUniqueIdentifier
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.utils.BitwiseOperations
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The class Session contains information regarding a given Bioplux device's session information.
 *
 */
open class Session : Parcelable {
    /**
     * Returns the base header block address.
     *
     * @return firstBlockAddress ([int]) - First block's address.
     */
    var firstBlockAddress: Int = 0

    /** Returns the session information.
     *
     */
    @JvmField
    var sessionInfo: SessionInfo? = null

    /** Returns the session text.
     *
     */
    @JvmField
    var sessionText: String? = null

    /** Returns the optional data.
     *
     */
    var optionalData: String? = null

    /** Returns the sensor information.
     *
     */
    @JvmField
    var sensorsInfo: SensorsInfo? = null

    /**
     * Used by parseSessionInfo, which sets every field after construction.
     */
    constructor() {}
    /**
     * The read order must match writeToParcel exactly; a field moved in one and not the other
     * shifts every later read.
     */
    protected constructor(parcel: Parcel) {
        firstBlockAddress = parcel.readInt()
        sessionInfo = parcel.readParcelable(SessionInfo::class.java.classLoader)
        sessionText = parcel.readString()
        optionalData = parcel.readString()
        sensorsInfo = parcel.readParcelable(SensorsInfo::class.java.classLoader)
    }

    /**
     * Nested SessionInfo and SensorsInfo are written as Parcelables, matching the readParcelable
     * calls in the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(firstBlockAddress)
        dest.writeParcelable(sessionInfo, flags)
        dest.writeString(sessionText)
        dest.writeString(optionalData)
        dest.writeParcelable(sensorsInfo, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Session{" +
                "sessionInfo=" + sessionInfo +
                ", sessionText='" + sessionText + '\'' +
                ", optionalData='" + optionalData + '\'' +
                ", sensorsInfo=" + sensorsInfo +
                '}'
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Session> = object : Parcelable.Creator<Session> {
            override fun createFromParcel(parcel: Parcel): Session {
                return Session(parcel)
            }

            override fun newArray(size: Int): Array<Session?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Parses byte array with session information from a given device and returns the corresponding object.
         *
         * @param commandReply the session information from response
         * @param blockAddress the session's block address
         * @return Session object containing header information.
         */
        @JvmStatic
        @Throws(PLUXException::class)
        fun parseSessionInfo(commandReply: ByteArray, blockAddress: Int): Session? {
            // Any exception, such as an index past the end of a short reply or a negative copy
            // range, becomes PLUXException ERROR_DECODE_INVALID_DATA. A null result is reserved
            // for unsupported header versions.
            return try {
                var cIndex = 0
                val headerVersion = commandReply[cIndex++].toInt()
                // Only versions 1 and 2 reach the parser below; any other leading byte returns
                // null instead of throwing.
                if (headerVersion == 0 || headerVersion == 0x7F || headerVersion != 1 && headerVersion != 2) return null
                val extractedSession = Session()
                extractedSession.firstBlockAddress = blockAddress
                val sessionInfo = SessionInfo()
                sessionInfo.headerVersion = headerVersion
                sessionInfo.nHeaderBlocks = commandReply[cIndex++].toInt()

                //set device in session info
                val deviceAux = PLUXDevice.CREATOR.parseVersion(
                    commandReply.copyOfRange(
                        cIndex,
                        6 + cIndex
                    )
                )
                // Bytes 2 to 7 held the device version, so the unique identifier starts at offset
                // 8.
                cIndex += 6
                sessionInfo.device = deviceAux
                sessionInfo.macAddress = DeviceUniqueIdentifier.CREATOR.parseUID(
                    commandReply.copyOfRange(
                        cIndex,
                        cIndex + 6
                    )
                )
                cIndex += 6
                // Offset is now 16, where the base frequency begins.
                cIndex += 2 // skip reserved 2 bytes
                var fieldBytes = byteArrayOf(
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++]
                )
                // The four bytes are read as a little-endian IEEE float.
                val baseFreq = ByteBuffer.wrap(fieldBytes).order(ByteOrder.LITTLE_ENDIAN).float
                sessionInfo.baseFreq = baseFreq
                // The four start-time bytes are reversed into the low half of an 8-byte big-endian
                // buffer, so the high half stays zero and the value is unsigned. For example, 01
                // 00 00 00 becomes 00 00 00 00 00 00 00 01, which reads as 1.
                fieldBytes = byteArrayOf(
                    0,
                    0,
                    0,
                    0,
                    commandReply[cIndex + 3],
                    commandReply[cIndex + 2],
                    commandReply[cIndex + 1],
                    commandReply[cIndex]
                )
                cIndex += 4
                val startTime = ByteBuffer.wrap(fieldBytes).long
                sessionInfo.startTime = startTime
                // nFrames, scheduleID and nDataBlocks each take four bytes at offsets 24, 28 and
                // 32.
                val nFrames = BitwiseOperations.mergeBytes(
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++]
                )
                sessionInfo.nFrames = nFrames
                val scheduleID = BitwiseOperations.mergeBytes(
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++]
                )
                sessionInfo.scheduleID = scheduleID.toLong()
                val nDataBlocks = BitwiseOperations.mergeBytes(
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++],
                    commandReply[cIndex++]
                )
                sessionInfo.nDataBlocks = nDataBlocks
                extractedSession.sessionInfo = sessionInfo
                // The mask makes the length byte unsigned, so 0xC8 gives 200 characters' worth of
                // bytes, not -56.
                val nSessionText = commandReply[cIndex++].toInt() and 0xFF
                val sessionText = String(
                    commandReply.copyOfRange(cIndex, cIndex + nSessionText),
                    Charsets.UTF_8
                )
                extractedSession.sessionText = sessionText
                cIndex += nSessionText
                val nOptionalDataText = commandReply[cIndex++].toInt() and 0xFF
                extractedSession.optionalData = ""
                // Only the length byte is used here; the optional data bytes are skipped and
                // optionalData stays an empty string.
                cIndex += nOptionalDataText // ignore parse text here

                //Construct Sensor Info
                val sensorInfo = SensorsInfo()
                val conf = ArrayList<SensorConfiguration>()
                // Unsigned count, so up to 255 sensor records are read.
                sensorInfo.nSensors = commandReply[cIndex++].toInt() and 0xFF
                var i = 0
                while (i < sensorInfo.nSensors) {
                    // Only the low four bits of the byte are kept as the port.
                    val port = commandReply[cIndex++].toInt() and 0xF
                    val nBits = commandReply[cIndex++].toInt() and 0xFF
                    val divider = BitwiseOperations.mergeBytes(
                        commandReply[cIndex++],
                        commandReply[cIndex++]
                    )
                    // Version 1 records use a one-byte mask and version 2 a two-byte mask, so a
                    // record takes 6 or 7 bytes plus its UID.
                    val mask: Int
                    // The one-byte v1 mask reads unsigned; for example 0xFF gives 255.
                    mask = if (headerVersion == 1) commandReply[cIndex++].toInt() and 0xFF else BitwiseOperations.mergeBytes(
                        commandReply[cIndex++],
                        commandReply[cIndex++]
                    )
                    // This length is signed; a byte above 0x7F gives a negative size, copyOfRange
                    // then throws, and the catch below turns that into the decode error.
                    val sensorIDSize = commandReply[cIndex++].toInt()
                    val uid =
                        commandReply.copyOfRange(cIndex, cIndex + sensorIDSize)
                    cIndex += sensorIDSize
                    // Since i counts up from zero, inserting at i appends in record order.
                    conf.add(
                        i,
                        SensorConfiguration(port, nBits, divider, mask, sensorIDSize, uid)
                    )
                    i++
                }
                sensorInfo.sensorsConfiguration = conf
                extractedSession.sensorsInfo = sensorInfo
                // This is the value of the try expression and so the method's result.
                extractedSession
            } catch (e: Exception) {
                // Every parsing failure reaches callers as this single error type.
                throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
            }
        }
    }
}
