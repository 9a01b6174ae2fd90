/*
 * Parcels a Certified as its from and to strings followed by a typed array of certificates, each
 * boxed in a TagWrapper. readParcel reverses this in the same order and rebuilds the list with
 * ParcelableUtils.asList.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Certified;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

public class CertifiedWrapper extends BaseParcelableWrapper<Certified> {

    /**
     * Android uses this CREATOR to rebuild the wrapper, through the private Parcel constructor.
     */
    public static final Parcelable.Creator<CertifiedWrapper> CREATOR = new Parcelable.Creator<CertifiedWrapper>() {
        @Override
        public CertifiedWrapper createFromParcel(Parcel source) {
            return new CertifiedWrapper(source);
        }

        @Override
        public CertifiedWrapper[] newArray(int size) {
            return new CertifiedWrapper[size];
        }
    };

    public CertifiedWrapper(Certified certified) {
        super(certified);
    }

    @Override
    public Certified readParcel(Parcel in) {
        String from = in.readString();
        String to = in.readString();
        // TagWrapper.CREATOR must be given here because writeTypedArray stores no class names.
        // asList turns the array into the list passed to certificates().
        List certificates = ParcelableUtils.asList(in.createTypedArray(TagWrapper.CREATOR));

        return Certified.builder()
                .from(from)
                .to(to)
                .certificates(certificates)
                .build();
    }

    @Override
    public void writeParcel(Certified value, Parcel parcel, int flags) {
        parcel.writeString(value.getFrom());
        parcel.writeString(value.getTo());

        // getCertificates() must not be null, or size() throws. An empty list writes a zero-length
        // array and reads back as an empty list.
        TagWrapper[] certificates = new TagWrapper[value.getCertificates().size()];
        for (int i = 0; i < certificates.length; i++) {
            certificates[i] = new TagWrapper(value.getCertificates().get(i));
        }
        // The typed array is written after the two strings, so it is also read last.
        parcel.writeTypedArray(certificates, flags);
    }

    private CertifiedWrapper(Parcel in) {
        super(in);
    }
}
