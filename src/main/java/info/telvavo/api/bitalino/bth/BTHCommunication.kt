/*
 * Bluetooth Classic RFCOMM transport for a BITalino device. A connect call validates the address
 * and starts ConnectThread, which opens a secure socket and hands it to connected(). connected()
 * then starts ConnectedThread and sets the state to CONNECTED. ConnectedThread reads in a loop,
 * chooses how to split the bytes (acquisition frames or the reply to the pending command) and
 * passes each piece through dealWithReceivedData to the frame, state or version handler. Outgoing
 * commands go through writeCommand onto the connected thread's stream. A pairing-request receiver
 * registered in init answers pairing for the target address, and unregisterReceivers removes it.
 */
package info.telvavo.api.bitalino.bth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import info.telvavo.api.CommandArguments
import info.telvavo.api.CommandProperties
import info.telvavo.api.PLUXException
import info.telvavo.api.bitalino.BITalinoCommunication
import info.telvavo.api.bitalino.BITalinoFrame
import info.telvavo.api.bitalino.BITalinoFrameDecoder
import info.telvavo.api.bitalino.DataSplitter
import info.telvavo.api.bitalino.enums.BITalino
import info.telvavo.api.bitalino.enums.BITalinoErrorTypes
import info.telvavo.api.bitalino.enums.CommandType
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.States
import info.telvavo.api.interfaces.OnBytesReceived
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.api.utils.Logger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.UUID

class BTHCommunication : BITalinoCommunication {
    /**
     * Set while a connection attempt runs; cleared by cancelConnectThread, or by the thread itself
     * once socket.connect() succeeds.
     */
    private var connectThread: ConnectThread? = null
    /**
     * Holds the open socket and its streams; writeCommand and pwm dereference it with !!, so using
     * them with no connection surfaces as ERROR_LOST_COMMUNICATION.
     */
    private var connectedThread: ConnectedThread? = null
    /**
     * Shared by every read of the connected thread; closeConnection resets it when the link ends.
     */
    private val dataSplitter = DataSplitter()
    /**
     * Keeps registration single: init registers only when false, unregisterReceivers unregisters
     * only when true, since Android throws on unregistering a receiver that is not registered.
     */
    private var isIncomingPairRequestReceiverRegistered = false

    /**
     * Reconnects to the last device stored by ConnectThread after WAIT_TIME_2SECONDS ms on the
     * main looper; nothing happens if no device was ever stored, and a failure is only logged
     * because it runs later, outside any caller.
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
        if (isConnected == false)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)

        // stopThreads overwrites this with NO_CONNECTION, so the state a caller sees afterwards is
        // NO_CONNECTION.
        state = States.DISCONNECTED

        this.stopThreads()
    }

    /**
     * Rejects the call unless connected, idle and with no reply pending, in that order; then sends
     * the rate command and START and resets the sequence tracker.
     */
    @Throws(PLUXException::class)
    override fun start(sampleRate: Int, analogChannels: IntArray) {
        if (isConnected == false)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        else if (this.command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        else if (isInAcquisition)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        val sampleRateFinal = this.validateSampleRate(sampleRate)

        this.analogChannels = validateAnalogChannels(analogChannels)

        totalBytes = calculateTotalBytes(analogChannels)

        // The rate goes out as its own command; the 250 ms pause separates it from START, and an
        // interrupt only prints a trace while START is still sent.
        setFreq(sampleRateFinal)
        try {
            Thread.sleep(250)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        val commandArguments = CommandArguments()
        commandArguments.analogChannels = analogChannels
        writeCommand(BITalino.START, commandArguments)
        state = States.ACQUISITION_OK
        // Loss counting for the new run starts from 0: a first frame with sequence 0 gives (0-0-1)
        // and 15 = 15 but counts as a repeat, while a first frame of 2 reports 1 lost.
        previousSeq = 0
    }

    @Throws(PLUXException::class)
    override fun trigger(digitalChannels: IntArray) {
        val commandArguments = CommandArguments()
        commandArguments.isBITalino2 = isBITalino2
        commandArguments.digitalChannels = digitalChannels

        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        else {
            // BITalino 2 accepts a trigger outside acquisition with an empty array or exactly two
            // channels; older devices need acquisition and an empty array or exactly four.
            if (isBITalino2) {
                if (digitalChannels.isNotEmpty() && digitalChannels.size != 2)
                    throw PLUXException(BITalinoErrorTypes.ERROR_INVALID_PARAMETER)
            } else if (!isInAcquisition) {
                throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IN_ACQUISITION_MODE)
            } else if (digitalChannels.isNotEmpty() && digitalChannels.size != 4) {
                throw PLUXException(BITalinoErrorTypes.ERROR_INVALID_PARAMETER)
            }

            writeCommand(BITalino.TRIGGER, commandArguments)
        }

    }

    /**
     * Sends the PWM command with no arguments, then the level as one raw byte; 255 becomes the
     * byte 0xFF (-1 as a signed Byte).
     */
    @Throws(PLUXException::class)
    override fun pwm(pwmOutput: Int) {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        else if (!isBITalino2)
            throw PLUXException((GenericErrorTypes.ERROR_NOT_SUPPORTED))
        else if (pwmOutput < 0 || pwmOutput > 255)
            throw PLUXException(BITalinoErrorTypes.ERROR_INVALID_PARAMETER)

        writeCommand(BITalino.PWM, null)

        try {
            connectedThread!!.write(byteArrayOf(pwmOutput.toByte()))
        } catch (e: Exception) {
            throw PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION)
        }
    }

    @Throws(Exception::class)
    override fun init() {
        super.init()
        if (!isIncomingPairRequestReceiverRegistered) {
            val intentFilter = IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST)
            // High priority makes this receiver see the ordered pairing broadcast ahead of
            // lower-priority receivers.
            intentFilter.priority = IntentFilter.SYSTEM_HIGH_PRIORITY
            context.registerReceiver(incomingPairRequestReceiver, intentFilter)
            isIncomingPairRequestReceiverRegistered = true
        }
    }

    /**
     * Answers pairing only for the device at bluetoothDeviceAddress, sending pin's decimal digits
     * as UTF-8 bytes and confirming; requests from any other device are left alone.
     */
    private val incomingPairRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (BluetoothDevice.ACTION_PAIRING_REQUEST != action)
                return

            val pin = 1234

            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

            device?.let {
                if (it.address == bluetoothDeviceAddress)
                    try {
                        val pinBytes =
                            pin.toString().toByteArray(StandardCharsets.UTF_8)
                        device.setPin(pinBytes)
                        device.setPairingConfirmation(true)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
            }
        }
    }


    /**
     * Validates the MAC, refuses if already connected, clears both threads and stores the address
     * used by the pairing receiver and thread names before resolving the device.
     */
    @Synchronized
    @Throws(PLUXException::class)
    override fun connect(address: String) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) throw PLUXException(
            GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS
        )
        if (isConnected) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED)
        cancelConnectThread()
        cancelConnectedThread()
        state = States.LISTEN
        bluetoothDeviceAddress = address
        val bluetoothDevice = bluetoothAdapter!!.getRemoteDevice(address)
        connect(bluetoothDevice)
    }

    /**
     * Starts the connection timeout before the attempt; ConnectThread's init stores the device,
     * which restartListeningMode later reuses.
     */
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

    /**
     * Called from ConnectThread after it has cleared connectThread, so the cancel here cannot
     * close the socket that was just connected.
     */
    @Synchronized
    private fun connected(socket: BluetoothSocket, socketType: String) {
        cancelConnectThread()
        cancelConnectedThread()
        connectedThread = ConnectedThread(socket, socketType)
        connectedThread!!.start()
        state = States.CONNECTED
    }

    @Synchronized
    private fun stopThreads() {

        cancelConnectThread()
        cancelConnectedThread()
        state = States.NO_CONNECTION


    }

    /**
     * Closing the socket makes a blocking connect() throw; the caller holds this object's monitor,
     * so by the time the failing thread enters its synchronized block connectThread is null or
     * newer and the stale thread leaves the state alone.
     */
    private fun cancelConnectThread() {
        if (connectThread != null) {
            connectThread!!.cancel()
            if (!connectThread!!.isInterrupted) connectThread!!.interrupt()
            connectThread = null
        }
    }

    /**
     * Closing the socket makes the blocking read in ConnectedThread throw, which ends its loop and
     * runs closeConnection on that thread.
     */
    private fun cancelConnectedThread() {
        if (connectedThread != null) {
            connectedThread!!.cancel()
            if (!connectedThread!!.isInterrupted) connectedThread!!.interrupt()
            connectedThread = null
        }
    }

    override fun finish() {
        super.finish()
        // As with disconnect, stopThreads then sets NO_CONNECTION.
        state = States.DISCONNECTED
        this.stopThreads()
    }

    override fun unregisterReceivers() {
        if (isIncomingPairRequestReceiverRegistered) {
            context.unregisterReceiver(incomingPairRequestReceiver)
            isIncomingPairRequestReceiverRegistered = false
        }
    }


    /**
     * A null CommandProperties writes nothing; any exception, including a missing connectedThread,
     * becomes ERROR_LOST_COMMUNICATION.
     */
    @Throws(PLUXException::class)
    override fun writeCommand(command: BITalino, commandArguments: CommandArguments?) {
        Logger.d(TAG, "New command ->" + command.name)
        try {
            val data: CommandProperties? = command.getCommand(commandArguments)

            if (data != null) connectedThread!!.write(data.command)

        } catch (e: Exception) {
            Logger.e(TAG, "Command failure ->" + command.name)

            throw PLUXException(GenericErrorTypes.ERROR_LOST_COMMUNICATION)
        }
    }

    /**
     * Runs at maximum priority; the streams are taken from the socket once in init and are null if
     * that failed.
     */
    private inner class ConnectedThread(socket: BluetoothSocket, socketType: String?) :
        Thread() {
        private val socket: BluetoothSocket? = socket
        private val inputStream: InputStream?
        private val outputStream: OutputStream?
        private var aliveTime = System.currentTimeMillis()
        /**
         * Reads device properties once before the read loop; a failure there is printed and
         * reading still starts.
         */
        override fun run() {
            name = "ConnectedThread$bluetoothDeviceAddress"
            val buffer = ByteArray(1024)

            try {
                getProperties()
            } catch (e: PLUXException) {
                e.printStackTrace()
            }

            // An IOException ends the loop after closeConnection; a socket that reports
            // disconnected ends it without closing.
            while (socket != null && socket.isConnected) {
                try {
                    readBuffer(buffer)
                } catch (e: IOException) {
                    Logger.e(TAG, "disconnected", e)
                    closeConnection()
                    break
                }
            }
        }

        /**
         * read blocks, so the keep-alive is checked only after data arrives and at most once every
         * 3000 ms.
         */
        @Throws(IOException::class)
        private fun readBuffer(buffer: ByteArray) {
            val bytes = inputStream!!.read(buffer)
            // Keep-alive byte sent at most every 3 seconds
            if (System.currentTimeMillis() - aliveTime > 3000) {
                write(byteArrayOf(0x50))
                aliveTime = System.currentTimeMillis()
            }

            if (bytes > 0) {
                var expectedAnswerSize = 0
                var commandType: CommandType? = null


                // During acquisition every read is split into frames of totalBytes; otherwise the
                // pending command decides the reply type.
                if (isInAcquisition) {
                    commandType = CommandType.DATA_FRAMES
                    expectedAnswerSize = totalBytes
                } else {
                    // With no command awaiting a reply and no acquisition, the bytes are dropped.
                    if (command == null) {
                        return
                    }
                    when (command) {
                        BITalino.STATE -> {
                            commandType = CommandType.STATE
                            expectedAnswerSize = stateTotalBytes
                        }
                        BITalino.VERSION, BITalino.PROPERTIES -> {
                            commandType = CommandType.VERSION
                            // -1 is passed as the expected size for version and properties replies
                            // instead of a fixed length.
                            expectedAnswerSize = -1
                        }
                        else -> Logger.e(
                            TAG,
                            "unknown command reply: " + command!!.name
                        )
                    }
                }

                // For any other command commandType stays null, and dealWithReceivedData then
                // ignores the pieces.
                val dataReceived =
                    dataSplitter.splitReceivedData(
                        commandType,
                        buffer,
                        bytes,
                        expectedAnswerSize
                    )

                dealWithReceivedData(commandType, dataReceived)
            }
        }

        /**
         * Each close has its own try, so a failing stream close does not skip the socket close.
         */
        private fun closeConnection() {
            dataSplitter.reset()
            stopDataStreamTimerTask()
            try {
                inputStream!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                outputStream!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                socket!!.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // connectionLost is reported only while isConnected still holds.
            if (isConnected) connectionLost()
        }

        //Write bytes to the output stream
        fun write(buffer: ByteArray) {
            // IOExceptions are logged and swallowed, so writeCommand and pwm cannot see a failed
            // write.
            try {
                outputStream!!.write(buffer)
            } catch (e: IOException) {
                Logger.e(TAG, "Exception during write", e)
            }
        }

        init {
            var tempInputStream: InputStream? = null
            var tempOutputStream: OutputStream? = null
            priority = MAX_PRIORITY
            try {
                tempInputStream = socket.inputStream
                tempOutputStream = socket.outputStream
            } catch (e: IOException) {
                Logger.e(TAG, "temp sockets not created", e)
            }
            inputStream = tempInputStream
            outputStream = tempOutputStream
        }

        //Cancel connection
        fun cancel() {
            // Closing the socket unblocks the read in run, which then runs closeConnection.
            try {
                socket!!.close()
            } catch (e: IOException) {
                Logger.e(TAG, "close() of connect socket failed", e)
            }
        }

    }

    /**
     * Null pieces are skipped and a null commandType drops the whole batch.
     */
    private fun dealWithReceivedData(commandType: CommandType?, receivedData: Array<ByteArray?>) {

        for (byteArray in receivedData) {
            if(byteArray == null) continue

            when (commandType) {
                CommandType.DATA_FRAMES -> dealWithReceivedFrames(byteArray)
                CommandType.STATE -> dealWithReceivedState(byteArray)
                CommandType.VERSION -> dealWithReceivedReply(byteArray)
                else -> {}
            }
        }

    }


    private fun dealWithReceivedFrames(byteArray: ByteArray) {

        var bitalinoFrame: BITalinoFrame? = null
        // The timestamp is taken before decoding, so an undecodable chunk still updates it.
        lastSampleTimeStamp = Calendar.getInstance().timeInMillis
        try {
            bitalinoFrame = BITalinoFrameDecoder.decode(
                bluetoothDeviceAddress,
                byteArray,
                analogChannels,
                totalBytes
            )
        } catch (e: PLUXException) {
            e.printStackTrace()
        }
        // A decode failure drops the chunk without touching previousSeq, so the next good frame is
        // measured from the last good one.
        if (bitalinoFrame == null)
            return

        // Sequence numbers count modulo 16, so the frames lost are the forward gap less one, and a
        // repeat is not a loss. For example, previous 3 and new 6 reports 2 lost; previous 14 and
        // new 1 reports 2; previous 15 and new 0 reports nothing.
        val lostFrames = (bitalinoFrame.sequence - previousSeq - 1) and 15
        // For a repeat the mask gives (-1) and 15 = 15, which the second test suppresses.
        if (lostFrames != 0 && bitalinoFrame.sequence != previousSeq) {
            Logger.e(TAG, "$bluetoothDeviceAddress - lost: $lostFrames frames")
            if (callback != null)
                callback!!.onDataLost(bluetoothDeviceAddress, lostFrames)
        }
        previousSeq = bitalinoFrame.sequence

        callback?.onDataAvailable(bitalinoFrame)

    }


    /**
     * Builds a secure RFCOMM socket in init; if creation fails the socket is null and run returns
     * without a state change.
     */
    private inner class ConnectThread(device: BluetoothDevice) :
        Thread() {
        private val socket: BluetoothSocket?
        private val socketType: String
        override fun run() {
            name = "ConnectThread$socketType$bluetoothDeviceAddress"
            // Discovery is cancelled first because an ongoing scan slows RFCOMM connects on
            // Android.
            bluetoothAdapter?.cancelDiscovery()
            if (socket == null) return
            // Make a connection to the BluetoothSocket
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                socket.connect()
            } catch (e: IOException) {
                Logger.e(TAG, "unable to connect() $socketType socket during connection", e)
                interrupt()
                // On failure the state drops to NO_CONNECTION and connected() is never reached. A
                // connect cancelled for a newer one leaves the state to that one.
                synchronized(this@BTHCommunication) {
                    if (connectThread === this) finishConnection(States.NO_CONNECTION)
                }
                return
            }
            // connectThread is cleared under the lock before connected() runs, since that method's
            // cancelConnectThread would otherwise close this socket.
            synchronized(this@BTHCommunication) {
                if (connectThread != null) {
                    if(!connectThread!!.isInterrupted)
                        connectThread!!.interrupt()
                }
                connectThread = null
            }
            // Start the connected thread
            connected(socket, socketType)
        }

        //Cancel connection
        fun cancel() {
            if (socket == null) return
            try {
                socket.close()
            } catch (e: IOException) {
                Logger.e(TAG, "close() of connect $socketType socket failed", e)
            }
        }

        init {
            bluetoothDevice = device
            var tmp: BluetoothSocket? = null
            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            socketType = "Secure"
            try {
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID_SECURE)
            } catch (e: IOException) {
                Logger.e(TAG, "Socket Type: " + socketType + "create() failed", e)
            }
            socket = tmp
        }
    }

    /**
     * Used by ConnectThread to drop the state after a failed connect.
     */
    private fun finishConnection(newState: States) {
        state = newState

    }

    companion object {
        /**
         * Service UUID passed to createRfcommSocketToServiceRecord.
         */
        private val MY_UUID_SECURE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * init failures, such as receiver registration, are only printed, so the object is still
     * built.
     */
    constructor(context: Context, callBack: OnDataAvailable?): super(context, callBack) {
        try {
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Same as the other constructor, with onBytesReceived passed on to the base class.
     */
    constructor(
        context: Context,
        callBack: OnDataAvailable?,
        onBytesReceived: OnBytesReceived?
    ) : super(context, callBack, onBytesReceived) {
        try {
            init()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
