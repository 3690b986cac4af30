/*
 * Maps the variant byte of an EMG sensor answer to STANDARD for 0x30 or VAGINAL_PROBE for 0x31.
 * Any other byte returns UNKNOWN.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class EmgSensorVariant(private val answerVariantByte: Byte) {
    STANDARD(0x30),
    VAGINAL_PROBE(0x31),
    UNKNOWN(0xFF.toByte());

    companion object {
        @JvmStatic
        fun getEmgSensorVariant(answerByte: Byte): EmgSensorVariant {
            EmgSensorVariant.values().forEach {
                if (it.answerVariantByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
