/*
 * Holds the settings of a scheduled acquisition (start time, duration, repeat count and period,
 * base frequency, sensor count and a list of Source objects) and moves them across Android
 * parcels. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * because the parcel carries no field names. CREATOR is the entry point Android uses to rebuild an
 * instance through that constructor.
 */
package info.telvavo.api.bioplux.objects

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField

@Suppress("unused")
class AcquisitionScheduled : Parcelable {
    /**
     * Time for the acquisition to start.
     */
    @JvmField
    var startTime:Long = 0

    /**
     * Acquisition duration once started.
     */
    @JvmField
    var duration:Long = 0

    /**
     * Number of times the acquisition will be repeated.
     */
    @get:JvmName("getnRepeats")
    @set:JvmName("setnRepeats")
    var nRepeats
            = 0

    /**
     * Time between two acquisitions.
     */
    @JvmField
    var repeatPeriod:Long = 0

    /**
     * Base frequency of the acquisition.
     */
    @JvmField
    var baseFreq = 0f

    /**
     * Number of sensors to schedule.
     */
    @get:JvmName("getnSensors")
    @set:JvmName("setnSensors")
    var nSensors
            = 0

    /**
     * List of sources to be scheduled.
     * @see Source
     */
    var sources: List<Source>? = null

    /**
     * Empty constructor
     */
    constructor(){}

    override fun toString(): String {
        return "AcquisitionScheduled{" +
                "startTime=" + startTime +
                ", duration=" + duration +
                ", nRepeats=" + nRepeats +
                ", repeatPeriod=" + repeatPeriod +
                ", baseFreq=" + baseFreq +
                ", nSensors=" + nSensors +
                ", sources=" + sources +
                '}'
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the parcel format: startTime, duration, nRepeats, repeatPeriod,
     * baseFreq, nSensors, sources. Adding or reordering a field needs the same change in the
     * Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(startTime)
        dest.writeLong(duration)
        dest.writeInt(nRepeats)
        dest.writeLong(repeatPeriod)
        dest.writeFloat(baseFreq)
        dest.writeInt(nSensors)
        dest.writeTypedList(sources)
    }

    protected constructor(`in`: Parcel) {
        startTime = `in`.readLong()
        duration = `in`.readLong()
        nRepeats = `in`.readInt()
        repeatPeriod = `in`.readLong()
        baseFreq = `in`.readFloat()
        nSensors = `in`.readInt()
        // writeTypedList writes a null sources list as a -1 length, and createTypedArrayList reads
        // that back as null, so null survives the round trip.
        sources = `in`.createTypedArrayList(Source.CREATOR)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<AcquisitionScheduled> = object : Parcelable.Creator<AcquisitionScheduled> {
            override fun createFromParcel(source: Parcel): AcquisitionScheduled {
                return AcquisitionScheduled(source)
            }

            override fun newArray(size: Int): Array<AcquisitionScheduled?> {
                return arrayOfNulls(size)
            }
        }
    }
}
