/*
 * Wraps the text of a command reply, built from raw bytes by parseDescription or restored from a
 * parcel as a single nullable string.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import java.nio.charset.StandardCharsets
import kotlin.jvm.JvmStatic

/**
 * Object representation of a command reply as a string.
 */
@Suppress("unused") open class CommandReplyString
(
    /**
     * Reply of the command.
     */
    val commandReply: String?
) : Parcelable {
    protected constructor(`in`: Parcel) : this(`in`.readString()) {}

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(commandReply)
    }

    companion object CREATOR : Parcelable.Creator<CommandReplyString> {
        @JvmStatic
        fun parseDescription(dData: ByteArray?): CommandReplyString {
            // A null byte array yields a null reply rather than an empty string. Bytes are decoded
            // as UTF-8, and malformed sequences are replaced rather than raising an error.
            val reply = if(dData ==null ) null else String(dData, StandardCharsets.UTF_8)
            return  CommandReplyString(reply)
        }

        override fun createFromParcel(`in`: Parcel): CommandReplyString {
            return CommandReplyString(`in`)
        }

        override fun newArray(size: Int): Array<CommandReplyString?> {
            return arrayOfNulls(size)
        }
    }

}
