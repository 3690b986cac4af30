/*
 * Pairs an error's integer value with its text description.
 */
package info.telvavo.api.interfaces

import androidx.annotation.Keep

@Keep
interface ErrorType {
    val value: Int
    val description: String
}
