/*
 * Decodes the variant byte of a force sensor answer into one of six named models, coded 0x31
 * through 0x36.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class ForceSensorVariant(private val answerVariantByte: Byte) {
    FSR_400(0x31),
    FSR_402(0x32),
    FSR_406(0x33),
    FLEXIFORCE_A201_100(0x34),
    VISHAI_0327(0x35),
    FLINTEC_BK2(0x36),
    UNKNOWN(0xFF.toByte());

    companion object {
        @JvmStatic
        fun getForceSensorVariant(answerByte: Byte): ForceSensorVariant {
            // Linear scan over values(). Bytes outside 0x31..0x36, such as 0x30, return UNKNOWN,
            // as does 0xFF.
            ForceSensorVariant.values().forEach {
                if (it.answerVariantByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
