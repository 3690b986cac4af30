/*
 * Lists command types tagged with integer ids and resolves an id back to its type.
 */
package info.telvavo.api.bitalino.enums

enum class CommandType(private val id: Int) {
    DATA_FRAMES(0),
    VERSION(1),
    STATE(2);


    companion object {
        /**
         * Scans every constant; 2 gives STATE, anything outside 0 to 2 gives null.
         */
        fun fromFirstByte(id: Int): CommandType? {
            var returnCommandType: CommandType? = null
            values().forEach { commandType ->
                if (commandType.id == id) {
                    returnCommandType = commandType
                }
            }
            return returnCommandType
        }
    }
}
