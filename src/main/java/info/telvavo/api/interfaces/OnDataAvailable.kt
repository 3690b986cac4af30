/*
 * Receives data as a Parcelable frame or as identifier, sequence, values and digital input, plus
 * lost-data counts.
 */
package info.telvavo.api.interfaces

import android.os.Parcelable
import androidx.annotation.Keep

@Keep
interface OnDataAvailable {
    fun onDataAvailable(frame: Parcelable?)
    fun onDataAvailable(identifier: String?, sequence: Int, data: IntArray?, digitalInput: Int)
    fun onDataLost(identifier: String?, count: Int)
}
