package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * The central object that holds all condition-related data for a condition.
 *
 * <pre>
 * {@code
 *   // Deserialize
 *   ObjectMapper om = new ObjectMapper();
 *   ConditionSnippet soi = om.readValue(json, ConditionSnippet.class);
 * }
 * </pre>
 *
 * @see ConditionSnippet.Builder
 */
@JsonDeserialize(builder = ConditionSnippet.Builder.class)
public class ConditionSnippet extends Ooi {

    /**
     * Every field is copied from the builder once in the constructor and never reassigned, so a
     * snippet never changes after it is built.
     */
    private final String mTeaserText;
    private final String mDayOfInspection;
    private final String mValidFrom;
    private final boolean mIsValidToday;
    private final BoundingBox mBbox;

    /**
     * Takes the base builder type, so subclasses with their own builders can reuse this
     * constructor. The superclass is initialised first, then the condition fields are copied as
     * set, with no defaults applied.
     */
    public ConditionSnippet(ConditionBaseBuilder<?, ? extends ConditionSnippet> builder) {
        super(builder);

        this.mTeaserText = builder.mTeaserText;
        this.mDayOfInspection = builder.mDayOfInspection;
        this.mValidFrom = builder.mValidFrom;
        this.mIsValidToday = builder.mIsValidToday;
        this.mBbox = builder.mBbox;
    }

    /**
     * Returns the concrete Builder, whose constructor sets the type to CONDITION.
     */
    public static ConditionBaseBuilder<?, ? extends ConditionSnippet> builder() {
        return new ConditionSnippet.Builder();
    }

    /**
     * Returns the bounding box to the spatial position of the condition.
     *
     * @return the {@link BoundingBox}
     */
    public BoundingBox getBbox() {
        return mBbox;
    }

    /**
     * Returns the date of the last inspection.
     *
     * @return the date as String
     */
    public String getDayOfInspection() {
        return mDayOfInspection;
    }

    /**
     * Returns the condition itself.
     *
     * @return teaserText as String
     */
    public String getTeaserText() {
        return mTeaserText;
    }

    /**
     * Returns the valid from date as String.
     *
     * @return validFrom as String
     */
    public String getValidFrom() {
        return mValidFrom;
    }

    /**
     * Returns whether this condition is currently valid.
     *
     * @return isValid as boolean
     */
    @JsonProperty("isValid")
    public boolean isValidToday() {
        return mIsValidToday;
    }

    @Override
    public boolean isValid() {
        // Adds to the superclass check that the title must be non-null and not blank. A title of
        // only spaces makes the condition invalid.
        return super.isValid() && getTitle() != null && !getTitle().trim().isEmpty();
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Double dispatch: the handle(ConditionSnippet) overload of the action is chosen.
        action.handle(this);
    }

    @Override
    public ConditionBaseBuilder<?, ? extends ConditionSnippet> newBuilder() {
        // The new builder starts from this snippet's values, so a caller can change some fields
        // and build a modified copy.
        return new ConditionSnippet.Builder(this);
    }

    public abstract static class ConditionBaseBuilder<T extends ConditionBaseBuilder<T, V>, V extends ConditionSnippet>
        extends OoiBaseBuilder<T, V> {

        private String mTeaserText;
        private String mDayOfInspection;
        private String mValidFrom;
        private boolean mIsValidToday;
        private BoundingBox mBbox;

        /**
         * The type is fixed here, so every builder derived from this one produces CONDITION
         * snippets unless type() is called again.
         */
        public ConditionBaseBuilder() {
            type(OoiType.CONDITION);
        }

        /**
         * Sets the bounding box to the spatial position of the condition, optional.
         *
         * @param bbox the new bounding box
         *
         * @return the builder object
         */
        @JsonProperty("bbox")
        public T bbox(BoundingBox bbox) {
            this.mBbox = bbox;
            return self();
        }

        /**
         * Sets the date of the last inspection, optional.
         *
         * @param dayOfInspection the new day of inspection
         *
         * @return the builder object
         */
        @JsonProperty("dayOfInspection")
        public T dayOfInspection(String dayOfInspection) {
            this.mDayOfInspection = dayOfInspection;
            return self();
        }

        /**
         * Sets whether this condition is valid at the current date.
         *
         * @param isValid the new is valid
         *
         * @return the builder object
         */
        @JsonProperty("isValid")
        public T isValidToday(boolean isValid) {
            this.mIsValidToday = isValid;
            return self();
        }

        /**
         * Sets the condition itself, optional.
         *
         * @param teaserText the new teaserText
         *
         * @return the builder object
         */
        @JsonProperty("teaserText")
        public T teaserText(String teaserText) {
            this.mTeaserText = teaserText;
            return self();
        }

        /**
         * Sets the valid from date, optional.
         *
         * @param validFrom the new validFrom
         *
         * @return the builder object
         */
        @JsonProperty("validFrom")
        public T validFrom(String validFrom) {
            this.mValidFrom = validFrom;
            return self();
        }

        /**
         * Copies every field from the source, including the bounding box reference, which is
         * shared with the source rather than copied.
         */
        public ConditionBaseBuilder(ConditionSnippet source) {
            super(source);

            this.mTeaserText = source.mTeaserText;
            this.mDayOfInspection = source.mDayOfInspection;
            this.mValidFrom = source.mValidFrom;
            this.mIsValidToday = source.mIsValidToday;
            this.mBbox = source.mBbox;
        }
    }

    /**
     * Builds a {@link ConditionSnippet}.
     *
     * @see #builder()
     * @see Ooi.OoiBaseBuilder
     */
    public static final class Builder extends ConditionBaseBuilder<ConditionSnippet.Builder, ConditionSnippet> {

        public Builder() {
        }

        public Builder(ConditionSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public ConditionSnippet build() {
            return new ConditionSnippet(this);
        }
    }
}
