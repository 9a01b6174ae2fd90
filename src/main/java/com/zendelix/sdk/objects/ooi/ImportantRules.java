package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = ImportantRules.Builder.class)
public class ImportantRules extends IdObject {

    private final String mRestrictionText;

    private final String mRuleIconName;

    private final String mProtectedAreaName;

    /**
     * The text string describes what is restricted here and what not.
     *
     * @return A text string or {@code null}.
     */
    public String getRestrictionText() {
        return mRestrictionText;
    }

    /**
     * The name of the icon that represents the rule.
     *
     * @return A name string or {@code null}.
     */
    public String getRuleIconName() {
        return mRuleIconName;
    }

    /**
     * The name of the protected area.
     *
     * @return A protected area name as a string or {@code null}.
     */
    public String getProtectedAreaName() {
        return mProtectedAreaName;
    }

    private ImportantRules(final Builder builder) {
        // The super call must come first, as Java requires. It fills the IdObject fields from the
        // BaseBuilder before the fields of this class are assigned.
        super(builder);

        mRestrictionText = builder.mRestrictionText;
        mRuleIconName = builder.mRuleIconName;
        mProtectedAreaName = builder.mProtectedAreaName;
    }

    /**
     * This returns the concrete Builder, so a copy keeps both the inherited id fields and the
     * three rule fields.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new instance of the Builder.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to construct the <code>ImportantRules</code> object.
     */
    public static final class Builder extends BaseBuilder<Builder, ImportantRules> {

        private String mRestrictionText;

        private String mRuleIconName;

        private String mProtectedAreaName;

        public Builder() {
        }

        public Builder(final ImportantRules source) {
            // The base builder copies the IdObject state. Only the fields declared here are copied
            // below.
            super(source);

            mRestrictionText = source.mRestrictionText;
            mRuleIconName = source.mRuleIconName;
            mProtectedAreaName = source.mProtectedAreaName;
        }

        /**
         * BaseBuilder setters return self(), so inherited setters keep the concrete Builder type
         * for chaining.
         */
        @Override
        public Builder self() {
            return this;
        }

        /**
         * This builds the subtype, so build() on the generic BaseBuilder yields an ImportantRules.
         */
        @Override
        public ImportantRules build() {
            return new ImportantRules(this);
        }

        /**
         * @param restrictionText The text string describes what is restricted here and what not.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("restrictionText")
        public Builder restrictionText(final String restrictionText) {
            this.mRestrictionText = restrictionText;
            return this;
        }

        /**
         * @param ruleIconName The name of the icon that represents the rule.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("ruleIconName")
        public Builder ruleIconName(final String ruleIconName) {
            this.mRuleIconName = ruleIconName;
            return this;
        }

        /**
         * @param protectedAreaName The name of the protected area.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("protectedAreaName")
        public Builder protectedAreaName(final String protectedAreaName) {
            this.mProtectedAreaName = protectedAreaName;
            return this;
        }
    }
}
