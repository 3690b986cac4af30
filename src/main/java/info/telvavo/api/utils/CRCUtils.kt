package info.telvavo.api.utils

import info.telvavo.api.bioplux.BiopluxCRC
import info.telvavo.api.bioplux.CommandDecoder
import info.telvavo.api.bioplux.enums.Bioplux
import java.util.Arrays

object CRCUtils {
    private val TAG = CRCUtils::class.java.simpleName

    /**
     * This method is used to test the CRC8 on the Bluetooth Classic/BLE packets received when
     * a command is executed.
     * This is valid to any commands except the READ_HEADER_BLOCK command, for that command
     * see [testSDCardBlockCRC].
     */
    fun testCommandReplyCRC(
        command: Bioplux?,
        commandReply: ByteArray,
        extraBytes: Int
    ): Boolean {
        // Only a READ_HEADER_BLOCK reply of 512 + 2 bytes is checked with CRC16; every other reply
        // uses CRC8 on its last byte.
        return if (command != null && command == Bioplux.READ_HEADER_BLOCK && commandReply.size == CommandDecoder.SDCARD_BLOCK_SIZE + CommandDecoder.SDCARD_CRC_BYTES) {
            // extraBytes - 2 must lie between 0 and the reply size, or copyOfRange throws.
            testSDCardBlockCRC(
                Arrays.copyOfRange(
                    commandReply,
                    extraBytes - 2,
                    commandReply.size
                )
            )
        } else {
            testCRC8(commandReply)
        }
    }

    /**
     * This method is used to test the CRC16 on the SD Card packets received when a command
     * is executed and an SD Card is connected to a bioplux-like device.
     * This command will have to remove the two bytes used to send the CRC16 value before, calculate
     * the CRC16 on this array and compare the CRC16 with the received CRC16, the received CRC16 is
     * also checked in opposite byte order.
     *
     * @param block byte[] Byte array where the CRC16 is to be tested.
     * @return boolean.  True if the CRC Matched and false otherwise.
     */
    fun testSDCardBlockCRC(block: ByteArray): Boolean {
        // An empty block passes; any other block needs at least two bytes for the CRC.
        if (block.size == 0) {
            return true
        }
        val byte1CRC = block[block.size - 1]
        val byte2CRC = block[block.size - 2]
        var receivedCRC =
            BitwiseOperations.mergeBytes(byte2CRC, byte1CRC).toShort()
        val arrayCRC = Arrays.copyOfRange(
            block,
            0, block.size - 2
        )
        val crc: Short = BiopluxCRC.getCRC16SDCard(arrayCRC)
        return if (crc != receivedCRC) {
            // On mismatch the byte order is swapped and compared again, so either CRC ordering is
            // accepted.
            receivedCRC = BitwiseOperations.mergeBytes(byte1CRC, byte2CRC).toShort()
            crc == receivedCRC
        } else {
            true
        }
    }

    /**
     * This method is used to test the CRC8 on the normal Bluetooth Classic/BLE replies.
     */
    fun testCRC8(commandReply: ByteArray): Boolean {
        // The last byte is the CRC8 of all preceding bytes; an empty reply throws here.
        val byteCRC = commandReply[commandReply.size - 1]
        val arrayCRC = Arrays.copyOfRange(
            commandReply,
            0, commandReply.size - 1
        )
        return byteCRC == BiopluxCRC.getCrc8(arrayCRC)
    }
}
