/*
 * Drives four product-specific communication classes against BiopluxDeviceStandIn through
 * StandInLink. Each test connects, sends commands and reads what comes back as replies, events or
 * frames. Every test follows the same order: build the link for a product, hand it to the
 * communication object, connect, act, then close, which finishes the communication and unregisters
 * the link's receiver. Device-side actions go through link.device, while library calls go through
 * the communication object and are awaited with reply, event or until. Replays read back what the
 * same test recorded, so the recording steps must come first.
 */
package info.telvavo.api.bioplux.bth

import info.telvavo.api.DeviceCommunicationFactory
import info.telvavo.api.bioplux.enums.ActegyCap
import info.telvavo.api.bioplux.enums.ActegyGain
import info.telvavo.api.bioplux.enums.ActegyRes
import info.telvavo.api.bioplux.enums.BioBruxStateEvent
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.BioBruxState
import info.telvavo.api.bioplux.objects.CommandReplyString
import info.telvavo.api.bioplux.objects.DataFrameEvent
import info.telvavo.api.bioplux.objects.parameters.SetParameter
import info.telvavo.api.bioplux.objects.sdCard.Sessions
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.interfaces.OnSDCardDataAvailable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BTHDeviceVariantsTest {

    /**
     * Checks three things: a BioBrux state byte becomes both an event and a readable state, a
     * calibration value arrives as an event, and a state change sent during recording appears on
     * replayed frames as a comment.
     */
    @Test
    fun bioBruxStateEventsCalibrationAndReplayComments() {
        val link = StandInLink(PluxDevicesPID.OPENBANPLUX2)
        val comm = BTHBioBruxCommunication(link.context, link, null)
        link.connect(comm)
        // The test expects state byte 0x02 to be read as a plugged sensor.
        link.device.changeBioBruxState(0x02)
        assertEquals(BioBruxStateEvent.SENSOR_PLUGGED, link.event(Event.BIOBRUX_STATE_CHANGED))
        assertTrue(link.reply<BioBruxState> { comm.getBioBruxState() }.isElectrodeConnected)
        link.device.sendBioBruxCalibration(1234)
        assertEquals(1234, link.event(Event.BIOBRUX_CALIBRATION))

        comm.start(100, intArrayOf(1))
        // The state change is sent only after five frames, so the earliest recorded frames come
        // before it.
        link.until { link.frames.size >= 5 }
        link.device.changeBioBruxState(0x04)
        link.until { link.frames.size >= 10 }
        link.reply<CommandReplyString> { comm.stop() }
        // Clearing here leaves only replayed frames in the list. The single() below also needs
        // exactly one session on the card.
        link.frames.clear()
        comm.replaySDCardSession(link.reply<Sessions> { comm.getSessions() }.sessionList.single())
        link.event(Event.SESSION_REPLAY_ENDED)
        // The first replayed frame was recorded before the change and carries no comment. The last
        // frame was recorded after it and carries "BIOCAL".
        assertNull(link.frames.first().comments)
        assertEquals("BIOCAL", link.frames.last().comments)
        link.close(comm)
    }

    @Test
    fun scoliosisDataFrameEventsPauseAndResume() {
        val link = StandInLink(PluxDevicesPID.SCOLIOSIS)
        val comm = BTHScoliosisCommunication(link.context, link, null)
        link.connect(comm)
        // -2 is sent for the Y axis, and the frame reports axes as unsigned 16-bit values, so it
        // reads 65536 - 2 = 65534 = 0xFFFE.
        link.device.sendDataFrameEvent(512, 1, -2, 3)
        val frame = link.event(Event.DATA_FRAMES) as DataFrameEvent
        assertEquals(listOf(512, 1, 0xFFFE, 3), listOf(frame.analog, frame.accX, frame.accY, frame.accZ))
        // Pause and resume are checked through the device's own flag, not through the frames.
        link.reply<CommandReplyString> { comm.pauseDataFrameEvents() }
        assertTrue(link.device.framesPaused)
        link.reply<CommandReplyString> { comm.resumeDataFrameEvents() }
        assertFalse(link.device.framesPaused)
        link.close(comm)
    }

    @Test
    fun actegySetsCurrentFilterAndGainAndAcquiresItsExtraSource() {
        val link = StandInLink(PluxDevicesPID.ACT, "Actegy-5E:21")
        // The factory picks the class from the Bluetooth device that the RFCOMM object exposes;
        // the cast throws unless it picks the Actegy class.
        val comm = DeviceCommunicationFactory.getDeviceCommunication(link.rfcomm.bluetoothDevice, link.context, link) as BTHActegyCommunication
        link.connect(comm)
        assertTrue(link.reply<SetParameter> { comm.changeCurrent(true, 0x0123, 0x0456) }.isSuccessfullySet)
        // Both 16-bit values are stored low byte first, so 0x0123 becomes 0x23, 0x01. Across these
        // three checks, true leads to a first index of 1 and false to 2.
        assertEquals(listOf<Byte>(0x23, 0x01, 0x56, 0x04), link.device.parameter(1, 3)!!.toList())
        link.reply<SetParameter> { comm.changeFilter(false, ActegyRes.K10, ActegyCap.pF20) }
        // Each enum is written as one byte, resistor first.
        assertEquals(listOf<Byte>(5, 2), link.device.parameter(2, 4)!!.toList())
        link.reply<SetParameter> { comm.changeGain(true, ActegyGain.G3) }
        assertEquals(listOf<Byte>(3), link.device.parameter(1, 5)!!.toList())

        // Only port 1 is asked for, yet each frame holds two analog values, one of them from the
        // extra source; in frame 2 both read 2.
        comm.start(100, intArrayOf(1))
        link.until { link.frames.size >= 3 }
        assertEquals(listOf(2, 2), link.frames[2].analogData.toList())
        link.close(comm)
    }

    @Test
    fun netsensingReplayDeliversRawBlocks() {
        val blocks = CopyOnWriteArrayList<ByteArray>()
        val link = StandInLink(PluxDevicesPID.BIOSIGNALSPLUX8CH)
        // No OnDataAvailable is passed here, so link.frames stays empty and replayed data reach
        // only this callback, as raw blocks.
        val comm = BTHNetsensingCommunication(link.context, null, object : OnSDCardDataAvailable {
            override fun onSDCardBytesReceived(identifier: String?, sdCardData: ByteArray?) { blocks.add(sdCardData) }
        })
        link.connect(comm)
        comm.start(1000, intArrayOf(1, 2, 3, 4, 5, 6, 7))
        // Recording runs for a fixed wall-clock time rather than until a frame count, since no
        // frames are collected.
        Thread.sleep(500)
        link.reply<CommandReplyString> { comm.stop() }
        val session = link.reply<Sessions> { comm.getSessions() }.sessionList.single()
        comm.replaySDCardSession(session)
        link.event(Event.SESSION_REPLAY_ENDED)
        // There is one callback per data block of the session, each 512 bytes long. The first
        // bytes of block 0 are compared exactly as they come from the card.
        assertEquals(session.sessionInfo!!.nDataBlocks, blocks.size)
        assertTrue(blocks.all { it.size == 512 })
        assertEquals(listOf(0x80.toByte(), 0, 14), blocks[0].take(3))
        link.close(comm)
    }
}
