/*
 * Decodes the class byte of a sensor answer into a sensor kind. The codes run from 0x01 to 0x17 in
 * declaration order.
 */
package info.telvavo.api.bioplux.enums.sensors

import kotlin.jvm.JvmStatic

enum class SensorClass(private val answerSensorByte: Byte) {
    EMG(0x01),
    ECG(0x02),
    LIGHT(0x03),
    EDA(0x04),
    BVP(0x05),
    RESP(0x06),
    XYZ(0x07),
    SYNC(0x08),
    EEG(0x09),
    SYNC_ADAP(0x0A),
    SYNC_LED(0x0B),
    SYNC_SW(0x0C),


    USB(0x0D),
    FORCE(0x0E),
    TEMP(0x0F),
    VPROBE(0x10),
    BREAKOUT(0x11),
    SpO2(0x12),
    GONI(0x13),
    ACT(0x14),
    EOG(0x15),
    EGG(0x16),
    ANSA(0x17),


    UNKNOWN(0x00);

    companion object {
        @JvmStatic
        fun getSensorClass(answerByte: Byte) : SensorClass {
            // A byte of 0x00 matches UNKNOWN directly. Any byte above 0x17, or negative, also
            // falls back to UNKNOWN, so UNKNOWN covers both absent and unrecognised classes.
            SensorClass.values().forEach {
                if (it.answerSensorByte == answerByte) {
                    return it
                }
            }
            return UNKNOWN
        }
    }
}
