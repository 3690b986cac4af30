/*
 * Turns a device's raw reply bytes into a parsed Parcelable, chosen by the command that was sent.
 * Framed replies go through the public decodeCommandReply, which checks the CRC with CRCUtils and
 * strips the header and the trailing byte. decodeCommandReplyBLE either delegates there or, for
 * MuscleBAN, only drops the first byte. Both paths end in the private overload, which maps the
 * command to its parser and treats an empty payload as an OK reply. decodeSessionHeader handles
 * SD-card header reads, whose second reply is a raw block ending in two CRC bytes.
 */
package info.telvavo.api.bioplux

import android.os.Parcelable

import info.telvavo.api.PLUXDevice
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.objects.BioBruxState
import info.telvavo.api.bioplux.objects.CommandReplyString
import info.telvavo.api.bioplux.objects.DeviceSensorsProperties
import info.telvavo.api.bioplux.objects.DeviceUniqueIdentifier
import info.telvavo.api.bioplux.objects.EventData
import info.telvavo.api.bioplux.objects.InternalTime
import info.telvavo.api.bioplux.objects.Schedules
import info.telvavo.api.bioplux.objects.parameters.ParamArray
import info.telvavo.api.bioplux.objects.sdCard.DeviceSDCardSize
import info.telvavo.api.bioplux.objects.sdCard.Session
import info.telvavo.api.utils.CRCUtils
import info.telvavo.api.utils.Logger

class CommandDecoder {

    /**
     * Expects at least two bytes, since byte 1 selects the header size: four header bytes when it
     * is 0xFF, otherwise two, with one byte after the payload in both cases. For example, a
     * 10-byte reply with byte 1 = 0x04 gives extraBytes 3, dataLength 7, and copies bytes 2..8.
     * Returns null when the CRC check fails.
     */
    @Throws(PLUXException::class)
    fun decodeCommandReply(mBluetoothDeviceAddress: String, command: Bioplux?, commandReply: ByteArray): Parcelable? {
        val extraBytes = if(commandReply[1].toInt() and 0xff == 0xff) EXTRA_BYTES_EXTENDED else EXTRA_BYTES_DEFAULT
        val dataLength = (commandReply.size-extraBytes).coerceAtLeast(0)
        if(!CRCUtils.testCommandReplyCRC(command, commandReply, extraBytes)) return null
        val sData = ByteArray(dataLength)
        val initialResponsePos = extraBytes - 1
        // Skip the header bytes and the last byte
        System.arraycopy(commandReply, initialResponsePos, sData, 0, dataLength)

        return decodeCommandReply(sData, mBluetoothDeviceAddress, command)
    }

    /**
     * MuscleBAN replies skip the CRC check and the header sizing; only their first byte is removed
     * before dispatch.
     */
    @Throws(PLUXException::class)
    fun decodeCommandReplyBLE(mBluetoothDeviceAddress: String, command: Bioplux?, commandReply: ByteArray, isMuscleBAN: Boolean): Parcelable? {
        when(isMuscleBAN) {
            true -> {
                val sData: ByteArray = ByteArray(commandReply.size -1)
                // Skip first byte for MuscleBAN
                System.arraycopy(commandReply, 1, sData, 0, commandReply.size-1)
                return decodeCommandReply(sData, mBluetoothDeviceAddress, command)
            }
            false -> return decodeCommandReply(mBluetoothDeviceAddress, command, commandReply)
        }
    }

    /**
     * A null command, or one without a case here, gets no parser: its reply is OK only when the
     * payload is empty, and otherwise it is logged and null is returned.
     */
    @Throws(PLUXException::class)
    private fun decodeCommandReply(sData: ByteArray, mBluetoothDeviceAddress: String, command: Bioplux?): Parcelable? {
        command?.let { command ->
            when (command) {
                Bioplux.BATTERY -> return EventData.parseBattery(mBluetoothDeviceAddress, sData)
                Bioplux.VERSION -> return PLUXDevice.parseVersion(sData)
                Bioplux.DESCRIPTION -> return CommandReplyString.parseDescription(sData)
                Bioplux.GET_TIME -> return InternalTime.parseInternalTime(sData)
                Bioplux.GET_UID -> return DeviceUniqueIdentifier.parseUID(sData)
                Bioplux.GET_SENSORS -> return DeviceSensorsProperties.parseSensorsFromCommandReply(sData)
                // A payload of zero or one byte is reported as having no schedules rather than
                // being parsed.
                Bioplux.GET_SCHEDULES -> return if(sData.size > 1) Schedules.parseSchedules(sData) else CommandReplyString("NO SCHEDULES")
                Bioplux.GET_SD_SIZE -> return DeviceSDCardSize.parseSDSize(sData)
                Bioplux.GET_BIOBRUX_STATE -> return BioBruxState.parseBioBruxStateFromCommandReply(sData)
                Bioplux.GET_PARAMETER -> return ParamArray(sData)
                else -> {}
            }
        }

        // An empty reply payload means the command was accepted
        return when(sData.size) {
            0 -> CommandReplyString("OK")
            else -> {
                Logger.e(TAG, "unknown command reply...")
                null
            }
        }
    }

    /**
     * Before the request reply arrives, the bytes are a framed command reply; READ_HEADER_BLOCK
     * has no parser case, so that path yields OK or null. Afterwards they are a raw block: a
     * 514-byte block is CRC-checked, trimmed to 512 bytes and parsed with currentBlockAddress. A
     * CRC failure returns a SOMETHING WENT WRONG string instead of null.
     */
    @Throws(PLUXException::class)
    fun decodeSessionHeader(mBluetoothDeviceAddress: String, commandReply: ByteArray, currentBlockAddress: Int, receivedRequestReply: Boolean): Parcelable? {
        when(receivedRequestReply) {
            false -> return decodeCommandReply(mBluetoothDeviceAddress, Bioplux.READ_HEADER_BLOCK, commandReply)
            true -> {
                val dataLength = (commandReply.size-SDCARD_CRC_BYTES).coerceAtLeast(0)
                if(!CRCUtils.testCommandReplyCRC(Bioplux.READ_HEADER_BLOCK, commandReply, SDCARD_CRC_BYTES)) return CommandReplyString("SOMETHING WENT WRONG")
                val sData = ByteArray(dataLength)
                // Skip last 2 bytes (CRC)
                System.arraycopy(commandReply, 0, sData, 0, dataLength)
                return Session.parseSessionInfo(sData, currentBlockAddress)
            }
        }
    }

    companion object {
        private const val TAG = "CommandDecoder"

        const val SDCARD_BLOCK_SIZE = 512
        const val SDCARD_BLE_BLOCK_SIZE = 512

        const val SDCARD_CRC_BYTES = 2

        /**
         * Header plus trailer size of a framed reply: two or four header bytes and one trailing
         * byte.
         */
        private const val EXTRA_BYTES_DEFAULT = 3
        private const val EXTRA_BYTES_EXTENDED = 5
    }

}
