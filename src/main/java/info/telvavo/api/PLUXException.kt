package info.telvavo.api

import androidx.annotation.Keep

import info.telvavo.api.interfaces.ErrorType

/**
 * This exception is thrown when an error occurs. The exception must contains a problem description
 * and an error code.
 */
@Keep
class PLUXException(errorType: ErrorType) : Exception(errorType.description) {
    /**
     * Keeps the numeric value of the error type; its description becomes the message.
     */
    private val code: Int

    init {
        code = errorType.value
    }

    companion object {
        /**
         * Changing this value breaks deserialization of previously serialized instances.
         */
        private const val serialVersionUID = 3850110443125871497L
    }
}
