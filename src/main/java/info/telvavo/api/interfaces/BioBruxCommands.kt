/*
 * Declares one command, getBioBruxState, that returns nothing and may throw PLUXException.
 */
package info.telvavo.api.interfaces

import info.telvavo.api.PLUXException

interface BioBruxCommands {
    @Throws(PLUXException::class)
    fun getBioBruxState()
}
