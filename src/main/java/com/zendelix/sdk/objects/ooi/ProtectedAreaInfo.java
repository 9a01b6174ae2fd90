/*
 * Holds protected-area data as an immutable value: rules, restrictions, restrictedRulesIcons,
 * entry behaviour rules and rule classifications as lists, plus a categoryIUCN string, an area,
 * two closure flags, a closure warning text and an external URL. Jackson reads JSON through the
 * Builder's annotated setters and build(), which reaches the private constructor through the
 * public marker constructor. That constructor passes each of the five lists through
 * CollectionUtils.safeCopy, and Builder(ProtectedAreaInfo) does the same when newBuilder() copies
 * an instance back. Serialization mixes get-prefixed getters with annotated methods lacking the
 * prefix so the output keys match the builder keys.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = ProtectedAreaInfo.Builder.class)
public class ProtectedAreaInfo {

    /**
     * Serialized as "rules" through getRules(), the same key the rules setter reads.
     */
    private final List<Tag> mRules;

    private final String mCategoryIUCN;
    /**
     * Boxed Double that may hold null, NaN or an infinity exactly as set; only getArea() filters
     * these.
     */
    private final Double mArea;

    private final List<Restriction> mRestrictions;

    /**
     * Both flags read false when their keys are absent or the setters are never called.
     */
    private final boolean mIsClosedToday;
    private final boolean mIsClosureWarning;
    private final String mClosureWarningText;

    private final List<String> mRestrictedRulesIcons;

    private final List<RestrictedRule> mEntryBehaviourRules;

    private final List<RestrictedRuleCategory> mRuleClassifications;
    private final String mExternalUrl;

    // The marker argument is unused; this only delegates to the private constructor.
    public ProtectedAreaInfo(final Builder builder, final ProtectedAreaInfoAccessMarker marker) {
        this(builder);
    }

    /**
     * Returns the stored area unfiltered, so Builder(ProtectedAreaInfo) carries a NaN or infinite
     * value into the new builder, unlike getArea().
     */
    public static Double areaOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mArea;
    }

    public static String categoryIUCNOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mCategoryIUCN;
    }

    public static String closureWarningTextOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mClosureWarningText;
    }

    public static List entryBehaviourRulesOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mEntryBehaviourRules;
    }

    public static String externalUrlOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mExternalUrl;
    }

    public static boolean isClosedTodayOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mIsClosedToday;
    }

    public static boolean isClosureWarningOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mIsClosureWarning;
    }

    public static List restrictedRulesIconsOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mRestrictedRulesIcons;
    }

    public static List restrictionsOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mRestrictions;
    }

    public static List ruleClassificationsOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mRuleClassifications;
    }

    public static List rulesOf(final ProtectedAreaInfo protectedAreaInfo) {
        return protectedAreaInfo.mRules;
    }

    /**
     * Serialized as "closureWarningText" through its explicit annotation.
     */
    @JsonProperty("closureWarningText")
    public String closureWarningText() {
        return mClosureWarningText;
    }

    /**
     * Annotated because the name lacks a get prefix; without it Jackson would not write the list,
     * and reading the output back would lose the entry behaviour rules.
     */
    @JsonProperty("entryBehaviourRules")
    public List<RestrictedRule> entryBehaviourRules() {
        return mEntryBehaviourRules;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Double getArea() {
        // Maps null, NaN and both infinities to null, which the NON_NULL rule then omits: an area
        // of Double.NaN writes no "area" key, while 12.5 is written as 12.5. JSON numbers cannot
        // express NaN or infinity, so returning null keeps them out of the output.
        return (mArea == null || mArea.isNaN() || mArea.isInfinite()) ? null : mArea;
    }

    public String getCategoryIUCN() {
        return mCategoryIUCN;
    }

    public String getExternalUrl() {
        return mExternalUrl;
    }

    public List<Restriction> getRestrictions() {
        return mRestrictions;
    }

    public List<Tag> getRules() {
        return mRules;
    }

    /**
     * Jackson's default is-getter name would be "closedToday"; the annotation keeps
     * "isClosedToday" to match the builder key.
     */
    @JsonProperty("isClosedToday")
    public boolean isClosedToday() {
        return mIsClosedToday;
    }

    /**
     * Same naming reason as isClosedToday(): keeps the "is" prefix in the key.
     */
    @JsonProperty("isClosureWarning")
    public boolean isClosureWarning() {
        return mIsClosureWarning;
    }

    /**
     * Needs the annotation to be serialized at all, since the name has no get prefix.
     */
    @JsonProperty("restrictedRulesIcons")
    public List<String> restrictedRulesIcons() {
        return mRestrictedRulesIcons;
    }

    /**
     * Also needs its annotation to be written, for the same missing get prefix.
     */
    @JsonProperty("ruleClassifications")
    public List<RestrictedRuleCategory> ruleClassifications() {
        return mRuleClassifications;
    }

    /**
     * Scalar fields are assigned directly; each of the five lists is taken from
     * CollectionUtils.safeCopy of the builder's list rather than straight from the builder's
     * field.
     */
    private ProtectedAreaInfo(final Builder builder) {
        this.mRules = CollectionUtils.safeCopy(Builder.rulesOf(builder));
        this.mCategoryIUCN = Builder.categoryIUCNOf(builder);
        this.mArea = Builder.areaOf(builder);
        this.mRestrictions = CollectionUtils.safeCopy(Builder.restrictionsOf(builder));
        this.mIsClosedToday = Builder.isClosedTodayOf(builder);
        this.mIsClosureWarning = Builder.isClosureWarningOf(builder);
        this.mClosureWarningText = Builder.closureWarningTextOf(builder);
        this.mRestrictedRulesIcons = CollectionUtils.safeCopy(Builder.restrictedRulesIconsOf(builder));
        this.mEntryBehaviourRules = CollectionUtils.safeCopy(Builder.entryBehaviourRulesOf(builder));
        this.mRuleClassifications = CollectionUtils.safeCopy(Builder.ruleClassificationsOf(builder));
        this.mExternalUrl = Builder.externalUrlOf(builder);
    }

    public static final class Builder {

        private List<Tag> mRules;
        private String mCategoryIUCN;
        private Double mArea;
        private List<Restriction> mRestrictions;
        private boolean mIsClosedToday;
        private boolean mIsClosureWarning;
        private String mClosureWarningText;
        private List<String> mRestrictedRulesIcons;
        private List<RestrictedRule> mEntryBehaviourRules;
        private List<RestrictedRuleCategory> mRuleClassifications;
        private String mExternalUrl;

        public Builder() {}

        /**
         * Mirrors the private constructor in reverse: lists through safeCopy, scalars directly,
         * including the unfiltered area. A null source throws NullPointerException.
         */
        public Builder(ProtectedAreaInfo source) {
            this.mRules = CollectionUtils.safeCopy(ProtectedAreaInfo.rulesOf(source));
            this.mCategoryIUCN = ProtectedAreaInfo.categoryIUCNOf(source);
            this.mArea = ProtectedAreaInfo.areaOf(source);
            this.mRestrictions = CollectionUtils.safeCopy(ProtectedAreaInfo.restrictionsOf(source));
            this.mIsClosedToday = ProtectedAreaInfo.isClosedTodayOf(source);
            this.mIsClosureWarning = ProtectedAreaInfo.isClosureWarningOf(source);
            this.mClosureWarningText = ProtectedAreaInfo.closureWarningTextOf(source);
            this.mRestrictedRulesIcons = CollectionUtils.safeCopy(ProtectedAreaInfo.restrictedRulesIconsOf(source));
            this.mEntryBehaviourRules = CollectionUtils.safeCopy(ProtectedAreaInfo.entryBehaviourRulesOf(source));
            this.mRuleClassifications = CollectionUtils.safeCopy(ProtectedAreaInfo.ruleClassificationsOf(source));
            this.mExternalUrl = ProtectedAreaInfo.externalUrlOf(source);
        }

        public static Double areaOf(final Builder builder) {
            return builder.mArea;
        }

        public static String categoryIUCNOf(final Builder builder) {
            return builder.mCategoryIUCN;
        }

        public static String closureWarningTextOf(final Builder builder) {
            return builder.mClosureWarningText;
        }

        public static List entryBehaviourRulesOf(final Builder builder) {
            return builder.mEntryBehaviourRules;
        }

        public static String externalUrlOf(final Builder builder) {
            return builder.mExternalUrl;
        }

        public static boolean isClosedTodayOf(final Builder builder) {
            return builder.mIsClosedToday;
        }

        public static boolean isClosureWarningOf(final Builder builder) {
            return builder.mIsClosureWarning;
        }

        public static List restrictedRulesIconsOf(final Builder builder) {
            return builder.mRestrictedRulesIcons;
        }

        public static List restrictionsOf(final Builder builder) {
            return builder.mRestrictions;
        }

        public static List ruleClassificationsOf(final Builder builder) {
            return builder.mRuleClassifications;
        }

        public static List rulesOf(final Builder builder) {
            return builder.mRules;
        }

        /**
         * Accepts any Double including null; no finiteness check happens here or in build().
         */
        @JsonProperty("area")
        public Builder area(final Double area) {
            this.mArea = area;
            return this;
        }

        /**
         * Passes null as the marker; Jackson calls this by its default build-method name.
         */
        public ProtectedAreaInfo build() {
            return new ProtectedAreaInfo(this, null);
        }

        @JsonProperty("categoryIUCN")
        public Builder categoryIUCN(final String categoryIUCN) {
            this.mCategoryIUCN = categoryIUCN;
            return this;
        }

        @JsonProperty("closureWarningText")
        public Builder closureWarningText(final String closureWarningText) {
            this.mClosureWarningText = closureWarningText;
            return this;
        }

        /**
         * Stores the list reference unchanged; safeCopy is applied only inside the constructor
         * during build().
         */
        @JsonProperty("entryBehaviourRules")
        public Builder entryBehaviourRules(final List<RestrictedRule> entryBehaviourRules) {
            this.mEntryBehaviourRules = entryBehaviourRules;
            return this;
        }

        @JsonProperty("externalUrl")
        public Builder externalUrl(final String externalUrl) {
            this.mExternalUrl = externalUrl;
            return this;
        }

        @JsonProperty("isClosedToday")
        public Builder isClosedToday(final boolean isClosedToday) {
            this.mIsClosedToday = isClosedToday;
            return this;
        }

        @JsonProperty("isClosureWarning")
        public Builder isClosureWarning(final boolean isClosureWarning) {
            this.mIsClosureWarning = isClosureWarning;
            return this;
        }

        @JsonProperty("restrictedRulesIcons")
        public Builder restrictedRulesIcons(final List<String> restrictedRulesIcons) {
            this.mRestrictedRulesIcons = restrictedRulesIcons;
            return this;
        }

        @JsonProperty("restrictions")
        public Builder restrictions(final List<Restriction> restrictions) {
            this.mRestrictions = restrictions;
            return this;
        }

        @JsonProperty("ruleClassifications")
        public Builder ruleClassifications(final List<RestrictedRuleCategory> ruleClassifications) {
            this.mRuleClassifications = ruleClassifications;
            return this;
        }

        /**
         * Uses the key "rules", matching the name Jackson derives from getRules().
         */
        @JsonProperty("rules")
        public Builder rules(final List<Tag> rules) {
            this.mRules = rules;
            return this;
        }
    }

}
