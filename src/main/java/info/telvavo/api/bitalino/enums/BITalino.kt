package info.telvavo.api.bitalino.enums

import info.telvavo.api.CommandArguments
import info.telvavo.api.CommandProperties
import info.telvavo.api.interfaces.DeviceCommands

/**
 * Each constant builds the single command byte of a BITalino command; its two low bits select the
 * command family. BITalino commands are sent raw, without the 0xAA frame of the bioplux commands.
 */
enum class BITalino : DeviceCommands<CommandProperties> {

    START {
        // Live mode for the analog channels of the mask: (mask << 2) | 0x01.
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            val mask = arguments!!.analogChannels!!.fold(0) { mask, channel -> mask or (1 shl channel) }
            return CommandProperties(byteArrayOf((mask shl 2 or 0x01).toByte()), 0)
        }
    },
    STOP {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x00), 0)
        }
    },
    SAMPLE_RATE {
        // (code << 6) | 0x03, with codes 0-3 for 1, 10, 100 and 1000 Hz.
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            val code = SAMPLE_RATES.indexOf(arguments!!.sampleRate)
            return CommandProperties(byteArrayOf((code shl 6 or 0x03).toByte()), 0)
        }
    },
    BATTERY_THRESHOLD {
        // (value << 2), value 0-63.
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf((arguments!!.batteryThreshold shl 2).toByte()), 0)
        }
    },
    VERSION {
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x07), 0)
        }
    },
    PROPERTIES {
        // The same byte as VERSION; the reply decoder makes DeviceProperties of its answer.
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x07), 0)
        }
    },
    STATE {
        // Second generation only.
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0x0B), 0)
        }
    },
    TRIGGER {
        // Digital outputs, channel i in bit i: 0xB3 | (outputs << 2) on the second generation
        // and 0xC3 | (outputs << 2) on the first.
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            var outputs = 0
            arguments!!.digitalChannels!!.forEachIndexed { i, value -> if (value != 0) outputs = outputs or (1 shl i) }
            val base = if (arguments.isBITalino2) 0xB3 else 0xC3
            return CommandProperties(byteArrayOf((base or (outputs shl 2)).toByte()), 0)
        }
    },
    PWM {
        // The PWM value follows as its own byte.
        override fun getCommand(arguments: CommandArguments?): CommandProperties {
            return CommandProperties(byteArrayOf(0xA3.toByte()), 0)
        }
    };

    companion object {
        @JvmField
        val SAMPLE_RATES = intArrayOf(1, 10, 100, 1000)
    }
}
