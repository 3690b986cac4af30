// Device stand-in for tests and runs: a BLE bioplux device, not a real one. It puts a BiopluxDeviceStandIn
// behind Robolectric's GATT shadows, as the remote BLE device with the given address and name: the gatt that
// connectGatt returns gets the device's service (BLECommunication's UUIDs) and is connected; one long-lived
// thread hands the bytes the library writes to the device and notifies the device's answers, each packet in
// one notification, in the BLE forms that the library's decoders read for the product:
// MUSCLEBAN replies [0x00, payload] and events [type, payload, CRC-8] (so is a BioBrux state event); MUSCLEBANBLE, CARDIOBANBLE and
// RESPIBANBLE frames [sequence, 16-bit samples]; every other form as over Bluetooth classic.
package info.telvavo.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import info.telvavo.api.bioplux.ble.BLECommunication
import info.telvavo.api.enums.PluxDevicesPID
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue

class BiopluxGattStandIn(product: PluxDevicesPID, address: String, name: String) {
    val device: BiopluxDeviceStandIn = object : BiopluxDeviceStandIn(product) {
        private val muscleBan = product == PluxDevicesPID.MUSCLEBAN
        private val banBle = product in listOf(PluxDevicesPID.MUSCLEBANBLE, PluxDevicesPID.CARDIOBANBLE, PluxDevicesPID.RESPIBANBLE)

        override fun replyBytes(payload: ByteArray) = if (muscleBan) byteArrayOf(0x00) + payload else super.replyBytes(payload)

        // A BioBrux state event over BLE has no length byte: [0x0D, state, CRC-8].
        override fun eventBytes(type: Int, payload: ByteArray) =
            if (muscleBan || type == 0x0D) withCrc(byteArrayOf(type.toByte()) + payload) else super.eventBytes(type, payload)

        override fun frame(body: ByteArray) = if (banBle) body.copyOfRange(0, 2) + body.copyOfRange(3, body.size) else super.frame(body)
    }
    val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    /** Every value the library writes, in order, as the radio would carry each one. */
    private val written = LinkedBlockingQueue<ByteArray>()
    private val write = object : BluetoothGattCharacteristic(BLECommunication.WRITE_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
        override fun setValue(value: ByteArray?): Boolean {
            if (value != null) written.add(value.copyOf())
            return super.setValue(value)
        }
    }
    private val notify = BluetoothGattCharacteristic(BLECommunication.NOTIFY_CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
    private val clientConfig = BluetoothGattDescriptor(BLECommunication.CLIENT_CHARACTERISTIC_CONFIG_UUID,
        BluetoothGattDescriptor.PERMISSION_WRITE)
    private val service = BluetoothGattService(BLECommunication.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val outgoing = LinkedBlockingQueue<ByteArray>()
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var running = true
    private val thread: Thread

    init {
        shadowOf(bluetoothDevice).setName(name)
        shadowOf(bluetoothDevice).setType(BluetoothDevice.DEVICE_TYPE_LE)
        notify.addDescriptor(clientConfig)
        service.addCharacteristic(write)
        service.addCharacteristic(notify)
        device.sink = { outgoing.add(it) }
        // Each gatt the library opens offers the service and connects, as the radio would, a moment later;
        // only that gatt hears of it (a closed gatt gets no callbacks).
        shadowOf(bluetoothDevice).setGattConnectionInterceptor { newGatt ->
            shadowOf(newGatt).addDiscoverableService(service)
            shadowOf(newGatt).allowCharacteristicNotification(notify)
            clientConfig.value = null
            gatt = newGatt
            Handler(Looper.getMainLooper()).post { announce(newGatt, BluetoothProfile.STATE_CONNECTED) }
        }
        thread = Thread(::serve, "bioplux-stand-in-gatt").apply { isDaemon = true; start() }
    }

    /** The link drops on the device side. */
    fun dropLink() {
        val dropped = gatt ?: return
        gatt = null
        device.linkLost()
        outgoing.clear()
        announce(dropped, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun announce(g: BluetoothGatt, state: Int) =
        shadowOf(g).gattCallback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, state)

    fun close() {
        running = false
        thread.join(1000)
        device.close()
    }

    private fun serve() {
        while (running) {
            var idle = true
            val g = gatt
            while (true) {
                val bytes = written.poll() ?: break
                // A write with no link up reaches no device.
                if (g != null) device.receive(bytes)
                idle = false
            }
            if (g != null) {
                // Notifications flow once the library has written ENABLE_NOTIFICATION_VALUE to the client configuration.
                if (clientConfig.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) while (true) {
                    val bytes = outgoing.poll() ?: break
                    notify.value = bytes
                    shadowOf(g).gattCallback.onCharacteristicChanged(g, notify, bytes)
                    idle = false
                }
            }
            if (idle) Thread.sleep(1)
        }
    }
}
