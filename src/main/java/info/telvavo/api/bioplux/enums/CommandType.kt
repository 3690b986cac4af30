/*
 * Sorts an incoming message into reply, error, event or data frames from its first byte alone.
 */
package info.telvavo.api.bioplux.enums

import kotlin.jvm.JvmStatic

 enum class CommandType(private val id: Int) {
    COMMAND_REPLY(0),
    COMMAND_ERROR(1),
    EVENTS(2),
    DATA_FRAMES(3);

    companion object {
        private const val COMMAND_REPLY_BYTE: Byte = 0x00
        private const val COMMAND_ERROR_BYTE: Byte = 0x01
        @JvmStatic
        fun getTypeOfCommand(firstByte: Byte): CommandType {
            // Byte is signed, so 0x80 to 0xFF compare as negative and fall through to DATA_FRAMES.
            // Only 2 to 127 become EVENTS: for example, 0x05 gives EVENTS and 0x83 gives
            // DATA_FRAMES.
            return when {
                firstByte == COMMAND_REPLY_BYTE -> COMMAND_REPLY
                firstByte == COMMAND_ERROR_BYTE -> COMMAND_ERROR
                firstByte > 1 -> EVENTS
                else -> DATA_FRAMES
            }
        }
    }
}
