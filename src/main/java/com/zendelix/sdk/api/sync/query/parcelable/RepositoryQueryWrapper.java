/*
 * Carries a repository query across a Parcel by writing the repository type name first, so the
 * reading side knows how to rebuild the query. Offline queries take a separate branch and are
 * nested as their own parcelable wrapper. Other types go through the base class's shared field
 * writing and are rebuilt by filling a builder chosen per type. Android recreates the wrapper
 * through the CREATOR field.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ChallengesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.CommentsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ConditionsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.FacilitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.GastronomiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.ImagesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.query.OfflineMapsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.OfflineRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PelvaNixRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PlansRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PoisRepositoryQuery;
import com.zendelix.sdk.api.sync.query.PurchasesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.query.RoutesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialFollowersRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialFollowingRepositoryQuery;
import com.zendelix.sdk.api.sync.query.SocialGroupsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.StarredBasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TasksRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TeamActivitiesRepositoryQuery;
import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;

/**
 * Parcelable wrapper for any {@link RepositoryQuery}: the repository type, then the query's data.
 */
public class RepositoryQueryWrapper extends BaseRepositoryQueryWrapper<RepositoryQuery> {

    /**
     * Android looks up this static CREATOR to rebuild the wrapper, and createFromParcel hands the
     * parcel to the private constructor.
     */
    public static final Parcelable.Creator<RepositoryQueryWrapper> CREATOR = new Parcelable.Creator<RepositoryQueryWrapper>() {

        @Override
        public RepositoryQueryWrapper createFromParcel(Parcel in) {
            return new RepositoryQueryWrapper(in);
        }

        @Override
        public RepositoryQueryWrapper[] newArray(int size) {
            return new RepositoryQueryWrapper[size];
        }
    };

    public RepositoryQueryWrapper(RepositoryQuery data) {
        super(data);
    }

    /**
     * Reached through CREATOR, and the parcel goes straight on to the superclass constructor.
     */
    private RepositoryQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    public RepositoryQuery readParcel(Parcel in) {
        // The type name is read first because writeParcel writes it first. valueOf throws
        // IllegalArgumentException for a name that matches no constant.
        Repository.Type type = Repository.Type.valueOf(in.readString());
        // This branch mirrors writeParcel: a nested wrapper is read here, and a null nested
        // wrapper gives a null query rather than an exception.
        if (type == Repository.Type.OFFLINE) {
            OfflineRepositoryQueryWrapper wrapper = in.readParcelable(OfflineRepositoryQueryWrapper.class.getClassLoader());
            return wrapper != null ? wrapper.value() : null;
        }
        // For the other types the concrete builder is chosen by type, and the remaining fields are
        // read into it. A Parcel is read sequentially, so this must match the order in which
        // writeBaseData wrote them, and a change on one side needs the same change on the other.
        RepositoryQuery.RepositoryQueryBuilder<?, ?> builder = builderFor(type);
        fillWithBaseData(in, builder);
        return builder.build();
    }

    @Override
    public void writeParcel(RepositoryQuery data, Parcel out, int flags) {
        // readParcel switches on this name, so it must stay the first value in the parcel.
        out.writeString(data.getType().name());
        if (data instanceof OfflineRepositoryQuery) {
            out.writeParcelable(new OfflineRepositoryQueryWrapper((OfflineRepositoryQuery) data), flags);
        } else {
            writeBaseData(data, out, flags);
        }
    }

    /**
     * Maps each non-offline type to the builder of its query class; for example, BUDDY_BEACON
     * yields PelvaNixRepositoryQuery.builder(). A type without a case throws, and readParcel
     * handles OFFLINE before it ever calls here.
     */
    private static RepositoryQuery.RepositoryQueryBuilder<?, ?> builderFor(Repository.Type type) {
        switch (type) {
            case BASKETS:
                return BasketsRepositoryQuery.builder();
            case CHALLENGES:
                return ChallengesRepositoryQuery.builder();
            case COMMENTS:
                return CommentsRepositoryQuery.builder();
            case CONDITIONS:
                return ConditionsRepositoryQuery.builder();
            case FACILITIES:
                return FacilitiesRepositoryQuery.builder();
            case GASTRONOMIES:
                return GastronomiesRepositoryQuery.builder();
            case IMAGES:
                return ImagesRepositoryQuery.builder();
            case MY_MAP:
                return MyMapRepositoryQuery.builder();
            case OFFLINE_MAPS:
                return OfflineMapsRepositoryQuery.builder();
            case BUDDY_BEACON:
                return PelvaNixRepositoryQuery.builder();
            case PLANS:
                return PlansRepositoryQuery.builder();
            case POIS:
                return PoisRepositoryQuery.builder();
            case PURCHASES:
                return PurchasesRepositoryQuery.builder();
            case ROUTES:
                return RoutesRepositoryQuery.builder();
            case SOCIAL_FOLLOWERS:
                return SocialFollowersRepositoryQuery.builder();
            case SOCIAL_FOLLOWING:
                return SocialFollowingRepositoryQuery.builder();
            case SOCIAL_GROUPS:
                return SocialGroupsRepositoryQuery.builder();
            case STARRED_BASKETS:
                return StarredBasketsRepositoryQuery.builder();
            case TASKS:
                return TasksRepositoryQuery.builder();
            case TEAM_ACTIVITIES:
                return TeamActivitiesRepositoryQuery.builder();
            case TRACKS:
                return TracksRepositoryQuery.builder();
            default:
                throw new IllegalArgumentException("No repository query for type " + type);
        }
    }
}
