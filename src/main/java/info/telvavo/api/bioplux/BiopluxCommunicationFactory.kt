package info.telvavo.api.bioplux

import android.bluetooth.BluetoothDevice
import android.content.Context

import androidx.annotation.Keep

import info.telvavo.api.DeviceCommunicationFactory
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.ble.BLEBioBruxCommunication
import info.telvavo.api.bioplux.ble.BLECommunication
import info.telvavo.api.bioplux.ble.BLEScoliosisCommunication
import info.telvavo.api.bioplux.bth.BTHBioBruxCommunication
import info.telvavo.api.bioplux.bth.BTHActegyCommunication
import info.telvavo.api.bioplux.bth.BTHCommunication
import info.telvavo.api.bioplux.bth.BTHScoliosisCommunication
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PLUXDevices
import info.telvavo.api.enums.TypeOfCommunication
import info.telvavo.api.interfaces.OnBytesReceived
import info.telvavo.api.interfaces.OnDataAvailable

/**
 * Factory class to create specific communications for different OpenBioPlux devices
 */
@Keep
class BiopluxCommunicationFactory {

    /**
     * Build new Bioplux Communication
     * @param type - type of communication to build (BTH or BLE)
     * @param pluxDevice - type of PLUX device to use
     * @param context - Android context
     * @param dataCallback - callback to notify when new data is available
     * @param errorCallback - callback to handle unexpected errors
     * @param onBytesReceived - callback to handle bytes received read
     * @return BiopluxCommunication
     */
    @Throws(PLUXException::class)
    fun getCommunication(
        type: TypeOfCommunication?,
        pluxDevice: PLUXDevices?,
        context: Context,
        dataCallback: OnDataAvailable?,
        errorCallback: OnBiopluxError?,
        onBytesReceived: OnBytesReceived?
    ) : BiopluxCommunication {
        // BTH and DUAL both produce a classic Bluetooth communication. A null type, or any other
        // type, throws ERROR_INVALID_DEVICE_TYPE.
        return when (type) {
            TypeOfCommunication.BTH, TypeOfCommunication.DUAL -> {
                BTHCommunication(context, dataCallback, errorCallback, onBytesReceived)
            }
            TypeOfCommunication.BLE -> {
                // Only the BLE path looks at pluxDevice, to set the MuscleBAN and BAN BLE flags. A
                // null device sets both flags to false.
                BLECommunication(
                    context,
                    dataCallback,
                    errorCallback,
                    onBytesReceived,
                    isMuscleBAN(pluxDevice),
                    isBanBLE(pluxDevice)
                )
            }
            else -> throw(PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE))
        }
    }

    companion object {

        /**
         * Build new Bioplux Communication
         * Should not be used for BITalino
         */
        @Throws(PLUXException::class)
        fun getCommunication(
            bluetoothDevice: BluetoothDevice,
            context: Context,
            onDataAvailable: OnDataAvailable?,
            onBiopluxError: OnBiopluxError?
        ): BiopluxCommunication {

            // Both the device kind and the transport are read from the BluetoothDevice, so the
            // link type Android reports chooses between BTH and BLE.
            val device = DeviceCommunicationFactory.getDeviceType(bluetoothDevice)
            val typeOfCommunication = TypeOfCommunication.getById(bluetoothDevice.type)

            // BITalino boards are refused here, before any communication is built.
            if (device == PLUXDevices.BITALINO || device == PLUXDevices.BITALINO2) throw(PLUXException(
                GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE))

            return getCommunication(device, typeOfCommunication, context, onDataAvailable, onBiopluxError)
        }

        /**
         * Build new Bioplux Communication
         * @param device - type of PLUX device to use
         * @param type - type of communication to build (BTH or BLE)
         * @param context - Android context
         * @param errorCallback - callback to handle unexpected errors
         * @return BiopluxCommunication
         */
        @Throws(PLUXException::class)
        fun getCommunication(device: PLUXDevices, type: TypeOfCommunication?, context: Context,
                             errorCallback: OnBiopluxError?): BiopluxCommunication {
          // Same as the five-argument overload, with null passed as the data callback.
          return getCommunication(device, type, context, null, errorCallback)
        }

        /**
         * Build new Bioplux Communication
         * @param device - type of PLUX device to use
         * @param type - type of communication to build (BTH or BLE)
         * @param context - Android context
         * @param dataCallback - callback to notify when new data is available
         * @param errorCallback - callback to handle unexpected errors
         * @return BiopluxCommunication
         */
        @Throws(PLUXException::class)
        fun getCommunication(device: PLUXDevices?, type: TypeOfCommunication?, context: Context,
                             dataCallback: OnDataAvailable?, errorCallback: OnBiopluxError?): BiopluxCommunication {
            return when (type) {
                TypeOfCommunication.BTH, TypeOfCommunication.DUAL -> {
                    // OPENBANPLUX2, SCOLIOSISPLUX and ACTEGY get their own classes. Every other device,
                    // including null, falls back to the generic class for the transport.
                    when (device) {
                        PLUXDevices.OPENBANPLUX2 -> BTHBioBruxCommunication(context, dataCallback, errorCallback)
                        PLUXDevices.SCOLIOSISPLUX -> BTHScoliosisCommunication(context, dataCallback, errorCallback)
                        PLUXDevices.ACTEGY -> BTHActegyCommunication(context, dataCallback, errorCallback)
                        else -> BTHCommunication(context, dataCallback, errorCallback)
                    }
                }
                TypeOfCommunication.BLE -> {
                    when (device) {
                        // The BLE constructors take the error callback before the data callback,
                        // the reverse of the BTH ones.
                        PLUXDevices.OPENBANPLUX2 -> BLEBioBruxCommunication(context, errorCallback, dataCallback)
                        PLUXDevices.SCOLIOSISPLUX -> BLEScoliosisCommunication(context, errorCallback, dataCallback)
                        else -> BLECommunication(context, errorCallback, dataCallback, isMuscleBAN(device), isBanBLE(device))
                    }
                }
                else -> throw(PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE))
            }

        }

        /**
         * Check the device will work with the MuscleBAN
         */
        fun isMuscleBAN(pluxDevices: PLUXDevices?): Boolean {
            // A null device is never treated as a MuscleBAN.
            return if (pluxDevices == null) {
                false
            } else pluxDevices == PLUXDevices.MUSCLEBAN
        }

        /**
         * Check the device will work with the BAN (Muscle, Respi and Cardio ban)
         */
        fun isBanBLE(pluxDevice: PLUXDevices?): Boolean {
            // Only the BLE variants of the muscle, cardio and respi BAN count here. The classic
            // MUSCLEBAN is matched by isMuscleBAN instead.
            return if (pluxDevice == null) {
                false
            } else pluxDevice == PLUXDevices.MUSCLEBANBLE || pluxDevice == PLUXDevices.CARDIOBANBLE || pluxDevice == PLUXDevices.RESPIBANBLE
        }

    }

}
