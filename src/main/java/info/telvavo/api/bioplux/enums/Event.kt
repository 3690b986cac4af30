/*
 * Decodes the first byte of an event message into a named event type, falling back to UNKNOWN.
 */
package info.telvavo.api.bioplux.enums

enum class Event(private val firstByte: Byte) {
    SENSOR_ID_CHANGE(0x02),
    DIGITAL_INPUT_CHANGE(0x03),
    SCHEDULE_CHANGE(0x04),
    CLOCK_SYNCHRONIZATION(0x05),
    I_2_C_EVENT(0x06),
    GESTURE_FEATURES_EVENT(0x07),
    DISCONNECT(0x08),
    ON_BODY_EVENT(0x09),
    BATTERY_LEVEL_EVENT(0x0A),
    SENSOR_TRACKING_EVENT(0x0B),
    DATA_FRAMES(0x0C),
    TEST(0x70),
    SESSION_REPLAY_ENDED(0x80.toByte()),
    BIOBRUX_STATE_CHANGED(0x0D),
    BIOBRUX_CALIBRATION(0x0E),
    REPLAY_SESSION_EVENT(0xFE.toByte()),
    UNKNOWN(0xFF.toByte());

    companion object {
        /**
         * Returns the first entry in declaration order whose byte matches. UNKNOWN itself holds
         * 0xFF, so that byte and any unlisted one, such as 0x0F, both give UNKNOWN. Declaration
         * order is not byte order here, which this linear scan does not depend on.
         */
        fun fromFirstByte(firstByte: Byte): Event {
            Event.values().forEach { eventTypeElement ->
                if (eventTypeElement.firstByte == firstByte)
                    return eventTypeElement
            }
            return UNKNOWN
        }
    }

}
