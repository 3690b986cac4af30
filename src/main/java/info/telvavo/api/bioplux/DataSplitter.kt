/*
 * Cuts a byte stream that arrives in arbitrary chunks into whole packets, holding any packet cut
 * at a chunk's end and prepending it to the next chunk. splitReceivedData picks the path: ordinary
 * traffic is split by splitData. READ_HEADER_BLOCK and READ_BLOCKS traffic first passes
 * splitSDCardDataIntoBlocks, which reads command packets until an accepting reply arrives and then
 * cuts 514-byte blocks. For READ_BLOCKS, each block is CRC-checked and split again by
 * splitSDCardBlock, which counts data frames against the total set by setSDCardSessionInfo.
 * setBlockRequest sets the block count that decides when the reply flag is cleared again.
 */
package info.telvavo.api.bioplux

import android.annotation.SuppressLint

import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.enums.CommandType
import info.telvavo.api.interfaces.OnSDCardBlockDataParsed
import info.telvavo.api.utils.CRCUtils
import info.telvavo.api.utils.Logger

import kotlin.jvm.JvmField

/**
 * Class to split received data.
 */
open class DataSplitter(
    @JvmField protected val callback: OnSDCardBlockDataParsed
) {
    protected val TAG = this.javaClass.simpleName

    /**
     * Leftover of a packet cut at the end of the input to splitData or splitSDCardBlock;
     * addToExistentByteArray prepends it.
     */
    private var incompleteByteArray: ByteArray? = null
    /**
     * Leftover for splitSDCardDataIntoBlocks, kept apart from incompleteByteArray and prepended by
     * addToExistentBlockData.
     */
    private var incompleteBlock: ByteArray? = null
    /**
     * True once the reply to a block request has been seen; from then on splitSDCardDataIntoBlocks
     * reads fixed 514-byte blocks instead of command packets.
     */
    @JvmField
    protected var receivedRequestReply = false
    private var hasSDCardReadingEndCode = false
    /**
     * splitSDCardBlock compares receivedFrames against this total to know when the rest of a block
     * is padding.
     */
    private var requestedFrames = 0
    private var receivedFrames = 0
    @JvmField
    protected var requestedBlocks = 0
    @JvmField
    protected var receivedBlocks = 0
    /**
     * Size of the leftover carried into the next SD block; it moves that block's last parsed index
     * forward by the same amount.
     */
    private var bytesToParse = 0

    /**
     * Clears both leftovers and the reply flag but keeps the block and frame counters.
     */
    fun reset() {
        incompleteByteArray = null
        receivedRequestReply = false
        incompleteBlock = null
    }

    fun setSDCardSessionInfo(nFramesToReplay: Int) {
        reset()
        requestedFrames = nFramesToReplay
        receivedFrames = 0
        bytesToParse = 0
    }

    /**
     * incompleteBlock is not cleared here, so a leftover from earlier traffic is still prepended
     * to the next chunk.
     */
    fun setBlockRequest(nRequestedBlocks: Int, hasReadingEndCode: Boolean) {
        requestedBlocks = nRequestedBlocks
        hasSDCardReadingEndCode = hasReadingEndCode
        receivedRequestReply = false
        receivedBlocks = 0
    }

    fun splitReceivedData(command: Bioplux?, buffer: ByteArray?, bytes: Int): Array<ByteArray?>? {
        val readingHeaderBlock = command == Bioplux.READ_HEADER_BLOCK
        val readingSDCardSessionData = command == Bioplux.READ_BLOCKS
        return if (!readingSDCardSessionData && !readingHeaderBlock) splitData(buffer, bytes) else splitSDCardData(readingHeaderBlock, buffer, bytes)
    }

    /**
     * Header reads return every piece unchecked, command replies included. Block reads keep only
     * 514-byte pieces, so reply and error packets are dropped. A single CRC failure notifies the
     * callback and makes the whole chunk return null.
     */
    protected open fun splitSDCardData(readingHeaderBlock: Boolean, buffer: ByteArray?, bytes: Int): Array<ByteArray?>? {
        val sdCardBlocks = splitSDCardDataIntoBlocks(buffer, bytes)
        var receivedData: Array<ByteArray?> = emptyArray()
        if (readingHeaderBlock) receivedData = sdCardBlocks
        else {
            for (block in sdCardBlocks) when {
                block == null -> continue
                block.size == 514 -> {
                    val okBlockCRC = CRCUtils.testSDCardBlockCRC(block)
                    if (!okBlockCRC) {
                        Logger.e(TAG, "SD CARD block with CRC problem!")
                        callback.onSDCardReadingProblem()
                        return null
                    }
                    val receivedBlockData = splitSDCardBlock(block, requestedFrames)
                    receivedData = addReceivedBlockData(receivedData, receivedBlockData)
                    callback.onBlockRead()
                    receivedBlocks++
                }
            }
        }
        // Once all requested blocks are counted, the flag is cleared so the next traffic is read
        // as a command reply again. Header reads never increment the counter.
        if (receivedBlocks == requestedBlocks) {
            receivedBlocks = 0
            receivedRequestReply = false
        }
        return receivedData
    }

    /**
     * A null buffer yields `bytes` zero bytes. The returned array holds null slots, including the
     * one for a cut packet, so callers must skip nulls.
     */
    private fun splitData(buffer: ByteArray?, bytes: Int): Array<ByteArray?>? {
        var realBuffer = ByteArray(bytes)
        buffer?.let { System.arraycopy(it, 0, realBuffer, 0, bytes) }

        var receivedData = arrayOfNulls<ByteArray?>(1000)
        var dataArray = addToExistentByteArray(realBuffer)

        var i = 0
        var j = 0
        var length = 0
        while (i < dataArray.size) {
            val commandType = CommandType.getTypeOfCommand(dataArray[i])
            length = getDataLengthFromPayload(commandType, i, dataArray, false)
            if (i + length > dataArray.size) {
                incompleteByteArray = dataArray.copyOfRange(i, dataArray.size)
            } else {
                receivedData = ensureCapacity(receivedData, j)
                receivedData[j] = dataArray.copyOfRange(i, i + length)
                incompleteByteArray = null
            }
            i += length
            j++
        }
        return receivedData
    }

    /**
     * receivedBlock still carries its two CRC bytes, and packets here have no trailing byte, hence
     * isSDCardData is true. Parsing stops at lastIndexWithData: with no leftover it is 512-5-1 =
     * 506, which leaves the last five payload bytes and the CRC unparsed. A 10-byte leftover
     * shifts it to 516.
     */
    @SuppressLint("DefaultLocale")
    private fun splitSDCardBlock(receivedBlock: ByteArray, nFramesToReplay: Int): Array<ByteArray?> {
        var receivedData = arrayOfNulls<ByteArray?>(256)
        var i = 0
        var j = 0
        var length = 0
        val dataArray = addToExistentByteArray(receivedBlock)
        val lastIndexWithData = minOf(CommandDecoder.SDCARD_BLOCK_SIZE + bytesToParse - 5 - 1, dataArray.size - 1)
        while (i < dataArray.size) {
            // All requested frames were read and the rest of the block is padding
            if (receivedFrames == nFramesToReplay && (dataArray[i] == 0x00.toByte() || dataArray[i] == 0xFF.toByte())) {
                incompleteByteArray = null
                receivedFrames = 0
                return receivedData
            }
            val commandType = CommandType.getTypeOfCommand(dataArray[i])
            length = getDataLengthFromPayload(commandType, i, dataArray, true)
            // A packet reaching past lastIndexWithData is kept only up to that index and is
            // finished by the next block.
            if(i+length-1>lastIndexWithData) {
                incompleteByteArray = dataArray.copyOfRange(i, lastIndexWithData+1)
                bytesToParse = incompleteByteArray?.size ?: return receivedData
                return receivedData
            }
            receivedData = ensureCapacity(receivedData, j)
            receivedData[j] = dataArray.copyOfRange(i, i + length)
            // Only packets of type DATA_FRAMES count toward nFramesToReplay.
            if (receivedData[j]?.let { CommandType.getTypeOfCommand(it[0]) } == CommandType.DATA_FRAMES) receivedFrames++
            incompleteByteArray = null//after successful parsing
            i += length
            j++
        }
        return receivedData
    }

    /**
     * The local array shadows the receivedBlocks counter field. Before the reply flag is set,
     * pieces are read as command packets with a trailing byte. Only an empty COMMAND_REPLY (length
     * 3, byte 1 = 0) or any COMMAND_ERROR switches to block mode; other types are consumed but not
     * returned.
     */
    protected fun splitSDCardDataIntoBlocks(buffer: ByteArray?, bytes: Int): Array<ByteArray?> {
        var receivedBlocks: Array<ByteArray?> = arrayOfNulls<ByteArray?>(requestedBlocks + 1)
        var i = 0
        var j = 0
        var length = 0
        val realBuffer = ByteArray(bytes)
        buffer?.let { System.arraycopy(it, 0, realBuffer, 0, bytes) }
        val dataArray: ByteArray = addToExistentBlockData(realBuffer)
        while (i < dataArray.size) {
            if (!receivedRequestReply) {
                length = getDataLengthFromPayload(null, i, dataArray, false)
                if (i + length > dataArray.size) {
                    incompleteBlock = dataArray.copyOfRange(i, dataArray.size)
                    break
                }
                val commandType = CommandType.getTypeOfCommand(dataArray[i])
                if (commandType == CommandType.COMMAND_REPLY) {
                    receivedBlocks = ensureCapacity(receivedBlocks, j)
                    receivedBlocks[j] = dataArray.copyOfRange(i, i + length)
                    j++
                    receivedRequestReply = length == 3
                } else if (commandType == CommandType.COMMAND_ERROR) {
                    receivedBlocks = ensureCapacity(receivedBlocks, j)
                    receivedBlocks[j] = dataArray.copyOfRange(i, i + length)
                    j++
                    receivedRequestReply = true
                }
                // Provisional leftover: later iterations overwrite it, and when the chunk ends
                // right here it stays an empty array.
                incompleteBlock = dataArray.copyOfRange(i + length, dataArray.size)
                i += length
            } else {
                length = 514 //block size + 2 (CRC)
                // A cut block is kept whole in incompleteBlock, and its slot stays null.
                if (i + length > dataArray.size) {
                    incompleteBlock = dataArray.copyOfRange(i, dataArray.size)
                } else {
                    receivedBlocks = ensureCapacity(receivedBlocks, j)
                    receivedBlocks[j] = dataArray.copyOfRange(i, i + length)
                    incompleteBlock = null
                }
                i += length
                j++
            }
        }
        return receivedBlocks
    }

    /**
     * Grows only when needed, to at least double; for example, size 1000 and index 1000 give 2000
     * slots.
     */
    private fun ensureCapacity(array: Array<ByteArray?>, index: Int): Array<ByteArray?> =
        if (index < array.size) array else array.copyOf(maxOf(array.size * 2, index + 1))

    /**
     * Returns newData itself when nothing is pending. Otherwise it returns a new array of the
     * leftover followed by newData (3 + 5 bytes give 8) and consumes the leftover.
     */
    private fun addToExistentBlockData(newData: ByteArray): ByteArray {
        var dataArray = newData
        if (incompleteBlock != null) {
            dataArray = ByteArray(incompleteBlock!!.size + newData.size)
            if (incompleteBlock != null) System.arraycopy(incompleteBlock, 0, dataArray, 0, incompleteBlock!!.size)
            System.arraycopy(newData, 0, dataArray, incompleteBlock!!.size, newData.size)
            incompleteBlock = null
        }
        return dataArray
    }

    private fun addToExistentByteArray(newData: ByteArray): ByteArray {
        var dataArray = newData
        if (incompleteByteArray != null) {
            dataArray = ByteArray(incompleteByteArray!!.size + newData.size)
            if (incompleteByteArray != null) System.arraycopy(incompleteByteArray, 0, dataArray, 0, incompleteByteArray!!.size)
            System.arraycopy(newData, 0, dataArray, incompleteByteArray!!.size, newData.size)
            incompleteByteArray = null
        }
        return dataArray
    }

    /**
     * The null slots of each block's array are kept, so the result interleaves nulls with packets.
     */
    private fun addReceivedBlockData(existentData: Array<ByteArray?>?, receivedBlockData: Array<ByteArray?>): Array<ByteArray?> {
        var dataReceived: Array<ByteArray?>
        if (existentData == null) dataReceived = receivedBlockData
        else {
            dataReceived = arrayOfNulls<ByteArray?>(existentData.size + receivedBlockData.size)
            System.arraycopy(existentData, 0, dataReceived, 0, existentData.size)
            System.arraycopy(receivedBlockData, 0, dataReceived, existentData.size, receivedBlockData.size)
        }
        return dataReceived
    }

    /**
     * Returns header plus payload length, plus one trailing byte outside SD blocks. DATA_FRAMES
     * keeps its length at index+2. Byte index+1 = 0xFF marks a 12-bit length from byte index+2 and
     * the low nibble of index+3: 0x34, 0x12 give 0x234 = 564 and length 568. Otherwise byte
     * index+1 is the length, so 4 gives 6. When the header is cut, each fallback length exceeds
     * the bytes left, so callers treat the packet as incomplete.
     */
    private fun getDataLengthFromPayload(commandType: CommandType?, index: Int, dataArray: ByteArray, isSDCardData: Boolean): Int {
        var payloadLength: Int
        var length: Int

        when {
            commandType === CommandType.DATA_FRAMES -> {
                payloadLength = if(index+2 >= dataArray.size) 0 else dataArray[index + 2].toInt() and 0xff
                length = payloadLength + 3
            }
            index + 1 >= dataArray.size -> {
                payloadLength = 0
                length = payloadLength + 2
            }
            (dataArray[index + 1].toInt() and 0xff) == 0xff -> {
                payloadLength = if(index+3 >= dataArray.size) 0 else ((dataArray[index + 3].toInt() and 0x0F) shl 8) or (dataArray[index + 2].toInt() and 0xFF)
                length = payloadLength + 4
            }
            else -> {
                payloadLength = dataArray[index + 1].toInt() and 0xff
                length = payloadLength + 2
            }
        }

        if (!isSDCardData) length++
        return length
    }
}
