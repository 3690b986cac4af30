/*
 * Holds the parameters that a command may need in one mutable object. Every field starts at zero,
 * false, null or an empty list, so a caller sets only the fields its command uses. Most fields are
 * @JvmField, so Java reads them as plain fields. nBlocksToRead is private and is reached only
 * through getnBlocksToRead and setnBlocksToRead.
 */
package info.telvavo.api

import info.telvavo.api.bioplux.objects.Source

/**
 * Data class for the different commands with properties
 */
class CommandArguments {
    var isStreamingStop: Boolean = false
    @JvmField
    var baseFreq: Float = 0f
    /**
     * Starts as an empty list rather than null, so it can be iterated without a null check.
     */
    var sources: List<Source> = ArrayList()
    @JvmField
    var startTime: Long = 0
    @JvmField
    var duration: Long = 0
    var nRepeats: Int = 0
    @JvmField
    var repeatPeriod: Long = 0
    @JvmField
    var time: Long = 0
    @JvmField
    var port: Int = 0
    @JvmField
    var paramAdd: Int = 0
    @JvmField
    var paramArray: ByteArray? = null
    var sessionText: String? = null
    @JvmField
    var startBlockAddress: Int = 0
    @JvmField
    var endBlockAddress: Int = 0
    private var nBlocksToRead: Int = 0
    @JvmField
    var isBITalino2: Boolean = false
    @JvmField
    var analogChannels: IntArray? = null
    @JvmField
    var sampleRate: Int = 0
    @JvmField
    var digitalChannels: IntArray? = null
    @JvmField
    var batteryThreshold: Int = 0
    var pwmOutput: Int = 0

    /**
     * @return the nRepeats
     */
    fun getnRepeats(): Int {
        return nRepeats
    }

    /**
     * @param nRepeats the nRepeats to set
     */
    fun setnRepeats(nRepeats: Int) {
        this.nRepeats = nRepeats
    }

    /**
     * @return the nBlocksToRead
     */
    fun getnBlocksToRead(): Int {
        return nBlocksToRead
    }

    /**
     * @param nBlocksToRead the nBlocksToRead to set
     */
    fun setnBlocksToRead(nBlocksToRead: Int) {
        this.nBlocksToRead = nBlocksToRead
    }
}
