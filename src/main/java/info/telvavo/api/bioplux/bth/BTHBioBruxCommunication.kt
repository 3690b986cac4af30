/*
 * Adds the BioBrux state query and the decoding of BioBrux events on the classic Bluetooth
 * transport. getBioBruxState refuses to write when disconnected, when another command awaits its
 * reply, or when CommandUtils reports the command unsupported for this device. checkEventData
 * broadcasts state and calibration events and labels replayed session frames with certain state
 * names. It passes every other event to the parent.
 */
package info.telvavo.api.bioplux.bth

import android.content.Context
import android.content.Intent
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.BioBruxStateEvent
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.bioplux.utils.CommandUtils
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.interfaces.BioBruxCommands
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.api.utils.BitwiseOperations

class BTHBioBruxCommunication(
    activityContext: Context, callBack: OnDataAvailable?,
    onErrorCallback: OnBiopluxError?
) :
    BTHCommunication(activityContext, callBack, onErrorCallback), BioBruxCommands {

    @Throws(PLUXException::class)
    override fun getBioBruxState() {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        // Only one command may await a reply at a time, so a pending command blocks this one.
        if (command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        // Support is decided from deviceProperties through CommandUtils, not by a fixed product
        // check.
        if (!CommandUtils.isCommandSupported(Bioplux.GET_BIOBRUX_STATE, deviceProperties))
            throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)

        writeCommand(Bioplux.GET_BIOBRUX_STATE, null)
    }


    override fun checkEventData(event: Event?, byteArray: ByteArray) {
        when (event) {
            Event.BIOBRUX_STATE_CHANGED -> {
                // On this transport the state code is at byte 2 of the payload.
                val state: BioBruxStateEvent = BioBruxStateEvent.CREATOR.getState(byteArray[2])
                // While a stored session is replayed, entering ACQUIRING or BIOCAL sets
                // frameComments to the enum name, e.g. "BIOCAL". Other states leave the previous
                // comment in place.
                if (replayingSession && (state === BioBruxStateEvent.ACQUIRING || state === BioBruxStateEvent.BIOCAL)) {
                    frameComments = state.name
                }
                sendEventBroadcast(event, state)
            }
            Event.BIOBRUX_CALIBRATION -> {
                // The intent is built directly so that its event data is the merged calibration
                // integer.
                val intent = Intent(Constants.ACTION_EVENT_AVAILABLE)
                intent.putExtra(Constants.IDENTIFIER, bluetoothDeviceAddress)
                intent.putExtra(Constants.EXTRA_EVENT, event)

                // Bytes 2 and 3 are merged, so the payload needs at least four bytes.
                val calibrationValue = BitwiseOperations.mergeBytes(byteArray[2], byteArray[3])
                intent.putExtra(Constants.EXTRA_EVENT_DATA, calibrationValue)
                context.sendBroadcast(intent)
            }
            else -> super.checkEventData(event, byteArray)
        }
    }
}
