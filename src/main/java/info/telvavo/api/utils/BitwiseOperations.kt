package info.telvavo.api.utils

import info.telvavo.api.PLUXException
import info.telvavo.api.enums.GenericErrorTypes
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and
import kotlin.experimental.inv

object BitwiseOperations {
    /**
     * This method will merge two bytes into one int,
     * where b1 will be the least significant byte
     * in the int result. It will be unsigned. ie. it will
     * not be extended.
     ```
     * Example:
     *
     * (byte)0x01, (byte)0x03)
     *
     * Merging the bytes above will result into :
     *
     * 0x00000301
     ```
     */
    @JvmStatic
    fun mergeBytes(b1: Byte, b2: Byte): Int {
        // The 0xFF mask stops b1 sign-extending and 0xFFFF drops b2's extended bits. Example:
        // 0xFF, 0x80 gives 0x80FF.
        return b1.toInt() and 0xFF or (b2.toInt() shl 8 and 0xFFFF)
    }

    /**
     * This method will merge three bytes into one int,
     * where b1 will be the least significant byte
     * in the int result. It will be unsigned. ie. it will
     * not be extended.
     *
     * e.g.
     *
     * (byte)0x01, (byte)0x66, (byte)0x50
     *
     * will result into :
     *
     * 0x00506601
     *
     * @param b1 byte One byte
     * @param b2 byte Another byte
     * @param b3 byte Another byte
     * @return int Merging the bytes above
     */
    @JvmStatic
    fun mergeBytes(b1: Byte, b2: Byte, b3: Byte): Int {
        return (b1.toInt() and 0xFF
                or (b2.toInt() shl 8 and 0xFFFF)
                or (b3.toInt() shl 16 and 0x00FFFFFF))
    }

    /**
     * This method will merge four bytes into one int,
     * where b1 will be the least significant byte
     * in the int result, and b4 the most significant,
     * having position 4 on the parameters.
     *
     * e.g.
     *
     * (byte)0x01, (byte)0x55, (byte)0x00, (byte)0x33
     *
     * will result into :
     *
     * 0x33005501
     *
     * @param b1 byte One byte
     * @param b2 byte Another byte
     * @param b3 byte Another byte
     * @param b4 byte Another byte
     * @return int Merging the bytes above
     */
    @JvmStatic
    fun mergeBytes(b1: Byte, b2: Byte, b3: Byte, b4: Byte): Int {
        // -0xFFFFFF is 0xFF000001, and b4 shl 24 has zero low bits, so only b4's byte survives.
        // The result is negative when b4 >= 0x80.
        return b1.toInt() and 0xFF or (b2.toInt() shl 8 and 0xFFFF) or (b3.toInt() shl 16 and 0x00FFFFFF) or (b4.toInt() shl 24 and -0xFFFFFF)
    }

    /**
     * This method converts a 4 byte array of unsigned bytes to a signed int
     * - Notice that arrangement is little-endian.
     *
     * @param bytes byte[] Array with 4 bytes unsigned.
     * @return int Signed int.
     */
    @Throws(PLUXException::class)
    fun toSignedInt(bytes: ByteArray): Int {
        // Exactly four bytes are required: more would overflow the buffer, and fewer would read
        // zero padding.
        if (bytes.size != 4) {
            throw PLUXException(GenericErrorTypes.ERROR_DECODE_INVALID_DATA)
        }
        val buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(bytes)
        // Resets the position to 0 after put so the int read sees the bytes just written. Example:
        // FE FF FF FF gives -2.
        buffer.rewind()
        return buffer.int
    }

    /**
     * This method will merge two bytes, the first one is the first byte of one event packet
     * and the second one will be the second byte of an event packet.
     * The merging of these 2 bytes will result in a 15 bit unsigned integer which will be the
     * sequence number for a continuous mode frame.
     */
    @JvmStatic
    fun mergeSeqBytes(b1: Byte, b2: Byte): Int {
        val array = byteArrayOf(b1, b2)
        // Clearing the top bit of b1 keeps the 15-bit result non-negative. Example: 0x81, 0x02
        // gives 0x0102 = 258.
        array[0] = (array[0] and 0x80.toByte().inv())
        val bb = ByteBuffer.wrap(array)
        // Big-endian here, unlike the merges above: b1 is the high byte.
        bb.order(ByteOrder.BIG_ENDIAN)
        return bb.short.toInt()
    }

    /**
     * Returns an hexadecimal representation of a sequence of numbers
     */
    @JvmStatic
    fun bytesToHexadecimalString(bytes: ByteArray?): String {
        if (bytes == null) {
            // Null input yields the text "null" rather than throwing.
            return "null"
        }
        val sb = StringBuilder()
        for (b in bytes) {
            // Two upper-case digits per byte, then a space, so there is a trailing space. Negative
            // bytes print unsigned, e.g. 0x0A, -1 gives "0A FF ".
            sb.append(String.format("%02X ", b))
        }
        return sb.toString()
    }
}
