/*
 * Checks the bioplux command layer without any device: the CRC-8 and SD card CRC-16 routines, the
 * framing that CommandProperties wraps around a payload, the byte layout each Bioplux command
 * builder writes from a shared CommandArguments, and the code-to-enum lookups with their
 * fallbacks. Most checks strip the frame with payload and compare raw bytes, so multi-byte fields
 * show their byte order directly, mostly low byte first. The lookups also cover each enum's
 * unknown-code case, which gives either a fallback member or null depending on the enum.
 */
package info.telvavo.api.bioplux.enums

import info.telvavo.api.CommandArguments
import info.telvavo.api.CommandProperties
import info.telvavo.api.bioplux.BiopluxCRC
import info.telvavo.api.bioplux.objects.Source
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.enums.TypeOfCommunication
import info.telvavo.api.utils.CRCUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The command builders and lookups of both parts' enums, and the command framing. */
class EnumsTest {

    /**
     * Each Int is truncated to a byte, so 0xFF becomes -1.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** The frame around a payload: 0xAA, length, payload, CRC-8 of the payload. */
    private fun payload(properties: CommandProperties) = properties.command.copyOfRange(2, properties.command.size - 1)

    @Test
    fun framedCommandCarriesHeaderLengthPayloadAndCrc8() {
        // Both CRCs are checked against fixed results for the ASCII digits 1 to 9.
        val check = "123456789".toByteArray()
        assertEquals(0xF4.toByte(), BiopluxCRC.getCrc8(check))
        assertEquals(0x29B1.toShort(), BiopluxCRC.getCRC16SDCard(check))

        // A 9-byte payload gives a 12-byte frame: header at 0, length 9 at 1, payload at 2 to 10,
        // CRC-8 at 11.
        val frame = CommandProperties(check).command
        assertEquals(0xAA.toByte(), frame[0])
        assertEquals(9.toByte(), frame[1])
        assertArrayEquals(check, frame.copyOfRange(2, 11))
        assertEquals(0xF4.toByte(), frame[11])

        // testCRC8 accepts bytes whose last byte is the CRC-8 of the bytes before it; a wrong last
        // byte fails.
        assertTrue(CRCUtils.testCRC8(bytes(0x00, 0x00, BiopluxCRC.getCrc8(bytes(0x00, 0x00)).toInt())))
        assertFalse(CRCUtils.testCRC8(bytes(0x00, 0x00, 0x01)))
        // An SD card block is 512 data bytes followed by their CRC-16, high byte first, at 512 and
        // 513; changing one data byte makes the check fail.
        val block = ByteArray(514)
        val crc = BiopluxCRC.getCRC16SDCard(ByteArray(512)).toInt()
        block[512] = (crc shr 8).toByte(); block[513] = crc.toByte()
        assertTrue(CRCUtils.testSDCardBlockCRC(block))
        block[0] = 1
        assertFalse(CRCUtils.testSDCardBlockCRC(block))
    }

    @Test
    fun commandBuildersWriteTheirArguments() {
        // One argument set feeds every builder, and each builder reads only the fields its command
        // needs.
        val arguments = CommandArguments().apply {
            baseFreq = 1000f
            sources = listOf(Source(1, 16, 0x03.toByte(), 1), Source(2, 24, 0x01.toByte(), 2))
            time = 0x0102030405L
            port = 3
            paramAdd = 0x0107
            paramArray = bytes(9, 8)
            startBlockAddress = 0x01020304
            endBlockAddress = -1
            setnBlocksToRead(0x10050)
            nRepeats = 0x0A0B
            startTime = 0x11223344
            duration = 60000
            repeatPeriod = 0
            sessionText = "ab"
        }
        val start = payload(Bioplux.START.getCommand(arguments))
        assertEquals(38, start.size)
        assertArrayEquals(bytes(0x07, 0x01), start.copyOfRange(0, 2))
        // 1000f is the float 0x447A0000, written low byte first as 00 00 7A 44, followed by the
        // source count 2.
        assertArrayEquals(bytes(0x00, 0x00, 0x7A, 0x44, 2), start.copyOfRange(16, 21))
        // Each source takes 8 bytes, the first starting at 21 and the second at 29; only the first
        // 4 bytes of each are compared.
        assertArrayEquals(bytes(0x81, 1, 0, 0x03), start.copyOfRange(21, 25))
        assertArrayEquals(bytes(0x42, 2, 0, 0x01), start.copyOfRange(29, 33))

        val schedule = payload(Bioplux.ADD_SCHEDULE.getCommand(arguments))
        // startTime 0x11223344 and duration 60000 (0xEA60) go in as 4 bytes each, low byte first,
        // then nRepeats 0x0A0B as 0B 0A. The text ends the payload as its length followed by its
        // characters.
        assertArrayEquals(bytes(0x44, 0x33, 0x22, 0x11, 0x60, 0xEA, 0, 0, 0x0B, 0x0A), schedule.copyOfRange(2, 12))
        assertArrayEquals(bytes(2, 'a'.code, 'b'.code), schedule.copyOfRange(schedule.size - 3, schedule.size))

        // END's second byte is isStreamingStop: 0 by default, 1 once set.
        assertArrayEquals(bytes(0x09, 0x00), payload(Bioplux.END.getCommand(arguments)))
        arguments.isStreamingStop = true
        assertArrayEquals(bytes(0x09, 0x01), payload(Bioplux.END.getCommand(arguments)))
        // The time 0x0102030405 is written as its low four bytes, 05 04 03 02, and the 01 is not
        // sent.
        assertArrayEquals(bytes(0x02, 0x04, 0x05, 0x04, 0x03, 0x02), payload(Bioplux.SET_TIME.getCommand(arguments)))
        // Port 3 comes first, then only the low byte 07 of paramAdd 0x0107, then the value bytes.
        assertArrayEquals(bytes(0x01, 0x05, 3, 7, 9, 8), payload(Bioplux.SET_PARAMETER.getCommand(arguments)))
        assertArrayEquals(bytes(0x01, 0x06, 3, 7), payload(Bioplux.GET_PARAMETER.getCommand(arguments)))
        // The start address 0x01020304 goes in low byte first, and the block count 0x10050 is cut
        // to its low 16 bits, 50 00. The header read writes a count of 1 instead, and erase writes
        // the end address -1 as four 0xFF bytes.
        assertArrayEquals(bytes(0x0D, 0x01, 4, 3, 2, 1, 0x50, 0x00), payload(Bioplux.READ_BLOCKS.getCommand(arguments)))
        assertArrayEquals(bytes(0x0D, 0x01, 4, 3, 2, 1, 1, 0), payload(Bioplux.READ_HEADER_BLOCK.getCommand(arguments)))
        assertArrayEquals(bytes(0x0D, 0x02, 4, 3, 2, 1, 0xFF, 0xFF, 0xFF, 0xFF), payload(Bioplux.ERASE_BLOCKS.getCommand(arguments)))
        assertArrayEquals(bytes(0x07, 0x04, 0x44, 0x33, 0x22, 0x11), payload(Bioplux.DEL_SCHEDULE.getCommand(arguments)))
        assertArrayEquals(bytes(0x0A), payload(Bioplux.RESET.getCommand(null)))
        // With null arguments, PROPERTIES is framed in 3 bytes in all.
        assertEquals(3, Bioplux.PROPERTIES.getCommand(null).command.size)

        // What the Java Bioplux added.
        val memory = bytes(0x0A, 0x0E, 5, 4, 3, 2, 5, 4, 3, 2, 5, 4, 3, 2, 0x0B, 0x0A)
        // READ_MEMORY and READ_SD_CARD build the same payload from the same arguments.
        assertArrayEquals(memory, payload(Bioplux.READ_MEMORY.getCommand(arguments)))
        assertArrayEquals(memory, payload(Bioplux.READ_SD_CARD.getCommand(arguments)))
        assertArrayEquals(bytes(0x0D, 0x00), payload(Bioplux.GET_SD_CARD_SESSIONS.getCommand(null)))
        assertArrayEquals(bytes(0x0D, 0x04, 5, 4, 3, 2), payload(Bioplux.DEL_SD_CARD_SESSION.getCommand(arguments)))
        assertArrayEquals(bytes(0x05, 0x00), payload(Bioplux.UPDATE.getCommand(null)))
    }

    @Test
    fun lookupsMapCodesAndFallBack() {
        // 0x80 is -128 as a signed byte and still maps; the unknown 0x50 falls back to
        // OTHER_ERROR.
        assertEquals(CommandError.EBAD_PORT, CommandError.getByCommandAnswer(0x0F))
        assertEquals(CommandError.EINT_MEMORY, CommandError.getByCommandAnswer(0x80.toByte()))
        assertEquals(CommandError.OTHER_ERROR, CommandError.getByCommandAnswer(0x50))
        assertEquals(Event.DIGITAL_INPUT_CHANGE, Event.fromFirstByte(0x03))
        assertEquals(Event.SESSION_REPLAY_ENDED, Event.fromFirstByte(0x80.toByte()))
        // An unknown first byte gives Event.UNKNOWN rather than null.
        assertEquals(Event.UNKNOWN, Event.fromFirstByte(0x60))
        // The first byte picks the type: 0x00 reply, 0x01 error, 0x7F events, 0x80 data frames.
        assertEquals(CommandType.COMMAND_REPLY, CommandType.getTypeOfCommand(0x00))
        assertEquals(CommandType.COMMAND_ERROR, CommandType.getTypeOfCommand(0x01))
        assertEquals(CommandType.EVENTS, CommandType.getTypeOfCommand(0x7F))
        assertEquals(CommandType.DATA_FRAMES, CommandType.getTypeOfCommand(0x80.toByte()))
        assertEquals(DisconnectEventType.DISCONNECT_USB, DisconnectEventType.fromFirstByte(0x05))
        // Unknown codes give null for these lookups, unlike CommandError and Event.
        assertNull(DisconnectEventType.fromFirstByte(0x07))
        assertEquals(BiopluxErrorTypes.ERROR_INVALID_RESOLUTION, BiopluxErrorTypes.fromValue(1004))
        assertNull(BiopluxErrorTypes.fromValue(999))
        assertEquals(GenericErrorTypes.ERROR_NOT_SUPPORTED, GenericErrorTypes.fromValue(13))
        // The code string " 3" with a leading space still maps, and the unknown "9" falls back to
        // DISCONNECT_UNKNOWN_CAUSE.
        assertEquals(BiopluxDisconnectEvents.DISCONNECT_CMD, BiopluxDisconnectEvents.fromValue(" 3"))
        assertEquals(BiopluxDisconnectEvents.DISCONNECT_UNKNOWN_CAUSE, BiopluxDisconnectEvents.fromValue("9"))
        assertEquals(PluxDevicesPID.OPENBANPLUX2, PluxDevicesPID.getByProductID(0x0215))
        assertEquals(PluxDevicesPID.BIOSIGNALSPLUX8CH, PluxDevicesPID.getByProductID(0x0999))
        assertEquals(TypeOfCommunication.DUAL, TypeOfCommunication.getById(3))
        // Id 0 matches no type and gives null.
        assertNull(TypeOfCommunication.getById(0))
    }
}
