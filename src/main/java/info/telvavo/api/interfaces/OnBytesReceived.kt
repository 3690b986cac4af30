/*
 * Receives raw bytes, split into event packets and command replies, both nullable.
 */
package info.telvavo.api.interfaces

interface OnBytesReceived {
    fun onEventReceived(event: ByteArray?)
    fun onCommandReplyReceived(reply: ByteArray?)
}
