/*
 * Parcels a NearbyQuery as its id, query string, OoiType ordinal, removed-parameter names and
 * category list, in that order. readParcel reads them back in the same order and rebuilds the
 * query with NearbyQuery's builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.nearby.NearbyQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NearbyQueryWrapper extends BaseParcelableWrapper<NearbyQuery> {

    public NearbyQueryWrapper(NearbyQuery nearbyQuery) {
        super(nearbyQuery);
    }

    private NearbyQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    public NearbyQuery readParcel(Parcel in) {
        final String id = in.readString();
        final String queryString = in.readString();
        // The ordinal must lie within OoiType.values(). Reordering the enum changes which type a
        // stored int maps to.
        final OoiType type = OoiType.values()[in.readInt()];

        List<String> removedParameters = new ArrayList<>();
        in.readStringList(removedParameters);

        List<String> categories = new ArrayList<>();
        // Categories stay a list, so their order and any repeats survive, unlike the removed
        // names, which become a set.
        in.readStringList(categories);

        return NearbyQuery.builder().id(id).fillFrom(queryString)
            .removedParameters(new HashSet<>(removedParameters))
            .categories(categories)
            .type(type)
            .build();
    }

    @Override
    public void writeParcel(NearbyQuery nearbyQuery, Parcel dest, int flags) {
        // Fields go out in the exact sequence readParcel consumes them. Reordering one side alone
        // misreads every field after the change.
        dest.writeString(nearbyQuery.getId());
        dest.writeString(nearbyQuery.asQueryString());
        dest.writeInt(nearbyQuery.getType().ordinal());
        // The removed names are copied into an ArrayList because writeStringList takes a List.
        dest.writeStringList(new ArrayList<>(nearbyQuery.getRemovedParameters()));
        dest.writeStringList(nearbyQuery.getCategories());
    }

    public static final Parcelable.Creator<NearbyQueryWrapper> CREATOR = new Parcelable.Creator<NearbyQueryWrapper>() {
        @Override
        public NearbyQueryWrapper createFromParcel(Parcel in) {
            return new NearbyQueryWrapper(in);
        }

        @Override
        public NearbyQueryWrapper[] newArray(int size) {
            return new NearbyQueryWrapper[size];
        }
    };
}
