/*
 * Decodes a variant byte into VProbeVariant. Only 0x01 gives PELVEXISER_IQ, and any other byte
 * gives UNKNOWN.
 */
package info.telvavo.api.bioplux.enums.sensors

enum class VProbeVariant(private val answerVariantByte: Byte) {
    PELVEXISER_IQ(0x01),
    UNKNOWN(0xFF.toByte());

    companion object {
        /**
         * This companion has no JvmStatic, so Java callers must go through Companion.
         */
        fun getVProbeSensorVariant(answerByte: Byte): VProbeVariant {
            VProbeVariant.values().forEach {
                if (it.answerVariantByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
