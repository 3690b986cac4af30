package info.telvavo.api.bioplux.objects.sdCard

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

/**
 * The class Sessions contains a list of Bioplux devices session information.
 *
 */
open class Sessions : Parcelable {
    /**
     * Returns the list of Sessions.
     *
     * @return A list of [Session] representing session information from a given Bioplux device.
     */
    @JvmField
    var sessionList: List<Session>

    /**
     * Constructs a Sessions object from a given list of sessions.
     *
     * @param sessionList the list of sessions.
     */
    constructor(sessionList: List<Session>) {
        // The list is stored as passed.
        this.sessionList = sessionList
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeTypedList omits class names, so the list must be read back with
        // createTypedArrayList(Session.CREATOR).
        dest.writeTypedList(sessionList)
    }

    override fun toString(): String {
        return "Sessions{" +
                "sessionList=" + sessionList +
                '}'
    }

    companion object CREATOR : Parcelable.Creator<Sessions> {
        override fun createFromParcel(parcel: Parcel): Sessions {
            return Sessions(parcel)
        }

        override fun newArray(size: Int): Array<Sessions?> {
            return arrayOfNulls(size)
        }
    }

    protected constructor(parcel: Parcel) {
        // writeToParcel always writes a non-null list, so the non-null assertion holds for parcels
        // produced by this class.
        sessionList = parcel.createTypedArrayList(Session.CREATOR)!!
    }
}
