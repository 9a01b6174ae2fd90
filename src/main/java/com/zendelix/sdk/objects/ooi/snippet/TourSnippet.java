/*
 * Holds the summary data of a tour as an immutable value that is created only through a builder.
 * Jackson reads JSON by filling a TourSnippet.Builder through its @JsonProperty setters and then
 * calling build(), which hands the builder to the constructor. TourBaseBuilder holds the mutable
 * state and is generic over the concrete builder type T, so every setter returns self() for
 * chaining, also in subclasses. newBuilder runs the flow the other way by seeding a builder from
 * an existing snippet. A missing open state becomes OpenState.UNKNOWN when the snippet is
 * constructed.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Difficulty;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.RatingInfo;
import com.zendelix.sdk.objects.ooi.StageTourInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The snippet variant of a tour.
 */
@JsonDeserialize(builder = TourSnippet.Builder.class)
public class TourSnippet extends Ooi {

    private final BoundingBox mBbox;
    private final Set<Label> mLabels;
    private final List<Tag> mProperties;
    private final List<Tag> mSeals;
    private final RatingInfo mRatingInfo;
    private final Metrics mMetrics;
    private final OpenState mOpenState;
    private final boolean mIsStagesTour;
    private final List<StageTourInfo> mStageTourInfo;
    private final List<Difficulty> mDifficulties;
    private final String mTeaserText;
    /**
     * The two closure flags are stored and exposed separately; nothing in this class combines them
     * into one closed state, so callers must weigh both.
     */
    private final boolean mIsClosedByClosure;
    private final boolean mIsIgnoreClosedByClosure;

    /**
     * Accepts any builder in the TourBaseBuilder hierarchy, so builders of subclasses can reuse
     * it. Collection fields pass through CollectionUtils.safeCopy, while the other fields are
     * taken from the builder as they are.
     */
    public TourSnippet(TourBaseBuilder<?, ? extends TourSnippet> builder) {
        super(builder);
        this.mBbox = builder.mBbox;
        this.mLabels = CollectionUtils.safeCopy(builder.mLabels);
        this.mProperties = CollectionUtils.safeCopy(builder.mProperties);
        this.mSeals = CollectionUtils.safeCopy(builder.mSeals);
        this.mRatingInfo = builder.mRatingInfo;
        this.mMetrics = builder.mMetrics;
        // A null open state is replaced here, so getOpenState never returns null. For example,
        // JSON without "openState" leaves the builder field null and the snippet reports UNKNOWN.
        this.mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
        this.mIsStagesTour = builder.mIsStagesTour;
        this.mStageTourInfo = CollectionUtils.safeCopy(builder.mStageTourInfo);
        this.mDifficulties = CollectionUtils.safeCopy(builder.mDifficulties);
        this.mTeaserText = builder.mTeaserText;
        this.mIsClosedByClosure = builder.mIsClosedByClosure;
        this.mIsIgnoreClosedByClosure = builder.mIsIgnoreClosedByClosure;
    }

    /**
     * The bounding box of this object.
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * A list with subrange difficulties of this object.
     */
    public List<Difficulty> getDifficulties() {
        return mDifficulties;
    }

    /**
     * A set of {@link Label} for this object inside a specific context.
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Returns {@code true} if this object has the given {@link Label} inside a specific context.
     * See {@link #getLabels()}
     */
    public boolean hasLabel(Label label) {
        // The null check means a snippet built without any labels answers false instead of
        // throwing.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * The metrics of this object.
     */
    public Metrics getMetrics() {
        return mMetrics;
    }

    /**
     * The state of open information of this object.
     */
    public OpenState getOpenState() {
        return mOpenState;
    }

    /**
     * A list of properties represented as {@link Tag} of this object.
     */
    public List<Tag> getProperties() {
        return mProperties;
    }

    /**
     * The rating information of this object.
     */
    public RatingInfo getRatingInfo() {
        return mRatingInfo;
    }

    /**
     * A list of seals represented as {@link Tag} of this object.
     */
    public List<Tag> getSeals() {
        return mSeals;
    }

    /**
     * An information how a sub list of courses are combined to one bigger tour of this object.
     */
    public List<StageTourInfo> getStageTourInfo() {
        return mStageTourInfo;
    }

    /**
     * A teaser text for this object.
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Returns {@code true} if this object is closed due to closures.
     */
    @JsonProperty("isClosedByClosure")
    public boolean isClosedByClosure() {
        // The explicit JSON name keeps the "is" prefix so that it matches the builder setter.
        // Without it, Jackson would name an isX getter's property after X alone, for example
        // "closedByClosure".
        return mIsClosedByClosure;
    }

    /**
     * Returns {@code true} if closures should be ignored when deciding whether this object is closed.
     */
    @JsonProperty("isIgnoreClosedByClosure")
    public boolean isIgnoreClosedByClosure() {
        return mIsIgnoreClosedByClosure;
    }

    /**
     * Returns {@code true} when this tour is a stage tour.
     */
    @JsonProperty("isStagesTour")
    public boolean isStagesTour() {
        // Named explicitly for the same reason as the closure flags, so the property reads back as
        // "isStagesTour".
        return mIsStagesTour;
    }

    /**
     * Returns a Builder seeded with every field of this snippet. Changing some values and calling
     * build() then yields a modified instance, while this one keeps its final fields.
     */
    @Override
    public TourBaseBuilder<?, ? extends TourSnippet> newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new builder instance.
     */
    public static TourBaseBuilder<?, ? extends TourSnippet> builder() {
        // The new Builder gets the TOUR type from the TourBaseBuilder no-argument constructor.
        return new TourSnippet.Builder();
    }

    /**
     * See {@link TourSnippet}
     */
    public abstract static class TourBaseBuilder<T extends TourBaseBuilder<T, V>, V extends TourSnippet>
            extends OoiBaseBuilder<T, V> {

        private BoundingBox mBbox;
        private Set<Label> mLabels;
        private List<Tag> mProperties;
        private List<Tag> mSeals;
        private RatingInfo mRatingInfo;
        private Metrics mMetrics;
        /**
         * May stay null in the builder; it is resolved to UNKNOWN only in the snippet constructor.
         */
        private OpenState mOpenState;
        private boolean mIsStagesTour;
        private List<StageTourInfo> mStageTourInfo;
        private List<Difficulty> mDifficulties;
        private String mTeaserText;
        private boolean mIsClosedByClosure;
        private boolean mIsIgnoreClosedByClosure;

        /**
         * Presets the type to OoiType.TOUR, so a built snippet carries the tour type unless
         * type(...) is called afterwards.
         */
        public TourBaseBuilder() {
            type(OoiType.TOUR);
        }

        /**
         * The super call copies the base fields. mOpenState taken from a snippet is never null,
         * because the snippet constructor already defaulted it.
         */
        public TourBaseBuilder(TourSnippet snippet) {
            super(snippet);
            this.mBbox = snippet.mBbox;
            this.mLabels = CollectionUtils.safeCopy(snippet.mLabels);
            this.mProperties = CollectionUtils.safeCopy(snippet.mProperties);
            this.mSeals = CollectionUtils.safeCopy(snippet.mSeals);
            this.mRatingInfo = snippet.mRatingInfo;
            this.mMetrics = snippet.mMetrics;
            this.mOpenState = snippet.mOpenState;
            this.mIsStagesTour = snippet.mIsStagesTour;
            this.mStageTourInfo = CollectionUtils.safeCopy(snippet.mStageTourInfo);
            this.mDifficulties = CollectionUtils.safeCopy(snippet.mDifficulties);
            this.mTeaserText = snippet.mTeaserText;
            this.mIsClosedByClosure = snippet.mIsClosedByClosure;
            this.mIsIgnoreClosedByClosure = snippet.mIsIgnoreClosedByClosure;
        }

        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return self();
        }

        /**
         * Creates a HashSet on first use, so labels can be added without calling labels(...)
         * first. Adding a label that is already present leaves the set unchanged.
         */
        public T addLabel(Label id) {
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            mLabels.add(id);
            return self();
        }

        /**
         * Does nothing when no label set exists yet.
         */
        public T removeLabel(Label id) {
            if (mLabels != null) {
                mLabels.remove(id);
            }
            return self();
        }

        @JsonProperty("labels")
        public T labels(Set<Label> labels) {
            // Stores the given reference, so later addLabel and removeLabel calls work on this
            // same set until build() passes it through safeCopy.
            this.mLabels = labels;
            return self();
        }

        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            this.mProperties = properties;
            return self();
        }

        @JsonProperty("seals")
        public T seals(List<Tag> seals) {
            this.mSeals = seals;
            return self();
        }

        @JsonProperty("ratingInfo")
        public T ratingInfo(RatingInfo ratingInfo) {
            this.mRatingInfo = ratingInfo;
            return self();
        }

        @JsonProperty("metrics")
        public T metrics(Metrics metrics) {
            this.mMetrics = metrics;
            return self();
        }

        @JsonProperty("openState")
        public T openState(OpenState openState) {
            this.mOpenState = openState;
            return self();
        }

        @JsonProperty("isStagesTour")
        public T isStagesTour(boolean isStagesTour) {
            // Primitive flags that are never set stay false, Java's default for boolean.
            this.mIsStagesTour = isStagesTour;
            return self();
        }

        @JsonProperty("stageTourInfo")
        public T stageTourInfo(List<StageTourInfo> stageTourInfo) {
            this.mStageTourInfo = stageTourInfo;
            return self();
        }

        @JsonProperty("difficulties")
        public T difficulties(List<Difficulty> difficulties) {
            this.mDifficulties = difficulties;
            return self();
        }

        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        @JsonProperty("isClosedByClosure")
        public T isClosedByClosure(boolean isClosedByClosure) {
            this.mIsClosedByClosure = isClosedByClosure;
            return self();
        }

        @JsonProperty("isIgnoreClosedByClosure")
        public T isIgnoreClosedByClosure(boolean isIgnoreClosedByClosure) {
            this.mIsIgnoreClosedByClosure = isIgnoreClosedByClosure;
            return self();
        }

    }

    /**
     * The concrete leaf builder fixes T to Builder, so self() can return this with the right type.
     * The class annotation names it as Jackson's deserialization builder.
     */
    public static final class Builder extends TourBaseBuilder<Builder, TourSnippet> {

        public Builder() {
        }

        public Builder(TourSnippet snippet) {
            super(snippet);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public TourSnippet build() {
            // Each call creates a new snippet from the builder's current state, so one builder can
            // produce several snippets.
            return new TourSnippet(this);
        }

    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passes itself to the action. The handle overload is chosen at compile time from this
        // class's type, which lets each snippet kind reach its own handling.
        ooiSnippetAction.handle(this);
    }

}
