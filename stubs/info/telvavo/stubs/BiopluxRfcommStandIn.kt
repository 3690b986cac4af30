// Device stand-in for tests and runs: puts a BiopluxDeviceStandIn behind Robolectric's shadow RFCOMM
// socket, as the remote Bluetooth classic device with the given address and name. One long-lived thread
// reads what the library writes into the socket and writes the device's answers back, so the piped
// streams always see the same live threads.
package info.telvavo.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

class BiopluxRfcommStandIn(val device: BiopluxDeviceStandIn, address: String, name: String) {
    val bluetoothDevice: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val outgoing = LinkedBlockingQueue<ByteArray>()
    @Volatile private var running = true
    @Volatile private var dropRequested = false
    private val thread: Thread

    init {
        shadowOf(bluetoothDevice).setName(name)
        shadowOf(bluetoothDevice).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        device.sink = { outgoing.add(it) }
        thread = Thread(::serve, "bioplux-stand-in-rfcomm").apply { isDaemon = true; start() }
    }

    /** The link drops on the device side: the library's next read finds the stream closed. */
    fun dropLink() {
        dropRequested = true
    }

    fun close() {
        running = false
        thread.join(1000)
        device.close()
    }

    /** The socket the library gets next (ShadowBluetoothDevice hands out one per test until reset). */
    private fun socket(): BluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP)

    private fun serve() {
        var socket = socket()
        // Once the library's socket is connected, the one its next connect gets, as a phone hands out a new one each time.
        var next: BluetoothSocket? = null
        val buffer = ByteArray(1024)
        while (running) {
            val shadow = shadowOf(socket)
            if (socket.isConnected && next == null) {
                ShadowBluetoothDevice.reset()
                next = socket()
            }
            if (dropRequested || (next != null && !socket.isConnected)) {
                if (dropRequested) try { shadow.inputStreamFeeder.close() } catch (e: IOException) {}
                dropRequested = false
                device.linkLost()
                outgoing.clear()
                socket = next ?: socket()
                next = null
                continue
            }
            var idle = true
            try {
                val available = shadow.outputStreamSink.available()
                if (available > 0) {
                    val n = shadow.outputStreamSink.read(buffer, 0, minOf(available, buffer.size))
                    if (n > 0) device.receive(buffer.copyOf(n))
                    idle = false
                }
                if (socket.isConnected) while (true) {
                    val bytes = outgoing.poll() ?: break
                    shadow.inputStreamFeeder.write(bytes)
                    shadow.inputStreamFeeder.flush()
                    idle = false
                }
            } catch (e: IOException) {
                // the library closed its end; the check above sees the socket closed
            }
            if (idle) Thread.sleep(1)
        }
    }

    companion object {
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
