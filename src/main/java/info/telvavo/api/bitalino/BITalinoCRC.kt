package info.telvavo.api.bitalino

/**
 * CRC-4 of BITalino frames and state answers: polynomial x^4 + x + 1, initial value 0, over every
 * bit of the buffer, most significant first, with the CRC nibble (low nibble of the last byte)
 * taken as 0.
 */
object BITalinoCRC {
    @JvmStatic
    fun getCRC4(buffer: ByteArray): Byte {
        var crc = 0
        for (i in buffer.indices) {
            val b = if (i == buffer.size - 1) buffer[i].toInt() and 0xF0 else buffer[i].toInt() and 0xFF
            for (bit in 7 downTo 0) {
                val top = crc and 0x08
                crc = ((crc shl 1) or ((b shr bit) and 0x01)) and 0x0F
                if (top != 0) crc = crc xor 0x03
            }
        }
        return crc.toByte()
    }
}
