/*
 * Decodes an SpO2 sensor's variant byte into a finger, limb or head placement.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class SpO2SensorVariant(private val answerVariantByte: Byte) {
    FINGER(0x46),
    LIMB(0x4C),
    HEAD(0x48),
    UNKNOWN(0xFF.toByte());

    companion object {
        @JvmStatic
        fun getSpO2SensorVariant(answerByte: Byte) : SpO2SensorVariant {
            // The entries are not in byte order, which does not matter for this linear scan. Any
            // byte other than the three listed returns UNKNOWN.
            SpO2SensorVariant.values().forEach {
                if (it.answerVariantByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
