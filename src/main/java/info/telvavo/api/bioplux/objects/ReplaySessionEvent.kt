/*
 * Reports, for a device identifier, how many blocks of a replayed session are missing out of the
 * total, packaged as a Parcelable. Instances come either from the public constructor or from a
 * Parcel.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable

open class ReplaySessionEvent(
    val identifier: String,
    missingBlocks: Int,
    totalBlocks: Int
) : Parcelable {
    private val missingBlocks: Int
    private val totalBlocks: Int

    init {
        this.missingBlocks = missingBlocks
        this.totalBlocks = totalBlocks
    }

    /**
     * Reads the identifier, then the missing blocks, then the total blocks, in the order
     * writeToParcel writes them. Swapping the two Ints on one side would silently exchange the
     * counts.
     */
    protected constructor(`in`: Parcel) : this(
        `in`.readString().toString(),
        `in`.readInt(), `in`.readInt()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(identifier)
        parcel.writeInt(missingBlocks)
        parcel.writeInt(totalBlocks)
    }

    override fun toString(): String {
        return "ReplaySessionEvent{" +
                "identifier='" + identifier + '\'' +
                ", missingBlocks=" + missingBlocks +
                ", totalBlocks=" + totalBlocks +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<ReplaySessionEvent> {
        override fun createFromParcel(parcel: Parcel): ReplaySessionEvent {
            return ReplaySessionEvent(parcel)
        }

        override fun newArray(size: Int): Array<ReplaySessionEvent?> {
            return arrayOfNulls(size)
        }
    }
}
