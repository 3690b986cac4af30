/*
 * Turns a capability byte into one Boolean per connection type, testing each type against its own
 * bit.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class SensorType(private val bitmask: Byte, private val trueWhenBitIsSet: Boolean) {
    ANALOG_PORT(0x01, false),
    DIGITAL_PORT(0x02, true),
    GND(0x04, true),
    IO_CONFIG(0x08, false),
    ONE_W_COMMUNICATION(0x10, true),
    SPI_SLAVE(0x20, true),
    SPI_SLAVE_WITH_INTERRUPT(0x40, true);

    companion object {
        @JvmStatic
        fun getConnectionCapabilities(answerByte: Byte): BooleanArray {
            // Result indices follow the declaration order of values(), so index 0 is ANALOG_PORT
            // and index 6 is SPI_SLAVE_WITH_INTERRUPT.
            val connectionCapabilities = BooleanArray(SensorType.values().size)
            var i = 0
            SensorType.values().forEach {
                // A bit counts as set when masking leaves the whole mask. Comparing that result
                // with trueWhenBitIsSet inverts the flag for ANALOG_PORT and IO_CONFIG. For
                // example, 0x03 gives ANALOG_PORT false, DIGITAL_PORT true, GND false and
                // IO_CONFIG true.
                connectionCapabilities[i++] = ((it.bitmask.toInt() and answerByte.toInt()) == it.bitmask.toInt()) == it.trueWhenBitIsSet
            }
            return connectionCapabilities
        }
    }
}
