package info.telvavo.api.bioplux

import androidx.annotation.Keep

import info.telvavo.api.bioplux.enums.CommandError

/**
 * Interface for receiving callbacks from executed commands.
 */
@Keep
interface OnBiopluxError {
    /**
     * Called when a Bioplux command reports an error.
     */
    fun onBiopluxError(error: CommandError?, comment: String?, bytes: String?)
}
