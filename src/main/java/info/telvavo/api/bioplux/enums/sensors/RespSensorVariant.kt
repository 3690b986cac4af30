/*
 * Decodes a respiration sensor's variant byte into one of two piezo variants.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class RespSensorVariant(private val answerVariantByte: Byte) {
    STANDARD_PIEZO(0x31),
    ALTERNATE_PIEZO(0x32),
    UNKNOWN(0xFF.toByte());

    companion object {
        @JvmStatic
        fun getRespSensorVariant(answerByte: Byte): RespSensorVariant {
            // Returns the first matching entry: 0x31 gives STANDARD_PIEZO, 0x32 gives
            // ALTERNATE_PIEZO, and anything else gives UNKNOWN.
            RespSensorVariant.values().forEach {
                if (it.answerVariantByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
