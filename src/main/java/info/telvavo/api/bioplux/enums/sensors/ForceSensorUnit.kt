/*
 * Decodes the unit byte of a force sensor answer into a measurement unit.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class ForceSensorUnit(private val unitForceSensorByte: Byte) {
    NOT_DEFINED(0x00),
    KG(0x01),
    G(0x02),
    N(0x03),
    LB(0x04);

    companion object {
        @JvmStatic
        fun getForceSensorUnit(answerByte: Byte) : ForceSensorUnit {
            // A byte with no entry, such as 0x05, gives NOT_DEFINED. That is the same result as
            // the explicit 0x00 code, so callers cannot tell the two apart.
            ForceSensorUnit.values().forEach {
                if (it.unitForceSensorByte == answerByte) {
                    return it
                }
            }
            return NOT_DEFINED
        }
    }
}
