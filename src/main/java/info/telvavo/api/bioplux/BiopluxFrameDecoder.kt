/*
 * Turns raw PLUX frame bytes into sample values. The public decode either checks a trailing CRC-8
 * byte or, for SD-card data, skips that check, and then walks the channel bytes using each
 * source's resolution. The simple decode and decodeBLE read every sample as two bytes. Every path
 * first widens the two-byte sequence number through numSeqCorrection. The object keeps no state,
 * so the extended count advances only if callers pass the last returned sequence back in as
 * currentNSeq.
 */
package info.telvavo.api.bioplux

import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.objects.BiopluxFrame
import info.telvavo.api.bioplux.objects.DeviceSourceInfo
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.utils.BitwiseOperations.mergeBytes
import info.telvavo.api.utils.BitwiseOperations.mergeSeqBytes
import info.telvavo.api.utils.BitwiseOperations.toSignedInt
import info.telvavo.api.utils.Logger

import java.util.ArrayList

object BiopluxFrameDecoder {

    private const val TAG = "BiopluxFrameDecoder"

    /**
     * Decode the read data frame
     */
    @JvmStatic
    @Throws(PLUXException::class)
    fun decode(identifier: String, pluxDevicesPID: PluxDevicesPID, nChannels: Int,
               deviceSourcesInfo: ArrayList<DeviceSourceInfo>, buffer: ByteArray,
               digitalInput: Int, isSDCardData: Boolean, comments: String?, currentNSeq: Int) : BiopluxFrame {
        // SD-card data has no CRC byte to check and carries comments, so it takes its own path.
        // Both paths read deviceSourcesInfo[0], so an empty list becomes a decode error.
        return if (isSDCardData) {
            decodeSDCard(
                identifier,
                pluxDevicesPID,
                nChannels,
                deviceSourcesInfo,
                buffer,
                digitalInput,
                comments,
                currentNSeq
            )
        } else {
            decode(identifier, pluxDevicesPID, nChannels, deviceSourcesInfo, buffer, digitalInput, currentNSeq)
        }
    }

    /**
     * Format the read data frame
     */
    @Throws(PLUXException::class)
    private fun decode(identifier: String, pluxDevicesPID: PluxDevicesPID, nChannels: Int,
                       deviceSourcesInfo: ArrayList<DeviceSourceInfo>, buffer: ByteArray,
                       digitalInput: Int, currentNSeq: Int): BiopluxFrame {
        val frame = BiopluxFrame(identifier)
        try {
            // The last byte is a CRC-8 over every byte before it, covering the sequence, count and
            // channel bytes. An empty buffer throws here and is reported as invalid data.
            val byteCRC = buffer[buffer.size - 1]
            val arrayCRC = buffer.copyOfRange(0, buffer.size - 1)
            if (byteCRC == BiopluxCRC.getCrc8(arrayCRC)) {
                val numSeq = numSeqCorrection(currentNSeq, mergeSeqBytes(buffer[0], buffer[1]))
                frame.sequence = numSeq

                var pos = 0
                val bytesBeforeChannels = 3
                var source = 0
                var currentChannel = 0
                // Byte 2 is read unsigned as the number of channel bytes, so samples lie from
                // index 3 up to this exclusive end.
                val channelsBytesPosition = (buffer[2].toInt() and 0xFF) + bytesBeforeChannels


                val analogData = IntArray(nChannels)
                var sourceInfo = deviceSourcesInfo[source]
                var nBits = 0
                var i = bytesBeforeChannels
                // Each pass reads one sample at the current source's resolution and moves i past
                // it. Example: two 16-bit channels and then one 8-bit channel, with byte 2 equal
                // to 5, give an end of 8. The reads are at bytes 3-4, 5-6 and 7, producing three
                // values. More samples than nChannels overflow analogData and surface as a decode
                // error.
                while (i < channelsBytesPosition) {
                    nBits = sourceInfo.resolution
                    analogData[pos] = getAnalogData(nBits, i, buffer, pluxDevicesPID)
                    i += getIncrement(nBits)
                    pos++
                    currentChannel++
                    if (sourceInfo.nChannels == currentChannel) {
                        // Once a source's channels are used up, the next source's resolution
                        // applies. Past the last source, the last resolution stays in force.
                        source++
                        if (deviceSourcesInfo.size > source) {
                            sourceInfo = deviceSourcesInfo[source]
                        }
                        currentChannel = 0
                    }
                    // Together with getIncrement, this moves i by the full sample width of 1, 2, 3
                    // or 4 bytes.
                    i++
                }
                frame.analogData = analogData
                frame.digitalInput = digitalInput
            } else {
                // A CRC mismatch is signalled only by sequence -1. No analog or digital data is
                // assigned to the frame.
                frame.sequence = -1
            }
        } catch (e: Exception) {
            // Any exception here, including the ERROR_LOST_COMMUNICATION raised by
            // numSeqCorrection, is logged and replaced by ERROR_DECODE_INVALID_DATA.
            Logger.e(TAG, "Problem decoding frame ", e)
            throw(PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA))
        }
        return frame
    }


    /**
     * Decode a data frame read from the SD card (no CRC check)
     */
    @Throws(PLUXException::class)
    private fun decodeSDCard(
        identifier: String, pluxDevicesPID: PluxDevicesPID, nChannels: Int,
        deviceSourcesInfo: ArrayList<DeviceSourceInfo>, buffer: ByteArray,
        digitalInput: Int,
        comments: String?,
        currentNSeq: Int
    ): BiopluxFrame {
        val frame = BiopluxFrame(identifier)
        try {
            // Same layout as the CRC path, but the last byte is not checked, so a corrupted
            // SD-card frame is decoded as it stands.
            val numSeq = numSeqCorrection(currentNSeq, mergeSeqBytes(buffer[0], buffer[1]))
            frame.sequence = numSeq

            var pos = 0
            val bytesBeforeChannels = 3
            var source = 0
            var currentChannel = 0
            val channelsBytesPosition = (buffer[2].toInt() and 0xFF) + bytesBeforeChannels

            val analogData = IntArray(nChannels)
            var sourceInfo = deviceSourcesInfo[source]
            var nBits = 0
            var i = bytesBeforeChannels
            while (i < channelsBytesPosition) {
                nBits = sourceInfo.resolution
                analogData[pos] = getAnalogData(nBits, i, buffer, pluxDevicesPID)
                i += getIncrement(nBits)
                pos++
                currentChannel++
                if (sourceInfo.nChannels == currentChannel) {
                    source++
                    if (deviceSourcesInfo.size > source) {
                        sourceInfo = deviceSourcesInfo[source]
                    }
                    currentChannel = 0
                }
                i++
            }

            frame.analogData = analogData
            frame.digitalInput = digitalInput
            frame.comments = comments
        } catch (e: Exception) {
            Logger.e(TAG, "Problem decoding frame !!!!!!", e)
            throw(PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA))
        }
        return frame
    }

    /**
     * Decode read data frame in simple format
     */
    @JvmStatic
    @Throws(PLUXException::class)
    fun decode(nChannels: Int, buffer: ByteArray, currentNSeq: Int): Array<IntArray> {
        // Row 0 holds the sequence at index 0 and row 1 holds the samples. A CRC failure instead
        // returns a single one-element row holding -1, so callers must check the array size before
        // reading row 1.
        var frame = Array(2) {IntArray(nChannels)}

        var analogData: IntArray? = null
        try {
            val byteCRC = buffer[buffer.size - 1]
            val arrayCRC = buffer.copyOfRange(0, buffer.size - 1)
            if (byteCRC == BiopluxCRC.getCrc8(arrayCRC)) {
                val numSeq = numSeqCorrection(currentNSeq, mergeSeqBytes(buffer[0], buffer[1]))
                frame[0][0] = numSeq

                var pos = 0
                val bytesBeforeChannels = 3
                val channelsBytesPosition = (buffer[2].toInt() and 0xFF) + bytesBeforeChannels
                analogData = IntArray(nChannels)

                // 16-bit samples per channel
                var i = bytesBeforeChannels
                // Every channel is read as two bytes regardless of resolution. For example, a
                // byte-2 count of 4 yields samples from bytes 3-4 and 5-6.
                while (i < channelsBytesPosition) {
                    analogData[pos] = mergeBytes(buffer[i], buffer[i + 1])
                    pos++
                    i += 2
                }
                System.arraycopy(analogData, 0, frame[1], 0, analogData.size)
            } else {
                frame = arrayOf(IntArray(1))
                frame[0][0] = -1
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Problem decoding frame ", e)
            throw(PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA))
        }

        return frame
    }

    /**
     * Decode read data frame in simple format
     */
    @JvmStatic
    @Throws(PLUXException::class)
    fun decodeBLE(identifier: String?, nChannels: Int, buffer: ByteArray, currentNSeq: Int): BiopluxFrame {
        // identifier is dereferenced before the try block, so a null value throws
        // NullPointerException rather than PLUXException.
        val frame = BiopluxFrame(identifier!!)

        var analogData: IntArray? = null
        try {
            val numSeq = numSeqCorrection(currentNSeq, mergeSeqBytes(buffer[0], buffer[1]))
            frame.sequence = numSeq

            var pos = 0
            // BLE frames carry no count or CRC byte. After the two sequence bytes, every remaining
            // pair is one sample, so 2 + 2*nChannels bytes fill analogData exactly. An odd
            // remainder or extra pairs raise a decode error.
            val bytesBeforeChannels = 2
            val channelsBytesPosition = buffer.size
            analogData = IntArray(nChannels)

            // 16-bit samples per channel
            var i = bytesBeforeChannels
            while (i < channelsBytesPosition) {
                analogData[pos] = mergeBytes(buffer[i], buffer[i + 1])
                pos++
                i += 2
            }

            frame.analogData = analogData
        } catch (e: Exception) {
            // Unlike the other decoders, this path logs nothing before rethrowing.
            throw(PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA))
        }

        return frame
    }

    /**
     * Returns the sample width minus one, because the decode loops add one more after each read.
     * Any resolution other than 8, 16 or 24 is treated as four bytes.
     */
    private fun getIncrement(nBits: Int): Int {
        return when (nBits) {
            8 -> 0
            16 -> 1
            24 -> 2
            else -> 3
        }
    }

    @Throws(PLUXException::class)
    private fun getAnalogData(
        nBits: Int,
        i: Int,
        buffer: ByteArray,
        pluxDevicesPID: PluxDevicesPID
    ): Int {
        return when (nBits) {
            // Eight-bit samples are read unsigned. Wider ones are built by mergeBytes from
            // consecutive bytes starting at i.
            8 -> buffer[i].toInt() and 0xFF
            16 -> mergeBytes(buffer[i], buffer[i + 1])
            24 -> mergeBytes(buffer[i], buffer[i + 1], buffer[i + 2])
            else -> when (pluxDevicesPID) {
                PluxDevicesPID.ACT -> {
                    toSignedInt(buffer.copyOfRange(i, i + 4))
                }
                PluxDevicesPID.RESPIBANBLE,
                PluxDevicesPID.CARDIOBANBLE,
                PluxDevicesPID.MUSCLEBANBLE -> {
                    toSignedInt(buffer.copyOfRange(i, i + 4))
                }
                else -> {
                    mergeBytes(buffer[i], buffer[i + 1], buffer[i + 2], buffer[i + 3])
                }
            }
        }
    }

    @Throws(PLUXException::class)
    private fun numSeqCorrection(currentNSeq: Int, nSeq: Int): Int {
        var currentNSeq = currentNSeq
        // currentNSeq is the caller's running count, and nSeq is compared against its low 15 bits.
        // A match returns the count unchanged, so a repeated number does not advance it.
        if (nSeq != currentNSeq and 32767) {
            // The forward gap is taken modulo 32768, so a wrap is not mistaken for loss. A jump
            // over 1000, such as current 100 and received 1200, throws lost communication.
            if (nSeq - currentNSeq and 32767 > 1000) {
                throw(PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION))
            }
            // A received value below the low bits means the 15-bit counter wrapped, so one period
            // of 32768 is carried. Example: current 32767 and received 0 give a gap of 1, then
            // 65535, and finally 32768 after the next two steps.
            if (nSeq < currentNSeq and 32767) {
                currentNSeq += 32768
            }
            // Only the low 15 bits are replaced by nSeq. Example: current 100 and received 101
            // clear to 0 and then become 101.
            currentNSeq = currentNSeq and 32767.inv()
            currentNSeq = currentNSeq or nSeq
            return currentNSeq
        }
        return currentNSeq
    }
}
