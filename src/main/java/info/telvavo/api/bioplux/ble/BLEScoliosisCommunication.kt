/*
 * Adds pausing and resuming of data-frame events on the BLE transport, and decodes those frames.
 * Both commands check for a connection and for a pending reply, then write an empty argument set.
 * DATA_FRAMES events are decoded into DataFrameEvent objects and broadcast, and other events go to
 * the parent. checkReceivedData first splits each raw notification into frames, then hands each
 * one on for handling.
 */
package info.telvavo.api.bioplux.ble

import android.content.Context
import info.telvavo.api.CommandArguments
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.objects.DataFrameEvent
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.api.interfaces.ScoliosisCommands
import info.telvavo.api.utils.Logger

class BLEScoliosisCommunication(context: Context, onErrorCallback: OnBiopluxError?, callback: OnDataAvailable?) :
    BLECommunication(context, onErrorCallback, callback, false, false), ScoliosisCommands {
    @Throws(PLUXException::class)
    override fun pauseDataFrameEvents() {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        // A non-null command means an earlier request has not been answered, so this one is
        // refused.
        if (command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        // The command takes no parameters, so an empty argument set is passed instead of null.
        val commandArguments = CommandArguments()

        writeCommand(Bioplux.PAUSE_FRAME_EVENTS, commandArguments)
    }

    @Throws(PLUXException::class)
    override fun resumeDataFrameEvents() {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        val commandArguments = CommandArguments()

        writeCommand(Bioplux.RESUME_FRAME_EVENTS, commandArguments)
    }

    override fun checkEventData(event: Event?, byteArray: ByteArray) {
        if (event == Event.DATA_FRAMES) {
            // A decoding failure is only logged, so a malformed frame is dropped without stopping
            // later events.
            try {
                val frameEvent  = DataFrameEvent.CREATOR.decodeDataFrameEvent(bluetoothDeviceAddress, byteArray)
                sendEventBroadcast(event, frameEvent)
            } catch (e: PLUXException) {
                Logger.e(TAG, e.message)
            }
        } else {
            super.checkEventData(event, byteArray)
        }
    }

    override fun checkReceivedData(data: ByteArray) {
        // With no dataSplitter, frames is null and the notification is ignored; the splitter
        // receives the pending command and the notification's full length.
        val frames = dataSplitter?.splitReceivedData(command, data, data.size)

        if (frames != null) {
            for (frame in frames) {
                // Null entries from the splitter are skipped, and the remaining frames are handled
                // in the order returned.
                if (frame == null) {
                    continue
                }
                dealWithReceivedData(frame)
            }
        }
    }
}
