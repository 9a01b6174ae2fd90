package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.CrossCountrySkiRunType;
import com.zendelix.sdk.objects.ooi.DifficultyLabel;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The central object for a Cross Country Ski Run OOI snippet.
 *
 * <pre>
 * {@code
 *   // Deserialize
 *   ObjectMapper om = new ObjectMapper();
 *   CrossCountrySkiRunSnippet soi = om.readValue(json, CrossCountrySkiRunSnippet.class);
 * }
 * </pre>
 *
 * @see CrossCountrySkiRunSnippet.Builder
 */
@JsonDeserialize(builder = CrossCountrySkiRunSnippet.Builder.class)
public class CrossCountrySkiRunSnippet extends WinterSportsTrackOoi {

    /**
     * Never null after construction, because a missing difficulty becomes DifficultyLabel.UNKNOWN.
     */
    private final DifficultyLabel mDifficulty;
    private final List<CrossCountrySkiRunType> mRunTypes;

    public CrossCountrySkiRunSnippet(CrossCountrySkiRunBaseBuilder<?, ? extends CrossCountrySkiRunSnippet> builder) {
        super(builder);

        // Substitutes UNKNOWN for a null difficulty, so callers of getDifficulty never need a null
        // check.
        this.mDifficulty = builder.mDifficulty != null ? builder.mDifficulty : DifficultyLabel.UNKNOWN;
        // Copies the list from the builder, so changing the builder's list after build does not
        // affect this snippet.
        this.mRunTypes = CollectionUtils.safeCopy(builder.mRunTypes);
    }

    public static CrossCountrySkiRunBaseBuilder<?, ? extends CrossCountrySkiRunSnippet> builder() {
        return new CrossCountrySkiRunSnippet.Builder();
    }

    /**
     * Returns the difficulty of the cross country ski run.
     *
     * @return the difficulty of the cross country ski run
     */
    public DifficultyLabel getDifficulty() {
        return mDifficulty;
    }

    /**
     * Returns the types of the cross country ski run.
     *
     * @return the types of the cross country ski run
     */
    public List<CrossCountrySkiRunType> getRunTypes() {
        return mRunTypes;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        action.handle(this);
    }

    @Override
    public CrossCountrySkiRunBaseBuilder<?, ? extends CrossCountrySkiRunSnippet> newBuilder() {
        // Note that the difficulty passes through, so a snippet built without one yields a builder
        // holding UNKNOWN, not null.
        return new CrossCountrySkiRunSnippet.Builder(this);
    }

    public abstract static class CrossCountrySkiRunBaseBuilder<T extends CrossCountrySkiRunBaseBuilder<T, V>, V extends CrossCountrySkiRunSnippet>
        extends WinterSportsTrackOoi.WintersportsTrackOoiBaseBuilder<T, V> {

        private DifficultyLabel mDifficulty;
        private List<CrossCountrySkiRunType> mRunTypes;

        /**
         * Calls the winter-sports base builder first, then overrides the type with
         * CROSS_COUNTRY_SKI_RUN.
         */
        public CrossCountrySkiRunBaseBuilder() {
            super();
            type(OoiType.CROSS_COUNTRY_SKI_RUN);
        }

        @JsonProperty("difficulty")
        public T difficulty(DifficultyLabel difficulty) {
            this.mDifficulty = difficulty;
            return self();
        }

        @JsonProperty("runTypes")
        public T runTypes(List<CrossCountrySkiRunType> runTypes) {
            this.mRunTypes = runTypes;
            return self();
        }

        public CrossCountrySkiRunBaseBuilder(CrossCountrySkiRunSnippet source) {
            super(source);

            this.mDifficulty = source.mDifficulty;
            // Copies the list again, so the new builder and the source snippet never share a list.
            this.mRunTypes = CollectionUtils.safeCopy(source.mRunTypes);
        }
    }

    /**
     * Builds a {@link CrossCountrySkiRunSnippet}.
     *
     * @see #builder()
     * @see Ooi.OoiBaseBuilder
     */
    public static final class Builder extends CrossCountrySkiRunBaseBuilder<CrossCountrySkiRunSnippet.Builder, CrossCountrySkiRunSnippet> {

        public Builder() {
            super();
        }

        public Builder(CrossCountrySkiRunSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public CrossCountrySkiRunSnippet build() {
            return new CrossCountrySkiRunSnippet(this);
        }
    }
}
