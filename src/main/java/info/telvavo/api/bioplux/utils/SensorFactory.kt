/*
 * Turns a raw sensor descriptor byte block into a typed sensor object. getSensor slices out the
 * common header fields and two sub-blocks: characteristics at bytes 24..31 and measurement data at
 * bytes 32..47. It then picks a concrete class from the sensor class and hands the sub-blocks to a
 * matching private setter. Each setter decodes fixed byte offsets, scales raw integers into
 * physical values and casts the sensor to the class getSensor built, so each branch and its setter
 * must stay paired.
 */
package info.telvavo.api.bioplux.utils

import info.telvavo.api.bioplux.enums.sensors.EmgSensorVariant
import info.telvavo.api.bioplux.enums.sensors.ForceSensorUnit
import info.telvavo.api.bioplux.enums.sensors.ForceSensorVariant
import info.telvavo.api.bioplux.enums.sensors.RespSensorVariant
import info.telvavo.api.bioplux.enums.sensors.SensorClass
import info.telvavo.api.bioplux.enums.sensors.SensorSleeveColor
import info.telvavo.api.bioplux.enums.sensors.SpO2SensorVariant
import info.telvavo.api.bioplux.objects.SensorType
import info.telvavo.api.bioplux.objects.sensors.AccSensor
import info.telvavo.api.bioplux.objects.sensors.AnsaSensor
import info.telvavo.api.bioplux.objects.sensors.DefaultSensor
import info.telvavo.api.bioplux.objects.sensors.EcgSensor
import info.telvavo.api.bioplux.objects.sensors.EdaBvpSensor
import info.telvavo.api.bioplux.objects.sensors.EegGoniRespSensor
import info.telvavo.api.bioplux.objects.sensors.EmgSensor
import info.telvavo.api.bioplux.objects.sensors.ForceSensor
import info.telvavo.api.bioplux.objects.sensors.LightSensor
import info.telvavo.api.bioplux.objects.sensors.RespSensor
import info.telvavo.api.bioplux.objects.sensors.SpO2Sensor
import info.telvavo.api.bioplux.objects.sensors.UnknownSensor
import info.telvavo.api.bioplux.objects.sensors.base.BaseSensor
import info.telvavo.api.bioplux.objects.sensors.base.SensorProperties
import info.telvavo.api.utils.BitwiseOperations

import java.nio.ByteBuffer

internal object SensorFactory {
    private const val TAG = "SensorFactory"

    /**
     * sensorData must hold at least 48 bytes, because the last slice ends at index 48 and
     * copyOfRange throws IndexOutOfBoundsException on a shorter array. The uid is bytes 1..6, and
     * bytes 0, 7, 9, 15 and 21..23 are never read.
     */
    fun getSensor(sensorClass: SensorClass?, sensorData: ByteArray, port: Int): BaseSensor {
        val uid = sensorData.copyOfRange(1, 7)
        // Masking with 0xff reads the byte unsigned, so 0xFF gives 255. hwVersion below is not
        // masked, so the same byte there gives -1.
        val formatVersion = sensorData[8].toInt() and 0xff
        val serialNumber = BitwiseOperations.mergeBytes(sensorData[10], sensorData[11], sensorData[12])
        val hwVersion = sensorData[13].toInt()
        val sensorSleeveColor = SensorSleeveColor.getSensorSleeveColor(sensorData[20])
        val sensorType = SensorType(sensorData[14])
        // bytes 16..19 hold a little-endian value, scaled by 1000
        val timestampBytes = byteArrayOf(0, 0, 0, 0, sensorData[19], sensorData[18], sensorData[17], sensorData[16])
        // The four leading zero bytes fill the high half of the big-endian long, so the result is
        // an unsigned 32-bit count and never negative: bytes 16..19 of 01 00 00 00 give 1, which
        // then becomes 1000.
        val timestamp = ByteBuffer.wrap(timestampBytes).long * 1000
        val characteristics = sensorData.copyOfRange(24, 32)
        val measurementData = sensorData.copyOfRange(32, 48)

        // A null class falls through to else and yields a DefaultSensor with no characteristics
        // decoded. UNKNOWN builds an UnknownSensor from uid and port only. Every other branch
        // constructs the object, fills it in through also and returns that same instance.
        return when (sensorClass) {
            SensorClass.ECG -> EcgSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setEcgEmgSensor(it, characteristics, measurementData) }

            SensorClass.EMG -> EmgSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setEcgEmgSensor(it, characteristics, measurementData) }

            // EDA and BVP share one class. setEdaBvpSensor reads sensorClass back from the object
            // to choose the low-cut scale, so the class must reach the constructor.
            SensorClass.EDA, SensorClass.BVP -> EdaBvpSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setEdaBvpSensor(it, characteristics) }

            SensorClass.XYZ -> AccSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setAccSensor(it, characteristics, measurementData) }

            SensorClass.EEG, SensorClass.GONI -> EegGoniRespSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setEegGoniSensor(it, characteristics) }

            SensorClass.RESP -> RespSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setRespSensor(it, characteristics) }

            SensorClass.FORCE -> ForceSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setForceSensor(it, characteristics) }

            SensorClass.LIGHT -> LightSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setLightSensor(it, characteristics) }

            SensorClass.SpO2 -> SpO2Sensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setSpO2Sensor(it, characteristics) }

            SensorClass.ANSA -> AnsaSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
                .also { setAnsaSensor(it, measurementData) }

            SensorClass.UNKNOWN -> UnknownSensor(uid, port)

            else -> DefaultSensor(uid, formatVersion, sensorClass, serialNumber, hwVersion, sensorType, timestamp, sensorSleeveColor, port)
        }
    }

    /**
     * Bytes 0..3 give the red and infrared wavelengths, bytes 4 and 5 are default currents read
     * unsigned (0..255), and byte 6 selects the variant. Byte 7 is not read.
     */
    private fun setSpO2Sensor(sensor: BaseSensor, characteristics: ByteArray) {
        val redWavelength = BitwiseOperations.mergeBytes(characteristics[0], characteristics[1])
        val irWavelength = BitwiseOperations.mergeBytes(characteristics[2], characteristics[3])
        val defaultRedCurrent = characteristics[4].toUByte().toInt()
        val defaultIRCurrent = characteristics[5].toUByte().toInt()
        val sensorVariant = SpO2SensorVariant.getSpO2SensorVariant(characteristics[6])
        (sensor as SpO2Sensor).setSpO2SensorCharacteristics(redWavelength, irWavelength, defaultRedCurrent, defaultIRCurrent, sensorVariant)
    }

    private fun setLightSensor(sensor: BaseSensor, characteristics: ByteArray) {
        val wavelength = BitwiseOperations.mergeBytes(characteristics[0], characteristics[1])
        // The gamma byte is unsigned and in tenths, so 22 gives 2.2 and 0xFF gives 25.5.
        val gamma = characteristics[2].toUByte().toInt() / 10.0
        (sensor as LightSensor).setLightSensorCharacteristics(wavelength, gamma)
    }

    private fun setForceSensor(sensor: BaseSensor, characteristics: ByteArray) {
        val sensorVariant = ForceSensorVariant.getForceSensorVariant(characteristics[0])
        // Byte 1 packs two fields: the low seven bits select the unit and the top bit flags a
        // positive-and-negative range. For 0x83 the unit byte is 3 and isPositiveAndNegative is
        // true.
        val fullScaleUnit = ForceSensorUnit.getForceSensorUnit((characteristics[1].toUByte() and 0x7F.toUByte()).toByte())
        val isPositiveAndNegative = (characteristics[1].toUByte() and 0x80.toUByte()) == 0x80.toUByte()
        val fullScaleValue = BitwiseOperations.mergeBytes(characteristics[2], characteristics[3])

        // With the flag set, bit 15 is forced on in the merged zero-point value.
        val valueAtZero = if (isPositiveAndNegative)
            BitwiseOperations.mergeBytes(characteristics[4], characteristics[5]).or(0x8000)
        else BitwiseOperations.mergeBytes(characteristics[4], characteristics[5])

        // Bytes 6 and 7 combine low byte first into 16 bits, with bit 15 forced on when the flag
        // is set. For example, 10 27 gives 0x2710 = 10000, or 0xA710 = 42768 with the flag.
        val valueAtFullScale = if (isPositiveAndNegative)
            (characteristics[6].toUByte().toInt() or (((characteristics[7].toUByte().toInt() shl 8)) and 0x0000FFFF).or(0x8000))
        else (characteristics[6].toUByte().toInt() or (((characteristics[7].toUByte().toInt()) shl 8)) and 0x0000FFFF)

        (sensor as ForceSensor).setForceSensorCharacteristics(fullScaleUnit, fullScaleValue, valueAtZero, valueAtFullScale, sensorVariant)
    }

    private fun setRespSensor(sensor: BaseSensor, characteristics: ByteArray) {
        // Each value is stored as an integer in fixed units: the high cut and the gain in tenths,
        // the low cut in thousandths. A raw low cut of 50 therefore gives 0.05.
        val highCutFreq = BitwiseOperations.mergeBytes(characteristics[0], characteristics[1]) / 10.0
        val lowCutFreq = BitwiseOperations.mergeBytes(characteristics[2], characteristics[3]) / 1000.0
        val voltageGain = BitwiseOperations.mergeBytes(characteristics[4], characteristics[5]) / 10.0
        val sensorVariant = RespSensorVariant.getRespSensorVariant(characteristics[6])
        (sensor as RespSensor).setRespSensorCharacteristics(highCutFreq, lowCutFreq, voltageGain, sensorVariant)
    }

    /**
     * Unlike setRespSensor, the low cut here is in tenths and the voltage gain stays an unscaled
     * integer. RESP sensors go through setRespSensor even though EEG and GONI are built as
     * EegGoniRespSensor.
     */
    private fun setEegGoniSensor(sensor: BaseSensor, characteristics: ByteArray) {
        val highCutFreq = BitwiseOperations.mergeBytes(characteristics[0], characteristics[1]) / 10.0
        val lowCutFreq = BitwiseOperations.mergeBytes(characteristics[2], characteristics[3]) / 10.0
        val voltageGain = BitwiseOperations.mergeBytes(characteristics[4], characteristics[5])
        (sensor as EegGoniRespSensor).setEegGoniRespSensorCharacteristics(highCutFreq, lowCutFreq, voltageGain)
    }

    private fun setAccSensor(sensor: BaseSensor, characteristics: ByteArray, measurementData: ByteArray) {
        // The axis is one byte decoded as a one-character string with the platform default
        // charset. numberOfAxis reads byte 1 unsigned.
        val axis: String = String(byteArrayOf(characteristics[0]))
        val numberOfAxis: Int = characteristics[1].toUByte().toInt()
        val bandwidth: Int = BitwiseOperations.mergeBytes(characteristics[2], characteristics[3])
        // Bytes 4 and 5 combine low byte first, as a signed 16-bit value. 64 00 gives 100, so
        // maxAcc is 10.0.
        val maxAcc: Double = (characteristics[4].toInt() and 0xFF or (characteristics[5].toInt() shl 8)) / 10.0
        // minAcc decodes like maxAcc, and the sign of byte 7 carries through the shift: 9C FF
        // gives -100, which is -10.0.
        val minAcc: Double = (characteristics[6].toInt() and 0xFF or (characteristics[7].toInt() shl 8)) / 10.0
        // The rest values are shifted left by four, which multiplies them by 16, so a merged 100
        // becomes 1600.
        val minRestAcc: Int = BitwiseOperations.mergeBytes(measurementData[0], measurementData[1]) shl 4
        val maxRestAcc: Int = BitwiseOperations.mergeBytes(measurementData[2], measurementData[3]) shl 4

        (sensor as AccSensor).setAccSensorCharacteristics(axis, numberOfAxis, bandwidth, maxAcc, minAcc, minRestAcc, maxRestAcc)
    }

    private fun setEdaBvpSensor(sensor: BaseSensor, characteristics: ByteArray) {
        val highCutFreq: Double = BitwiseOperations.mergeBytes(characteristics[0], characteristics[1]) / 10.0
        val tempLowCutFreq: Int = BitwiseOperations.mergeBytes(characteristics[2], characteristics[3])
        // The low cut is stored in hundredths for BVP and in tenths otherwise, so raw 5 gives 0.05
        // for BVP and 0.5 for EDA. The cast to SensorProperties only reads back the class the
        // constructor stored.
        val lowCutFreq: Double = if ((sensor as SensorProperties).sensorClass == SensorClass.BVP)
            (tempLowCutFreq / 100.0)
        else (tempLowCutFreq / 10.0)
        // Current gain and voltage offset are both in hundredths, so raw 150 gives 1.5.
        val currentGain: Double = BitwiseOperations.mergeBytes(characteristics[4], characteristics[5]) / 100.0
        val voltageOffset: Double = BitwiseOperations.mergeBytes(characteristics[6], characteristics[7]) / 100.0

        (sensor as EdaBvpSensor).setEdaBvpSensorCharacteristics(highCutFreq, lowCutFreq, currentGain, voltageOffset)
    }

    /**
     * Only the ECG and EMG branches call this, so the else below handles EMG. Both read the same
     * six measurement values from bytes 0..11, each a two-byte integer in hundredths, so 250 gives
     * 2.5. Only EMG also reads a variant, from characteristics byte 6.
     */
    private fun setEcgEmgSensor(sensor: BaseSensor, characteristics: ByteArray, measurementData: ByteArray) {
        val highCutFreq: Double = BitwiseOperations.mergeBytes(characteristics[0], characteristics[1]) / 10.0
        val lowCutFreq: Double = BitwiseOperations.mergeBytes(characteristics[2], characteristics[3]) / 10.0
        val voltageGain: Int = BitwiseOperations.mergeBytes(characteristics[4], characteristics[5])
        val voltageGainLowOutBand: Double = BitwiseOperations.mergeBytes(measurementData[0], measurementData[1]) / 100.0
        val voltageGainHighPassPole: Double = BitwiseOperations.mergeBytes(measurementData[2], measurementData[3]) / 100.0
        val voltageGainLowPassPole: Double = BitwiseOperations.mergeBytes(measurementData[4], measurementData[5]) / 100.0
        val voltageGainHighOutBand: Double = BitwiseOperations.mergeBytes(measurementData[6], measurementData[7]) / 100.0
        val voltageGainPassBand: Double = BitwiseOperations.mergeBytes(measurementData[8], measurementData[9]) / 100.0
        val cmrrPassBand: Double = BitwiseOperations.mergeBytes(measurementData[10], measurementData[11]) / 100.0

        if ((sensor as SensorProperties).sensorClass == SensorClass.ECG) {
            (sensor as EcgSensor).setEcgSensorCharacteristics(highCutFreq, lowCutFreq, voltageGain)
            // The cast on the line above smart-casts sensor to EcgSensor, so this call needs no
            // second cast, and the same holds for EmgSensor below.
            sensor.setEcgSensorMeasurementData(
                voltageGainLowOutBand,
                voltageGainHighPassPole,
                voltageGainLowPassPole,
                voltageGainHighOutBand,
                voltageGainPassBand,
                cmrrPassBand
            )
        } else {
            val sensorVariant: EmgSensorVariant = EmgSensorVariant.getEmgSensorVariant(characteristics.get(6))
            (sensor as EmgSensor).setEmgSensorCharacteristics(highCutFreq, lowCutFreq, voltageGain, sensorVariant)
            sensor.setEmgSensorMeasurementData(
                voltageGainLowOutBand,
                voltageGainHighPassPole,
                voltageGainLowPassPole,
                voltageGainHighOutBand,
                voltageGainPassBand,
                cmrrPassBand
            )
        }
    }

    private fun setAnsaSensor(sensor: BaseSensor, measurementData: ByteArray) {
        // Gain and offset are four-byte integers multiplied by -3 in integer arithmetic before
        // they become Double, so a merged 100 gives -300.0.
        val gain: Double = (BitwiseOperations.mergeBytes(
            measurementData[0], measurementData[1], measurementData[2], measurementData[3]
        ) * -3).toDouble()
        val offset: Double = (BitwiseOperations.mergeBytes(
            measurementData[4], measurementData[5], measurementData[6], measurementData[7]
        ) * -3).toDouble()

        (sensor as AnsaSensor).setAnsaSensorCalibration(gain, offset)
    }
}
