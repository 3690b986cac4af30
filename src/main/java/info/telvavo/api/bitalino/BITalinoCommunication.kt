package info.telvavo.api.bitalino

import android.content.Context
import android.content.Intent
import android.os.Parcelable

import androidx.annotation.Keep

import info.telvavo.api.CommandArguments
import info.telvavo.api.DeviceCommunication
import info.telvavo.api.DeviceProperties
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.bitalino.enums.BITalino
import info.telvavo.api.bitalino.enums.BITalinoErrorTypes
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.enums.States
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.OnBytesReceived
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.api.utils.Logger

/**
 * This class represents the device communication for a BITalino device. Replies (DeviceProperties,
 * BITalinoDescription, BITalinoState) are broadcast as ACTION_COMMAND_REPLY; frames reach the
 * OnDataAvailable callback as BITalinoFrames.
 */
@Keep
abstract class BITalinoCommunication : DeviceCommunication {

    protected var callback: OnDataAvailable? = null

    private var onBytesReceivedCallback: OnBytesReceived? = null

    /**
     * The single command awaiting a reply, or null.
     */
    protected var command: BITalino? = null

    protected var analogChannels: IntArray = IntArray(0)

    /**
     * Size in bytes of one data frame for the started channels.
     */
    protected var totalBytes = 0

    /**
     * Size in bytes of the state answer: 17 from firmware 5.2 on, else 16.
     */
    protected var stateTotalBytes = 16

    protected var isBITalino2 = false

    private val replyDecoder = BITalinoReplyDecoder()

    constructor(context: Context, callback: OnDataAvailable?) : super(context) {
        this.callback = callback
    }

    constructor(context: Context, callback: OnDataAvailable?, onBytesReceived: OnBytesReceived?) : super(context) {
        this.callback = callback
        this.onBytesReceivedCallback = onBytesReceived
    }

    @Throws(PLUXException::class)
    protected abstract fun writeCommand(command: BITalino, commandArguments: CommandArguments?)

    /**
     * Sets the digital outputs: 2 values on the second generation, 4 (in acquisition) on the first.
     */
    @Throws(PLUXException::class)
    abstract fun trigger(digitalChannels: IntArray)

    /**
     * Sets the PWM (analog) output, 0-255, on the second generation.
     */
    @Throws(PLUXException::class)
    abstract fun pwm(pwmOutput: Int)

    protected abstract fun restartListeningMode()

    override fun finish() {
        super.finish()
        callback = null
        onBytesReceivedCallback = null
    }

    /**
     * BITalino has no sources; use start(sampleRate, analogChannels).
     */
    @Throws(PLUXException::class)
    override fun start(baseFreq: Float, sources: List<Source>) {
        throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)
    }

    @Throws(PLUXException::class)
    override fun stop() {
        if (!isConnected) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (!isInAcquisition) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IN_ACQUISITION_MODE)

        // The device does not answer the stop command.
        writeCommand(BITalino.STOP, null)
        state = States.CONNECTED
    }

    /**
     * Fires the onCommandReply(DeviceProperties) broadcast.
     */
    @Throws(PLUXException::class)
    override fun getProperties() {
        sendCommand(BITalino.PROPERTIES, null)
    }

    /**
     * Fires the onCommandReply(BITalinoDescription) broadcast.
     */
    @Throws(PLUXException::class)
    fun getVersion() {
        sendCommand(BITalino.VERSION, null)
    }

    /**
     * Fires the onCommandReply(BITalinoState) broadcast. Second generation only.
     */
    @Throws(PLUXException::class)
    fun getBITalinoState() {
        if (isConnected && !isBITalino2) throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)
        sendCommand(BITalino.STATE, null)
    }

    /**
     * Sets the battery threshold, 0-63.
     */
    @Throws(PLUXException::class)
    fun setBatteryThreshold(threshold: Int) {
        if (threshold < 0 || threshold > 63) throw PLUXException(BITalinoErrorTypes.ERROR_INVALID_THRESHOLD)
        checkIdle()
        val commandArguments = CommandArguments()
        commandArguments.batteryThreshold = threshold
        writeCommand(BITalino.BATTERY_THRESHOLD, commandArguments)
    }

    @Throws(PLUXException::class)
    private fun checkIdle() {
        if (!isConnected) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null) throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        if (isInAcquisition) throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)
    }

    /**
     * Sends a command that the device answers; its reply is routed by the pending command.
     */
    @Throws(PLUXException::class)
    private fun sendCommand(command: BITalino, commandArguments: CommandArguments?) {
        checkIdle()
        this.command = command
        try {
            writeCommand(command, commandArguments)
        } catch (e: PLUXException) {
            this.command = null
            throw e
        }
    }

    /**
     * @return the sample rate when the device offers it (1, 10, 100 or 1000 Hz)
     */
    @Throws(PLUXException::class)
    protected fun validateSampleRate(sampleRate: Int): Int {
        if (sampleRate !in BITalino.SAMPLE_RATES) throw PLUXException(BITalinoErrorTypes.ERROR_UNDEFINED_SAMPLING_RATE_NOT)
        return sampleRate
    }

    /**
     * @return the channels in the order the device sends them; 1 to 6 distinct channels of 0-5
     */
    @Throws(PLUXException::class)
    protected fun validateAnalogChannels(analogChannels: IntArray): IntArray {
        val channels = analogChannels.sorted().distinct()
        if (channels.isEmpty() || channels.size != analogChannels.size || channels.first() < 0 || channels.last() > 5)
            throw PLUXException(BITalinoErrorTypes.ERROR_INVALID_ANALOG_CHANNELS)
        return channels.toIntArray()
    }

    /**
     * Frame size: 4 bits of sequence, 4 of CRC, 4 digital bits, 10 bits for each of the first four
     * analog channels and 6 for the fifth and sixth, rounded up to whole bytes.
     */
    protected fun calculateTotalBytes(analogChannels: IntArray): Int {
        val n = analogChannels.size
        val bits = if (n <= 4) 12 + 10 * n else 52 + 6 * (n - 4)
        return (bits + 7) / 8
    }

    @Throws(PLUXException::class)
    protected fun setFreq(sampleRate: Int) {
        val commandArguments = CommandArguments()
        commandArguments.sampleRate = sampleRate
        writeCommand(BITalino.SAMPLE_RATE, commandArguments)
    }

    protected fun dealWithReceivedState(byteArray: ByteArray) {
        command = null
        onBytesReceivedCallback?.onCommandReplyReceived(byteArray)
        try {
            sendCommandReply(BITalinoStateDecoder.decode(bluetoothDeviceAddress, byteArray, replyDecoder.isStateCorrect))
        } catch (e: PLUXException) {
            Logger.e(TAG, "Problem parsing state", e)
        }
    }

    protected fun dealWithReceivedReply(byteArray: ByteArray) {
        val previousCommand = command
        command = null
        onBytesReceivedCallback?.onCommandReplyReceived(byteArray)
        val commandReply = try {
            replyDecoder.getCommandReply(previousCommand, bluetoothDeviceAddress, bluetoothDevice?.name, byteArray, false)
        } catch (e: PLUXException) {
            Logger.e(TAG, "Problem parsing version", e)
            return
        }
        // The generation and the state size are kept for the later commands.
        isBITalino2 = if (commandReply is BITalinoDescription) commandReply.isBITalino2
        else (commandReply as DeviceProperties).productID == PluxDevicesPID.BITALINO2.getPID()
        stateTotalBytes = replyDecoder.stateTotalBytes
        stopConnectionTimeOutTimerTask()
        sendCommandReply(commandReply)
    }

    private fun sendCommandReply(commandReply: Parcelable) {
        val intent = Intent(Constants.ACTION_COMMAND_REPLY)
        intent.putExtra(Constants.IDENTIFIER, bluetoothDeviceAddress)
        intent.putExtra(Constants.EXTRA_COMMAND_REPLY, commandReply)
        context.sendBroadcast(intent)
    }

    /**
     * Handles device connection loss.
     */
    override fun connectionLost() {
        Logger.e(TAG, "connectionLost")
        command = null
        state = States.DISCONNECTED
        if (finishCommand) return
        if (isDataStreamControllerEnabled) restartListeningMode()
    }

    /**
     * Handles device connection reset.
     */
    override fun restartConnection() {
        Logger.e(TAG, "restartConnection")
        command = null
        state = States.DISCONNECTED
        if (finishCommand) return
        restartListeningMode()
    }
}
