/*
 * Moves an Offerer through a Parcel as three strings, id, local id and name, and rebuilds it with
 * Offerer's builder; OfferSnippetWrapper uses it for an offer's offerer.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Offerer;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class OffererWrapper extends BaseParcelableWrapper<Offerer> {

    public static final Parcelable.Creator<OffererWrapper> CREATOR = new Parcelable.Creator<OffererWrapper>() {
        public OffererWrapper createFromParcel(Parcel in) {
            return new OffererWrapper(in);
        }

        public OffererWrapper[] newArray(int size) {
            return new OffererWrapper[size];
        }
    };

    public OffererWrapper(Offerer offerer) {
        super(offerer);
    }

    private OffererWrapper(Parcel source) {
        super(source);
    }

    /**
     * Reads the three strings in write order; localId is set through the generic set, since it is
     * written from the generic get.
     */
    @Override
    public Offerer readParcel(Parcel source) {
        String id = source.readString();
        String localId = source.readString();
        String name = source.readString();

        return Offerer.builder()
                .id(id)
                .set("localId", localId)
                .name(name)
                .build();
    }

    @Override
    public void writeParcel(Offerer offerer, Parcel dest, int flags) {
        // The casts need id and localId to be String or null, otherwise ClassCastException is
        // thrown.
        String id = (String) offerer.get("id");
        String localId = (String) offerer.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(offerer.getName());
    }

}
