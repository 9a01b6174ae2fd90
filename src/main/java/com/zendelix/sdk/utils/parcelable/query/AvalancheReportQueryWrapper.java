/*
 * Moves an AvalancheReportQuery through a Parcel as two values, its removed-parameter names and
 * its query string, and rebuilds it from them with AvalancheReportQuery's builder. The read side
 * consumes the values in the order the write side produced them.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AvalancheReportQueryWrapper extends BaseParcelableWrapper<AvalancheReportQuery> {

    public AvalancheReportQueryWrapper(AvalancheReportQuery avalancheReportQuery) {
        super(avalancheReportQuery);
    }

    private AvalancheReportQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    public AvalancheReportQuery readParcel(Parcel in) {
        List<String> removedParameters = new ArrayList<>();
        // The list must be read before the string because writeParcel writes it first.
        in.readStringList(removedParameters);

        final String queryString = in.readString();

        // The query string restores the parameters, and the removed names come back as a HashSet,
        // so a name stored twice appears only once.
        return AvalancheReportQuery.builder().fillFrom(queryString)
            .removedParameters(new HashSet<>(removedParameters))
            .build();
    }

    @Override
    public void writeParcel(AvalancheReportQuery avalancheReportQuery, Parcel dest, int flags) {
        // The removed names are a collection that is copied into an ArrayList so that
        // writeStringList can store it.
        dest.writeStringList(new ArrayList<>(avalancheReportQuery.getRemovedParameters()));
        dest.writeString(avalancheReportQuery.asQueryString());
    }

    public static final Parcelable.Creator<AvalancheReportQueryWrapper> CREATOR = new Parcelable.Creator<AvalancheReportQueryWrapper>() {
        @Override
        public AvalancheReportQueryWrapper createFromParcel(Parcel in) {
            return new AvalancheReportQueryWrapper(in);
        }

        @Override
        public AvalancheReportQueryWrapper[] newArray(int size) {
            return new AvalancheReportQueryWrapper[size];
        }
    };
}
