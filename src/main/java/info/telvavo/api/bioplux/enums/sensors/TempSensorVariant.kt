/*
 * Decodes a temperature sensor's variant byte. Only 0x31 maps to a named model, and every other
 * byte maps to UNKNOWN.
 */
package info.telvavo.api.bioplux.enums.sensors

enum class TempSensorVariant(private val answerVariantByte: Byte) {
    MA100GG_103_A(0x31),
    UNKNOWN(0xFF.toByte());

    companion object {
        /**
         * This companion has no JvmStatic, so Java callers must reach the lookup through
         * Companion.
         */
        fun getTempSensorVariant(answerByte: Byte): TempSensorVariant {
            TempSensorVariant.values().forEach {
                if (it.answerVariantByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
