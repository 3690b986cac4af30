/*
 * Error codes 1000 to 1004, each with a description, exposed through ErrorType. The companion's
 * init fills a code-to-constant map once, when the companion is first initialized, so fromValue is
 * a single hash lookup. A code with no constant returns null, and if two constants shared a code,
 * the one declared later would be kept.
 */
package info.telvavo.api.bioplux.enums

import info.telvavo.api.interfaces.ErrorType

enum class BiopluxErrorTypes(override val value: Int, override val description: String): ErrorType{
        ERROR_INVALID_BASE_RATE(1000,"The Base Rate chose cannot be set in " +
                "Bioplux. Choose between 1 and 1000"),
        ERROR_INVALID_FREQUENCY_DIVISOR(1001,"The Frequency Divisor chose cannot be " +
                "set in Bioplux. Choose 1 and the chosen Base Rate"),
        ERROR_INVALID_CHANNEL_MASK(1002,"The Channel Mask chose cannot be set in " +
                "Bioplux. Choose 1000,100,10 or 1"),
        ERROR_INVALID_PORT(1003,"The Source port must be a value higher than 0." ),
        ERROR_INVALID_RESOLUTION(1004,"The Resolution chose cannot be set in " +
                "Bioplux.");

        companion object{
                private val map: MutableMap<Int, BiopluxErrorTypes> = HashMap()
                init {
                        for (error in values()){
                                map.put(error.value, error)
                        }
                }
                fun fromValue(value: Int): BiopluxErrorTypes? = map[value]

        }
}
