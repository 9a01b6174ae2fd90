/*
 * Parcels a PlatformDataObject as three strings (id, localId and title) and rebuilds it through
 * the builder from those alone. Any other field of the object does not survive the round trip. As
 * in the other wrappers, id and localId are read by key with get and restored with set("localId",
 * ...).
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.zendelix.sdk.objects.platformdata.PlatformDataObject;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

public class PlatformDataObjectWrapper extends BaseParcelableWrapper<PlatformDataObject> {

    public PlatformDataObjectWrapper(PlatformDataObject object) {
        super(object);
    }

    @NonNull
    @Override
    public PlatformDataObject readParcel(@NonNull Parcel parcel) {
        // PlatformDataObject
        String id = parcel.readString();
        // Reads follow the write order exactly: id, then localId, then title.
        String localId = parcel.readString();
        String title = parcel.readString();

        return PlatformDataObject.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .build();
    }

    @Override
    public void writeParcel(@NonNull PlatformDataObject platformDataObject, @NonNull Parcel parcel, int flags) {
        // Fetched by key and cast, so a non-String value under either key throws
        // ClassCastException.
        String id = (String) platformDataObject.get("id");
        String localId = (String) platformDataObject.get("localId");
        parcel.writeString(id);
        parcel.writeString(localId);
        parcel.writeString(platformDataObject.getTitle());
    }

    /**
     * Required public static CREATOR that rebuilds the wrapper through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PlatformDataObjectWrapper> CREATOR = new Parcelable.Creator<PlatformDataObjectWrapper>() {
        @Override
        public PlatformDataObjectWrapper createFromParcel(Parcel in) {
            return new PlatformDataObjectWrapper(in);
        }

        @Override
        public PlatformDataObjectWrapper[] newArray(int size) {
            return new PlatformDataObjectWrapper[size];
        }
    };

    private PlatformDataObjectWrapper(@NonNull Parcel in) {
        super(in);
    }

}
