/*
 * Declares three side-specific commands, chosen by isRightSide: set red and iRed currents, pick
 * filter resistance and capacitor, pick gain; each may throw PLUXException.
 */
package info.telvavo.api.interfaces

import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.enums.ActegyCap
import info.telvavo.api.bioplux.enums.ActegyGain
import info.telvavo.api.bioplux.enums.ActegyRes

interface ActegyCommands {
    @Throws(PLUXException::class)
    fun changeCurrent(isRightSide: Boolean, red: Int, iRed: Int)
    @Throws(PLUXException::class)
    fun changeFilter(isRightSide: Boolean, resistance: ActegyRes?, capacitor: ActegyCap?)
    @Throws(PLUXException::class)
    fun changeGain(isRightSide: Boolean, value: ActegyGain?)
}
