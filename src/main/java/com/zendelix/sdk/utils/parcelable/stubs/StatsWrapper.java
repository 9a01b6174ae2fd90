/*
 * Stores a Stats object as twenty-two integer counters in a Parcel and restores it. writeParcel
 * puts the counters in as consecutive ints, and readParcel pulls them back in the identical
 * sequence into locals before handing them all to the Stats builder. No field markers or lengths
 * are written, so only the position of each int decides which counter it becomes.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Stats;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class StatsWrapper extends BaseParcelableWrapper<Stats> {

    /**
     * createFromParcel rebuilds a wrapper through the private Parcel constructor, and newArray
     * allocates arrays of wrappers for Android.
     */
    public static final Parcelable.Creator<StatsWrapper> CREATOR = new Parcelable.Creator<StatsWrapper>() {
        @Override
        public StatsWrapper createFromParcel(Parcel source) {
            return new StatsWrapper(source);
        }

        @Override
        public StatsWrapper[] newArray(int size) {
            return new StatsWrapper[size];
        }
    };

    /**
     * Constructor for creating an instance to be put into a {@link android.os.Parcel}
     * ready for serialization.
     *
     * @param valueToWrap The object to be wrapped. Usually of a type that cannot itself
     *                    be {@link Parcelable}.
     */
    public StatsWrapper(Stats valueToWrap) {
        super(valueToWrap);
    }

    /**
     * Constructor for creating an instance reading its value from a {@link android.os.Parcel}.
     * See {@link #writeParcel} for writing values to the parcel.
     *
     * @param source The parcel that contains the value previously written by {@link #writeParcel}.
     */
    private StatsWrapper(Parcel source) {
        super(source);
    }

    /**
     * Each readInt takes the next int from the parcel's current position, so these twenty-two
     * reads must mirror writeParcel line for line. Swapping two of them would not fail: it would
     * silently exchange two counters, for example followers and following.
     */
    @Override
    public Stats readParcel(Parcel source) {
        int activeAuthorsCount = source.readInt();
        int commentsCount = source.readInt();
        int conditionsCount = source.readInt();
        int facilityLocationsCount = source.readInt();
        int facilityTasksCount = source.readInt();
        int followersCount = source.readInt();
        int followingCount = source.readInt();
        int imagesCount = source.readInt();
        int listsCount = source.readInt();
        int plansCount = source.readInt();
        int poisCount = source.readInt();
        int publishedCommentsCount = source.readInt();
        int publishedConditionsCount = source.readInt();
        int publishedHutsCount = source.readInt();
        int publishedListsCount = source.readInt();
        int publishedLodgingsCount = source.readInt();
        int publishedPoisCount = source.readInt();
        int publishedToursCount = source.readInt();
        int publishedTracksCount = source.readInt();
        int starredListsCount = source.readInt();
        int toursCount = source.readInt();
        int tracksCount = source.readInt();
        // Only the read order above matters; the builder setters can be called in any order
        // because every value is already held in a named local.
        return Stats.builder()
                .activeAuthorsCount(activeAuthorsCount)
                .commentsCount(commentsCount)
                .conditionsCount(conditionsCount)
                .facilityLocationsCount(facilityLocationsCount)
                .facilityTasksCount(facilityTasksCount)
                .followersCount(followersCount)
                .followingCount(followingCount)
                .imagesCount(imagesCount)
                .listsCount(listsCount)
                .plansCount(plansCount)
                .poisCount(poisCount)
                .publishedCommentsCount(publishedCommentsCount)
                .publishedConditionsCount(publishedConditionsCount)
                .publishedHutsCount(publishedHutsCount)
                .publishedListsCount(publishedListsCount)
                .publishedLodgingsCount(publishedLodgingsCount)
                .publishedPoisCount(publishedPoisCount)
                .publishedToursCount(publishedToursCount)
                .publishedTracksCount(publishedTracksCount)
                .starredListsCount(starredListsCount)
                .toursCount(toursCount)
                .tracksCount(tracksCount)
                .build();
    }

    /**
     * To add a counter, add a writeInt here and a readInt at the same position in readParcel;
     * appending both at the end leaves the positions of the existing counters unchanged.
     */
    @Override
    public void writeParcel(Stats value, Parcel dest, int flags) {
        // First int in the parcel; readParcel assigns it to activeAuthorsCount.
        dest.writeInt(value.getActiveAuthorsCount());
        dest.writeInt(value.getCommentsCount());
        dest.writeInt(value.getConditionsCount());
        dest.writeInt(value.getFacilityLocationsCount());
        dest.writeInt(value.getFacilityTasksCount());
        dest.writeInt(value.getFollowersCount());
        dest.writeInt(value.getFollowingCount());
        dest.writeInt(value.getImagesCount());
        dest.writeInt(value.getListsCount());
        dest.writeInt(value.getPlansCount());
        dest.writeInt(value.getPoisCount());
        dest.writeInt(value.getPublishedCommentsCount());
        dest.writeInt(value.getPublishedConditionsCount());
        dest.writeInt(value.getPublishedHutsCount());
        dest.writeInt(value.getPublishedListsCount());
        dest.writeInt(value.getPublishedLodgingsCount());
        dest.writeInt(value.getPublishedPoisCount());
        dest.writeInt(value.getPublishedToursCount());
        dest.writeInt(value.getPublishedTracksCount());
        dest.writeInt(value.getStarredListsCount());
        dest.writeInt(value.getToursCount());
        // Last of the twenty-two ints; on reading it becomes tracksCount.
        dest.writeInt(value.getTracksCount());
    }

    /**
     * Zero tells Android that the flattened contents hold no file descriptors, since only plain
     * ints are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
