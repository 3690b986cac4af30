package info.telvavo.api.bioplux

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Parcelable

import androidx.annotation.Keep

import info.telvavo.api.CommandArguments
import info.telvavo.api.DeviceCommunication
import info.telvavo.api.DeviceProperties
import info.telvavo.api.PLUXDevice
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.ble.BLECommunication
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.enums.BiopluxErrorTypes
import info.telvavo.api.bioplux.enums.CommandError
import info.telvavo.api.bioplux.enums.CommandType
import info.telvavo.api.bioplux.enums.DisconnectEventType
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.BiopluxFrame
import info.telvavo.api.bioplux.objects.CommandReplyString
import info.telvavo.api.bioplux.objects.DeviceSourceInfo
import info.telvavo.api.bioplux.objects.DeviceUniqueIdentifier
import info.telvavo.api.bioplux.objects.DigitalInputChange
import info.telvavo.api.bioplux.objects.ReplaySessionEvent
import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.bioplux.objects.parameters.BaseParameter
import info.telvavo.api.bioplux.objects.parameters.ParamArray
import info.telvavo.api.bioplux.objects.parameters.Parameter
import info.telvavo.api.bioplux.objects.parameters.SetParameter
import info.telvavo.api.bioplux.objects.sdCard.DeviceSDCardSize
import info.telvavo.api.bioplux.objects.sdCard.SensorConfiguration
import info.telvavo.api.bioplux.objects.sdCard.Session
import info.telvavo.api.bioplux.objects.sdCard.Sessions
import info.telvavo.api.bioplux.utils.CommandUtils
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.enums.States
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.OnBytesReceived
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.api.interfaces.OnSDCardBlockDataParsed
import info.telvavo.api.utils.BitwiseOperations
import info.telvavo.api.utils.CRCUtils
import info.telvavo.api.utils.Logger

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * This class represents the device communication for a Bioplux device.
 */
@Keep
abstract class BiopluxCommunication : DeviceCommunication, OnSDCardBlockDataParsed {

    protected var isMuscleBANBLE: Boolean = false //TODO: review

    var isBanBLE: Boolean = false

    private var callback: OnDataAvailable? = null

    private var onErrorCallback: OnBiopluxError? = null

    private var onBytesReceivedCallback: OnBytesReceived? = null

    /**
     * The single command awaiting a reply. Every sender rejects new requests while it is non-null,
     * so only one command is ever in flight.
     */
    protected var command: Bioplux? = null

    private var commandProperties: Bioplux? = null

    private var commandParameters: Bioplux? = null

    protected var deviceProperties: DeviceProperties = DeviceProperties()

    protected var parameters: BaseParameter? = null

    protected var frameComments: String? = null

    protected var nSeq: Int = 0

    protected var hasReadingEndCode: Boolean = false

    protected var checkingSessionList: Boolean = false

    protected var sessionList: ArrayList<Session> = ArrayList()

    protected var requestedHeaderAddress: Int = 0

    protected var crcProblemSDCard: Boolean = false

    protected var replayingSession: Boolean = false

    protected val DEFAULT_NUMBER_OF_BLOCKS_TO_REQUEST = 50

    protected var sessionTotalBlocks: Int = 0

    protected var nRequestedBlocks: Int = 0

    protected var nReceivedBlocksFromRequest: Int = 0

    protected var sessionFirstBlockAddress: Int = 0

    protected var currentBlockAddress: Int = 0

    protected var receivedSDCardReply: Boolean = false


    private var replayCrcProblemTimeOutTimer: Timer? = null

    private var replayCrcProblemTimeOutTimerTask: TimerTask? = null

    private var lastBlockTimestamp: Long = 0

    protected var dataSplitter: DataSplitter? = null

    protected var commandDecoder: CommandDecoder = CommandDecoder()

    private var isBiopluxFrameEnabled: Boolean = true

    protected var frequencyDivisor: Int = -1

    private var digitalInput: Int = 0

    protected var nChannels: Int = 8

    protected var deviceSourceInfo: ArrayList<DeviceSourceInfo> = ArrayList()

    /**
     * Basic constructor for each BiopluxCommunication subclasses.
     * @param context A context from an Activity or BackgroundService.
     * @param callback An instance of OnDataAvailable interface to get the device's sampling information to use in the application.
     * @param onErrorCallback An instance of OnBiopluxError interface to get the device information error messages in the application.
     */
    constructor(
            context: Context,
            callback: OnDataAvailable?,
            onErrorCallback: OnBiopluxError?
    ) : super(context) {
        this.callback = callback
        this.onErrorCallback = onErrorCallback
        this.onBytesReceivedCallback = null

        dataSplitter = DataSplitter(this)
    }

    /**
     * Basic constructor for each BiopluxCommunication subclasses.
     * @param context A context from an Activity or BackgroundService.
     * @param callback An instance of OnDataAvailable interface to get the device's sampling information to use in the application.
     * @param onErrorCallback An instance of OnBiopluxError interface to get the device information error messages in the application.
     * @param onBytesReceivedCallback An instance of OnBytesReceived interface to receive the packet of bytes sent by the device.
     */
    constructor(
            context: Context,
            callback: OnDataAvailable?,
            onErrorCallback: OnBiopluxError?,
            onBytesReceivedCallback: OnBytesReceived?
    ) : super(context) {
        this.callback = callback
        this.onErrorCallback = onErrorCallback
        this.onBytesReceivedCallback = onBytesReceivedCallback

        dataSplitter = DataSplitter(this)
    }

    /**
     * Finishes the communication and clears the callbacks used by this class.
     */
    override fun finish() {
        super.finish()

        // Callbacks are cleared after the base finish. Every sender checks for null, so packets
        // arriving later are dropped.
        callback = null
        onErrorCallback = null
        onBytesReceivedCallback = null
    }

    fun setBiopluxFrameEnabled(isBiopluxFrameEnabled: Boolean) {
        this.isBiopluxFrameEnabled = isBiopluxFrameEnabled
    }

    /**
     * Write the command to a device.
     * @param command Command to be sent to the device.
     * @param commandArguments Optional class that contains all arguments for some requested command.
     */
    @Throws(PLUXException::class)
    protected abstract fun writeCommand(
            command: Bioplux?,
            commandArguments: CommandArguments?
    )

    /**
     * This method will get the information form the device for:
     * - description;
     * - fwVersion;
     * - hwVersion;
     * - internal memory size;
     * - uid;
     * This method will fire the onCommandReply(DeviceProperties) event.
     * @see onCommandReply(Parcelable)
     */
    @Throws(PLUXException::class)
    override fun getProperties() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        // Set before the request goes out, as its reply may come at once, so the VERSION reply is
        // routed to updateDeviceProperties. It starts the chain VERSION, DESCRIPTION, GET_UID,
        // GET_SD_SIZE.
        commandProperties = Bioplux.PROPERTIES
        getVersion()
    }

    /**
     * Starts a acquisition with a given sample rate and analog channels to sample.
     * @param sampleRate Frequency to be set for the acquisition.
     * @param analogChannels Channels to be acquired.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending, if it is in acquisition mode or if there is an invalid channel being set.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode already.
     */
    @Throws(PLUXException::class)
    override fun start(sampleRate: Int, analogChannels: IntArray) {
        val sources = arrayListOf<Source>()
        analogChannels.forEach { port ->
            if (port <= 0) throw PLUXException(BiopluxErrorTypes.ERROR_INVALID_PORT)

            // Each analog port becomes one 16-bit source with channel mask 1, so it samples a
            // single channel. Ports must be positive.
            sources.add(Source(port, 16, 1.toByte(), 1))
        }

        start(sampleRate.toFloat(), sources)
    }

    @Throws(PLUXException::class)
    override fun start(baseFreq: Float, sources: List<Source>) {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        else if (command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        else if (isInAcquisition)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        if (baseFreq < 1 || baseFreq > 1000)
            throw PLUXException(BiopluxErrorTypes.ERROR_INVALID_BASE_RATE)
        sources.forEach {
            if (it.port <= 0) throw PLUXException(BiopluxErrorTypes.ERROR_INVALID_PORT)
            if (it.freqDivisor < 1 || it.freqDivisor > baseFreq)
                throw PLUXException(BiopluxErrorTypes.ERROR_INVALID_FREQUENCY_DIVISOR)
            if (it.channelMask.toInt() == 0)
                throw PLUXException(BiopluxErrorTypes.ERROR_INVALID_CHANNEL_MASK)
        }

        // nChannels and deviceSourceInfo must be set before START, because the frames are decoded
        // by them.
        val numberOfChannels = checkSources(sources)
        if (numberOfChannels == -1) throw PLUXException(BiopluxErrorTypes.ERROR_INVALID_RESOLUTION)
        nChannels = numberOfChannels
        // Frames come every frequencyDivisor base periods, so the sequence steps by it.
        frequencyDivisor = sources.minOfOrNull { it.freqDivisor } ?: 1
        // Starts the sequence and the loss check from 0 for a new acquisition.
        nSeq = 0
        previousSeq = 0

        val commandArguments = CommandArguments()
        commandArguments.baseFreq = baseFreq
        commandArguments.sources = sources
        // The START reply sets ACQUISITION_OK, so the state moves to trying before START is written.
        state = States.ACQUISITION_TRYING
        writeCommand(Bioplux.START, commandArguments)
        startDataStreamTimer()
    }

    /**
     * Stops an in progress acquisition. The command will only be sent if it is in acquisition mode and no command is pending. If the device it is not connected or if the device wasn't in acquisition, this method will throw a PLUXException.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is not in acquisition mode.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is not in acquisition mode.
     */
    @Throws(PLUXException::class)
    override fun stop() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (!isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IN_ACQUISITION_MODE)

        // The state moves to ACQUISITION_STOPPING before END is written. The END reply then sets
        // CONNECTED in testCommandReply.
        setState(States.ACQUISITION_STOPPING)

        val commandArguments = CommandArguments().apply {
            // END with streamingStop false stops the acquisition. stopRunningSchedule sends END
            // with streamingStop true instead.
            isStreamingStop = false
        }
        writeCommand(Bioplux.END, commandArguments)

        stopDataStreamTimerTask()
    }

    /**
     * This method will get the information form the device for:
     * - fwVersion;
     * - hwVersion;
     * - product Id;
     * This method will fire the onCommandReply(PLUXDevice) event.
     * @see onCommandReply(Parcelable)
     */
    @Throws(PLUXException::class)
    fun getVersion() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        writeCommand(Bioplux.VERSION, null)
    }

    /**
     * This method will get the information form the device for:
     * - uid;
     * This method will fire the onCommandReply(DeviceUniqueIdentifier) event.
     * @see onCommandReply(Parcelable)
     */
    private fun getUniqueIdentifier() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        writeCommand(Bioplux.GET_UID, null)
    }

    /**
     * Returns a string that contains the device information: type and model. This method will fire the onCommandReply(CommandReplyString) event.
     * @see onCommandReply(Parcelable)
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun getDescription() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        writeCommand(Bioplux.DESCRIPTION, null)
    }

    /**
     * Returns the battery level. The command will only be sent if no command is pending. If the device is not connected, this method will throw a PLUXException.
     * @throws PLUXException If the device is not connected or if there is a command reply pending.
     * @exception PLUXException If it is not connected or if there is a command reply pending.
     */
    @Throws(PLUXException::class)
    fun getBattery() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        writeCommand(Bioplux.BATTERY, null)
    }

    /**
     * Resets the device.
     * @exception PLUXException If it is not connected or if there is a command reply pending.
     */
    @Throws(PLUXException::class)
    fun reset() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        writeCommand(Bioplux.RESET, null)
    }

    /**
     * Gets the parameter with address to sample port. This method will fire the onCommandReply(Parameters) event.
     * @param port The port associated with the parameter address that is required to sample the signal.
     * @param paramAdd The parameter address associated with port that is required to sample the signal.
     * @throws PLUXException If the device is not connected or if there is a command reply pending.
     * @see onCommandReply(Parcelable)
     * @exception PLUXException If it is not connected or if there is a command reply pending.
     */
    @Throws(PLUXException::class)
    fun getParameter(port: Int, paramAdd: Int) {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        val argument = CommandArguments().apply {
            this.port = port
            this.paramAdd = paramAdd
        }

        commandParameters = Bioplux.GET_PARAMETER
        parameters = Parameter(bluetoothDeviceAddress, port, paramAdd)

        writeCommand(Bioplux.GET_PARAMETER, argument)
    }

    /**
     * Sets the parameters with address to sample port given in the parameters array. This method will fire the onCommandReply(Parameters) event.
     * @param port Port to sample the signal.
     * @param paramAdd Parameter address.
     * @param paramArray Parameters array.
     * @throws PLUXException If the device is not connected or if there is a command reply pending.
     * @see onCommandReply(Parcelable)
     * @exception PLUXException If it is not connected or if there is a command reply pending.
     */
    @Throws(PLUXException::class)
    fun setParameter(port: Int, paramAdd: Int, paramArray: ByteArray) {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        val argument = CommandArguments().apply {
            this.port = port
            this.paramAdd = paramAdd
            this.paramArray = paramArray
        }

        commandParameters = Bioplux.SET_PARAMETER
        parameters = SetParameter(bluetoothDeviceAddress, port, paramAdd).apply {
            this.paramArray = paramArray
        }

        writeCommand(Bioplux.SET_PARAMETER, argument)
    }

    /**
     * Get the time associated with the real time clock of the device. To receive the time in a method, it must be implemented.This method will fire the onCommandReply(Parcelable) event.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @see onCommandReply(Parcelable)
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun getTime() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        writeCommand(Bioplux.GET_TIME, null)
    }

    /**
     * Set the time of the real time clock in the device.
     * @param time Time in milliseconds (ms).
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun setTime(time: Long) {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        val argument = CommandArguments().apply {
            this.time = time
        }

        writeCommand(Bioplux.SET_TIME, argument)
    }

    /**
     * Get a list of sensors. This method will fire the onCommandReply(ArrayList) event.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @see onCommandReply(Parcelable)
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    open fun getSensors() {
        if (!isConnected) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        if (isInAcquisition) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)
        if (!CommandUtils.isCommandSupported(Bioplux.GET_SENSORS, deviceProperties))
            throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)

        writeCommand(Bioplux.GET_SENSORS, null)
    }

    /**
     * Add a schedule.
     * @param startTime Schedule starting time (in milliseconds).
     * @param duration Schedule’s duration (in milliseconds).
     * @param nRepeats Number of repetitions. Set to 0 for no repetition, -1 for cyclic repetitions, and a positive number for a determined number of repetitions.
     * @param repeatPeriod Repetition period (in milliseconds).
     * @param baseFreq Base frequency to sample the scheduled signals (e.g. 100 Hz, 1000 Hz).
     * @param sources List of source identifiers with additional info. See Source.
     * @param sessionText Optional text to identify the session.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun addSchedule(
            startTime: Long,
            duration: Long,
            nRepeats: Int,
            repeatPeriod: Long,
            baseFreq: Float,
            sources: List<Source>,
            sessionText: String?
    ) {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        val commandArguments = CommandArguments().apply {
            this.startTime = startTime
            this.duration = duration
            this.nRepeats = nRepeats
            this.repeatPeriod = repeatPeriod
            this.baseFreq = baseFreq
            this.sources = sources
            this.sessionText = sessionText
        }

        writeCommand(Bioplux.ADD_SCHEDULE, commandArguments)
    }

    /**
     * Delete a schedule.
     * @param startTime Schedule start time (in milliseconds).
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun deleteSchedule(startTime: Long) {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        val commandArguments = CommandArguments().apply {
            this.startTime = startTime
        }

        writeCommand(Bioplux.DEL_SCHEDULE, commandArguments)
    }

    /**
     * Stop running schedule (under acquisition mode).
     * @exception PLUXException If it is not connected or if there is a command reply pending.
     */
    @Throws(PLUXException::class)
    fun stopRunningSchedule() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        val commandArguments = CommandArguments().apply {
            isStreamingStop = true
        }
        writeCommand(Bioplux.END, commandArguments)
    }

    /**
     * Delete all schedules.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun deleteAllSchedules() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        writeCommand(Bioplux.DEL_ALL_SCHEDULES, null)
    }

    /**
     * Get scheduled sessions. This method will fire the onCommandReply(ArrayList) event.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @see onCommandReply(Parcelable)
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    open fun getSchedules() {
        if (!isConnected) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        if (isInAcquisition) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        writeCommand(Bioplux.GET_SCHEDULES, null)
    }

    /**
     * Get entire SD card size and currently used space. This method will fire the onCommandReply(DeviceSDCardSize) event.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @see onCommandReply(Parcelable)
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun getSDCardSize() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        writeCommand(Bioplux.GET_SD_SIZE, null)
    }

    /**
     * Erase all recorded acquisition sessions.
     * This method will check if a device is connected and if there is no command reply pending. If these are true, it will send the erase command.
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun eraseSDCardSessions() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        // Erasing and listing are also refused while a session is ongoing, not only during
        // acquisition.
        if (isInAcquisition() || isSessionOngoing()) {
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)
        }

        val commandArguments = CommandArguments().apply {
            // Start address 0 and end -1 are what this method sends to erase all recorded
            // sessions.
            startBlockAddress = 0
            endBlockAddress = -1
        }

        writeCommand(Bioplux.ERASE_BLOCKS, commandArguments)
    }

    /**
     * Get all recorded acquisition sessions’ headers. This method will fire the onCommandReply(Sessions) event.
     * @throws PLUXException If the device is not connected, if there is acommand reply pending or if it is in acquisition mode.
     * @see onCommandReply(Parcelable)
     * @exception PLUXException If it is not connected or if there is a command reply pending or if it is in acquisition mode.
     */
    @Throws(PLUXException::class)
    fun getSessions() {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition() || isSessionOngoing()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        if (!CommandUtils.isCommandSupported(Bioplux.READ_HEADER_BLOCK, deviceProperties)) {
            throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)
        }

        requestedHeaderAddress = 0
        receivedSDCardReply = false
        if (sessionList.isNotEmpty()) {
            val previousSession = sessionList[sessionList.size - 1]
            // Session headers are walked one at a time. The next header sits just past the
            // previous session's data, for example firstBlockAddress 10 with 5 data blocks gives
            // 16. With an empty list the walk starts at address 0.
            requestedHeaderAddress = previousSession.firstBlockAddress + previousSession.sessionInfo!!.nDataBlocks + 1
        } else {
            Logger.e(TAG, "DOES NOT exist previous")
        }

        nRequestedBlocks = 1

        // The splitter is told how many blocks to expect before the request goes out, here a
        // single header block.
        dataSplitter?.setBlockRequest(nRequestedBlocks, hasReadingEndCode)

        val commandArguments = CommandArguments().apply {
            startBlockAddress = requestedHeaderAddress
        }

        writeCommand(Bioplux.READ_HEADER_BLOCK, commandArguments)
        // This flag is set only after the write succeeds. From then on, replies go to
        // dealWithSessionHeader until resetSessionList clears it.
        checkingSessionList = true
    }

    @Throws(PLUXException::class)
    open fun replaySDCardSession(session: Session) {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        if (isInAcquisition)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)
        if (!CommandUtils.isCommandSupported(Bioplux.READ_BLOCKS, deviceProperties))
            throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)
        nSeq = 0
        previousSeq = 0
        replayingSession = true

        // Replay starts one block past the session's first block address.
        sessionFirstBlockAddress = session.firstBlockAddress + 1
        currentBlockAddress = sessionFirstBlockAddress

        sessionTotalBlocks = session.sessionInfo!!.nDataBlocks
        dataSplitter?.setSDCardSessionInfo(session.sessionInfo!!.nFrames)

        // The recorded frames are decoded by the sources the session was recorded with.
        val configuration = session.sensorsInfo!!.sensorsConfiguration!!
        nChannels = updateConfiguration(configuration)
        frequencyDivisor = configuration.minOfOrNull { it.divider } ?: 1
        val nBlocksToAsk = sessionTotalBlocks.coerceAtMost(DEFAULT_NUMBER_OF_BLOCKS_TO_REQUEST)

        getSDCardBlockGroup(sessionFirstBlockAddress, nBlocksToAsk)
    }

    /**
     * Handles device connection loss.
     */
    override fun connectionLost() {
        Logger.e(TAG, "connectionLost")

        // The pending command is released so new commands are accepted after reconnecting. A
        // finish request suppresses the restart.
        command = null
        setState(States.DISCONNECTED)

        if (finishCommand) {
            return
        }

        if (isDataStreamControllerEnabled) restartListeningMode()
    }

    /**
     * Handles device connection reset.
     */
    override fun restartConnection() {
        Logger.e(TAG, "restartConnection")

        command = null
        setState(States.DISCONNECTED)

        if (finishCommand) {
            return
        }

        // Unlike connectionLost, a reset always restarts listening unless finish was requested.
        restartListeningMode()
    }

    protected abstract fun restartListeningMode()

    /**
     * Decodes the data received, it assembles the packet into a data that can be sends to the callback.
     */
    protected open fun decodeData(command: Bioplux?, buffer: ByteArray?, bytes: Int) {
        val dataArray = (this.dataSplitter!!.splitReceivedData(command, buffer, bytes))
        if (dataArray != null) dealWithReceivedData(dataArray)

        // The next group is requested only after every block of the current request has been
        // counted, including blocks counted by onSDCardReadingProblem.
        if (replayingSession && nReceivedBlocksFromRequest == nRequestedBlocks) {
            continueSessionReplay()
        }
    }

    /**
     * This method will deal with all bytes that received from the device and that has been already split and now is ready
     *  to be processed.
     */
    protected fun dealWithReceivedData(receivedData: Array<ByteArray?>) {
        for (byteArray in receivedData) {
            if (byteArray == null) continue

            val type = checkCommandType(byteArray)

            when (type) {
                CommandType.COMMAND_REPLY -> {
                    if (checkingSessionList) dealWithSessionHeader(byteArray)
                    else dealWithCommandReply(byteArray)
                }
                CommandType.COMMAND_ERROR -> dealWithCommandError(byteArray)
                CommandType.DATA_FRAMES -> dealWithFrames(byteArray)
                CommandType.EVENTS -> {
                    val event = Event.fromFirstByte(byteArray[0])
                    dealWithEvent(byteArray, event)
                }
                else -> {}
            }
        }
    }

    private fun checkCommandType(byteArray: ByteArray): CommandType {
        // Once the device has replied OK during the session list check, every later packet is
        // treated as a command reply. This holds whatever its first byte is, because header block
        // data cannot be classified by that byte.
        return if (!checkingSessionList || !receivedSDCardReply) {
            CommandType.getTypeOfCommand(byteArray[0])
        } else CommandType.COMMAND_REPLY
    }

    private fun dealWithSessionHeader(byteArray: ByteArray) {
        val commandReply = try {
            commandDecoder.decodeSessionHeader(bluetoothDeviceAddress, byteArray, this.requestedHeaderAddress, receivedSDCardReply)
        } catch (e: PLUXException) {
            Logger.e(TAG, "Problem parsing data ", e)
            return
        }

        // A decoded session clears command first, because getSessions refuses to send while a
        // reply is pending. It then asks for the next header, which repeats until no session is
        // decoded.
        if (commandReply is Session) {
            command = null
            sessionList.add(commandReply)
            try {
                getSessions()
            } catch (e: PLUXException) {
                Logger.e(TAG, "Problem getting session", e)
                //TODO: handle error
            }
        } else if (hasReadingEndCode || commandReply != null) {
            if (commandReply is CommandReplyString) {
                sendBroadcast(
                        Constants.ACTION_COMMAND_REPLY,
                        Constants.EXTRA_COMMAND_REPLY,
                        commandReply
                )
                // "OK" only acknowledges the read request, and the header data follows in later
                // packets. Any other string ends the check and drops the collected list without
                // broadcasting it.
                if (commandReply.commandReply == "OK") {
                    Logger.d(TAG, "command reply OK received")
                    receivedSDCardReply = true
                } else {
                    command = null

                    resetSessionList()
                }
            }
        } else {
            // no further session header: publish the collected list
            command = null

            broadcastSessions()
        }
    }

    private fun resetSessionList() {
        sessionList.clear()
        requestedHeaderAddress = 0
        checkingSessionList = false
    }

    private fun dealWithCommandReply(byteArray: ByteArray) {
        val commandReply = try {
            commandDecoder.decodeCommandReplyBLE(bluetoothDeviceAddress, command, byteArray, isMuscleBANBLE)
        } catch (e: PLUXException) {
            Logger.e(TAG, "Problem parsing data ", e)
            sendError(CommandError.OTHER_ERROR, "problem parsing data", BitwiseOperations.bytesToHexadecimalString(byteArray))
            return
        }

        // Capture the pending command before checkCommandReply. testCommandReply clears command,
        // and the property and parameter handlers need to know which request this reply answers.
        val previousCommand = command

        if (commandReply == null) {//check crc of command reply
            Logger.e(TAG, "Command reply invalid!")
            command = null

            sendError(CommandError.CRC_INVALID, "actual crc error", BitwiseOperations.bytesToHexadecimalString(byteArray))
            return
        }
        checkCommandReply(previousCommand, commandReply)

        sendCommandReplyBytes(byteArray)
    }

    private fun dealWithFrames(byteArray: ByteArray) {
        lastSampleTimeStamp = Calendar.getInstance().timeInMillis

        if (isBiopluxFrameEnabled) {

            var biopluxFrame: BiopluxFrame? = null
            try {
                biopluxFrame = if (isBanBLE && command != Bioplux.READ_BLOCKS) BiopluxFrameDecoder.decodeBLE(bluetoothDeviceAddress, nChannels, byteArray, nSeq) else BiopluxFrameDecoder.decode(
                        bluetoothDeviceAddress,
                        PluxDevicesPID.getByProductID(deviceProperties.productID),
                        nChannels,
                        deviceSourceInfo,
                        byteArray,
                        digitalInput,
                        command != null && command == Bioplux.READ_BLOCKS,
                        frameComments,
                        nSeq
                )
                // The decoded sequence is stored even when it is -1. Only frames with a valid
                // sequence are checked for loss and delivered.
                nSeq = biopluxFrame.sequence
            } catch (e: PLUXException) {
                Logger.e(TAG, "Decoding failed ", e)
                //TODO: send error msg
            }

            if (biopluxFrame != null && biopluxFrame.sequence != -1) {
                testSequenceNumber(biopluxFrame.sequence)
                previousSeq = biopluxFrame.sequence
                sendData(biopluxFrame)
            }
        } else {
            var nSeq = -1
            var data: IntArray? = null
            try {
                // In raw mode, result[0][0] holds the sequence and result[1], when present, the
                // sample values.
                val result = BiopluxFrameDecoder.decode(nChannels, byteArray, this.nSeq)
                nSeq = result[0][0]
                this.nSeq = nSeq
                if (result.size > 1) {
                    data = result[1]
                }
            } catch (e: PLUXException) {
                e.printStackTrace()
            }

            if (data != null && nSeq != -1) {
                testSequenceNumber(nSeq)

                sendData(nSeq, data)
            }
        }
    }

    private fun dealWithEvent(byteArray: ByteArray, event: Event?) {
        // Events received while listing sessions are not broadcast, but their bytes still reach
        // the raw byte callback below.
        if (checkingSessionList) {
            Logger.d(TAG, "received event during session list check")
        } else if (replayingSession) {
            checkEventData(event, byteArray)
        } else if (CRCUtils.testCRC8(byteArray)) {
            checkEventData(event, byteArray)
        } else {
            Logger.e(TAG, "Event invalid!")
            sendError(CommandError.CRC_INVALID, "event invalid $event", BitwiseOperations.bytesToHexadecimalString(byteArray))
        }

        sendEventBytes(byteArray)
    }

    protected fun continueSessionReplay() {
        Logger.d(TAG, "continue session replay!")
        // Clear the pending command before requesting the next group. getSDCardBlockGroup throws
        // while a command is pending.
        command = null
        nReceivedBlocksFromRequest = 0
        receivedSDCardReply = false

        // The blocks still to replay are the session total minus the blocks already read. For
        // example, total 120, first address 1000 and current 1100 leave 20, so 20 are requested
        // (at most 50 per request).
        val missingBlocks = sessionTotalBlocks - (currentBlockAddress - sessionFirstBlockAddress)

        // Replay ends when no blocks are missing. Progress is broadcast in either case before the
        // next request or the end event.
        replayingSession = missingBlocks != 0

        sendEventBroadcast(
                Event.REPLAY_SESSION_EVENT,
                ReplaySessionEvent(bluetoothDeviceAddress, missingBlocks, sessionTotalBlocks)
        )

        if (replayingSession) {
            val blocksToAsk =
                    missingBlocks.coerceAtMost(DEFAULT_NUMBER_OF_BLOCKS_TO_REQUEST)
            try {
                getSDCardBlockGroup(currentBlockAddress, blocksToAsk)
            } catch (e: PLUXException) {
                Logger.e(TAG, e.message)
                //TODO: handle error
            }
        } else {
            stopSessionReplayTimeOutTimerTask()
            resetSessionReply()
            sendEventBroadcast(Event.SESSION_REPLAY_ENDED, null)
        }

    }

    @Throws(PLUXException::class)
    protected open fun getSDCardBlockGroup(startBlockAddress: Int, nBlocks: Int) {
        if (!isConnected()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        if (isInAcquisition()) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)

        // The splitter must know the block count before READ_BLOCKS is written, so it can count
        // completed blocks.
        nRequestedBlocks = nBlocks
        dataSplitter!!.setBlockRequest(nRequestedBlocks, hasReadingEndCode)

        val commandArguments = CommandArguments().apply {
            this.startBlockAddress = startBlockAddress
            setnBlocksToRead(nBlocks)
        }
        writeCommand(Bioplux.READ_BLOCKS, commandArguments)
    }

    protected open fun checkEventData(event: Event?, byteArray: ByteArray) {
        var eventData : Parcelable? = null

        when (event) {
            Event.DIGITAL_INPUT_CHANGE -> {
                Logger.e(TAG, "digital input change")

                // A digital input change needs at least 7 bytes. Shorter packets are dropped
                // without a broadcast.
                if (byteArray.size < 7) return  // invalid!
                val digitalInputChange = try{
                    DigitalInputChange.CREATOR.parseDigitalInputChange(byteArray, isMuscleBANBLE)
                }catch (e: PLUXException){
                    e.printStackTrace()
                    return
                }
                // The latest digital input state is kept and attached to every later raw data
                // frame.
                digitalInput = digitalInputChange.state
                eventData = digitalInputChange
            }

            Event.CLOCK_SYNCHRONIZATION -> {
                val flag = byteArray[2].toInt() and 255
                //TODO: maybe think of something to do with the flag?
            }

            Event.DISCONNECT -> {//TODO receive the error message when the device sends it
                // The data stream timer is stopped first, since no more frames follow a
                // disconnect.
                stopDataStreamTimerTask()
                try {
                    // The disconnect reason is read from byte 1 on MuscleBAN BLE and from byte 2
                    // otherwise. If it cannot be parsed, the event is broadcast without data.
                    val position = if (isMuscleBANBLE) 1 else 2
                    eventData = DisconnectEventType.fromFirstByte(byteArray[position])
                } catch (e: Exception) {
                    Logger.e(TAG, e.message)
                }
            }

            else -> {
                Logger.e(TAG, "unknown event: $event")
            }
        }

        sendEventBroadcast(event, eventData)
    }

    protected fun sendError(commandError: CommandError?, comment: String?, bytes: String?) {
        if (onErrorCallback != null) {
            onErrorCallback!!.onBiopluxError(commandError, comment, bytes)
        }
    }

    protected fun sendEventBytes(byteArray: ByteArray?) {
        if (onBytesReceivedCallback != null) {
            onBytesReceivedCallback!!.onEventReceived(byteArray)
        }
    }

    protected fun sendCommandReplyBytes(byteArray: ByteArray?) {
        if (onBytesReceivedCallback != null) {
            onBytesReceivedCallback!!.onCommandReplyReceived(byteArray)
        }
    }

    private fun sendData(nSeq: Int, data: IntArray) {
        if (callback != null) {
            callback!!.onDataAvailable(bluetoothDeviceAddress, nSeq, data, digitalInput)
        }
    }

    protected fun sendData(frame: Parcelable?) {
        if (callback != null) {
            callback!!.onDataAvailable(frame)
        }
    }

    protected fun sendBroadcast(action: String?, extra: String?, data: Parcelable?) {
        val intent = Intent(action)

        intent.putExtra(Constants.IDENTIFIER, bluetoothDeviceAddress)
        intent.putExtra(extra, data)

        context.sendBroadcast(intent)
    }

    protected fun sendEventBroadcast(event: Event?, eventData: Parcelable?) {

        val eventIntent = Intent(Constants.ACTION_EVENT_AVAILABLE)
        eventIntent.putExtra(Constants.IDENTIFIER, bluetoothDeviceAddress)
        eventIntent.putExtra(Constants.EXTRA_EVENT, event)
        // Events without data are broadcast with no data extra.
        if (eventData != null) eventIntent.putExtra(Constants.EXTRA_EVENT_DATA, eventData)

        context.sendBroadcast(eventIntent)
    }

    private fun testCommandReply() {
        if (command == null) return

        // Only START and END change the connection state, and VERSION stops the connection
        // timeout. Every reply releases the pending command.
        when (command) {
            Bioplux.START -> setState(States.ACQUISITION_OK)
            Bioplux.END -> setState(States.CONNECTED)
            Bioplux.VERSION -> {
                stopConnectionTimeOutTimerTask()
            }
            else -> {}
        }

        command = null
    }

    protected fun checkCommandReply(previousCommand: Bioplux?, commandReply: Parcelable?) {
        testCommandReply()

        // Replies are routed in priority order: the property chain, then a pending parameter
        // request, otherwise a plain broadcast to the application.
        if (commandProperties != null) {
            try {
                updateDeviceProperties(previousCommand, commandReply)
            } catch (e: PLUXException) {
                e.printStackTrace()
            }
        } else if (commandParameters != null) {
            updateParameters(previousCommand, commandReply)
        } else {//send command reply to the user
            sendBroadcast(Constants.ACTION_COMMAND_REPLY, Constants.EXTRA_COMMAND_REPLY, commandReply)
        }
    }

    @Throws(PLUXException::class)
    protected fun updateDeviceProperties(previousCommand: Bioplux?, commandReply: Parcelable?) {
        if (previousCommand == null) return

        if (previousCommand == Bioplux.VERSION) {
            if (commandReply is PLUXDevice) {
                deviceProperties.path = bluetoothDeviceAddress
                deviceProperties.productID = commandReply.productIdentifier
                deviceProperties.hwVersion = commandReply.hardwareVersion
                deviceProperties.fwVersion = commandReply.firmwareVersion

                // On BLE, each next command of the chain is posted 100 ms later on the main
                // thread. Other transports send it at once.
                if (this is BLECommunication) {
                    Handler(context.mainLooper).postDelayed({
                        try {
                            getDescription()
                        } catch (e: PLUXException) {
                            e.printStackTrace()
                        }
                    }, 100)
                } else {
                    getDescription()
                }

            } else {
                // A VERSION reply that is not a PLUXDevice sends VERSION again, and the chain does
                // not advance.
                getVersion()
            }
        } else if (previousCommand == Bioplux.DESCRIPTION) {
            val commandReplyString = commandReply as CommandReplyString
            deviceProperties.description = commandReplyString.commandReply

            if (this is BLECommunication) {
                Handler(context.mainLooper).postDelayed({
                    try {
                        getUniqueIdentifier()
                    } catch (e: PLUXException) {
                        e.printStackTrace()
                    }
                }, 100)
            } else {
                getUniqueIdentifier()
            }
        } else if (previousCommand == Bioplux.GET_UID) {
            // When the device gives no identifier, the Bluetooth address is used as uid.
            var uid: String = bluetoothDeviceAddress
            if (commandReply is DeviceUniqueIdentifier) {
                uid = commandReply.identifier
            }
            deviceProperties.uid = uid

            // hasReadingEndCode is decided here from the product ID. Session reading depends on
            // it, so properties must be fetched before getSessions or replay.
            hasReadingEndCode = sdCardReadingHasEndCode()

            if (this is BLECommunication) {
                Handler(context.mainLooper).postDelayed({
                    try {
                        getSDCardSize()
                    } catch (e: PLUXException) {
                        e.printStackTrace()
                    }
                }, 100)
            } else {
                getSDCardSize()
            }
        } else if (previousCommand == Bioplux.GET_SD_SIZE) {
            if (commandReply != null) {
                deviceProperties.memorySize = (commandReply as DeviceSDCardSize).sdCardSize
            }

            // Clearing commandProperties ends the chain. Later replies then go to the parameter
            // handler or to the plain broadcast.
            commandProperties = null

            sendBroadcast(Constants.ACTION_COMMAND_REPLY, Constants.EXTRA_COMMAND_REPLY, deviceProperties)
        }
    }

    private fun updateParameters(previousCommand: Bioplux?, commandReply: Parcelable?) {
        if (previousCommand == null) return

        // SET_PARAMETER counts as successful only when the reply decodes to a CommandReplyString.
        if (previousCommand == Bioplux.SET_PARAMETER) {
            (parameters as SetParameter).isSuccessfullySet = commandReply is CommandReplyString
        } else if (previousCommand == Bioplux.GET_PARAMETER) {
            // A GET_PARAMETER reply that is not a ParamArray ends the request without any
            // broadcast.
            if (commandReply !is ParamArray) {
                commandParameters = null
                return
            }
            parameters!!.paramArray = commandReply.paramArray
        }

        commandParameters = null
        sendBroadcast(Constants.ACTION_COMMAND_REPLY, Constants.EXTRA_COMMAND_REPLY, parameters)
        // parameters holds the pending request only until its reply has been broadcast.
        parameters = null
    }

    protected fun dealWithCommandError(byteArray: ByteArray) {
        // An error on GET_UID or GET_SD_SIZE still moves the property chain on, with a null reply.
        // The uid falls back to the address and memorySize keeps its previous value.
        // The pending command is released first, as a reply releases it, and the request that the
        // chain writes next stays pending.
        if (command != null && (command == Bioplux.GET_UID || command == Bioplux.GET_SD_SIZE)) {
            val previousCommand = command
            command = null
            try {
                updateDeviceProperties(previousCommand, null)
            } catch (e: PLUXException) {
                Logger.e(TAG, "Failed to update device properties.")
            }
            return
        } else if (command != null && command == Bioplux.SET_PARAMETER) {
            (parameters as SetParameter).isSuccessfullySet = false
            // A device error on SET_PARAMETER is reported as an unsuccessful set, with the same
            // broadcast as a reply.
            sendBroadcast(Constants.ACTION_COMMAND_REPLY, Constants.EXTRA_COMMAND_REPLY, parameters)
            commandParameters = null
        } else if (checkingSessionList) {
            // The third byte of an error packet carries the error code.
            sendError(CommandError.getByCommandAnswer(byteArray[2]), "actual command error checking session list", BitwiseOperations.bytesToHexadecimalString(byteArray))

            Logger.e(TAG, "error received while getting sessions")
            // An error while listing sessions ends the check and still publishes the sessions
            // collected so far.
            checkingSessionList = false
            broadcastSessions()
        } else {
            // A rejected START returns the state to CONNECTED. Otherwise it would stay waiting for
            // acquisition.
            if (command != null && command == Bioplux.START) {
                setState(States.CONNECTED)
            }

            sendError(CommandError.getByCommandAnswer(byteArray[2]), "command error unknown", BitwiseOperations.bytesToHexadecimalString(byteArray))
        }

        // Every other error packet releases the pending command and parameter request, whichever
        // branch handled it.
        command = null
        commandParameters = null
    }

    private fun broadcastSessions() {
        // An empty list is published as the string "NO SESSIONS" rather than an empty Sessions
        // object.
        val listOfSessions: Parcelable = if (sessionList.isEmpty()) CommandReplyString("NO SESSIONS")
        else Sessions(ArrayList(sessionList))
        sendBroadcast(Constants.ACTION_COMMAND_REPLY, Constants.EXTRA_COMMAND_REPLY, listOfSessions)
        resetSessionList()
    }

    private fun testSequenceNumber(nSeq: Int) {
        // A sequence of 0 restarts the comparison, so the first frame of a stream never reports
        // loss.
        if (nSeq == 0) {
            previousSeq = nSeq
            return
        }

        // A gap counts as loss when the step differs from the expected one: exactly 1 when
        // frequencyDivisor is 1 or -1, or exactly frequencyDivisor when it is above 1. For
        // example, with divisor 4, 100 then 104 passes, while 100 then 112 reports 12.
        if ((frequencyDivisor == 1 || frequencyDivisor == -1) && nSeq - previousSeq != 1
                || frequencyDivisor > 1 && Math.abs(nSeq - previousSeq) != frequencyDivisor) {
            // A jump of 32767 (divisor 1) or 32768 minus the divisor is taken as the counter
            // wrapping, not as loss. The reported figure is the raw sequence difference, not a
            // count of missing frames.
            if (Math.abs(
                            previousSeq - nSeq
                    ) != if (frequencyDivisor == 1) 32767 else 32768 - frequencyDivisor
            ) {
                val diffSeq = Math.abs(nSeq - previousSeq)
                Logger.e(TAG, "$bluetoothDeviceAddress - lost: $diffSeq frames")

                if (callback != null) callback!!.onDataLost(bluetoothDeviceAddress, diffSeq)
            }
        }

        previousSeq = nSeq
    }

    protected open fun checkSources(sources: List<Source>): Int {
        deviceSourceInfo.clear()

        var numberOfChannels = 0
        var nChannelsBySource = 0

        sources.forEach { source ->

            val resolutionSupported = isResolutionSupported(source.getnBits())
            // -1 signals an unsupported resolution. Entries already added for earlier sources
            // remain in deviceSourceInfo.
            if (!resolutionSupported)
                return -1

            val channelMask = source.channelMask
            nChannelsBySource = getNumberOfEnabledChannels(channelMask)
            numberOfChannels += nChannelsBySource
            deviceSourceInfo.add(
                    DeviceSourceInfo(
                            source.port,
                            source.getnBits(),
                            nChannelsBySource
                    )
            )
        }

        // The total of enabled channels across all sources, for example masks 0x03 and 0x01 give
        // 3.
        return numberOfChannels
    }

    protected open fun isResolutionSupported(resolution: Int): Boolean =
            (resolution == 8 ||
                    resolution == 16 || resolution == 24 || resolution == 32)

    protected fun updateConfiguration(config: List<SensorConfiguration>): Int {
        deviceSourceInfo.clear()

        var numberOfChannels = 0
        var nChannelsBySource = 0

        config.forEach {
            val channelMask = it.chMask
            // Only the low 8 bits of chMask are counted.
            nChannelsBySource = getNumberOfEnabledChannels(channelMask.toByte())
            numberOfChannels += nChannelsBySource

            deviceSourceInfo.add(
                    DeviceSourceInfo(
                            it.port,
                            it.resolution,
                            nChannelsBySource
                    )
            )
        }

        return numberOfChannels
    }

    /**
     * Counts the set bits in the low 8 bits of the mask, for example 0x05 gives 2 and 0xFF gives
     * 8. ushr on the sign-extended Int, truncated back to a Byte, keeps a negative mask counting
     * correctly.
     */
    private fun getNumberOfEnabledChannels(channelMask: Byte): Int {
        var channelMask = channelMask
        var nChannelsBySource = 0

        repeat(8) {
            if (channelMask.toInt() and 1 == 1) nChannelsBySource++
            channelMask = (channelMask.toInt() ushr 1).toByte()
        }

        return nChannelsBySource
    }

    protected fun resetSessionReply() {
        nReceivedBlocksFromRequest = 0
        currentBlockAddress = 0
        sessionFirstBlockAddress = 0
        sessionTotalBlocks = 0
        frameComments = null

        // Also resets the splitter, so partial data from the stopped replay is not carried into
        // the next request.
        dataSplitter!!.reset()
    }

    private fun sdCardReadingHasEndCode(): Boolean {
        val devicesPID = PluxDevicesPID.getByProductID(deviceProperties.productID)
        // Only this product marks the end of SD card reading with an end code.
        return devicesPID == PluxDevicesPID.SCOLIOSIS
    }

    private fun startSessionReplayTimeOutTimer() {
        // Any running timer is cancelled first, so only one timeout task is ever scheduled.
        if (replayCrcProblemTimeOutTimer != null) stopSessionReplayTimeOutTimerTask()

        replayCrcProblemTimeOutTimer = Timer()
        initializeSessionReplayTimeOutTimerTask()
        // The first check runs after 10 s, then every 10 s.
        replayCrcProblemTimeOutTimer!!.schedule(
                replayCrcProblemTimeOutTimerTask,
                WAIT_TIME_10SECONDS.toLong(),
                WAIT_TIME_10SECONDS.toLong()
        )
    }

    protected fun stopSessionReplayTimeOutTimerTask() {
        if (replayCrcProblemTimeOutTimer != null) {
            replayCrcProblemTimeOutTimer!!.cancel()
            replayCrcProblemTimeOutTimer = null
        }

        if (replayCrcProblemTimeOutTimerTask != null) {
            replayCrcProblemTimeOutTimerTask!!.cancel()
            replayCrcProblemTimeOutTimerTask = null
        }
    }

    private fun initializeSessionReplayTimeOutTimerTask() {
        // lastBlockTimestamp is taken when the task is created and again at each block read, and
        // the timeout is measured from the latest.
        lastBlockTimestamp = Calendar.getInstance().timeInMillis

        replayCrcProblemTimeOutTimerTask = object : TimerTask() {
            override fun run() {
                var isDataStreaming = true

                val currentTimestamp = Calendar.getInstance().timeInMillis
                val deltaTime = currentTimestamp - lastBlockTimestamp

                // Streaming counts as stopped once 10 s have passed since lastBlockTimestamp. The
                // task then clears the pending command and the replay state, reports CRC_INVALID
                // and cancels itself.
                if (deltaTime >= WAIT_TIME_10SECONDS) isDataStreaming = false

                if (!isDataStreaming) {
                    crcProblemSDCard = false
                    command = null

                    resetSessionReply()

                    sendError(
                            CommandError.CRC_INVALID,
                            "initialize session replay timeout timer task",
                            null
                    )

                    stopSessionReplayTimeOutTimerTask()
                }
            }
        }
    }

    override fun onBlockRead() {
        lastBlockTimestamp = Calendar.getInstance().timeInMillis
        currentBlockAddress++
        nReceivedBlocksFromRequest++
    }

    override fun onSDCardReadingProblem() {
        Logger.e(TAG, "on SD card Reading Problem")

        crcProblemSDCard = true

        // A block that failed its check still counts as received, so the request can reach
        // nRequestedBlocks and the replay can move on.
        nReceivedBlocksFromRequest++
        val missingBlocks = nRequestedBlocks - nReceivedBlocksFromRequest

        // Start the timeout only near the end of a request, when fewer than a fifth of the
        // requested blocks are still missing. For example, with 50 requested, 9 missing starts it
        // and 10 does not.
        val setTimeout = missingBlocks < (nRequestedBlocks * 1F / 5)

        if (setTimeout) startSessionReplayTimeOutTimer()
    }
}
