/*
 * Checks a BITalino data frame's 4-bit CRC and unpacks it, read backward from totalBytes, into a
 * BITalinoFrame; a failed check gives sequence -1, and any exception, such as a negative index
 * from too small a totalBytes, becomes a PLUXException.
 */
package info.telvavo.api.bitalino

import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes

object BITalinoFrameDecoder {
    private val TAG = BITalinoFrameDecoder::class.java.simpleName

    @JvmStatic
    fun decode(identifier: String?, buffer: ByteArray, analogChannels: IntArray, totalBytes: Int): BITalinoFrame {
        val frame: BITalinoFrame
        return try {
            // The low nibble of the last byte is the CRC, and its high nibble is the sequence
            // number.
            val byteCRC = (buffer[totalBytes - 1].toInt() and 0xFF and 0x0F).toByte()
            if (byteCRC == BITalinoCRC.getCRC4(buffer)) {
                frame = BITalinoFrame(identifier!!)
                frame.setSequence(buffer[totalBytes - 1].toInt() and 0xF0 shr 4 and 0x0F)
                // Bits 7 to 4 of byte n-2 are the digital inputs, so 0xA5 gives 1, 0, 1, 0.
                frame.setDigital(0, buffer[totalBytes - 2].toInt() shr 7 and 0x01)
                frame.setDigital(1, buffer[totalBytes - 2].toInt() shr 6 and 0x01)
                frame.setDigital(2, buffer[totalBytes - 2].toInt() shr 5 and 0x01)
                frame.setDigital(3, buffer[totalBytes - 2].toInt() shr 4 and 0x01)
                // Values are stored under the channel numbers held in analogChannels. The first
                // four are 10 bits spanning two bytes: low nibble 0x5 at n-2 and 0xFC at n-3 give
                // (5 shl 6) or 63 = 383.
                if (analogChannels.size != 0) frame.setAnalog(analogChannels[0], ((buffer[totalBytes - 2].toInt() and 0x0F shl 6) or (buffer[totalBytes - 3].toInt() and 0xFC shr 2)) and 0x03FF)
                if (analogChannels.size >= 2) frame.setAnalog(analogChannels[1], ((buffer[totalBytes - 3].toInt() and 0x03 shl 8) or (buffer[totalBytes - 4].toInt() and 0xFF)) and 0x03FF)
                if (analogChannels.size >= 3) frame.setAnalog(analogChannels[2], (buffer[totalBytes - 5].toInt() and 0xFF shl 2 or (buffer[totalBytes - 6].toInt() and 0xC0 shr 6)) and 0x03FF)
                if (analogChannels.size >= 4) frame.setAnalog(analogChannels[3], (buffer[totalBytes - 6].toInt() and 0x3F shl 4 or (buffer[totalBytes - 7].toInt() and 0xF0 shr 4)) and 0x03FF)
                // The fifth and sixth values are only 6 bits wide.
                if (analogChannels.size >= 5) frame.setAnalog(analogChannels[4], (buffer[totalBytes - 7].toInt() and 0x0F shl 2 or (buffer[totalBytes - 8].toInt() and 0xC0 shr 6)) and 0x03F)
                if (analogChannels.size >= 6) frame.setAnalog(analogChannels[5], (buffer[totalBytes - 8].toInt() and 0x3F))
            } else {
                frame = BITalinoFrame(identifier!!)
                frame.setSequence(-1)
            }
            frame
        } catch (e: Exception) {
            throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
        }
    }
}
