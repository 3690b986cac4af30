package info.telvavo.api.bioplux.bth

import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.CommandReplyString
import info.telvavo.api.bioplux.objects.DeviceSensorsProperties
import info.telvavo.api.bioplux.objects.ReplaySessionEvent
import info.telvavo.api.bioplux.objects.Schedules
import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.bioplux.objects.sdCard.DeviceSDCardSize
import info.telvavo.api.bioplux.objects.sdCard.Sessions
import info.telvavo.api.bioplux.objects.sensors.EmgSensor
import info.telvavo.api.enums.PluxDevicesPID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BTHSensorsSchedulesSDCardTest {
    private val link = StandInLink(PluxDevicesPID.BIOSIGNALSPLUX8CH)
    private val comm = BTHCommunication(link.context, link, null)

    @After
    fun close() = link.close(comm)

    @Test
    fun sensorsDescribeWhatIsPlugged() {
        link.device.addSensor(2, 0x01, 0x123456, byteArrayOf(1, 2, 3, 4, 5, 6))
        link.connect(comm)
        val sensor = link.reply<DeviceSensorsProperties> { comm.getSensors() }.sensorProperties.single() as EmgSensor
        assertEquals(2, sensor.port)
        assertEquals(0x123456, sensor.serialNumber)
        assertEquals(listOf<Byte>(1, 2, 3, 4, 5, 6), sensor.uid.toList())
    }

    @Test
    fun schedulesAreAddedListedDeletedStoppedAndRecorded() {
        link.connect(comm)
        val sources = listOf(Source(1, 16, 1, 1))
        link.reply<CommandReplyString> { comm.setTime(0) }
        link.reply<CommandReplyString> { comm.addSchedule(100_000, 2500, 4, 900_000, 250f, listOf(Source(1, 16, 1, 1), Source(2, 16, 1, 1)), "later") }
        link.reply<CommandReplyString> { comm.addSchedule(1500, 60_000, 0, 0, 100f, sources, "soon") }
        // Every schedule is listed, each with its own fields.
        assertEquals(listOf(listOf(100_000L, 2500L, 4, 900_000L, 250f, listOf(1, 2)), listOf(1500L, 60_000L, 0, 0L, 100f, listOf(1))),
            link.reply<Schedules> { comm.getSchedules() }.acquisitionScheduledList!!
                .map { listOf(it.startTime, it.duration, it.nRepeats, it.repeatPeriod, it.baseFreq, it.sources!!.map { s -> s.port }) })
        link.reply<CommandReplyString> { comm.deleteSchedule(100_000) }
        link.until { link.reply<Schedules> { comm.getSchedules() }.runningSchedule == 1 }
        link.reply<CommandReplyString> { comm.stopRunningSchedule() }
        val session = link.reply<Sessions> { comm.getSessions() }.sessionList.single()
        assertEquals(1500L, session.sessionInfo!!.scheduleID)
        assertEquals("soon", session.sessionText)
        link.reply<CommandReplyString> { comm.addSchedule(100_000, 1000, 0, 0, 100f, sources, null) }
        link.reply<CommandReplyString> { comm.deleteAllSchedules() }
        assertEquals("NO SCHEDULES", link.reply<CommandReplyString> { comm.getSchedules() }.commandReply)
    }

    @Test
    fun sdCardSessionIsListedReplayedAndErased() {
        assertEquals(4096L, link.connect(comm).memorySize)
        comm.start(100, intArrayOf(1, 2))
        link.until { link.frames.size >= 20 }
        link.reply<CommandReplyString> { comm.stop() }
        // A later acquisition at divisor 2: the replay steps by the session's own divisor, with no loss reported.
        comm.start(200f, listOf(Source(1, 16, 1, 2)))
        link.until { link.frames.size >= 25 }
        link.reply<CommandReplyString> { comm.stop() }
        link.frames.clear()
        val session = link.reply<Sessions> { comm.getSessions() }.sessionList.first()

        comm.replaySDCardSession(session)
        link.event(Event.SESSION_REPLAY_ENDED)
        assert(link.event(Event.REPLAY_SESSION_EVENT) is ReplaySessionEvent)
        assertEquals(session.sessionInfo!!.nFrames, link.frames.size)
        link.frames.forEachIndexed { i, frame -> assertEquals(listOf(i, i), frame.analogData.toList()) }
        assertEquals(listOf<Int>(), link.lost)

        assertEquals(4096L, link.reply<DeviceSDCardSize> { comm.getSDCardSize() }.sdCardSize)
        link.reply<CommandReplyString> { comm.eraseSDCardSessions() }
        link.replies.clear()
        comm.getSessions()
        link.until { link.replies.any { (it as? CommandReplyString)?.commandReply == "NO SESSIONS" } }
    }
}
