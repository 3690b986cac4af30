/*
 * Lists the connection and acquisition states and looks one up by its ordinal.
 */
package info.telvavo.api.enums

enum class States {
    NO_CONNECTION, LISTEN, CONNECTING, CONNECTED, ACQUISITION_TRYING, ACQUISITION_OK, ACQUISITION_STOPPING, SESSION_ONGOING, DISCONNECTED, ENDED;

    companion object {
        /**
         * Id 0 is NO_CONNECTION and 9 is ENDED; any other id gives null, and reordering the
         * constants renumbers them.
         */
        fun getStates(id: Int): States? {
            var result: States? = null
            for (state in values()) {
                if (state.ordinal == id) {
                    result = state
                }
            }
            return result
        }
    }
}
