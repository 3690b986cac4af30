/*
 * Replays sessions stored on a Netsensing device's SD card over classic Bluetooth and passes the
 * raw block bytes to an SD-card callback. The constructor installs a NetsensingSplitter, which
 * decodeData uses on every incoming buffer. replaySDCardSession resets the replay state, records
 * the session's start block and block count, and requests the first group of blocks. decodeData
 * forwards each complete block. Once every block of the current request has arrived, it calls
 * continueSessionReplay. The parent receives no live-data callback.
 */
package info.telvavo.api.bioplux.bth

import android.content.Context
import info.telvavo.api.PLUXException
import info.telvavo.api.bioplux.CommandDecoder
import info.telvavo.api.bioplux.NetsensingSplitter
import info.telvavo.api.bioplux.OnBiopluxError
import info.telvavo.api.bioplux.enums.Bioplux
import info.telvavo.api.bioplux.objects.sdCard.Session
import info.telvavo.api.bioplux.utils.CommandUtils
import info.telvavo.api.enums.GenericErrorTypes
import info.telvavo.api.interfaces.OnSDCardDataAvailable
import java.util.Arrays

class BTHNetsensingCommunication(
    activityContext: Context,
    onErrorCallback: OnBiopluxError?, sdCardCallback: OnSDCardDataAvailable
) :
    BTHCommunication(activityContext, null, onErrorCallback) {
    private val sdCardCallback: OnSDCardDataAvailable
    /**
     * Fixed channel count assigned to nChannels when a replay starts.
     */
    private val N_SENSORS = 7

    init {
        this.sdCardCallback = sdCardCallback
        // Replaces the parent's splitter; decodeData force-unwraps it, so it must stay non-null.
        dataSplitter = NetsensingSplitter(this)
    }

    @Throws(PLUXException::class)
    override fun replaySDCardSession(session: Session) {
        if (!isConnected)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_CONNECTED)
        if (command != null)
            throw PLUXException(GenericErrorTypes.ERROR_COMMAND_REPLY_PENDING)
        // A replay cannot start while a live acquisition is running.
        if (isInAcquisition)
            throw PLUXException(GenericErrorTypes.ERROR_DEVICE_NOT_IDLE)
        if (!CommandUtils.isCommandSupported(Bioplux.READ_BLOCKS, deviceProperties))
            throw PLUXException(GenericErrorTypes.ERROR_NOT_SUPPORTED)
        // Sequence tracking restarts at 0, and replayingSession is set before any block is
        // requested, so decodeData treats the replies as part of the replay.
        previousSeq = 0
        replayingSession = true

        // Data blocks start one past the session's first block address; e.g. firstBlockAddress 100
        // gives a first data block at 101.
        sessionFirstBlockAddress = session.firstBlockAddress + 1
        currentBlockAddress = sessionFirstBlockAddress

        // A session without sessionInfo throws NullPointerException here.
        sessionTotalBlocks = session.sessionInfo?.nDataBlocks!!

        if (dataSplitter != null) {
            dataSplitter!!.setSDCardSessionInfo(
                session.sessionInfo!!.nFrames
            )
        }

        nChannels = N_SENSORS
        // At most DEFAULT_NUMBER_OF_BLOCKS_TO_REQUEST blocks are requested at once; a 3-block
        // session under a larger limit asks for 3.
        val nBlocksToAsk = sessionTotalBlocks.coerceAtMost(DEFAULT_NUMBER_OF_BLOCKS_TO_REQUEST)

        getSDCardBlockGroup(sessionFirstBlockAddress, nBlocksToAsk)
    }

    override fun decodeData(command: Bioplux?, buffer: ByteArray?, bytes: Int) {
        val receivedData = dataSplitter!!.splitReceivedData(command, buffer, bytes)

        val readingSDCardSessionData: Boolean = command != null && command == Bioplux.READ_BLOCKS

        if (readingSDCardSessionData) {
            // While a CRC problem is flagged, READ_BLOCKS data is discarded, and the continuation
            // check at the end is skipped as well.
            if (crcProblemSDCard) return

            if (receivedData == null) return

            //when dealing with SD card data, do not check if is an event or command reply but simply forward the callback
            //to be handled by another class
            for (block in receivedData) {
                // Only 514-byte blocks are forwarded; null, shorter or longer pieces are dropped.
                if (block == null || block.size != 514) {
                    continue
                }

                // without 2 last bytes (2 bytes CRC)
                val blockData = Arrays.copyOfRange(block, 0, block.size - CommandDecoder.SDCARD_CRC_BYTES)
                // The SD-card callback receives each trimmed block before the same bytes are sent
                // as a command reply.
                sdCardCallback.onSDCardBytesReceived(bluetoothDeviceAddress, blockData)
                //also forwarded as a command reply
                sendCommandReplyBytes(blockData)
            }
        } else {
            // Outside READ_BLOCKS, the splitter result is forced non-null, so a null result throws
            // here.
            dealWithReceivedData(receivedData!!)
        }

        if (replayingSession) {
            // This check runs after each buffer during a replay, and replay continues only when
            // the received count equals the requested count.
            if (nReceivedBlocksFromRequest == nRequestedBlocks) {
                continueSessionReplay()
            }
        }
    }
}
