/*
 * Parcels an Organizer as just its id followed by its name, and readParcel rebuilds it from those
 * two strings in the same order.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.ooi.Organizer;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class OrganizerWrapper extends BaseParcelableWrapper<Organizer> {

    public OrganizerWrapper(@NonNull Organizer object) {
        super(object);
    }

    @NonNull
    @Override
    public Organizer readParcel(@NonNull Parcel parcel) {
        // Must read in the same order writeParcel writes: id first, then name.
        String id = parcel.readString();
        String name = parcel.readString();

        return Organizer.builder()
                .id(id)
                .name(name)
                .build();
    }

    @Override
    public void writeParcel(@NonNull Organizer organizer, @NonNull Parcel parcel, int flags) {
        // Only id and name are written, so any other Organizer field is not carried through the
        // parcel.
        parcel.writeString(organizer.getId());
        parcel.writeString(organizer.getName());
    }

    /**
     * Public static CREATOR field required by the Parcelable contract to recreate the wrapper from
     * a parcel.
     */
    public static final Parcelable.Creator<OrganizerWrapper> CREATOR = new Parcelable.Creator<OrganizerWrapper>() {
        @Override
        public OrganizerWrapper createFromParcel(@NonNull Parcel in) {
            return new OrganizerWrapper(in);
        }

        @Override
        public OrganizerWrapper[] newArray(int size) {
            return new OrganizerWrapper[size];
        }
    };

    private OrganizerWrapper(@NonNull Parcel in) {
        super(in);
    }

}
