/*
 * A DataSplitter variant whose SD path only CRC-checks and counts blocks, returning the cut pieces
 * unsplit.
 */
package info.telvavo.api.bioplux

import info.telvavo.api.interfaces.OnSDCardBlockDataParsed
import info.telvavo.api.utils.CRCUtils

/**
 * The callback must not be null; `!!` throws at construction otherwise.
 */
class NetsensingSplitter(callback: OnSDCardBlockDataParsed?
) : DataSplitter(callback!!) {

    /**
     * Header blocks are CRC-checked but not counted; reply pieces and null slots stay in the
     * result.
     */
    override fun splitSDCardData(readingHeaderBlock: Boolean, buffer: ByteArray?, bytes: Int): Array<ByteArray?>? {
        val sdCardBlocks = splitSDCardDataIntoBlocks(buffer, bytes)
        for (block in sdCardBlocks) if (block != null && block.size == 514) {
            val okBlockCRC = CRCUtils.testSDCardBlockCRC(block)
            if (!okBlockCRC) {
                callback.onSDCardReadingProblem()
                return null
            }
            if (!readingHeaderBlock) {
                callback.onBlockRead()
                receivedBlocks++
            }
        }
        if (receivedBlocks == requestedBlocks) {
            receivedBlocks = 0
            receivedRequestReply = false
        }
        return sdCardBlocks
    }
}
