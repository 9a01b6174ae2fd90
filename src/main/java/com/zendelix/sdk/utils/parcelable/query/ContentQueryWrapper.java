/*
 * Packs a ContentQuery into a Parcel and rebuilds it, picking the concrete builder by the query's
 * OOI type. writeParcel stores the type and the owner type as enum ordinals, then the id, the
 * removed-parameter names and the query string. readParcel reads them back in that same order and
 * switches on the type. For tours, conditions, baskets and comments, the owner type decides
 * whether the id becomes an organization id or a user id. Every other handled type sets the id as
 * an organization id.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.community.query.content.AuthorsContentQuery;
import com.zendelix.sdk.api.community.query.content.BasketsContentQuery;
import com.zendelix.sdk.api.community.query.content.CommentsContentQuery;
import com.zendelix.sdk.api.community.query.content.ConditionsContentQuery;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.community.query.content.EventsContentQuery;
import com.zendelix.sdk.api.community.query.content.HutsContentQuery;
import com.zendelix.sdk.api.community.query.content.LiteratureContentQuery;
import com.zendelix.sdk.api.community.query.content.LodgingsContentQuery;
import com.zendelix.sdk.api.community.query.content.OffersContentQuery;
import com.zendelix.sdk.api.community.query.content.PoisContentQuery;
import com.zendelix.sdk.api.community.query.content.SkiResortsContentQuery;
import com.zendelix.sdk.api.community.query.content.StoriesContentQuery;
import com.zendelix.sdk.api.community.query.content.ToursContentQuery;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContentQueryWrapper extends BaseParcelableWrapper<ContentQuery> {

    public ContentQueryWrapper(ContentQuery contentQuery) {
        super(contentQuery);
    }

    private ContentQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    public ContentQuery readParcel(Parcel in) {
        // An ordinal is a position in OoiType's declaration order, so a stored int maps back to
        // the same constant only while the enum keeps its order. An int outside the range throws
        // ArrayIndexOutOfBoundsException.
        final OoiType type = OoiType.values()[in.readInt()];
        final OoiType ownerType = OoiType.values()[in.readInt()];
        // The id is read before the list and the query string because writeParcel writes it in
        // that position.
        final String id = in.readString();

        List<String> removedParameters = new ArrayList<>();
        in.readStringList(removedParameters);

        final String queryString = in.readString();

        // Each case fills a fresh builder from the query string and restores the removed names as
        // a HashSet, so duplicate names collapse.
        switch (type) {
            case TOUR:
                ToursContentQuery.Builder toursBuilder =
                    ToursContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(new HashSet<>(removedParameters));

                // Example: a tour query written with owner type ORGANIZATION and id "abc" comes
                // back with organizationId("abc"). Any other owner type, such as USER, gives
                // userId("abc") instead.
                if (ownerType == OoiType.ORGANIZATION) {
                    toursBuilder.organizationId(id);
                }
                else {
                    toursBuilder.userId(id);
                }

                return toursBuilder.build();

            // POIs have no owner-type branch, so the id is always set as an organization id,
            // whatever ownerType was stored.
            case POI:
                return PoisContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();

            case CONDITION:
                ConditionsContentQuery.Builder conditionsBuilder =
                    ConditionsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(new HashSet<>(removedParameters));

                // Conditions follow the same owner rule as tours: ORGANIZATION sets
                // organizationId, and anything else sets userId.
                if (ownerType == OoiType.ORGANIZATION) {
                    conditionsBuilder.organizationId(id);
                }
                else {
                    conditionsBuilder.userId(id);
                }

                return conditionsBuilder.build();

            case EVENT:
                return EventsContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();

            case LODGING:
                return LodgingsContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();

            case OFFER:
                return OffersContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();

            case STORY:
                return StoriesContentQuery.builder()
                    .fillFrom(queryString).removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();

            case SKIRESORT:
                return SkiResortsContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();
            case LITERATURE:
                return LiteratureContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();

            case BASKET:
                BasketsContentQuery.Builder basketsContentBuilder =
                    BasketsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(new HashSet<>(removedParameters));

                // Baskets follow the same owner rule as tours and conditions.
                if (ownerType == OoiType.ORGANIZATION) {
                    basketsContentBuilder.organizationId(id);
                }
                else {
                    basketsContentBuilder.userId(id);
                }

                return basketsContentBuilder.build();

            case HUT:
                return HutsContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();

            case COMMENT:
                CommentsContentQuery.Builder commentsBuilder =
                    CommentsContentQuery.builder()
                        .fillFrom(queryString)
                        .removedParameters(new HashSet<>(removedParameters));

                // Comments also follow the owner rule, so a comment query owned by a user keeps
                // its id as a userId.
                if (ownerType == OoiType.ORGANIZATION) {
                    commentsBuilder.organizationId(id);
                }
                else {
                    commentsBuilder.userId(id);
                }

                return commentsBuilder.build();

            // USER content is rebuilt as an AuthorsContentQuery, with the id set as an
            // organization id regardless of the owner type.
            case USER:
                return AuthorsContentQuery.builder()
                    .fillFrom(queryString)
                    .removedParameters(new HashSet<>(removedParameters))
                    .organizationId(id)
                    .build();
        }

        // A type with no case above, such as ORGANIZATION, ends up here, and the method returns
        // null.
        return null;
    }

    @Override
    public void writeParcel(ContentQuery contentQuery, Parcel dest, int flags) {
        // These five writes, in this order, are the format readParcel expects. Adding or moving a
        // field means changing both methods together.
        dest.writeInt(contentQuery.getType().ordinal());
        dest.writeInt(contentQuery.getOwnerType().ordinal());
        dest.writeString(contentQuery.getId());
        dest.writeStringList(new ArrayList<>(contentQuery.getRemovedParameters()));
        dest.writeString(contentQuery.asQueryString());
    }

    /**
     * Android uses CREATOR to rebuild ContentQueryWrapper instances, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<ContentQueryWrapper> CREATOR = new Parcelable.Creator<ContentQueryWrapper>() {
        @Override
        public ContentQueryWrapper createFromParcel(Parcel in) {
            return new ContentQueryWrapper(in);
        }

        @Override
        public ContentQueryWrapper[] newArray(int size) {
            return new ContentQueryWrapper[size];
        }
    };
}
