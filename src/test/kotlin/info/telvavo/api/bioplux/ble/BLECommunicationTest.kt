package info.telvavo.api.bioplux.ble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import info.telvavo.api.DeviceProperties
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.BiopluxCommunication
import info.telvavo.api.bioplux.BiopluxCommunicationFactory
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.BioBruxStateEvent
import info.telvavo.api.bioplux.enums.CommandError
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.BioBruxState
import info.telvavo.api.bioplux.objects.BiopluxFrame
import info.telvavo.api.bioplux.objects.DataFrameEvent
import info.telvavo.api.bioplux.objects.EventData
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.enums.States
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.stubs.BiopluxGattStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Bioplux devices over BLE, BioBrux and scoliosis included, against the BLE device stand-in. */
@RunWith(RobolectricTestRunner::class)
class BLECommunicationTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write lists let idleUntil read them while callbacks add to them, with no
     * ConcurrentModificationException during iteration.
     */
    private val states = CopyOnWriteArrayList<States>()
    private val replies = CopyOnWriteArrayList<Parcelable>()
    private val events = CopyOnWriteArrayList<Intent>()
    private val frames = CopyOnWriteArrayList<BiopluxFrame>()
    private val lost = CopyOnWriteArrayList<Int>()
    private val errors = CopyOnWriteArrayList<CommandError?>()
    private var standIn: BiopluxGattStandIn? = null

    private val onData = object : OnDataAvailable {
        // Only parsed frames are kept; the per-sample overload below ignores its calls.
        override fun onDataAvailable(frame: Parcelable?) { frames.add(frame as BiopluxFrame) }
        override fun onDataAvailable(identifier: String?, sequence: Int, data: IntArray?, digitalInput: Int) {}
        override fun onDataLost(identifier: String?, count: Int) { lost.add(count) }
    }
    private val onError = object : OnBiopluxError {
        override fun onBiopluxError(error: CommandError?, comment: String?, bytes: String?) { errors.add(error) }
    }

    @Before
    fun listen() {
        val filter = IntentFilter(Constants.ACTION_STATE_CHANGED)
        filter.addAction(Constants.ACTION_COMMAND_REPLY)
        filter.addAction(Constants.ACTION_EVENT_AVAILABLE)
        // Registered for each test. State changes, command replies and event broadcasts go to
        // three separate lists.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    Constants.ACTION_STATE_CHANGED -> states.add(intent.getSerializableExtra(Constants.EXTRA_STATE_CHANGED) as States)
                    Constants.ACTION_COMMAND_REPLY -> replies.add(intent.getParcelableExtra(Constants.EXTRA_COMMAND_REPLY)!!)
                    else -> events.add(intent)
                }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun close() {
        standIn?.close()
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** Connects as an app does, through the factory, and waits for the properties chain to end. */
    private fun connect(
        product: PluxDevicesPID, name: String,
        create: (BiopluxGattStandIn) -> BiopluxCommunication = { BiopluxCommunicationFactory.getCommunication(it.bluetoothDevice, context, onData, onError) }
    ): BiopluxCommunication {
        // Stored in standIn before the communication is made, so close() still runs if the connect
        // below fails.
        val device = BiopluxGattStandIn(product, "00:07:80:0F:10:01", name).also { standIn = it }
        val communication = create(device)
        communication.connect("00:07:80:0F:10:01")
        // connect returns at once; the properties arrive only when the chain of requests sent
        // after connecting has ended.
        idleUntil { replies.any { it is DeviceProperties } }
        val properties = replies.last() as DeviceProperties
        assertEquals(product.getPID(), properties.productID)
        assertEquals(device.device.description, properties.description)
        return communication
    }

    /** Connect, properties, acquire two ports, stop, disconnect. */
    private fun acquire(product: PluxDevicesPID, name: String, expectedClass: Class<*>) {
        val communication = connect(product, name)
        assertEquals(expectedClass, communication.javaClass)
        // 100 Hz on ports 1 and 2.
        communication.start(100, intArrayOf(1, 2))
        idleUntil { frames.size >= 20 }
        communication.stop()
        idleUntil { states.last() == States.CONNECTED }
        communication.disconnect()
        idleUntil { states.last() == States.DISCONNECTED }

        // The whole state list is compared, so any extra or missing broadcast between connecting
        // and disconnecting fails the test.
        assertEquals(listOf(States.CONNECTING, States.CONNECTED, States.ACQUISITION_TRYING, States.ACQUISITION_OK, States.ACQUISITION_STOPPING,
            States.CONNECTED, States.DISCONNECTED), states)
        // Frame i must carry sequence i and the value i on both ports, so a lost or reordered
        // frame fails here.
        frames.take(20).forEachIndexed { i, frame ->
            assertEquals(i, frame.sequence)
            assertArrayEquals(intArrayOf(i, i), frame.analogData)
        }
        assertEquals(listOf<Int>(), lost)
        assertEquals(listOf<CommandError?>(), errors)
    }

    @Test
    fun plainDeviceConnectsAcquiresAndStops() = acquire(PluxDevicesPID.BIOSIGNALSPLUX8CH, "biosignalsplux", BLECommunication::class.java)

    @Test
    fun banBleDeviceConnectsAcquiresAndStops() = acquire(PluxDevicesPID.MUSCLEBANBLE, "ABCD201800", BLECommunication::class.java)

    @Test
    fun reconnectsAfterTheLinkDrops() {
        val communication = connect(PluxDevicesPID.CARDIOBANBLE, "KTRS201707")
        // Cleared after the first connect, so the lists hold only what follows the drop.
        states.clear()
        replies.clear()
        standIn!!.dropLink()
        idleUntil { States.DISCONNECTED in states }
        // Moves the paused clock 2 s ahead so the reconnect posted after the drop can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleUntil { replies.any { it is DeviceProperties } }
        assertEquals(listOf(States.DISCONNECTED, States.CONNECTING, States.CONNECTED), states)
        // A battery reply over the new link shows that commands work again after the reconnect.
        communication.getBattery()
        idleUntil { replies.last() is EventData }
    }

    @Test
    fun linkDropBeforeThePropertiesChainGoesOnIsSurvived() {
        val standIn = BiopluxGattStandIn(PluxDevicesPID.CARDIOBANBLE, "00:07:80:0F:10:01", "KTRS201707").also { standIn = it }
        val sink = standIn.device.sink
        var described = false
        standIn.device.sink = { sink(it); if (String(it).contains(standIn.device.description)) described = true }
        BiopluxCommunicationFactory.getCommunication(standIn.bluetoothDevice, context, onData, onError).connect("00:07:80:0F:10:01")
        idleUntil { described }
        // The description is handled on the stand-in's thread, which posts the chain's next request 100 ms ahead.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 5000
        // Waits in real time until a main looper task is scheduled later than now, which is that
        // posted request. The link is then dropped while the request is still pending.
        while (looper.lastScheduledTaskTime.toMillis() <= SystemClock.uptimeMillis()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(1)
        }
        standIn.dropLink()
        idleUntil { States.DISCONNECTED in states }
        // Reaching DeviceProperties again shows that the pending request did not stop the
        // reconnect.
        looper.idleFor(Duration.ofSeconds(2))
        idleUntil { replies.any { it is DeviceProperties } }
    }

    @Test
    fun bioBruxStateAndEvents() {
        // The factory is expected to return a BLEBioBruxCommunication for this name; otherwise the
        // cast fails.
        val communication = connect(PluxDevicesPID.OPENBANPLUX2, "OpenBANPlux-07:80") as BLEBioBruxCommunication
        val device = standIn!!.device
        device.changeBioBruxState(0x02)
        device.sendBioBruxCalibration(300)
        // Both events arrive as broadcasts and land in events in the order they were sent.
        idleUntil { events.size == 2 }
        communication.getBioBruxState()
        idleUntil { replies.last() is BioBruxState }

        assertEquals(Event.BIOBRUX_STATE_CHANGED, events[0].getSerializableExtra(Constants.EXTRA_EVENT))
        assertEquals(BioBruxStateEvent.SENSOR_PLUGGED, events[0].getParcelableExtra<BioBruxStateEvent>(Constants.EXTRA_EVENT_DATA))
        assertEquals(Event.BIOBRUX_CALIBRATION, events[1].getSerializableExtra(Constants.EXTRA_EVENT))
        assertEquals(300, events[1].getIntExtra(Constants.EXTRA_EVENT_DATA, -1))
        val state = replies.last() as BioBruxState
        // After these two calls the state must show the electrode connected and a good
        // calibration, with the leads, calibration and acquisition flags all off.
        assertTrue(state.isElectrodeConnected && state.isWasCalibrationGood)
        assertFalse(state.isAreLeadsOn || state.isInCalibration || state.isInAcquisition)
    }

    @Test
    fun bioBruxStateIsRefusedOnAnotherProduct() {
        val communication = connect(PluxDevicesPID.BIOSIGNALSPLUX8CH, "biosignalsplux") { BLEBioBruxCommunication(context, onError, onData) }
        val refusal = runCatching { (communication as BLEBioBruxCommunication).getBioBruxState() }.exceptionOrNull()
        assertEquals(GenericErrorTypes.ERROR_NOT_SUPPORTED.description, (refusal as PLUXException).message)
    }

    @Test
    fun scoliosisPausesAndResumesDataFrameEvents() {
        val communication = connect(PluxDevicesPID.SCOLIOSIS, "scoliosisplux") as BLEScoliosisCommunication
        val device = standIn!!.device
        assertTrue(device.sendDataFrameEvent(1000, 1, 2, 3))
        idleUntil { events.size == 1 }
        communication.pauseDataFrameEvents()
        // The pause reply and the resume reply each add one entry to replies, after the one left
        // by connect.
        idleUntil { device.framesPaused && replies.size == 2 }
        assertFalse(device.sendDataFrameEvent(4, 5, 6, 7))
        communication.resumeDataFrameEvents()
        idleUntil { !device.framesPaused && replies.size == 3 }
        assertTrue(device.sendDataFrameEvent(8, 9, 10, 11))
        idleUntil { events.size == 2 }

        val decoded = events.map {
            assertEquals(Event.DATA_FRAMES, it.getSerializableExtra(Constants.EXTRA_EVENT))
            val frame = it.getParcelableExtra<DataFrameEvent>(Constants.EXTRA_EVENT_DATA)!!
            listOf(frame.analog, frame.accX, frame.accY, frame.accZ)
        }
        // The paused event never arrives, so only the first and third value sets are decoded, each
        // as analog, accX, accY, accZ.
        assertEquals(listOf(listOf(1000, 1, 2, 3), listOf(8, 9, 10, 11)), decoded)
    }
}
