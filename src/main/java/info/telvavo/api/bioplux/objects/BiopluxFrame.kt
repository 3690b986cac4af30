package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

/**
 * Class for data objects for a bioplux. It packs individual frame
 * data for the bioplux. Incloses all information about the frame received
 * from the bioplux.
 */
@Suppress("unused") open class BiopluxFrame  (
    /**
     * Frame identifier.
     */
    var identifier: String
) : Parcelable {
    /**
     * Sequence number.
     */
    @JvmField
    var sequence = 0

    /**
     * Array which contains all the analog data of the frame.
     */
    lateinit var analogData: IntArray

    /**
     * Digital Port Input Value.
     */
    @JvmField
    var digitalInput = 0

    /**
     * Comments. Additional frame information.
     */
    @JvmField
    var comments: String? = null

    /**
     * Constructor of a packed bioplux data object
     * @param identifier Frame identifier
     * @param sequence Frame sequence number
     * @param analogData Frame analog data
     * @param digitalInput Digital port input value
     * @param comments Comments on the frame
     */
    constructor(identifier: String, sequence: Int,
                analogData: IntArray, digitalInput: Int, comments: String?
    ) : this(identifier) {
        this.sequence = sequence
        // The array is stored as given, not copied, so later changes by the caller show through
        // this frame.
        this.analogData = analogData
        this.digitalInput = digitalInput
        this.comments = comments
    }

    /**
     * analogData is lateinit. A frame built with only an identifier throws here, and in
     * writeToParcel, until analogData is assigned.
     */
    override fun toString(): String {
        var str = "Identifier: $identifier; Sequence: $sequence; "
        str += "AnalogData: " + analogData.contentToString() + "; "
        str += "DigitalInput: " + digitalInput + "; " +
                "Comments: " + comments
        return str
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeInt(sequence)
        dest.writeIntArray(analogData)
        dest.writeInt(digitalInput)
        dest.writeString(comments)
    }

    /**
     * readString returns null for a null string, and toString then turns that into the text
     * "null".
     */
    protected constructor(`in`: Parcel) : this(`in`.readString().toString()) {
        sequence = `in`.readInt()
        // writeToParcel only runs with analogData assigned, so a parcel it wrote always holds an
        // array here.
        analogData = `in`.createIntArray()!!
        digitalInput = `in`.readInt()
        comments = `in`.readString()
    }

    companion object CREATOR : Parcelable.Creator<BiopluxFrame> {
        override fun createFromParcel(`in`: Parcel): BiopluxFrame {
            return BiopluxFrame(`in`)
        }

        override fun newArray(size: Int): Array<BiopluxFrame?> {
            return arrayOfNulls(size)
        }
    }
}
