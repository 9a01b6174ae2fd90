/*
 * Lets an AdsCampaignQuery cross Android Parcel boundaries. It writes the query's
 * removed-parameter names and then its query string, and it rebuilds the query through
 * AdsCampaignQuery's builder from those two values. writeParcel and readParcel must keep the same
 * field order, because a Parcel is read strictly in sequence.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdsCampaignQueryWrapper extends BaseParcelableWrapper<AdsCampaignQuery> {

    public AdsCampaignQueryWrapper(AdsCampaignQuery adsCampaignQuery) {
        super(adsCampaignQuery);
    }

    private AdsCampaignQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    public AdsCampaignQuery readParcel(Parcel in) {
        List<String> removedParameters = new ArrayList<>();
        in.readStringList(removedParameters);

        final String queryString = in.readString();

        // fillFrom restores the parameters carried in the query string, and the removed names are
        // attached separately. Wrapping the list in a HashSet drops any duplicate names and any
        // order they had.
        return AdsCampaignQuery.builder().fillFrom(queryString)
            .removedParameters(new HashSet<>(removedParameters))
            .build();
    }

    @Override
    public void writeParcel(AdsCampaignQuery adsCampaignQuery, Parcel dest, int flags) {
        // getRemovedParameters is copied into an ArrayList because writeStringList takes a List,
        // not a Set.
        dest.writeStringList(new ArrayList<>(adsCampaignQuery.getRemovedParameters()));
        dest.writeString(adsCampaignQuery.asQueryString());
    }

    public static final Parcelable.Creator<AdsCampaignQueryWrapper> CREATOR = new Parcelable.Creator<AdsCampaignQueryWrapper>() {
        @Override
        public AdsCampaignQueryWrapper createFromParcel(Parcel in) {
            return new AdsCampaignQueryWrapper(in);
        }

        @Override
        public AdsCampaignQueryWrapper[] newArray(int size) {
            return new AdsCampaignQueryWrapper[size];
        }
    };
}
