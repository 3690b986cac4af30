package info.telvavo.api.bitalino

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.Parcelable
import info.telvavo.api.DeviceCommunicationFactory
import info.telvavo.api.DeviceProperties
import info.telvavo.api.PLUXException
import info.telvavo.api.bitalino.enums.BITalinoErrorTypes
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.ErrorType
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.stubs.BITalinoStandIn
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/** BITalino over Bluetooth classic, against the BITalino stand-in. */
@RunWith(RobolectricTestRunner::class)
class BITalinoTest {
    private val address = "20:16:07:18:15:32"
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds replies only until the next reply() takes one, because that call clears the list.
     */
    private val replies = CopyOnWriteArrayList<Parcelable>()
    private val frames = CopyOnWriteArrayList<BITalinoFrame>()
    /**
     * Sum of every onDataLost count since the test began.
     */
    private var lost = 0
    private var standIn: BITalinoStandIn? = null
    private var communication: BITalinoCommunication? = null

    private val callback = object : OnDataAvailable {
        override fun onDataAvailable(frame: Parcelable?) { frames.add(frame as BITalinoFrame) }
        override fun onDataAvailable(identifier: String?, sequence: Int, data: IntArray?, digitalInput: Int) {}
        override fun onDataLost(identifier: String?, count: Int) { lost += count }
    }

    @Before
    fun listen() {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The !! makes the receiver throw if a reply broadcast has no reply extra.
                replies.add(intent.getParcelableExtra(Constants.EXTRA_COMMAND_REPLY)!!)
            }
        }, IntentFilter(Constants.ACTION_COMMAND_REPLY), Context.RECEIVER_EXPORTED)
    }

    /** The communication that the factory picks for a BITalino stand-in of that generation and firmware. */
    private fun bitalino(secondGeneration: Boolean, firmware: String, name: String? = null): BITalinoCommunication {
        val standIn = if (name == null) BITalinoStandIn(address, secondGeneration, firmware) else BITalinoStandIn(address, secondGeneration, firmware, name)
        val device = standIn.also { this.standIn = it }.bluetoothDevice
        // Kept in communication so that tearDown can finish it even when an assertion fails.
        return (DeviceCommunicationFactory.getDeviceCommunication(device, context, callback) as BITalinoCommunication)
            .also { communication = it }
    }

    private inline fun <reified T> reply(): T {
        // Waits for any reply of type T, returns the latest one and clears all replies, including
        // other types, so the next call waits for a new one.
        await { replies.any { it is T } }
        return replies.filterIsInstance<T>().last().also { replies.clear() }
    }

    private fun await(condition: () -> Boolean) {
        // Polls every 10 ms for up to 5 s, idling the main looper on each pass so that queued
        // broadcast deliveries run.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * fail() throws an AssertionError, not a PLUXException, so an accepted call escapes the catch
     * and fails the test.
     */
    private fun assertRefused(error: ErrorType, call: () -> Unit) {
        try {
            call()
            fail("accepted, expected ${error.description}")
        } catch (e: PLUXException) {
            assertEquals(error.description, e.message)
        }
    }

    /** The sawtooth of the stand-in: each channel's value rises by one a frame. */
    private fun assertSawtooth(channel: Int, modulus: Int) {
        // Assumes there are no gaps. The sequence is 4 bits, so 15 is followed by 0, and a 10-bit
        // channel goes 1023 then 0.
        for (i in 1 until frames.size) {
            assertEquals((frames[i - 1].sequence + 1) % 16, frames[i].sequence)
            assertEquals((frames[i - 1].analog[channel] + 1) % modulus, frames[i].analog[channel])
        }
    }

    @After
    fun tearDown() {
        communication?.finish()
        communication?.unregisterReceivers()
        standIn?.close()
    }

    @Test
    fun secondGenerationConnectsAcquiresAndSetsItsOutputs() {
        val bitalino = bitalino(true, "5.2")
        bitalino.connect(address)
        val properties = reply<DeviceProperties>()
        assertEquals(PluxDevicesPID.BITALINO2.getPID(), properties.productID)
        assertEquals(0x0502, properties.fwVersion)
        assertEquals("BITalino", properties.description)
        bitalino.getVersion()
        assertEquals(5.2f, reply<BITalinoDescription>().fwVersion)

        bitalino.start(100, intArrayOf(4, 0))
        await { frames.size >= 20 }
        bitalino.trigger(intArrayOf(1, 0))
        await { frames.last().digital[0] == 1 }
        bitalino.stop()
        Thread.sleep(200)
        val stoppedAt = frames.size
        assertEquals(0, lost)
        assertSawtooth(0, 1024)
        assertSawtooth(4, 1024)

        bitalino.pwm(200)
        bitalino.setBatteryThreshold(33)
        bitalino.getBITalinoState()
        val state = reply<BITalinoState>()
        assertEquals(200, state.analogOutput)
        assertEquals(33, state.batThreshold)
        assertEquals(812, state.battery)
        assertEquals(1, state.digital[0])
        assertEquals(0, state.digital[1])
        assertEquals(stoppedAt, frames.size)
    }

    @Test
    fun firstGenerationTriggersOnlyInAcquisitionAndHasNoPwm() {
        val bitalino = bitalino(false, "4.2")
        bitalino.connect(address)
        val properties = reply<DeviceProperties>()
        assertEquals(PluxDevicesPID.BITALINO1.getPID(), properties.productID)
        assertEquals(0x0402, properties.fwVersion)
        // The first generation refuses PWM, and it refuses trigger while it is not acquiring.
        assertRefused(GenericErrorTypes.ERROR_NOT_SUPPORTED) { bitalino.pwm(10) }
        assertRefused(GenericErrorTypes.ERROR_DEVICE_NOT_IN_ACQUISITION_MODE) { bitalino.trigger(intArrayOf(0, 1, 0, 0)) }

        bitalino.start(1000, intArrayOf(0, 1, 2, 3, 4, 5))
        bitalino.trigger(intArrayOf(0, 1, 0, 1))
        await { frames.size >= 200 && frames.last().digital[3] == 1 }
        bitalino.stop()
        // With all six channels started, channels 4 and 5 are 6-bit and wrap at 64.
        for (channel in 0..5) assertSawtooth(channel, if (channel < 4) 1024 else 64)
        assertEquals(listOf(0, 1, 0, 1), frames.last().digital.toList())
    }

    @Test
    fun firstGenerationReadsItsVersionWhateverItsName() {
        // A first-generation name that looks like a second-generation one must still give version
        // 0x0402.
        val bitalino = bitalino(false, "4.2", "BITalino-12-34")
        bitalino.connect(address)
        assertEquals(0x0402, reply<DeviceProperties>().fwVersion)
    }

    @Test
    fun lostFramesAreCounted() {
        val bitalino = bitalino(true, "5.2")
        bitalino.connect(address)
        reply<DeviceProperties>()
        bitalino.start(100, intArrayOf(0))
        await { frames.size >= 3 }
        standIn!!.framesToDrop = 3
        val dropAt = frames.size
        await { frames.size >= dropAt + 3 }
        bitalino.stop()
        assertEquals(3, lost)
    }

    @Test
    fun refusesWhatTheDeviceCannotDo() {
        val bitalino = bitalino(true, "5.2")
        assertRefused(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED) { bitalino.start(100, intArrayOf(0)) }
        assertRefused(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED) { bitalino.stop() }
        assertRefused(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED) { bitalino.trigger(intArrayOf(0, 0)) }
        bitalino.connect(address)
        reply<DeviceProperties>()
        // 256 is refused, while 200 was accepted in the first test.
        assertRefused(BITalinoErrorTypes.ERROR_INVALID_PARAMETER) { bitalino.pwm(256) }
        // The second generation has two outputs, so a four-value trigger is refused.
        assertRefused(BITalinoErrorTypes.ERROR_INVALID_PARAMETER) { bitalino.trigger(intArrayOf(1, 0, 1, 0)) }
        assertRefused(BITalinoErrorTypes.ERROR_INVALID_THRESHOLD) { bitalino.setBatteryThreshold(64) }
        assertRefused(BITalinoErrorTypes.ERROR_INVALID_ANALOG_CHANNELS) { bitalino.start(100, intArrayOf(1, 6)) }
        assertRefused(BITalinoErrorTypes.ERROR_UNDEFINED_SAMPLING_RATE_NOT) { bitalino.start(50, intArrayOf(1)) }
        assertRefused(GenericErrorTypes.ERROR_NOT_SUPPORTED) { bitalino.start(1000f, emptyList()) }
    }
}
