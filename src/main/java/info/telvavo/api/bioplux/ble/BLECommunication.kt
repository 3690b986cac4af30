package info.telvavo.api.bioplux.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import info.telvavo.api.CommandArguments
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.BiopluxCommunication
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.States
import info.telvavo.api.interfaces.OnBytesReceived
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.api.utils.Logger
import java.util.UUID

/**
 * Bioplux device communication over BLE. Commands are written to the write characteristic and
 * every notification of the notify characteristic is one packet from the device.
 */
open class BLECommunication : BiopluxCommunication {
    private var bluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    constructor(
        context: Context, onErrorCallback: OnBiopluxError?, callback: OnDataAvailable?,
        isMuscleBAN: Boolean, isBanBLE: Boolean
    ) : this(context, callback, onErrorCallback, null, isMuscleBAN, isBanBLE)

    constructor(
        context: Context, callback: OnDataAvailable?, onErrorCallback: OnBiopluxError?,
        onBytesReceived: OnBytesReceived?, isMuscleBAN: Boolean, isBanBLE: Boolean
    ) : super(context, callback, onErrorCallback, onBytesReceived) {
        // MuscleBAN replies drop their first byte and carry no CRC; BAN BLE frames have only the
        // sequence and 16-bit samples.
        this.isMuscleBANBLE = isMuscleBAN
        this.isBanBLE = isBanBLE
        try {
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            // A link that drops while connected is a connection loss. disconnect() and finish()
            // set the state first.
            else if (newState == BluetoothProfile.STATE_DISCONNECTED && isConnected()) connectionLost()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(SERVICE_UUID)
            if (service == null) {
                Logger.e(TAG, "Service not found on $bluetoothDeviceAddress")
                return
            }
            writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)
            val notifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID)
            gatt.setCharacteristicNotification(notifyCharacteristic, true)
            val descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Notifications are on: the device can be talked to.
            setState(States.CONNECTED)
            try {
                getProperties()
            } catch (e: PLUXException) {
                e.printStackTrace()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            checkReceivedData(characteristic.value)
        }
    }

    /**
     * Each notification holds one packet. SD card reads arrive as a stream and go through the
     * splitter.
     */
    protected open fun checkReceivedData(data: ByteArray) {
        if (command == Bioplux.READ_BLOCKS || command == Bioplux.READ_HEADER_BLOCK) decodeData(command, data, data.size)
        else dealWithReceivedData(data)
    }

    protected fun dealWithReceivedData(packet: ByteArray) = dealWithReceivedData(arrayOf<ByteArray?>(packet))

    @Synchronized
    @Throws(PLUXException::class)
    override fun connect(address: String) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) throw PLUXException(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS)
        if (isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED)
        bluetoothDeviceAddress = address
        bluetoothDevice = bluetoothAdapter!!.getRemoteDevice(address)
        startConnectionTimeOutTimer()
        bluetoothGatt?.close()
        setState(States.CONNECTING)
        bluetoothGatt = bluetoothDevice!!.connectGatt(context, false, gattCallback)
    }

    @Throws(PLUXException::class)
    override fun disconnect() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        setState(States.DISCONNECTED)
        closeGatt()
    }

    override fun finish() {
        super.finish()
        setState(States.DISCONNECTED)
        closeGatt()
    }

    private fun closeGatt() {
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    // No receivers are registered over BLE.
    override fun unregisterReceivers() {}

    override fun restartListeningMode() {
        // Reconnects to the last device after 2 seconds on the main looper.
        Handler(context.mainLooper).postDelayed({
            try {
                connect(bluetoothDeviceAddress)
            } catch (e: PLUXException) {
                Logger.e(TAG, e.message)
            }
        }, WAIT_TIME_2SECONDS.toLong())
    }

    @Throws(PLUXException::class)
    override fun writeCommand(command: Bioplux?, commandArguments: CommandArguments?) {
        Logger.d(TAG, "New command ->" + command?.name)
        try {
            // Set before writing, so the reply is decoded for this command.
            this.command = command
            writeCharacteristic!!.value = command!!.getCommand(commandArguments).command
            bluetoothGatt!!.writeCharacteristic(writeCharacteristic)
        } catch (e: Exception) {
            Logger.e(TAG, "Command failure ->" + command?.name)
            this.command = null
            throw PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION)
        }
    }

    companion object {
        /** The device's service, with the characteristic commands are written to and the one it notifies on. */
        val SERVICE_UUID: UUID = UUID.fromString("740d87f8-4176-4555-b164-63dbf612f4ff")
        val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("07b0578b-e098-40c6-8bba-991d6753e947")
        val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("87faf8c8-5928-469e-bdfc-8c5b956e886c")
        /** The standard Client Characteristic Configuration descriptor, which turns notifications on. */
        val CLIENT_CHARACTERISTIC_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
