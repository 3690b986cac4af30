/*
 * Decodes the sleeve colour byte of a sensor answer into a named colour, using codes 0x01 to 0x0B.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class SensorSleeveColor(private val sleeveColorByte: Byte) {
    UNKNOWN(0x00),
    BLACK(0x01),
    GRAY(0x02),
    WHITE(0x03),
    DARK_BLUE(0x04),
    LIGHT_BLUE(0x05),
    RED(0x06),
    GREEN(0x07),
    YELLOW(0x08),
    ORANGE(0x09),
    LIGHT_GREEN(0x0A),
    BROWN(0x0B);

    companion object {
        @JvmStatic
        fun getSensorSleeveColor(answerByte: Byte) : SensorSleeveColor {
            // The loop returns at the first match. Unlisted bytes, such as 0x0C, return UNKNOWN,
            // which also owns the 0x00 code.
            SensorSleeveColor.values().forEach {
                if (it.sleeveColorByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
