package info.telvavo.api.bitalino

import info.telvavo.api.bitalino.enums.CommandType

/**
 * Cuts the bytes read from a BITalino into whole answers: blocks of expectedAnswerSize bytes, or
 * text lines (without the newline) when expectedAnswerSize is -1. A partial answer is kept for the
 * next read of the same command type.
 */
class DataSplitter {
    private var incompleteByteArray = ByteArray(0)
    private var lastCommandType: CommandType? = null

    fun reset() {
        incompleteByteArray = ByteArray(0)
        lastCommandType = null
    }

    fun splitReceivedData(commandType: CommandType?, buffer: ByteArray, bytes: Int, expectedAnswerSize: Int): Array<ByteArray?> {
        // A partial answer of another command type is dropped instead of being joined to this one.
        if (commandType != lastCommandType) reset()
        lastCommandType = commandType
        val dataArray = incompleteByteArray + buffer.copyOfRange(0, bytes)
        val receivedData = ArrayList<ByteArray?>()
        var i = 0
        if (expectedAnswerSize == -1) {
            for (j in dataArray.indices) if (dataArray[j] == '\n'.code.toByte()) {
                receivedData.add(dataArray.copyOfRange(i, j))
                i = j + 1
            }
        } else if (expectedAnswerSize > 0) {
            while (i + expectedAnswerSize <= dataArray.size) {
                receivedData.add(dataArray.copyOfRange(i, i + expectedAnswerSize))
                i += expectedAnswerSize
            }
        } else i = dataArray.size
        incompleteByteArray = dataArray.copyOfRange(i, dataArray.size)
        return receivedData.toTypedArray()
    }
}
