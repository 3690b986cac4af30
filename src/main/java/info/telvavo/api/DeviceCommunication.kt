package info.telvavo.api

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent

import androidx.annotation.Keep

import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.States
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.utils.Logger

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

/**
 * Parent class for device communication over bluetooth
 */
@Keep
abstract class DeviceCommunication(protected val context: Context) {
    private var bluetoothManager: BluetoothManager? = null
    protected var bluetoothAdapter: BluetoothAdapter? = null
    protected var bluetoothDeviceAddress = "00:00:00:00:00:00"
    protected var currentState = States.NO_CONNECTION
    protected val TAG = javaClass.simpleName
    /**
     * Controller for having an acknowledgement of connection (acquisition mode) or not
     */
    var isDataStreamControllerEnabled = true
    /**
     * Both timers measure silence against this value, and starting either timer resets it to the
     * current time.
     */
    protected var lastSampleTimeStamp: Long = 0
    protected var previousSeq: Int = 0
    var isConnectionControllerEnabled = false

    protected var bluetoothDevice: BluetoothDevice? = null

    // Timer definition for the connection controller
    private var connectionTimeOutTimer: Timer? = null
    private var connectionTimeOutTimerTask: TimerTask? = null
    /**
     * All wait times are in milliseconds.
     */
    private val WAIT_TIME_1SECONDS = 1000
    protected val WAIT_TIME_2SECONDS = 2 * WAIT_TIME_1SECONDS
    private val WAIT_TIME_6SECONDS = 6 * WAIT_TIME_1SECONDS
    protected val WAIT_TIME_10SECONDS = 10 * WAIT_TIME_1SECONDS
    // Timer definition for the data stream controller
    private var dataStreamTimer: Timer? = null
    private var dataStreamTimerTask: TimerTask? = null
    protected var finishCommand = false

    /**
     * Initialize the interface for communication.
     * @throws NullPointerException, Exception
     */
    @Throws(Exception::class, NullPointerException::class)
    open fun init() {
        // Set up a reference to the system Bluetooth Manager.
        if (bluetoothManager == null) {
            bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            if (bluetoothManager == null)
                throw PLUXException(GenericErrorTypes.ERROR_BTH_MANAGER_NOT_AVAILABLE)
        }
        // The adapter is fetched again on every init, even when the manager is already cached.
        bluetoothAdapter = bluetoothManager!!.adapter
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "Unable to obtain a BluetoothAdapter.")
            // This failure is a plain Exception carrying the description, not a PLUXException.
            throw Exception(GenericErrorTypes.ERROR_BTH_ADAPTER_NOT_AVAILABLE.description)
        }
    }

    /**
     * Stops the connection with the device.
     */
    @Throws(PLUXException::class)
    abstract fun disconnect()

    /**
     * Connect to the device.
     * @param address
     * @throws PLUXException
     */
    @Throws(PLUXException::class)
    abstract fun connect(address: String)

    @Throws(PLUXException::class)
    abstract fun start(sampleRate: Int, analogChannels: IntArray)

    /**
     * Starts the data streaming to get the samples and events over the event listener.
     * @param baseFreq: Hz
     * @param sources: See [Source] class for the declaration.
     * @throws PLUXException
     */
    @Throws(PLUXException::class)
    abstract fun start(baseFreq: Float, sources: List<Source>)


    /**
     * Stops the data streaming (acquisition).
     * @throws PLUXException
     */
    @Throws(PLUXException::class)
    abstract fun stop()

    /**
     * Get device properties.
     */
    @Throws(PLUXException::class)
    abstract fun getProperties()

    /**
     * Method for finishing the connection and does the clean up
     */
    open fun finish() {
        finishCommand = true
        // Cancels both the connection and the data stream timers.
        stopTimerTasks()
    }

    abstract fun unregisterReceivers()


    protected abstract fun connectionLost()
    protected abstract fun restartConnection()

    /**
     * This method returns the current state of connection/communication
     */
    @Synchronized
    protected fun getState(): States {
        return currentState
    }

    /**
     * This method sets the current state of connection/communication
     */
    @Synchronized
    protected fun setState(state: States) {
        // Stores and broadcasts under the same lock as getState. The broadcast carries the device
        // address as identifier and the state as a Serializable extra.
        currentState = state
        val intent = Intent(Constants.ACTION_STATE_CHANGED)
        intent.putExtra(Constants.IDENTIFIER, bluetoothDeviceAddress)
        intent.putExtra(Constants.EXTRA_STATE_CHANGED, state)
        context.sendBroadcast(intent)
    }

    /**
     * Property forms of getState/setState, isConnected() and isInAcquisition().
     */
    protected var state: States
        @JvmName("stateProperty") get() = getState()
        @JvmName("stateProperty") set(value) = setState(value)
    protected val isConnected: Boolean @JvmName("isConnectedProperty") get() = isConnected()
    protected val isInAcquisition: Boolean @JvmName("isInAcquisitionProperty") get() = isInAcquisition()

    protected fun isConnected(): Boolean {
        // Any state other than these three counts as connected, so ACQUISITION_OK and
        // SESSION_ONGOING both qualify.
        return !(currentState == States.LISTEN
                || currentState == States.DISCONNECTED
                || currentState == States.NO_CONNECTION)
    }

    protected fun isInAcquisition(): Boolean {
        return currentState == States.ACQUISITION_OK
    }

    protected fun isSessionOngoing(): Boolean {
        return currentState == States.SESSION_ONGOING
    }

    protected fun startConnectionTimeOutTimer() {

        // Clears any running timer first, so only one connection timer is scheduled at a time.
        if (connectionTimeOutTimer != null)
            stopConnectionTimeOutTimerTask()

        connectionTimeOutTimer = Timer()

        initializeConnectionTimeOutTimerTask()

        // The first run is after 10000 ms, then it repeats every 10000 ms.
        connectionTimeOutTimer!!.schedule(connectionTimeOutTimerTask, WAIT_TIME_10SECONDS.toLong(), WAIT_TIME_10SECONDS.toLong()) //10000ms of delay and 10000ms between the timer task

    }

    /**
     * Safe to call when nothing is scheduled. The references are set to null because a cancelled
     * java.util.Timer cannot schedule again, so the next start needs a new Timer.
     */
    protected fun stopConnectionTimeOutTimerTask() {
        // Stops the timer if the timer was enabled before
        if (connectionTimeOutTimer != null) {
            connectionTimeOutTimer!!.cancel()
            connectionTimeOutTimer = null
        }
        if (connectionTimeOutTimerTask != null) {
            connectionTimeOutTimerTask!!.cancel()
            connectionTimeOutTimerTask = null
        }
    }

    private fun initializeConnectionTimeOutTimerTask() {
        // Resets the baseline so the first check measures from when the timer starts, not from an
        // older sample.
        lastSampleTimeStamp = Calendar.getInstance().timeInMillis
        connectionTimeOutTimerTask = object : TimerTask() {
            override fun run() {

                // compute the time difference
                val currentTime = Calendar.getInstance().timeInMillis
                val deltaTime = currentTime - lastSampleTimeStamp
                // Streaming counts as alive only if the last sample is under 6000 ms old; a
                // delta of 6500 ms counts as lost.
                var isDataStreaming = deltaTime < WAIT_TIME_6SECONDS
                // Bluetooth connection lost -> end open streaming -> restart connection
                if (!isDataStreaming) {
                    Logger.e(TAG, String.format("No data exchange between devices for %d ms", deltaTime))
                    // Restarts only when the controller is enabled and the adapter is on;
                    // otherwise it reports NO_CONNECTION.
                    if (isConnectionControllerEnabled && bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
                        restartConnection()
                    } else {
                        Logger.d(TAG, "Connection timeout timer - no connection")
                        setState(States.NO_CONNECTION)
                    }
                    // The task stops its own timer after one timeout, so monitoring stays off
                    // until it is started again.
                    stopConnectionTimeOutTimerTask()
                }
            }
        }// connection timer task
    }

    protected fun startDataStreamTimer() {
        // The first check is after 10000 ms, then it repeats every 6000 ms.
        if (dataStreamTimer != null)
            stopDataStreamTimerTask()

        dataStreamTimer = Timer()

        initializeDataStreamTimerTask()

        dataStreamTimer!!.schedule(dataStreamTimerTask, WAIT_TIME_10SECONDS.toLong(), WAIT_TIME_6SECONDS.toLong()) //10000ms of delay and 6000ms between the timer task
    }

    protected fun stopDataStreamTimerTask() {
        // Stops the timer if the timer was enabled before
        if (dataStreamTimer != null) {
            dataStreamTimer!!.cancel()
            dataStreamTimer = null
        }
        if (dataStreamTimerTask != null) {
            dataStreamTimerTask!!.cancel()
            dataStreamTimerTask = null
        }
    }

    /**
     * This method checks if there is a long delay between the last samples coming from the device.
     * If no data arrives for 6000ms the connection is reported as lost.
     */
    private fun initializeDataStreamTimerTask() {
        lastSampleTimeStamp = Calendar.getInstance().timeInMillis
        if (dataStreamTimerTask != null) {
            dataStreamTimerTask!!.cancel()
            dataStreamTimerTask = null
        }
        dataStreamTimerTask = object : TimerTask() {
            override fun run() {

                // compute the time difference
                val currentTime = Calendar.getInstance().timeInMillis
                val deltaTime = currentTime - lastSampleTimeStamp
                val isDataStreaming = deltaTime < WAIT_TIME_6SECONDS
                // Bluetooth connection lost -> end open streaming -> restart connection
                if (isDataStreamControllerEnabled && !isDataStreaming && isConnected()) {
                    Logger.e(TAG, "No Data Streaming - $deltaTime")
                    connectionLost()
                    // Stopping here means connectionLost fires at most once per started timer.
                    stopDataStreamTimerTask()
                }
            }
        }
    }

    protected fun stopTimerTasks() {
        stopConnectionTimeOutTimerTask()
        stopDataStreamTimerTask()
    }

}
