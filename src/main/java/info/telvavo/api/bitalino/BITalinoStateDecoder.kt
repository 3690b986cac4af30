/*
 * Checks the 4-bit CRC of a BITalino state reply and unpacks it into a BITalinoState, using a
 * 17-byte layout when isStateCorrect is set and a 16-byte one otherwise. Fields are read backward
 * from the last byte, ending at buffer index 0. A failed CRC returns a BITalinoState with only the
 * identifier set here. Any exception, such as a buffer shorter than the chosen length, becomes a
 * PLUXException.
 */
package info.telvavo.api.bitalino

import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.utils.BitwiseOperations

object BITalinoStateDecoder {
    private val TAG = BITalinoStateDecoder::class.java.simpleName

    @JvmStatic
    fun decode(identifier: String?, buffer: ByteArray, isStateCorrect: Boolean): BITalinoState {
        val totalBytes = if (isStateCorrect) 17 else 16
        return try {
            val state: BITalinoState
            // The CRC sits in the low nibble of the last byte, whose high nibble holds the four
            // digital bits read below.
            val byteCRC = (buffer[totalBytes - 1].toInt() and 0xFF and 0x0F).toByte()
            if (byteCRC == BITalinoCRC.getCRC4(buffer)) {
                state = BITalinoState(identifier!!)
                if (isStateCorrect) {
                    state.setDigital(0, buffer[totalBytes - 1].toInt() shr 7 and 0x01)
                    state.setDigital(1, buffer[totalBytes - 1].toInt() shr 6 and 0x01)
                    state.setDigital(2, buffer[totalBytes - 1].toInt() shr 5 and 0x01)
                    state.setDigital(3, buffer[totalBytes - 1].toInt() shr 4 and 0x01)
                    // Only the 17-byte layout has this byte, at index 15. Every field before it
                    // keeps the same absolute index in both layouts, so their offsets from the end
                    // differ by one.
                    state.analogOutput = buffer[totalBytes - 2].toInt() and 0xFF
                    state.batThreshold = buffer[totalBytes - 3].toInt() and 0xFF
                    // Each 16-bit value is merged from a pair of adjacent bytes, passed lower
                    // index first.
                    state.battery = BitwiseOperations.mergeBytes(buffer[totalBytes - 5], buffer[totalBytes - 4])
                    // Analog channel 0 is the pair nearest the end, and channel 5 is the pair at
                    // indices 0 and 1.
                    state.setAnalog(0, BitwiseOperations.mergeBytes(buffer[totalBytes - 7], buffer[totalBytes - 6]))
                    state.setAnalog(1, BitwiseOperations.mergeBytes(buffer[totalBytes - 9], buffer[totalBytes - 8]))
                    state.setAnalog(2, BitwiseOperations.mergeBytes(buffer[totalBytes - 11], buffer[totalBytes - 10]))
                    state.setAnalog(3, BitwiseOperations.mergeBytes(buffer[totalBytes - 13], buffer[totalBytes - 12]))
                    state.setAnalog(4, BitwiseOperations.mergeBytes(buffer[totalBytes - 15], buffer[totalBytes - 14]))
                    state.setAnalog(5, BitwiseOperations.mergeBytes(buffer[totalBytes - 17], buffer[totalBytes - 16]))
                } else {
                    // The 16-byte layout has no analog output byte, so batThreshold directly
                    // follows the digital byte.
                    state.setDigital(0, buffer[totalBytes - 1].toInt() shr 7 and 0x01)
                    state.setDigital(1, buffer[totalBytes - 1].toInt() shr 6 and 0x01)
                    state.setDigital(2, buffer[totalBytes - 1].toInt() shr 5 and 0x01)
                    state.setDigital(3, buffer[totalBytes - 1].toInt() shr 4 and 0x01)
                    state.batThreshold = buffer[totalBytes - 2].toInt() and 0xFF
                    state.battery = BitwiseOperations.mergeBytes(buffer[totalBytes - 4], buffer[totalBytes - 3])
                    state.setAnalog(0, BitwiseOperations.mergeBytes(buffer[totalBytes - 6], buffer[totalBytes - 5]))
                    state.setAnalog(1, BitwiseOperations.mergeBytes(buffer[totalBytes - 8], buffer[totalBytes - 7]))
                    state.setAnalog(2, BitwiseOperations.mergeBytes(buffer[totalBytes - 10], buffer[totalBytes - 9]))
                    state.setAnalog(3, BitwiseOperations.mergeBytes(buffer[totalBytes - 12], buffer[totalBytes - 11]))
                    state.setAnalog(4, BitwiseOperations.mergeBytes(buffer[totalBytes - 14], buffer[totalBytes - 13]))
                    state.setAnalog(5, BitwiseOperations.mergeBytes(buffer[totalBytes - 16], buffer[totalBytes - 15]))
                }
            } else {
                state = BITalinoState(identifier!!)
            }
            state
        } catch (e: Exception) {
            throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
        }
    }
}
