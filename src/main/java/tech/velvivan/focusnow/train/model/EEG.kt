/*
 * Holds one EEG session (optional alpha and beta series, an attention series, per-sample
 * timestamps, start and end times) with a local id and created/updated times, and carries it
 * across Android Parcels. writeToParcel and CREATOR.createFromParcel must use the same field order
 * and encoding, because a Parcel holds no field names. Nullable lists are written with a presence
 * flag before their size.
 */
package tech.velvivan.focusnow.train.model

import android.os.Parcel
import android.os.Parcelable

data class EEG(
    val localId: String,
    val localCreated: Long,
    val localUpdated: Long,
    val alphaData: List<Double>?,
    val betaData: List<Double>?,
    val attentionData: List<Double>,
    val dataTimestamps: List<Long>,
    val startTimestamp: Long,
    val endTimestamp: Long
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(localId)
        writeLong(localCreated)
        writeLong(localUpdated)

        // A 0 flag stands for null and is followed by nothing; 1 is followed by the size and then
        // each value, so [0.5, 0.7] is written as 1, 2, 0.5, 0.7.
        if (alphaData == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(alphaData.size)
            alphaData.forEach { writeDouble(it) }
        }

        if (betaData == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(betaData.size)
            betaData.forEach { writeDouble(it) }
        }

        // attentionData and dataTimestamps cannot be null, so they get only a size prefix and no
        // flag.
        writeInt(attentionData.size)
        attentionData.forEach { writeDouble(it) }

        writeInt(dataTimestamps.size)
        dataTimestamps.forEach { writeLong(it) }

        writeLong(startTimestamp)
        writeLong(endTimestamp)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EEG> {
            override fun createFromParcel(source: Parcel): EEG {
                return EEG(
                    source.readString()!!,
                    source.readLong(),
                    source.readLong(),
                    if (source.readInt() == 0) null else List(source.readInt()) {
                        source.readDouble()
                    },
                    if (source.readInt() == 0) null else List(source.readInt()) {
                        source.readDouble()
                    },
                    List(source.readInt()) {
                        source.readDouble()
                    },
                    List(source.readInt()) {
                        source.readLong()
                    },
                    source.readLong(),
                    source.readLong()
                )
            }

            override fun newArray(size: Int): Array<EEG?> {
                return arrayOfNulls(size)
            }
        }
    }
}
