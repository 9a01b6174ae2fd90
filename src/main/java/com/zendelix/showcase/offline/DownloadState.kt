/*
 * Carries one progress snapshot of an offline download across process or component boundaries as a
 * Parcelable.
 */
package com.zendelix.showcase.offline

import android.os.Parcel
import android.os.Parcelable

/**
 * Progress of a running offline download, broadcast by [SaveOfflineService]. [progress] is 0 to
 * 100, or negative while unknown.
 */
class DownloadState(
    val type: OfflineTypes.Type,
    val ooiId: String? = null,
    val regionId: Long = -1,
    val offlineMapId: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val message: String? = null,
    val progress: Int = -1,
) : Parcelable {
    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The write order is the wire format: CREATOR must read the fields in exactly this order. The
     * type travels as its enum name.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeString(ooiId)
        dest.writeLong(regionId)
        dest.writeString(offlineMapId)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(message)
        dest.writeInt(progress)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DownloadState> {
            // A missing type string throws on the !!, and an unknown name throws from valueOf.
            override fun createFromParcel(source: Parcel) = DownloadState(
                OfflineTypes.Type.valueOf(source.readString()!!), source.readString(), source.readLong(),
                source.readString(), source.readString(), source.readString(), source.readString(), source.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<DownloadState>(size)
        }
    }
}
