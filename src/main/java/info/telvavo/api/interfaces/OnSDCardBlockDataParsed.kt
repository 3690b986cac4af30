/*
 * Signals that a block was read, or that reading the SD card failed.
 */
package info.telvavo.api.interfaces

interface OnSDCardBlockDataParsed {
    fun onBlockRead()
    fun onSDCardReadingProblem()
}
