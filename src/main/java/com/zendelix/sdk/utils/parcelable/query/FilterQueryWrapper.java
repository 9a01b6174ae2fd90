/*
 * Writes any FilterQuery into a Parcel and rebuilds it as the matching concrete filter class.
 * writeParcel runs an EstimateFilterTypeAction through the query's apply method, and the handle
 * overload that gets called records a FilterType. That type's ordinal is written first, or -1 when
 * no type was recorded, followed by the removed-parameter names and the query string. readParcel
 * reads those three values in the same order, and createFilter maps the type back to a builder.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.filter.ChallengeFilterQuery;
import com.zendelix.sdk.api.filter.ConditionFilterQuery;
import com.zendelix.sdk.api.filter.EventFilterQuery;
import com.zendelix.sdk.api.filter.FacilityFilterQuery;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryAction;
import com.zendelix.sdk.api.filter.FilterType;
import com.zendelix.sdk.api.filter.GastronomyFilterQuery;
import com.zendelix.sdk.api.filter.HutFilterQuery;
import com.zendelix.sdk.api.filter.ImageFilterQuery;
import com.zendelix.sdk.api.filter.LiteratureFilterQuery;
import com.zendelix.sdk.api.filter.LodgingFilterQuery;
import com.zendelix.sdk.api.filter.OfferFilterQuery;
import com.zendelix.sdk.api.filter.PlanFilterQuery;
import com.zendelix.sdk.api.filter.PoiFilterQuery;
import com.zendelix.sdk.api.filter.SkiResortFilterQuery;
import com.zendelix.sdk.api.filter.SocialGroupFilterQuery;
import com.zendelix.sdk.api.filter.StoryFilterQuery;
import com.zendelix.sdk.api.filter.TaskFilterQuery;
import com.zendelix.sdk.api.filter.TeamActivityFilterQuery;
import com.zendelix.sdk.api.filter.TourFilterQuery;
import com.zendelix.sdk.api.filter.TrackFilterQuery;
import com.zendelix.sdk.api.filter.TrackStatsFilterQuery;
import com.zendelix.sdk.api.filter.WebcamFilterQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterQueryWrapper extends BaseParcelableWrapper<FilterQuery> {

    public FilterQueryWrapper(FilterQuery filterQuery) {
        super(filterQuery);
    }

    private FilterQueryWrapper(Parcel in) {
        super(in);
    }

    @Override
    public FilterQuery readParcel(Parcel in) {
        // -1 is the marker writeParcel writes when no FilterType was found. Any other value
        // indexes FilterType.values() by declaration order, so reordering the enum changes what a
        // stored int means.
        final int ordinal = in.readInt();
        final FilterType type = ordinal != -1 ? FilterType.values()[ordinal] : null;

        List<String> removedParameters = new ArrayList<>();
        in.readStringList(removedParameters);

        final String queryString = in.readString();

        // Removed names go into a HashSet, so a name listed twice in the parcel appears once in
        // the rebuilt filter.
        return createFilter(type, queryString, new HashSet<>(removedParameters));
    }

    @Override
    public void writeParcel(FilterQuery filterQuery, Parcel dest, int flags) {
        // A fresh action is created for each write because the action keeps the type it finds in a
        // field.
        EstimateFilterTypeAction estimateTypeAction = new EstimateFilterTypeAction();
        filterQuery.apply(estimateTypeAction);

        // Example: for a TourFilterQuery whose apply calls handle(TourFilterQuery), mFilterType is
        // TOUR, and TOUR's ordinal is written. If no handle method was called, the field is still
        // null and -1 is written.
        dest.writeInt(estimateTypeAction.mFilterType != null ? estimateTypeAction.mFilterType.ordinal() : -1);

        // The removed names are a set that is copied into an ArrayList so that writeStringList can
        // store it.
        dest.writeStringList(new ArrayList<>(filterQuery.getRemovedParameters()));
        dest.writeString(filterQuery.asQueryString());
    }

    /**
     * Picks the builder by type, fills it from the query string and attaches the removed names.
     * Each case builds the filter class whose handle method records that same type, which lets a
     * write followed by a read return the original class.
     */
    private FilterQuery createFilter(FilterType type, String queryString, Set<String> removedParameters) {
        switch (type) {
            case CHALLENGE:
                return ChallengeFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case CONDITION:
                return ConditionFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case EVENT:
                return EventFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case FACILITY:
                return FacilityFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case GASTRONOMY:
                return GastronomyFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case HUT:
                return HutFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case IMAGE:
                return ImageFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case LITERATURE:
                return LiteratureFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case LODGING:
                return LodgingFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case OFFER:
                return OfferFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case PLAN:
                return PlanFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case POI:
                return PoiFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case SKIRESORT:
                return SkiResortFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case SOCIAL_GROUP:
                return SocialGroupFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case STORY:
                return StoryFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case TASK:
                return TaskFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case TEAM_ACTIVITY:
                return TeamActivityFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case TOUR:
                return TourFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case TRACK:
                return TrackFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case TRACK_STATS:
                return TrackStatsFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();

            case WEBCAM:
                return WebcamFilterQuery.builder().fillFrom(queryString).removedParameters(removedParameters).build();
        }

        // A FilterType value that has no case above leads to null.
        return null;
    }

    /**
     * Android uses CREATOR to rebuild FilterQueryWrapper instances, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<FilterQueryWrapper> CREATOR = new Parcelable.Creator<FilterQueryWrapper>() {
        @Override
        public FilterQueryWrapper createFromParcel(Parcel in) {
            return new FilterQueryWrapper(in);
        }

        @Override
        public FilterQueryWrapper[] newArray(int size) {
            return new FilterQueryWrapper[size];
        }
    };

    /**
     * Visitor that writeParcel uses to learn a filter's concrete type. Each handle overload stores
     * the FilterType that matches its parameter class in mFilterType, and writeParcel reads that
     * field directly. The private constructor means only FilterQueryWrapper creates instances.
     */
    public static class EstimateFilterTypeAction implements FilterQueryAction {

        /**
         * This field is null until a handle method runs, and if several run, the last one wins.
         */
        private FilterType mFilterType;

        private EstimateFilterTypeAction() {}

        /**
         * Each overload only records its type and never reads the query passed in.
         */
        @Override
        public void handle(ChallengeFilterQuery query) {
            mFilterType = FilterType.CHALLENGE;
        }

        @Override
        public void handle(ConditionFilterQuery query) {
            mFilterType = FilterType.CONDITION;
        }

        @Override
        public void handle(EventFilterQuery query) {
            mFilterType = FilterType.EVENT;
        }

        @Override
        public void handle(FacilityFilterQuery query) {
            mFilterType = FilterType.FACILITY;
        }

        @Override
        public void handle(GastronomyFilterQuery query) {
            mFilterType = FilterType.GASTRONOMY;
        }

        @Override
        public void handle(HutFilterQuery query) {
            mFilterType = FilterType.HUT;
        }

        @Override
        public void handle(ImageFilterQuery query) {
            mFilterType = FilterType.IMAGE;
        }

        @Override
        public void handle(LiteratureFilterQuery query) {
            mFilterType = FilterType.LITERATURE;
        }

        @Override
        public void handle(LodgingFilterQuery query) {
            mFilterType = FilterType.LODGING;
        }

        @Override
        public void handle(OfferFilterQuery query) {
            mFilterType = FilterType.OFFER;
        }

        @Override
        public void handle(PlanFilterQuery query) {
            mFilterType = FilterType.PLAN;
        }

        @Override
        public void handle(PoiFilterQuery query) {
            mFilterType = FilterType.POI;
        }

        @Override
        public void handle(SkiResortFilterQuery query) {
            mFilterType = FilterType.SKIRESORT;
        }

        @Override
        public void handle(SocialGroupFilterQuery query) {
            mFilterType = FilterType.SOCIAL_GROUP;
        }

        @Override
        public void handle(StoryFilterQuery query) {
            mFilterType = FilterType.STORY;
        }

        @Override
        public void handle(TaskFilterQuery query) {
            mFilterType = FilterType.TASK;
        }

        @Override
        public void handle(TeamActivityFilterQuery query) {
            mFilterType = FilterType.TEAM_ACTIVITY;
        }

        @Override
        public void handle(TourFilterQuery query) {
            mFilterType = FilterType.TOUR;
        }

        @Override
        public void handle(TrackFilterQuery query) {
            mFilterType = FilterType.TRACK;
        }

        @Override
        public void handle(TrackStatsFilterQuery query) {
            mFilterType = FilterType.TRACK_STATS;
        }

        /**
         * A FilterType added as a handle overload here also needs a case in createFilter, and the
         * reverse is true too. Otherwise the written type cannot be turned back into the same
         * filter class.
         */
        @Override
        public void handle(WebcamFilterQuery query) {
            mFilterType = FilterType.WEBCAM;
        }
    }
}
