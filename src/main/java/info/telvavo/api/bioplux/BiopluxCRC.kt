package info.telvavo.api.bioplux

/**
 * CRCs of the bioplux protocol.
 * - CRC-8 of command frames, replies, events and data frames: polynomial 0x07, initial value 0,
 *   no reflection, no final XOR.
 * - CRC-16 of SD card blocks: polynomial 0x1021, initial value 0xFFFF, no reflection, no final
 *   XOR.
 */
object BiopluxCRC {

    @JvmStatic
    fun getCrc8(data: ByteArray): Byte {
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) (crc shl 1) xor 0x07 else crc shl 1
            }
            crc = crc and 0xFF
        }
        return crc.toByte()
    }

    @JvmStatic
    fun getCRC16SDCard(data: ByteArray): Short {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return crc.toShort()
    }
}
