/*
 * Holds a paywall response, which Jackson builds through the nested Builder: its annotated setters
 * map JSON keys to staged values, and build() copies them into final fields. Its content is two
 * PaywallProduct tiers, a PaywallFooter and a list of SubscriptionOffer, with sale info and a
 * free-trial banner as optional extras. As an ApiResponse it never reports an exception and
 * exposes itself through getOrNull() only when isValid() passes, so callers see an invalid payload
 * as a null result. newBuilder() seeds a Builder from an existing instance so a variant can be
 * built.
 */
package com.zendelix.sdk.objects.paywall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.community.incentives.ProfileBanner;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Paywall.Builder.class)
public class Paywall implements Validatable, ApiResponse<Paywall> {

    @NonNull
    private final String mTitle;
    @NonNull
    private final PaywallProduct mPro;
    @NonNull
    private final PaywallProduct mProPlus;
    @NonNull
    private final String mRegion;
    @NonNull
    private final String mTopoRegion;
    @NonNull
    private final PaywallFooter mFooter;
    @Nullable
    private final KnowledgePageSnippet mSaleInfo;
    @NonNull
    private final List<SubscriptionOffer> mOffers;
    @Nullable
    private final ProfileBanner mFreeTrialBanner;

    public Paywall(Builder builder) {
        mTitle = builder.mTitle;
        mPro = builder.mPro;
        mProPlus = builder.mProPlus;
        mRegion = builder.mRegion;
        mTopoRegion = builder.mTopoRegion;
        mFooter = builder.mFooter;
        mSaleInfo = builder.mSaleInfo;
        // Offers are the only field passed through CollectionUtils.safeCopy; every other reference
        // is stored as the Builder held it.
        mOffers = CollectionUtils.safeCopy(builder.mOffers);
        mFreeTrialBanner = builder.mFreeTrialBanner;
    }

    /**
     * Checks only the two products and the footer, so a missing title, region or topoRegion does
     * not make the paywall invalid.
     */
    @Override
    public boolean isValid() {
        return mPro != null && mProPlus != null && mFooter != null;
    }

    /**
     * Always null, so an unusable paywall shows up only as getOrNull() returning null.
     */
    @Nullable
    @Override
    public Throwable exceptionOrNull() {
        return null;
    }

    /**
     * Returns this paywall wrapped by CollectionUtils.wrap when isValid() holds, otherwise null;
     * for example, a payload with no footer key yields null rather than a partly filled result.
     */
    @Nullable
    @Override
    public List<Paywall> getOrNull() {
        return isValid() ? CollectionUtils.wrap(this) : null;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }


    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public PaywallProduct getPro() {
        return mPro;
    }

    @NonNull
    public PaywallProduct getProPlus() {
        return mProPlus;
    }

    @NonNull
    public String getRegion() {
        return mRegion;
    }

    @NonNull
    public String getTopoRegion() {
        return mTopoRegion;
    }

    @NonNull
    public PaywallFooter getFooter() {
        return mFooter;
    }

    @Nullable
    public KnowledgePageSnippet getSaleInfo() {
        return mSaleInfo;
    }

    @NonNull
    public List<SubscriptionOffer> getOffers() {
        return mOffers;
    }

    @Nullable
    public ProfileBanner getFreeTrialBanner() {
        return mFreeTrialBanner;
    }


    /**
     * Starts a Builder preloaded with this instance's values, so build() yields a new Paywall that
     * differs only in fields changed through setters in between.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Mutable staging used both by Jackson and by code; each setter overwrites any earlier value
     * and returns this for chaining, and unset fields stay null through build().
     */
    public static final class Builder {
        private String mTitle;
        private PaywallProduct mPro;
        private PaywallProduct mProPlus;
        private String mRegion;
        private String mTopoRegion;
        private PaywallFooter mFooter;
        private KnowledgePageSnippet mSaleInfo;
        private List<SubscriptionOffer> mOffers;
        private ProfileBanner mFreeTrialBanner;

        public Builder() {
        }

        public Builder(Paywall paywall) {
            mTitle = paywall.mTitle;
            mPro = paywall.mPro;
            mProPlus = paywall.mProPlus;
            mRegion = paywall.mRegion;
            mTopoRegion = paywall.mTopoRegion;
            mFooter = paywall.mFooter;
            mSaleInfo = paywall.mSaleInfo;
            mOffers = CollectionUtils.safeCopy(paywall.mOffers);
            mFreeTrialBanner = paywall.mFreeTrialBanner;
        }

        @NonNull
        public Paywall build() {
            return new Paywall(this);
        }

        @JsonProperty("title")
        public Builder title(@NonNull String title) {
            mTitle = title;
            return this;
        }

        @JsonProperty("pro")
        public Builder pro(@NonNull PaywallProduct pro) {
            mPro = pro;
            return this;
        }

        @JsonProperty("proPlus")
        public Builder proPlus(@NonNull PaywallProduct proPlus) {
            mProPlus = proPlus;
            return this;
        }

        @JsonProperty("region")
        public Builder region(@NonNull String region) {
            mRegion = region;
            return this;
        }

        @JsonProperty("topoRegion")
        public Builder topoRegion(@NonNull String topoRegion) {
            mTopoRegion = topoRegion;
            return this;
        }

        @JsonProperty("footer")
        public Builder footer(@NonNull PaywallFooter footer) {
            mFooter = footer;
            return this;
        }

        @JsonProperty("saleInfo")
        public Builder saleInfo(@NonNull KnowledgePageSnippet saleInfo) {
            mSaleInfo = saleInfo;
            return this;
        }

        @JsonProperty("offers")
        public Builder offers(@NonNull List<SubscriptionOffer> offer) {
            mOffers = offer;
            return this;
        }

        @JsonProperty("freeTrialBanner")
        public Builder freeTrialBanner(@NonNull ProfileBanner freeTrialBanner) {
            mFreeTrialBanner = freeTrialBanner;
            return this;
        }
    }
}
