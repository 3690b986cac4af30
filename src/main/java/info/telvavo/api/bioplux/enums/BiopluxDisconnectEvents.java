/*
 * Maps the numeric disconnect code in a command reply string to a named disconnect cause, with an
 * unknown-cause fallback.
 */
package info.telvavo.api.bioplux.enums;

public enum BiopluxDisconnectEvents {
    DISCONNECT_TIMEOUT(1),
    DISCONNECT_BUTTON(2),
    DISCONNECT_CMD(3),
    DISCONNECT_DISCHARGED_BAT(4),
    DISCONNECT_USB(5),
    DISCONNECT_CHARGER_PLUGGED(6),
    DISCONNECT_UNKNOWN_CAUSE(Integer.MAX_VALUE);

    private final int value;

    BiopluxDisconnectEvents(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BiopluxDisconnectEvents fromValue(String commandReply) {
        // Spaces are stripped before parsing, so " 4 " yields 4 and DISCONNECT_DISCHARGED_BAT; a
        // non-numeric reply throws NumberFormatException.
        int value = Integer.parseInt(commandReply.replaceAll(" ", ""));
        for (BiopluxDisconnectEvents biopluxDisconnectEvents : values()) {
            if (value == biopluxDisconnectEvents.getValue()) return biopluxDisconnectEvents;
        }
        // Unmatched codes such as 0 or 7 end here.
        return DISCONNECT_UNKNOWN_CAUSE;
    }
}
