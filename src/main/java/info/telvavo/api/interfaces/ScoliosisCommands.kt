/*
 * Declares commands to resume and pause data frame events; each may throw PLUXException.
 */
package info.telvavo.api.interfaces

import info.telvavo.api.PLUXException

interface ScoliosisCommands {
    @Throws(PLUXException::class)
    fun resumeDataFrameEvents()
    @Throws(PLUXException::class)
    fun pauseDataFrameEvents()
}
