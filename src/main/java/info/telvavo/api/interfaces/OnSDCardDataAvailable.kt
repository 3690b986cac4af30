/*
 * Receives SD card bytes tagged with an identifier; both may be null.
 */
package info.telvavo.api.interfaces

interface OnSDCardDataAvailable {
    fun onSDCardBytesReceived(identifier: String?, sdCardData: ByteArray?)
}
