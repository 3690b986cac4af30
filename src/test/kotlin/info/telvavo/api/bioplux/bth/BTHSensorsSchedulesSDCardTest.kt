/*
 * Tests the plain BTHCommunication against BiopluxDeviceStandIn for sensor descriptions,
 * acquisition schedules, and the SD card's session list, replay and erase, plus DataSplitter on
 * one hand-built block. The link, the error list and the communication object are fields, so JUnit
 * builds fresh ones for each test, and the @After method closes them even when a test fails.
 * Errors from the OnBiopluxError callback are collected in errors, so a test can assert that none
 * were reported. Schedule and replay checks depend on state the same test wrote first: the clock,
 * the schedules and the recorded sessions.
 */
package info.telvavo.api.bioplux.bth

import info.telvavo.api.bioplux.DataSplitter
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.enums.CommandError
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.CommandReplyString
import info.telvavo.api.bioplux.objects.DeviceSensorsProperties
import info.telvavo.api.bioplux.objects.ReplaySessionEvent
import info.telvavo.api.bioplux.objects.Schedules
import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.bioplux.objects.sdCard.DeviceSDCardSize
import info.telvavo.api.bioplux.objects.sdCard.Sessions
import info.telvavo.api.bioplux.objects.sensors.AccSensor
import info.telvavo.api.bioplux.objects.sensors.EmgSensor
import info.telvavo.api.bioplux.objects.sensors.ForceSensor
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.interfaces.OnSDCardBlockDataParsed
import info.telvavo.stubs.BiopluxDeviceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BTHSensorsSchedulesSDCardTest {
    private val link = StandInLink(PluxDevicesPID.BIOSIGNALSPLUX8CH)
    private val errors = CopyOnWriteArrayList<CommandError?>()
    private val comm = BTHCommunication(link.context, link, object : OnBiopluxError {
        override fun onBiopluxError(error: CommandError?, comment: String?, bytes: String?) { errors.add(error) }
    })

    @After
    fun close() = link.close(comm)

    @Test
    fun sensorsDescribeWhatIsPlugged() {
        // Port 2, serial 0x123456 and the six uid bytes must come back unchanged on the single
        // EmgSensor.
        link.device.addSensor(2, 0x01, 0x123456, byteArrayOf(1, 2, 3, 4, 5, 6))
        // A force sensor whose value at zero is 0x0190, and an accelerometer of +16 to -16 (in tenths, low byte first).
        link.device.addSensor(3, 0x0E, 7, ByteArray(6), byteArrayOf(0x31, 1, 0, 0, 0x90.toByte(), 0x01, 0, 0))
        // The limits are 16-bit tenths, low byte first: 0x00A0 = 160 gives 16.0, and 0xFF60 read
        // as signed is -160, giving -16.0.
        link.device.addSensor(4, 0x07, 8, ByteArray(6), byteArrayOf(0x58, 3, 0, 0, 0xA0.toByte(), 0, 0x60, 0xFF.toByte()))
        // Sensors are added before connecting, so the device already reports them when the library
        // asks.
        link.connect(comm)
        val sensors = link.reply<DeviceSensorsProperties> { comm.getSensors() }.sensorProperties
        val sensor = sensors.filterIsInstance<EmgSensor>().single()
        assertEquals(2, sensor.port)
        assertEquals(0x123456, sensor.serialNumber)
        assertEquals(listOf<Byte>(1, 2, 3, 4, 5, 6), sensor.uid.toList())
        assertEquals(0x0190, sensors.filterIsInstance<ForceSensor>().single().valueAtZero)
        val accelerometer = sensors.filterIsInstance<AccSensor>().single()
        assertEquals(listOf(16.0, -16.0), listOf(accelerometer.maxAcceleration, accelerometer.minAcceleration))
    }

    @Test
    fun schedulesAreAddedListedDeletedStoppedAndRecorded() {
        link.connect(comm)
        val sources = listOf(Source(1, 16, 1, 1))
        // The clock starts at 0, so start times 1500 and 100_000 count from here; only the 1500
        // schedule can come due within await's 5 s.
        link.reply<CommandReplyString> { comm.setTime(0) }
        link.reply<CommandReplyString> { comm.addSchedule(100_000, 2500, 4, 900_000, 250f, listOf(Source(1, 16, 1, 1), Source(2, 16, 1, 1)), "later") }
        link.reply<CommandReplyString> { comm.addSchedule(1500, 60_000, 0, 0, 100f, sources, "soon") }
        // Every schedule is listed, each with its own fields.
        assertEquals(listOf(listOf(100_000L, 2500L, 4, 900_000L, 250f, listOf(1, 2)), listOf(1500L, 60_000L, 0, 0L, 100f, listOf(1))),
            link.reply<Schedules> { comm.getSchedules() }.acquisitionScheduledList!!
                .map { listOf(it.startTime, it.duration, it.nRepeats, it.repeatPeriod, it.baseFreq, it.sources!!.map { s -> s.port }) })
        // A schedule is identified by its start time, which also becomes the recorded session's
        // scheduleID (1500 below).
        link.reply<CommandReplyString> { comm.deleteSchedule(100_000) }
        // getSchedules is sent again on every poll until the device reports the remaining schedule
        // as running.
        link.until { link.reply<Schedules> { comm.getSchedules() }.runningSchedule == 1 }
        link.reply<CommandReplyString> { comm.stopRunningSchedule() }
        val session = link.reply<Sessions> { comm.getSessions() }.sessionList.single()
        assertEquals(1500L, session.sessionInfo!!.scheduleID)
        assertEquals("soon", session.sessionText)
        // A schedule with null text is accepted. After deleting all schedules, getSchedules
        // answers with a plain string instead of a Schedules object.
        link.reply<CommandReplyString> { comm.addSchedule(100_000, 1000, 0, 0, 100f, sources, null) }
        link.reply<CommandReplyString> { comm.deleteAllSchedules() }
        assertEquals("NO SCHEDULES", link.reply<CommandReplyString> { comm.getSchedules() }.commandReply)
    }

    @Test
    fun sdCardSessionIsListedReplayedAndErased() {
        // The memory size in connect's DeviceProperties must match what getSDCardSize answers
        // later.
        assertEquals(4096L, link.connect(comm).memorySize)
        comm.start(100, intArrayOf(1, 2))
        link.until { link.frames.size >= 20 }
        link.reply<CommandReplyString> { comm.stop() }
        // A later acquisition at divisor 2: the replay steps by the session's own divisor, with no loss reported.
        comm.start(200f, listOf(Source(1, 16, 0x81.toByte(), 2)))
        // The count includes the 20 earlier frames, so this waits for 5 frames of the second
        // recording.
        link.until { link.frames.size >= 25 }
        link.reply<CommandReplyString> { comm.stop() }
        link.frames.clear()
        val sessions = link.reply<Sessions> { comm.getSessions() }.sessionList
        // A one-byte channel mask reads as the byte's value.
        assertEquals(0x81, sessions[1].sensorsInfo!!.sensorsConfiguration!!.single().chMask)
        val session = sessions.first()

        // The session's last block fails its check once, and is read again.
        link.device.damagedBlock = session.firstBlockAddress + session.sessionInfo!!.nDataBlocks
        comm.replaySDCardSession(session)
        link.event(Event.SESSION_REPLAY_ENDED)
        // Besides the end event, a ReplaySessionEvent is broadcast during the replay.
        assert(link.event(Event.REPLAY_SESSION_EVENT) is ReplaySessionEvent)
        // Every frame arrives despite the re-read block, and frame i holds i on both ports, so no
        // frame is repeated or skipped.
        assertEquals(session.sessionInfo!!.nFrames, link.frames.size)
        link.frames.forEachIndexed { i, frame -> assertEquals(listOf(i, i), frame.analogData.toList()) }
        assertEquals(listOf<Int>(), link.lost)

        assertEquals(4096L, link.reply<DeviceSDCardSize> { comm.getSDCardSize() }.sdCardSize)
        link.reply<CommandReplyString> { comm.eraseSDCardSessions() }
        link.replies.clear()
        // After the erase, the session list comes back as the text "NO SESSIONS", which is awaited
        // by its content.
        comm.getSessions()
        link.until { link.replies.any { (it as? CommandReplyString)?.commandReply == "NO SESSIONS" } }
        // Nothing is reported of the failed check once the replay has ended (its watch would first look after 10 s).
        Thread.sleep(11_000)
        assertEquals(listOf<CommandError?>(), errors)
    }

    @Test
    fun messageEndingOnTheLastDataByteOfTheFinalBlockIsRead() {
        // 39 frames of 13 bytes fill the 507 data bytes of the one block asked for.
        val data = (0 until 39).map { byteArrayOf(0x80.toByte(), it.toByte(), 0x0A) + ByteArray(10) }.reduce(ByteArray::plus).copyOf(512)
        // The CRC-16 covers all 512 bytes, including the 5 zero bytes after the 507 frame bytes.
        val crc = BiopluxDeviceStandIn.crc16(data)
        val splitter = DataSplitter(object : OnSDCardBlockDataParsed {
            override fun onBlockRead() {}
            override fun onSDCardReadingProblem() {}
        })
        // The splitter is told the session has 39 frames and that one block was requested.
        splitter.setSDCardSessionInfo(39)
        splitter.setBlockRequest(1, false)
        // The message is laid out as the two-byte reply head with its own check, then the 512
        // block bytes, then the block's CRC-16 low byte first.
        val bytes = BiopluxDeviceStandIn.withCrc(byteArrayOf(0x00, 0x00)) + data + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        val messages = splitter.splitReceivedData(Bioplux.READ_BLOCKS, bytes, bytes.size)!!.filterNotNull()
        // Byte 1 of each frame is its index; the last frame, 38, ends on byte 507, the final data
        // byte.
        assertEquals((0 until 39).toList(), messages.map { it[1].toInt() })
    }
}
