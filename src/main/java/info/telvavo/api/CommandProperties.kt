/*
 * Holds the bytes to send for one device command. The payload constructor frames the bytes as
 * 0xAA, the payload length, the payload, then a CRC-8 of the payload alone; a 2-byte payload
 * becomes 5 bytes.
 */
package info.telvavo.api

import info.telvavo.api.bioplux.BiopluxCRC

class CommandProperties {
    @JvmField
    var command: ByteArray = ByteArray(0)
    private var returnLength: Int = 0

    constructor(command: ByteArray, returnLength: Int) {
        this.command = command
        this.returnLength = returnLength
    }

    /**
     * returnLength keeps its default of 0 here.
     */
    constructor(commandPayLoad: ByteArray) {
        val length = commandPayLoad.size.toByte()
        val crc = BiopluxCRC.getCrc8(commandPayLoad)

        val command = ByteArray(commandPayLoad.size + 3)
        command[0] = 0xAA.toByte()
        command[1] = length
        System.arraycopy(commandPayLoad, 0, command, 2, commandPayLoad.size)
        command[command.size - 1] = crc

        this.command = command
    }
}
