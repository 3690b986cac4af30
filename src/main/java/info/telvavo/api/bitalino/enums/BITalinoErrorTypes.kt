/*
 * Defines the BITalino error codes 2000 to 2004, each pairing a numeric value with a message
 * through ErrorType, and a companion lookup that turns a code back into its constant.
 */
package info.telvavo.api.bitalino.enums

import info.telvavo.api.interfaces.ErrorType

enum class BITalinoErrorTypes(override val value: Int, override val description: String) : ErrorType {
    ERROR_UNDEFINED_SAMPLING_RATE_NOT(
        2000,
        "The Sampling Rate chose cannot be set in BITalino. Choose 1000,100,10 or 1"
    ),
    ERROR_INVALID_PARAMETER(2001, "Invalid parameter"),
    ERROR_INVALID_THRESHOLD(2002, "The threshold value must be between 0 and 63"),
    ERROR_INVALID_ANALOG_CHANNELS(2003, "The number of analog channels available are between 0 and 5"),
    ERROR_INVALID_DIGITAL_CHANNELS(
        2004,
        "To set the digital outputs, the input array must have 4 items [BITalino1] or 2 items [BITalino2], one for each channel."
    );

    companion object {
        private val map = HashMap<Int, BITalinoErrorTypes>()

        /**
         * Filled once when the companion is first used, so each later lookup is a single map read;
         * two constants sharing a value would leave only the later one.
         */
        init {
            BITalinoErrorTypes.values().forEach { errorType ->
                map[errorType.value] = errorType
            }
        }

        /**
         * Returns null for any unlisted code, such as 1999.
         */
        fun fromValue(value: Int): BITalinoErrorTypes? = map[value]
    }
}
