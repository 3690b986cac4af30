/*
 * Picks the communication object for a Bluetooth device by classifying it from its advertised
 * name. Each getDeviceCommunication overload calls getDeviceType first. Devices classified as
 * BITALINO or BITALINO2 go to BITalinoCommunicationFactory, and every other recognised type goes
 * to BiopluxCommunicationFactory, along with the data callback and any error or raw-byte callbacks
 * that the overload accepts. The overloads differ in whether the transport is derived from the
 * Android device type or passed in, and one first resolves a MAC address string to a device.
 */
package info.telvavo.api

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context

import androidx.annotation.Keep

import info.telvavo.api.bioplux.BiopluxCommunicationFactory
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bitalino.BITalinoCommunicationFactory
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PLUXDevices
import info.telvavo.api.enums.TypeOfCommunication
import info.telvavo.api.interfaces.OnBytesReceived
import info.telvavo.api.interfaces.OnDataAvailable

@Keep
object DeviceCommunicationFactory {

    @JvmStatic
    @Throws(PLUXException::class)
    fun getDeviceCommunication(bluetoothDevice: BluetoothDevice, context: Context, onDataAvailable: OnDataAvailable?): DeviceCommunication {
        // getDeviceType either returns a non-null type or throws, so the later device!! cannot
        // fail. The BITalino factory only receives the transport, context and data callback, not
        // the device type.
        val device = getDeviceType(bluetoothDevice)
        return if (device.let {
                it == PLUXDevices.BITALINO || it == PLUXDevices.BITALINO2
            })
            // Both branches get onDataAvailable; the bioplux one has no error callback.
            BITalinoCommunicationFactory().getCommunication(
                TypeOfCommunication.getById(bluetoothDevice.type),
                context, onDataAvailable
            )

        else BiopluxCommunicationFactory.getCommunication(
            device!!,
            TypeOfCommunication.getById(bluetoothDevice.type), context, onDataAvailable, null
        )
    }

    /**
     * Uses the same routing as the three-argument overload, but passes the caller's error callback
     * to the bioplux factory instead of null.
     */
    @JvmStatic
    @Throws(PLUXException::class)
    fun getDeviceCommunication(bluetoothDevice: BluetoothDevice, context: Context, onDataAvailable: OnDataAvailable?, onBiopluxError: OnBiopluxError?): DeviceCommunication {
        val device = getDeviceType(bluetoothDevice)
        return if (device.let {
                it == PLUXDevices.BITALINO || it == PLUXDevices.BITALINO2
            })
            BITalinoCommunicationFactory().getCommunication(
                TypeOfCommunication.getById(bluetoothDevice.type),
                context, onDataAvailable
            )

        else BiopluxCommunicationFactory.getCommunication(
            device!!,
            TypeOfCommunication.getById(bluetoothDevice.type), context, onDataAvailable, onBiopluxError
        )
    }

    /**
     * Here the transport comes from the caller rather than from bluetoothDevice.type. The bioplux
     * path uses a new factory instance, with the transport first and an extra raw-bytes callback.
     */
    @JvmStatic
    @Throws(PLUXException::class)
    fun getDeviceCommunication(bluetoothDevice: BluetoothDevice?, typeOfCommunication: TypeOfCommunication?, context: Context, onDataAvailable: OnDataAvailable?, onBiopluxError: OnBiopluxError?, onBytesReceived: OnBytesReceived?): DeviceCommunication {
        val device = getDeviceType(bluetoothDevice)
        return if (device.let {
                it == PLUXDevices.BITALINO || it == PLUXDevices.BITALINO2
            })
            BITalinoCommunicationFactory().getCommunication(
                typeOfCommunication,
                context, onDataAvailable
            )

        else BiopluxCommunicationFactory().getCommunication(
            typeOfCommunication,
            device,
            context, onDataAvailable, onBiopluxError, onBytesReceived
        )
    }


    @JvmStatic
    @Throws(PLUXException::class)
    fun getDeviceCommunication(bluetoothDevice: BluetoothDevice?, typeOfCommunication: TypeOfCommunication?, context: Context, onDataAvailable: OnDataAvailable?, onBiopluxError: OnBiopluxError?): DeviceCommunication {
        val device = getDeviceType(bluetoothDevice) ?: throw PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE)
        // The when narrows device to non-null, so it reaches the bioplux factory without !!.
        return when (device) {
            PLUXDevices.BITALINO, PLUXDevices.BITALINO2 -> BITalinoCommunicationFactory().getCommunication(
                typeOfCommunication,
                context, onDataAvailable
            )
            else -> BiopluxCommunicationFactory.getCommunication(
                device, typeOfCommunication, context, onDataAvailable, onBiopluxError
            )
        }
    }

    @JvmStatic
    @Throws(PLUXException::class)
    fun getDeviceCommunication(identifier: String?, context: Context, onDataAvailable: OnDataAvailable?, onBiopluxError: OnBiopluxError?): DeviceCommunication {
        // checkBluetoothAddress rejects null and anything not in the colon-separated uppercase hex
        // form, so a lowercase address gets ERROR_INVALID_MAC_ADDRESS before the adapter is used.
        return if (!BluetoothAdapter.checkBluetoothAddress(identifier)) throw PLUXException(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS) else {
            val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(identifier)
            val device = getDeviceType(bluetoothDevice)
            if (device.let {
                    it == PLUXDevices.BITALINO || it == PLUXDevices.BITALINO2
                })
                BITalinoCommunicationFactory().getCommunication(
                    TypeOfCommunication.getById(bluetoothDevice.type),
                    context, onDataAvailable
                )

            else BiopluxCommunicationFactory.getCommunication(
                    device!!, TypeOfCommunication.getById(bluetoothDevice.type),
                    context, onDataAvailable, onBiopluxError
                )
        }
    }

    @JvmStatic
    @Throws(PLUXException::class)
    fun getDeviceType(bluetoothDevice: BluetoothDevice?): PLUXDevices? {
        // A null device, or a device whose name is null, yields ERROR_INVALID_BLUETOOTH_DEVICE
        // rather than a type.
        return if (bluetoothDevice != null && bluetoothDevice.name != null) {
            try {
                // The prefix checks are case-sensitive and run before the table lookup: a name
                // starting with "BIT" maps to BITALINO2 and one starting with "bit" maps to
                // BITALINO, so neither reaches getByName. A null result from getByName is turned
                // into IllegalArgumentException so that it lands in the same catch.
                return if (bluetoothDevice.name.startsWith("BIT")) PLUXDevices.BITALINO2
                else if (bluetoothDevice.name.startsWith("bit")) PLUXDevices.BITALINO
                else PLUXDevices.getByName(bluetoothDevice.name) ?: throw IllegalArgumentException(bluetoothDevice.name)
            } catch (e: IllegalArgumentException) {
                // A name that the lookup does not know is reported as an unknown device type.
                throw PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE)
            }
        } else throw PLUXException(GenericErrorTypes.ERROR_INVALID_BLUETOOTH_DEVICE)
    }
}
