/*
 * Adds BioBrux state querying and BioBrux event decoding on top of the BLE transport.
 * getBioBruxState writes its command only after checking the connection, that no earlier command
 * still awaits a reply, and that the product ID is the one supported model. checkEventData turns
 * state-change and calibration payloads into broadcasts and hands every other event to the parent
 * class.
 */
package info.telvavo.api.bioplux.ble

import android.content.Context
import android.content.Intent
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.BioBruxStateEvent
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.enums.Event
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.PluxDevicesPID
import info.telvavo.api.interfaces.BioBruxCommands
import info.telvavo.api.interfaces.Constants
import info.telvavo.api.interfaces.OnDataAvailable
import info.telvavo.api.utils.BitwiseOperations

class BLEBioBruxCommunication(context: Context, onErrorCallback: OnBiopluxError?, callback: OnDataAvailable?) :
    BLECommunication(context, onErrorCallback, callback, false, false), BioBruxCommands {

    @Throws(PLUXException::class)
    override fun getBioBruxState() {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        // Only one command may await a reply at a time, so a non-null command refuses a second
        // request.
        if (command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)

        // An unknown product ID is reported as an undefined error rather than as unsupported, so
        // devicesPID is never null past this point.
        val devicesPID: PluxDevicesPID? = PluxDevicesPID.getByProductID(deviceProperties.productID)
            ?: throw PLUXException(GenericErrorTypes.ERROR_UNDEFINED)

        // Only OPENBANPLUX2 accepts the command; support is decided by product ID here, not
        // through CommandUtils as in the classic-Bluetooth variant.
        if (devicesPID != PluxDevicesPID.OPENBANPLUX2) {
            throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)
        }

        writeCommand(Bioplux.GET_BIOBRUX_STATE, null)
    }

    override fun checkEventData(event: Event?, byteArray: ByteArray) {
        when (event) {
            Event.BIOBRUX_STATE_CHANGED -> {
                // The state code is read from byte 1 of the payload, while the classic-Bluetooth
                // variant reads byte 2 for the same event.
                val state: BioBruxStateEvent = BioBruxStateEvent.CREATOR.getState(byteArray[1])
                sendEventBroadcast(event, state)
            }
            Event.BIOBRUX_CALIBRATION -> {
                // The intent is built directly so that its event data is the merged calibration
                // integer rather than an event object.
                val intent = Intent(Constants.ACTION_EVENT_AVAILABLE)
                intent.putExtra(Constants.IDENTIFIER, bluetoothDeviceAddress)
                intent.putExtra(Constants.EXTRA_EVENT, event)

                // Bytes 2 and 3 are joined by mergeBytes, so the payload must hold at least four
                // bytes or indexing throws.
                val calibrationValue = BitwiseOperations.mergeBytes(byteArray[2], byteArray[3])
                intent.putExtra(Constants.EXTRA_EVENT_DATA, calibrationValue)
                context.sendBroadcast(intent)
            }
            else -> super.checkEventData(event, byteArray)
        }
    }
}
