package info.telvavo.api.bitalino

import android.content.Context

import androidx.annotation.Keep

import info.telvavo.api.PLUXException
import info.telvavo.api.bitalino.bth.BTHCommunication
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.enums.TypeOfCommunication
import info.telvavo.api.interfaces.OnDataAvailable

/**
 * Factory class to create the communication for BITalino devices
 */
@Keep
class BITalinoCommunicationFactory {

    /**
     * Build new BITalino Communication
     * @param type - type of communication to build; BTH and DUAL give Bluetooth classic
     * @param context - Android context
     * @param onDataAvailable - callback to notify when new data is available
     * @return BITalinoCommunication
     */
    @Throws(PLUXException::class)
    fun getCommunication(type: TypeOfCommunication?, context: Context, onDataAvailable: OnDataAvailable?): BITalinoCommunication {
        return when (type) {
            TypeOfCommunication.BTH, TypeOfCommunication.DUAL -> BTHCommunication(context, onDataAvailable)
            else -> throw PLUXException(GenericErrorTypes.ERROR_INVALID_DEVICE_TYPE)
        }
    }
}
