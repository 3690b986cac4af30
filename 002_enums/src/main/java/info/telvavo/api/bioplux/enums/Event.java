package info.telvavo.api.bioplux.enums;

/**
 * Event types, identified by the first byte of an event frame.
 */
public enum Event {

    SENSOR_ID_CHANGE((byte) 0x02),
    DIGITAL_INPUT_CHANGE((byte) 0x03),
    SCHEDULE_CHANGE((byte) 0x04),
    CLOCK_SYNCHRONIZATION((byte) 0x05),
    I_2_C_EVENT((byte) 0x06),
    GESTURE_FEATURES_EVENT((byte) 0x07),
    DISCONNECT((byte) 0x08),
    ON_BODY_EVENT((byte) 0x09),
    BATTERY_LEVEL_EVENT((byte) 0x0A),
    TEST((byte) 0x70),
    UNKNOWN((byte) 0xFF);

    private byte firstByte;

    Event(byte firstByte) {
        this.firstByte = firstByte;
    }

    /**
     * A byte with no match gives UNKNOWN, and 0xFF itself also maps to UNKNOWN.
     */
    public static Event fromFirstByte(byte firstByte) {
        for (Event eventTypeElement : Event.values()) {
            if (eventTypeElement.firstByte == firstByte) {
                return eventTypeElement;
            }
        }
        return UNKNOWN;
    }
}
