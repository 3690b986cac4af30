/*
 * Tests BTHCommunication over Bluetooth classic, built by BiopluxCommunicationFactory for a
 * biosignalsplux, against a simulated RFCOMM device held by StandInLink. The communication is made
 * once per test instance. Its callbacks record raw frames, lost counts, errors and event bytes,
 * while parsed frames and command replies reach the link's own lists through delegation. State
 * broadcasts are caught by the receiver registered in init. Each test first goes through
 * connect(), then checks properties, acquisition and decoding, queries, parameters, events and
 * errors, reconnects, or which commands are refused in which state.
 */
package info.telvavo.api.bioplux.bth

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import info.telvavo.api.DeviceProperties
import info.telvavo.api.PLUXDevice
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.BiopluxCommunicationFactory
import info.telvavo.api.bioplux.BiopluxFrameDecoder
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.BiopluxErrorTypes
import info.telvavo.api.bioplux.enums.CommandError
import info.telvavo.api.bioplux.enums.DisconnectEventType
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.CommandReplyString
import info.telvavo.api.bioplux.objects.DigitalInputChange
import info.telvavo.api.bioplux.objects.EventData
import info.telvavo.api.bioplux.objects.InternalTime
import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.bioplux.objects.parameters.Parameter
import info.telvavo.api.bioplux.objects.parameters.SetParameter
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PLUXDevices
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.enums.States
import info.telvavo.api.enums.TypeOfCommunication
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.ErrorType
import info.telvavo.api.interfaces.OnBytesReceived
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.stubs.BiopluxDeviceStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import info.telvavo.api.bioplux.bth.StandInLink.Companion.ADDRESS
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** A bioplux device over Bluetooth classic, through BTHCommunication, as the factory builds it, and the bioplux RFCOMM stand-in. */
@RunWith(RobolectricTestRunner::class)
class BTHCommunicationTest {
    /**
     * The product given here is the one the properties and version replies are expected to report
     * as 0x0202.
     */
    private val link = StandInLink(PluxDevicesPID.BIOSIGNALSPLUX4CH)
    private val context = link.context
    private val device = link.device
    private val replies = link.replies
    private val frames = link.frames
    private val states = ArrayList<Any?>()
    private val rawFrames = CopyOnWriteArrayList<List<Int>>()
    private val lost = CopyOnWriteArrayList<Int>()
    private val errors = CopyOnWriteArrayList<CommandError?>()
    private val eventBytes = CopyOnWriteArrayList<ByteArray?>()
    /**
     * The cast holds only if the factory returns BTHCommunication for BTH transport; otherwise
     * construction fails before any test runs.
     */
    private val communication = BiopluxCommunicationFactory().getCommunication(
        TypeOfCommunication.BTH, PLUXDevices.BIOSIGNALSPLUX, context,
        object : OnDataAvailable by link {
            override fun onDataAvailable(identifier: String?, sequence: Int, data: IntArray?, digitalInput: Int) {
                rawFrames.add(listOf(sequence) + data!!.toList())
            }
            override fun onDataLost(identifier: String?, count: Int) { lost.add(count) }
        },
        object : OnBiopluxError {
            override fun onBiopluxError(error: CommandError?, comment: String?, bytes: String?) { errors.add(error) }
        },
        object : OnBytesReceived {
            override fun onEventReceived(event: ByteArray?) { eventBytes.add(event) }
            override fun onCommandReplyReceived(reply: ByteArray?) {}
        }) as BTHCommunication

    /**
     * Registered when the test instance is built, before any connect, so the first LISTEN state is
     * caught.
     */
    init {
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                states.add(intent.getSerializableExtra(Constants.EXTRA_STATE_CHANGED))
            }
        }, IntentFilter(Constants.ACTION_STATE_CHANGED), Context.RECEIVER_EXPORTED)
    }

    @After
    fun tearDown() {
        communication.unregisterReceivers()
        link.close(communication)
    }

    @Test
    fun connectsReadsPropertiesAndDisconnects() {
        // Four octets are refused before any state change, so states below starts with LISTEN.
        refused(GenericErrorTypes.ERROR_INVALID_MAC_ADDRESS) { communication.connect("00:07:80:0F") }
        val properties = connect()
        assertEquals(listOf(States.LISTEN, States.CONNECTING, States.CONNECTED), states)
        assertEquals(0x0202, properties.productID)
        assertEquals(0x0307, properties.fwVersion)
        assertEquals("bioplux stand-in", properties.description)
        assertEquals(ADDRESS, properties.uid)
        assertEquals(4096, properties.memorySize)
        // A second connect on a live link is refused.
        refused(GenericErrorTypes.ERROR_DEVICE_ALREADY_CONNECTED) { communication.connect(ADDRESS) }

        // The pairing request of this device is answered with the PIN, by the receiver init() registered.
        val remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
        // Sent after connect, while the communication's pairing receiver is still registered.
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, remote))
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals("1234".toByteArray(), shadowOf(remote).pin)

        communication.disconnect()
        // After a requested disconnect, the state waited for is NO_CONNECTION.
        link.until { states.last() == States.NO_CONNECTION }
        refused(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED) { communication.disconnect() }
        communication.unregisterReceivers()
        // After unregisterReceivers, no registered receiver may still listen for pairing requests.
        assertTrue(shadowOf(context as Application).registeredReceivers
            .none { it.intentFilter.hasAction(BluetoothDevice.ACTION_PAIRING_REQUEST) })
    }

    @Test
    fun deviceWithoutUidGivesItsPropertiesWithTheAddress() {
        device.uid = null
        val properties = connect()
        assertEquals(ADDRESS, properties.uid)
        assertEquals(4096, properties.memorySize)
    }

    @Test
    fun acquiresFramesAndStops() {
        connect()
        communication.start(100, intArrayOf(1, 2))
        link.until { frames.size >= 20 }
        assertEquals(States.ACQUISITION_OK, states.last())
        // While acquiring, both a query and a second start are refused as not idle.
        refused(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE) { communication.getVersion() }
        refused(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE) { communication.start(100, intArrayOf(1)) }
        communication.stop()
        link.until { states.last() == States.CONNECTED }
        val received = frames.size
        // A 100 ms wait after stop must bring no further frame.
        Thread.sleep(100)
        assertEquals(received, frames.size)
        frames.forEachIndexed { i, frame ->
            assertEquals(i, frame.sequence)
            assertArrayEquals(intArrayOf(i, i), frame.analogData)
        }
        assertTrue(lost.isEmpty())
        // A second acquisition starts its sequence again.
        frames.clear()
        // Sequence numbers restart at 0 on a new start, as frames[0] shows.
        communication.start(100, intArrayOf(1, 2))
        link.until { frames.size >= 5 }
        assertEquals(0, frames[0].sequence)
    }

    @Test
    fun sourcesAreDecodedAtTheirResolutionsAndDivisor() {
        connect()
        // The refusals in commandsAreRefusedOutOfState show the second Source argument is the
        // resolution, the third the channel mask and the fourth the divisor.
        communication.start(200f, listOf(Source(1, 16, 0x03, 2), Source(2, 8, 0x01, 2)))
        link.until { frames.size >= 10 }
        communication.stop()
        frames.take(10).forEachIndexed { i, frame ->
            assertEquals(2 * i, frame.sequence)
            assertArrayEquals(intArrayOf(i, i + 100, i), frame.analogData)
        }
        assertTrue(lost.isEmpty())
    }

    @Test
    fun rawFramesAndLostFrames() {
        connect()
        // Frames then arrive only through the raw per-sample callback, so the parsed frames list
        // stays empty.
        communication.setBiopluxFrameEnabled(false)
        val sink = device.sink
        // The link loses the frames of sequence 5 to 7.
        device.sink = { if (it[0] >= 0 || it[1] !in 5..7) sink(it) }
        communication.start(100, intArrayOf(1))
        link.until { rawFrames.size >= 8 }
        communication.stop()
        // Each raw entry is the sequence followed by the sample. Entry 5 already holds sequence 8,
        // and onDataLost is called once, with the count 4.
        assertEquals(listOf(listOf(0, 0), listOf(4, 4), listOf(8, 8)), listOf(rawFrames[0], rawFrames[4], rawFrames[5]))
        assertEquals(listOf(4), lost)
        assertTrue(frames.isEmpty())
    }

    @Test
    fun repeatedFrameKeepsTheWrappedSequence() {
        // Past 32767 the sequence counter carries the wraps of the 15-bit field; a frame that repeats the last one keeps them.
        val frame = BiopluxDeviceStandIn.withCrc(byteArrayOf(0x80.toByte(), 0x05, 0x02, 0x07, 0x00))
        // 32773 is 32768 + 5, one wrap past the 15-bit range; decoding the repeated frame against
        // it must return that same value.
        assertEquals(32773, BiopluxFrameDecoder.decode(1, frame, 32773)[0][0])
    }

    @Test
    fun queriesAndSetsTheDevice() {
        connect()
        assertEquals(0x0202, link.reply<PLUXDevice> { communication.getVersion() }.productIdentifier)
        assertEquals("bioplux stand-in", link.reply<CommandReplyString> { communication.getDescription() }.commandReply)
        assertEquals(87, link.reply<EventData> { communication.getBattery() }.batteryLevel)
        assertEquals("OK", link.reply<CommandReplyString> { communication.setTime(5_000_000) }.commandReply)
        // The time read back may be up to 10 000 above the value set, leaving room for the clock
        // to run between the two commands.
        assertTrue(link.reply<InternalTime> { communication.getTime() }.internalTime in 5_000_000..5_010_000)
        assertEquals("OK", link.reply<CommandReplyString> { communication.reset() }.commandReply)
        assertEquals(0x0202, link.reply<DeviceProperties> { communication.getProperties() }.productID)
    }

    @Test
    fun setsAndGetsParameters() {
        device.defineParameter(1, 0x10, byteArrayOf(1, 2))
        connect()
        assertTrue(link.reply<SetParameter> { communication.setParameter(1, 0x10, byteArrayOf(3, 4)) }.isSuccessfullySet)
        // The new value is checked on the device side as well as through getParameter.
        assertArrayEquals(byteArrayOf(3, 4), device.parameter(1, 0x10))
        assertArrayEquals(byteArrayOf(3, 4), link.reply<Parameter> { communication.getParameter(1, 0x10) }.paramArray)
        // A value the device refuses is reported as not set.
        assertFalse(link.reply<SetParameter> { communication.setParameter(1, 0x10, byteArrayOf(5)) }.isSuccessfullySet)
    }

    @Test
    fun eventsRawBytesAndErrorsReachTheApp() {
        connect()
        // Three events go out back to back: a digital input change, a battery event and a
        // disconnect.
        device.sendDigitalInputChange(1, 1)
        device.sendBatteryEvent()
        device.sendDisconnect(0x02)
        assertEquals(1, (link.event(Event.DIGITAL_INPUT_CHANGE) as DigitalInputChange).state)
        // The battery event is expected to carry no data.
        assertEquals(null, link.event(Event.BATTERY_LEVEL_EVENT))
        assertEquals(DisconnectEventType.DISCONNECT_BUTTON, link.event(Event.DISCONNECT))
        // The raw bytes reach their callback after the event's broadcast.
        link.until { eventBytes.size == 3 }
        // The raw event bytes keep the order the events were sent in, as their first bytes show.
        assertEquals(listOf(0x03, 0x0A, 0x08), eventBytes.map { it!![0].toInt() })

        // A command the device refuses, then a reply that arrives corrupted.
        communication.getParameter(1, 0x33)
        link.until { errors.size == 1 }
        // The link still answers after that error.
        assertEquals(87, link.reply<EventData> { communication.getBattery() }.batteryLevel)
        val sink = device.sink
        device.sink = { sink(it.copyOf().also { bytes -> bytes[bytes.size - 1]++ }) }
        communication.getBattery()
        link.until { errors.size == 2 }
        assertEquals(listOf(CommandError.EBAD_PARAMINDEX, CommandError.CRC_INVALID), errors)
    }

    @Test
    fun reconnectsAfterTheLinkDrops() {
        connect()
        states.clear()
        replies.clear()
        link.rfcomm.dropLink()
        link.until { States.DISCONNECTED in states }
        assertReconnects()
    }

    @Test
    fun silentAcquisitionIsReportedLostAndReconnects() {
        connect()
        communication.start(100, intArrayOf(1))
        link.until { frames.size >= 5 }
        states.clear()
        replies.clear()
        val sink = device.sink
        device.sink = {}
        // The data-stream check first runs 10 s after start.
        Thread.sleep(10_000)
        link.until { States.DISCONNECTED in states }
        // Restored before the reconnect so the new properties chain can be answered.
        device.sink = sink
        assertReconnects()
    }

    @Test
    fun commandsAreRefusedOutOfState() {
        // Before connect, both a query and start are refused as not connected.
        refused(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED) { communication.getBattery() }
        refused(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED) { communication.start(100, intArrayOf(1)) }
        connect()
        // Connected but not acquiring, so stop is refused.
        refused(GenericErrorTypes.ERROR_DEVICE_NOT_IN_ACQUISITION_MODE) { communication.stop() }
        // Port 0 is refused.
        refused(BiopluxErrorTypes.ERROR_INVALID_PORT) { communication.start(100, intArrayOf(0)) }
        // Each pair holds a base rate and one Source that is wrong in a single way: rate 0,
        // divisor 101, an empty mask or a 12-bit resolution.
        listOf(
            BiopluxErrorTypes.ERROR_INVALID_BASE_RATE to Pair(0f, Source(1, 16, 1, 1)),
            BiopluxErrorTypes.ERROR_INVALID_FREQUENCY_DIVISOR to Pair(100f, Source(1, 16, 1, 101)),
            BiopluxErrorTypes.ERROR_INVALID_CHANNEL_MASK to Pair(100f, Source(1, 16, 0, 1)),
            BiopluxErrorTypes.ERROR_INVALID_RESOLUTION to Pair(100f, Source(1, 12, 1, 1))
        ).forEach { (error, start) -> refused(error) { communication.start(start.first, listOf(start.second)) } }
        // The device answers nothing, so the battery request stays pending.
        device.sink = {}
        // While that reply never comes, any further command, start included, is refused as a
        // pending reply.
        communication.getBattery()
        refused(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING) { communication.getVersion() }
        refused(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING) { communication.start(100, intArrayOf(1)) }
    }

    /** The reconnect is posted 2 s ahead, maybe only after DISCONNECTED was seen, so the wait moves the clock on. */
    private fun assertReconnects() {
        // Each poll moves the main looper clock 100 ms ahead, so the reconnect delayed by 2 s runs
        // within about 20 polls.
        link.until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); replies.any { it is DeviceProperties } && States.CONNECTED in states }
        assertEquals(listOf(States.DISCONNECTED, States.CONNECTING, States.CONNECTED), states)
    }

    /** Connects, and waits for the properties and the CONNECTED state to reach the app. */
    private fun connect(): DeviceProperties =
        link.connect(communication).also { link.until { States.CONNECTED in states } }

    /**
     * assertThrows returns the exception, whose message must equal the error's description.
     * BiopluxErrorTypes and GenericErrorTypes both pass here as ErrorType.
     */
    private fun refused(error: ErrorType, call: () -> Unit) =
        assertEquals(error.description, assertThrows(PLUXException::class.java) { call() }.message)
}
