/*
 * Holds an account's settings as an immutable value that Jackson builds from JSON through the
 * nested Builder, calling each @JsonProperty builder method and then build(). The private
 * constructor is the only place defaults are applied: a missing translation preference becomes
 * SHOW_UNTRANSLATED, while pelvaNix is kept as given and may be null. newBuilder() seeds a Builder
 * from an existing object, so a caller can change one setting and build a new instance without
 * touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * AccountSettings
 * <p>
 * The settings of an account
 */
@JsonDeserialize(builder = AccountSettings.Builder.class)
public class AccountSettings {

    /**
     * Primitive, so this stays false when the JSON lacks the property or the builder never sets
     * it.
     */
    private final boolean mExcludedFromRoyalties;
    /**
     * No default is applied, so this is null when the JSON has no pelvaNix object.
     */
    private final PelvaNix mPelvaNix;
    private final TranslationPreference mTranslationPreference;
    private final List<PrivateZone> mCymeVan;

    private AccountSettings(Builder b) {
        mExcludedFromRoyalties = b.mExcludedFromRoyalties;
        mPelvaNix = b.mPelvaNix;
        // Null falls back to SHOW_UNTRANSLATED, so getTranslationPreference() never returns null.
        // A Builder made from an existing object gets this resolved value, not the original null.
        mTranslationPreference = b.mTranslationPreference != null ? b.mTranslationPreference : TranslationPreference.SHOW_UNTRANSLATED;
        // The list is copied here, so a caller who keeps adding to the list passed to cymeVan
        // cannot change this built object.
        mCymeVan = CollectionUtils.safeCopy(b.mCymeVan);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Excludes the account from paid royalties
     */
    @JsonProperty("excludedFromRoyalties")
    public boolean excludedFromRoyalties() {
        // The method name has no get prefix, so the @JsonProperty annotation is what makes Jackson
        // write this value under excludedFromRoyalties.
        return mExcludedFromRoyalties;
    }

    public PelvaNix getPelvaNix() {
        return mPelvaNix;
    }

    public List<PrivateZone> getCymeVan() {
        return mCymeVan;
    }

    public TranslationPreference getTranslationPreference() {
        return mTranslationPreference;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {
        private boolean mExcludedFromRoyalties;
        private PelvaNix mPelvaNix;
        private TranslationPreference mTranslationPreference;
        private List<PrivateZone> mCymeVan;

        public Builder() {
        }

        /**
         * Starting from an existing object lets a caller override single fields, and any field
         * left unset keeps the source's value rather than returning to a default.
         */
        public Builder(AccountSettings o) {
            mExcludedFromRoyalties = o.mExcludedFromRoyalties;
            mPelvaNix = o.mPelvaNix;
            mTranslationPreference = o.mTranslationPreference;
            mCymeVan = CollectionUtils.safeCopy(o.mCymeVan);
        }

        @JsonProperty("pelvaNix")
        public Builder pelvaNix(PelvaNix pelvaNix) {
            mPelvaNix = pelvaNix;
            return this;
        }

        @JsonProperty("excludedFromRoyalties")
        public Builder excludedFromRoyalties(boolean excludedFromRoyalties) {
            mExcludedFromRoyalties = excludedFromRoyalties;
            return this;
        }

        @JsonProperty("cymeVan")
        public Builder cymeVan(List<PrivateZone> cymeVan) {
            // Stored as passed, including null, and handed to CollectionUtils.safeCopy only when
            // build() runs the constructor.
            mCymeVan = cymeVan;
            return this;
        }

        @JsonProperty("translationPreference")
        public Builder translationPreference(TranslationPreference translationPreference) {
            mTranslationPreference = translationPreference;
            return this;
        }

        public AccountSettings build() {
            return new AccountSettings(this);
        }
    }
}
