/*
 * Connects to a bioplux device over Bluetooth classic and feeds what it sends into the shared
 * decoder. connect(address) checks the address and goes to LISTEN, then connect(device) starts a
 * ConnectThread that blocks on the socket connect. On success that thread hands its socket to
 * connected(), which starts a ConnectedThread; the reader requests the properties, then reads
 * until the socket fails and calls decodeData with the pending command each time. Both thread
 * fields are changed under the instance lock, and each new attempt first closes the sockets of the
 * threads it replaces. A receiver for pairing requests is registered in init() and removed in
 * unregisterReceivers().
 */
package info.telvavo.api.bioplux.bth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Bioplux devices over Bluetooth classic: an RFCOMM socket on the Serial Port Profile UUID, whose
 * bytes a connected thread hands to decodeData.
 */
open class BTHCommunication : BiopluxCommunication {
    /**
     * Set while a socket connect is in progress. ConnectThread clears it on success, and on
     * failure compares itself with it to tell whether a newer attempt has replaced it.
     */
    private var connectThread: ConnectThread? = null
    /**
     * The reader of the open link. closeConnection compares itself with it so that a replaced
     * reader reports no loss.
     */
    private var connectedThread: ConnectedThread? = null
    /**
     * Keeps init() from registering the receiver twice, and unregisterReceivers() from removing
     * one that was never registered.
     */
    private var isIncomingPairRequestReceiverRegistered = false

    /**
     * Goes through connect(device), not connect(address), so the address check and the LISTEN
     * state are skipped. Nothing happens if no device was ever set. Exceptions are only logged,
     * because the retry runs on the main looper with no caller to receive them.
     */
    override fun restartListeningMode() {
        Handler(context.mainLooper).postDelayed({
            try {
                bluetoothDevice?.let {
                    connect(it)
                }
            } catch (e: PLUXException) {
                Logger.e(TAG, e.message)
            }
        }, WAIT_TIME_2SECONDS.toLong())
    }

    @Throws(PLUXException::class)
    override fun disconnect() {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)

        // The state changes before the sockets close, because the reader's closeConnection reports
        // a loss only while isConnected holds. stopThreads then sets NO_CONNECTION in its place.
        state = States.DISCONNECTED

        this.stopThreads()
    }

    @Throws(Exception::class)
    override fun init() {
        super.init()
        if (!isIncomingPairRequestReceiverRegistered) {
            val intentFilter = IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST)
            // The high priority lets this receiver handle the pairing request before receivers of
            // lower priority.
            intentFilter.priority = IntentFilter.SYSTEM_HIGH_PRIORITY
            context.registerReceiver(incomingPairRequestReceiver, intentFilter)
            isIncomingPairRequestReceiverRegistered = true
        }
    }

    private val incomingPairRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothDevice.ACTION_PAIRING_REQUEST != intent.action)
                return

            val pin = 1234

            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

            // The fixed PIN is sent only for the device this instance is connecting to.
            if (device != null && device.address == bluetoothDeviceAddress)
                try {
                    // The PIN is sent as the UTF-8 bytes of its decimal digits, and pairing is
                    // then confirmed. Failures are only printed.
                    device.setPin(pin.toString().toByteArray(StandardCharsets.UTF_8))
                    device.setPairingConfirmation(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
        }
    }

    @Synchronized
    @Throws(PLUXException::class)
    override fun connect(address: String) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) throw PLUXException(
            GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS
        )
        if (isConnected) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED)
        // The old threads are closed before the address changes, so their sockets do not stay open
        // while another device is being connected.
        cancelConnectThread()
        cancelConnectedThread()
        state = States.LISTEN
        bluetoothDeviceAddress = address
        // bluetoothAdapter must be non-null here, or this line throws.
        connect(bluetoothAdapter!!.getRemoteDevice(address))
    }

    @Throws(PLUXException::class)
    @Synchronized
    fun connect(device: BluetoothDevice) {
        Logger.d(TAG, "connect to: $device")
        if (isConnected) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED)
        startConnectionTimeOutTimer()
        cancelConnectThread()
        cancelConnectedThread()
        connectThread = ConnectThread(device)
        connectThread!!.start()
        state = States.CONNECTING
    }

    @Synchronized
    private fun connected(socket: BluetoothSocket) {
        // On the normal path ConnectThread has already cleared its field, so the socket it passes
        // here is not closed. From here on the ConnectedThread owns that socket.
        cancelConnectThread()
        cancelConnectedThread()
        connectedThread = ConnectedThread(socket)
        connectedThread!!.start()
        state = States.CONNECTED
    }

    @Synchronized
    private fun stopThreads() {
        cancelConnectThread()
        cancelConnectedThread()
        // disconnect() and finish() both end here, so the DISCONNECTED they set is replaced by
        // NO_CONNECTION.
        state = States.NO_CONNECTION
    }

    private fun cancelConnectThread() {
        if (connectThread != null) {
            connectThread!!.cancel()
            // cancel() closes the socket, which makes a blocked socket.connect() fail with an
            // IOException. An interrupt alone does not end that call.
            if (!connectThread!!.isInterrupted) connectThread!!.interrupt()
            connectThread = null
        }
    }

    private fun cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread!!.cancel()
            // The interrupt also ends a read blocked on the socket.
            if (!connectedThread!!.isInterrupted) connectedThread!!.interrupt()
            connectedThread = null
        }
    }

    override fun finish() {
        super.finish()
        state = States.DISCONNECTED
        this.stopThreads()
    }

    override fun unregisterReceivers() {
        if (isIncomingPairRequestReceiverRegistered) {
            context.unregisterReceiver(incomingPairRequestReceiver)
            isIncomingPairRequestReceiverRegistered = false
        }
    }

    @Throws(PLUXException::class)
    override fun writeCommand(command: Bioplux?, commandArguments: CommandArguments?) {
        Logger.d(TAG, "New command ->" + command?.name)
        try {
            // The pending command is set before the write, since its reply may come at once.
            this.command = command
            connectedThread!!.write(command!!.getCommand(commandArguments).command)
        } catch (e: Exception) {
            Logger.e(TAG, "Command failure ->" + command?.name)
            this.command = null
            throw PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION)
        }
    }

    /**
     * Owns the connected socket. It reads the socket on its own thread, and write() sends commands
     * on the caller's thread.
     */
    private inner class ConnectedThread(private val socket: BluetoothSocket) : Thread() {
        /**
         * Both streams are taken once, while connected() builds the thread under the instance
         * lock.
         */
        private val inputStream: InputStream? = try { socket.inputStream } catch (e: IOException) { null }
        private val outputStream: OutputStream? = try { socket.outputStream } catch (e: IOException) { null }

        override fun run() {
            name = "ConnectedThread$bluetoothDeviceAddress"
            val buffer = ByteArray(1024)

            try {
                // The properties are requested from this thread before the read loop starts, so
                // their reply is read by the loop below.
                getProperties()
            } catch (e: PLUXException) {
                e.printStackTrace()
            }

            // The loop normally ends through the IOException that the blocked read throws once
            // cancel() or a failure closes the socket.
            while (socket.isConnected) {
                try {
                    val bytes = inputStream!!.read(buffer)
                    // The end of the stream is a closed link, as a device socket reports it.
                    if (bytes < 0) throw IOException("end of stream")
                    // Only the first bytes of the reused buffer are valid. decodeData gets that
                    // count, and the next read overwrites the buffer, so the decoder must copy
                    // anything it keeps.
                    if (bytes > 0) decodeData(command, buffer, bytes)
                } catch (e: IOException) {
                    Logger.e(TAG, "disconnected", e)
                    closeConnection()
                    break
                }
            }
        }

        private fun closeConnection() {
            // The partial answer held by the splitter is dropped, so a later connection does not
            // join old bytes to new ones.
            dataSplitter?.reset()
            stopDataStreamTimerTask()
            try {
                inputStream?.close()
                outputStream?.close()
                socket.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // The loss is reported only while the connection still counts as connected, and not for
            // a reader that a new connect() has already replaced.
            if (isConnected && connectedThread === this) connectionLost()
        }

        @Throws(IOException::class)
        fun write(buffer: ByteArray) {
            outputStream!!.write(buffer)
            outputStream.flush()
        }

        fun cancel() {
            try {
                socket.close()
            } catch (e: IOException) {
                Logger.e(TAG, "close() of connect socket failed", e)
            }
        }

        init {
            priority = MAX_PRIORITY
        }
    }

    private inner class ConnectThread(device: BluetoothDevice) : Thread() {
        private val socket: BluetoothSocket?

        override fun run() {
            name = "ConnectThread$bluetoothDeviceAddress"
            bluetoothAdapter?.cancelDiscovery()
            // Without a socket the thread ends without changing the state.
            if (socket == null) return
            try {
                // Blocks until connected or failed
                socket.connect()
            } catch (e: IOException) {
                Logger.e(TAG, "unable to connect() socket during connection", e)
                // On failure the state drops to NO_CONNECTION and connected() is never reached. A
                // connect cancelled for a newer one leaves the state to that one.
                synchronized(this@BTHCommunication) {
                    // Runs under the instance lock, so the check and the state change cannot
                    // interleave with a new connect().
                    if (connectThread === this) finishConnection(States.NO_CONNECTION)
                }
                return
            }
            // connectThread is cleared first, or connected() would close the socket that has
            // just connected.
            synchronized(this@BTHCommunication) {
                connectThread = null
            }
            // connected() takes the instance lock again by itself. It runs after the block above
            // has released it.
            connected(socket)
        }

        fun cancel() {
            try {
                socket?.close()
            } catch (e: IOException) {
                Logger.e(TAG, "close() of connect socket failed", e)
            }
        }

        init {
            bluetoothDevice = device
            // Created on the thread that calls connect(device), before the thread starts. A
            // failure leaves the socket null, and run() then returns at once.
            socket = try {
                device.createRfcommSocketToServiceRecord(MY_UUID_SECURE)
            } catch (e: IOException) {
                Logger.e(TAG, "create() failed", e)
                null
            }
        }
    }

    private fun finishConnection(newState: States) {
        state = newState
    }

    companion object {
        private val MY_UUID_SECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Both constructors run init(), which registers the pairing receiver. A failure there is only
     * printed, and the object is still built, possibly without the receiver.
     */
    constructor(context: Context, callback: OnDataAvailable?, onErrorCallback: OnBiopluxError?) :
            super(context, callback, onErrorCallback) {
        try {
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    constructor(
        context: Context,
        callback: OnDataAvailable?,
        onErrorCallback: OnBiopluxError?,
        onBytesReceived: OnBytesReceived?
    ) : super(context, callback, onErrorCallback, onBytesReceived) {
        try {
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
