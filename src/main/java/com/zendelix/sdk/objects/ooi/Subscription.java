/*
 * Holds one immutable subscription record that Jackson builds through the nested Builder, because
 * the class-level deserializer annotation points at it and each builder setter names its JSON key.
 * The private constructor runs only from Builder.build(), which copies every builder field as it
 * stands. The one exception is platform and status: when either is missing it becomes UNKNOWN, so
 * those two getters never return null. Any other string that was never set stays null, and
 * isValid() reports whether the five fields it checks are present. newBuilder() and
 * Builder(Subscription) give a round trip for making changed copies.
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents a users' active subscription/s to subscribed content.
 */
@SuppressWarnings("NullableProblems")
@JsonDeserialize(builder = Subscription.Builder.class)
public class Subscription implements Validatable {

    public enum Platform {

        @JsonProperty("unknown")
        UNKNOWN("unknown"),

        @JsonProperty("braintree")
        BRAIN_TREE("braintree"),

        @JsonProperty("appleStore")
        APPLE_STORE("appleStore"),

        @JsonProperty("googlePlayBilling")
        GOOGLE_PLAY_BILLING("googlePlayBilling"),

        @JsonProperty("voucher")
        VOUCHER("voucher");

        public final String mRawValue;

        Platform(String value) {
            mRawValue = value;
        }

    }

    /**
     * Same pattern as Platform. UNKNOWN also serves as the value the Subscription constructor
     * supplies when no status was given.
     */
    public enum Status {

        @JsonProperty("unknown")
        UNKNOWN("unknown"),

        @JsonProperty("active")
        ACTIVE("active"),

        @JsonProperty("cancelled")
        CANCELLED("cancelled"),

        @JsonProperty("terminated")
        TERMINATED("terminated");

        public final String mRawValue;

        Status(String value) {
            mRawValue = value;
        }

    }

    @NonNull
    private final String mOrderId;

    @NonNull
    private final String mPayedContentId;

    @NonNull
    private final String mPayedContentTitle;

    @NonNull
    private final String mPaymentDate;

    @NonNull
    private final String mNextBillingDate;

    @NonNull
    private final String mForeignKey;

    @NonNull
    private final String mBuyPlace;

    @NonNull
    private final String mBuyPlaceDisplayName;

    @NonNull
    private final Platform mPlatform;

    @NonNull
    private final Status mStatus;

    @NonNull
    private final PriceInfo mPriceInfo;

    @NonNull
    private final String mId;

    @NonNull
    private final String mCancelledAt;

    @NonNull
    private final String mLastBilledAt;

    @NonNull
    private final String mCreatedAt;

    @NonNull
    private final String mExpiresAt;

    @NonNull
    private final String mProductId;

    /**
     * Primitive flag, so when the JSON has no "isInTrial" key the setter is never called and the
     * value stays false.
     */
    private final boolean mIsInTrial;

    private final boolean mHadTrial;

    /**
     * Only Builder.build() reaches this constructor. It copies values without checking them, so
     * validity is decided later by isValid(), not here.
     */
    private Subscription(final Builder builder) {
        mOrderId = builder.mOrderId;
        mPayedContentId = builder.mPayedContentId;
        mPayedContentTitle = builder.mPayedContentTitle;
        mPaymentDate = builder.mPaymentDate;
        mNextBillingDate = builder.mNextBillingDate;
        mForeignKey = builder.mForeignKey;
        mBuyPlace = builder.mBuyPlace;
        mBuyPlaceDisplayName = builder.mBuyPlaceDisplayName;
        // For example, JSON without a "platform" key leaves builder.mPlatform null, and the object
        // gets Platform.UNKNOWN instead.
        mPlatform = builder.mPlatform != null ? builder.mPlatform : Platform.UNKNOWN;
        mStatus = builder.mStatus != null ? builder.mStatus : Status.UNKNOWN;
        mPriceInfo = builder.mPriceInfo;
        mId = builder.mId;
        mCancelledAt = builder.mCancelledAt;
        mLastBilledAt = builder.mLastBilledAt;
        mIsInTrial = builder.mIsInTrial;
        mHadTrial = builder.mHadTrial;
        mCreatedAt = builder.mCreatedAt;
        mExpiresAt = builder.mExpiresAt;
        mProductId = builder.mProductId;
    }

    /**
     * Returns a fresh builder with every field unset, so an immediate build() yields UNKNOWN
     * platform and status, false flags and null strings.
     */
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public String getOrderId() {
        return mOrderId;
    }

    @NonNull
    public String getPayedContentId() {
        return mPayedContentId;
    }

    @NonNull
    public String getPayedContentTitle() {
        return mPayedContentTitle;
    }

    @NonNull
    public String getPaymentDate() {
        return mPaymentDate;
    }

    @NonNull
    public String getNextBillingDate() {
        return mNextBillingDate;
    }

    @NonNull
    public String getForeignKey() {
        return mForeignKey;
    }

    @NonNull
    public String getBuyPlace() {
        return mBuyPlace;
    }

    @NonNull
    public String getBuyPlaceDisplayName() {
        return mBuyPlaceDisplayName;
    }

    /**
     * The platform in which this subscription was purchased.
     */
    @NonNull
    public Platform getPlatform() {
        return mPlatform;
    }

    @NonNull
    public Status getStatus() {
        return mStatus;
    }

    @NonNull
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getCancelledAt() {
        return mCancelledAt;
    }

    @NonNull
    public String getLastBilledAt() {
        return mLastBilledAt;
    }

    @NonNull
    public String getCreatedAt() {
        return mCreatedAt;
    }

    @NonNull
    public String getExpiresAt() {
        return mExpiresAt;
    }

    /**
     * Fixes the serialized key as "isInTrial", matching the builder setter, so a
     * serialize-then-deserialize round trip keeps the flag.
     */
    @JsonProperty("isInTrial")
    public boolean getIsInTrial() {
        return mIsInTrial;
    }

    @JsonProperty("hadTrial")
    public boolean getHadTrial() {
        return mHadTrial;
    }

    @NonNull
    public String getProductId() {
        return mProductId;
    }

    /**
     * Only order id, content id, content title, payment date and buy place are required. A
     * subscription lacking, say, nextBillingDate or priceInfo still counts as valid.
     */
    @Override
    public boolean isValid() {
        return mOrderId != null
            && mPayedContentId != null
            && mPayedContentTitle != null
            && mPaymentDate != null
            && mBuyPlace != null;
    }

    /**
     * Starts a builder preloaded with this object's values, so callers can change one field and
     * build a new instance while this one stays unchanged.
     */
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Every field starts null or false, and setters may be called in any order and more than once,
     * with the last value winning. Each setter returns this for chaining.
     */
    public static final class Builder {

        @Nullable
        private String mOrderId;

        @Nullable
        private String mPayedContentId;

        @Nullable
        private String mPayedContentTitle;

        @Nullable
        private String mPaymentDate;

        @Nullable
        private String mNextBillingDate;

        @Nullable
        private String mForeignKey;

        @Nullable
        private String mBuyPlace;

        @Nullable
        private String mBuyPlaceDisplayName;

        @Nullable
        private Platform mPlatform;

        @Nullable
        private Status mStatus;

        @Nullable
        private PriceInfo mPriceInfo;

        @Nullable
        private String mId;

        @Nullable
        private String mCancelledAt;

        @Nullable
        private String mLastBilledAt;

        private boolean mIsInTrial;

        private boolean mHadTrial;

        @Nullable
        private String mCreatedAt;

        @Nullable
        private String mExpiresAt;

        @Nullable
        private String mProductId;


        public Builder() {}

        /**
         * Reads through the getters, so platform and status arrive already non-null. A rebuilt
         * copy therefore keeps UNKNOWN rather than falling back again.
         */
        public Builder(Subscription s) {
            mOrderId = s.getOrderId();
            mPayedContentId = s.getPayedContentId();
            mPayedContentTitle = s.getPayedContentTitle();
            mPaymentDate = s.getPaymentDate();
            mNextBillingDate = s.getNextBillingDate();
            mForeignKey = s.getForeignKey();
            mBuyPlace = s.getBuyPlace();
            mBuyPlaceDisplayName = s.getBuyPlaceDisplayName();
            mPlatform = s.getPlatform();
            mStatus = s.getStatus();
            mPriceInfo = s.getPriceInfo();
            mId = s.getId();
            mCancelledAt = s.getCancelledAt();
            mLastBilledAt = s.getLastBilledAt();
            mIsInTrial = s.getIsInTrial();
            mHadTrial = s.getHadTrial();
            mCreatedAt = s.getCreatedAt();
            mExpiresAt = s.getExpiresAt();
            mProductId = s.getProductId();
        }

        @JsonProperty("orderId")
        public Builder orderId(@Nullable String orderId) {
            mOrderId = orderId;
            return this;
        }

        @JsonProperty("payedContentId")
        public Builder payedContentId(@Nullable String payedContentId) {
            mPayedContentId = payedContentId;
            return this;
        }

        @JsonProperty("payedContentTitle")
        public Builder payedContentTitle(@Nullable String payedContentTitle) {
            mPayedContentTitle = payedContentTitle;
            return this;
        }

        @JsonProperty("paymentDate")
        public Builder paymentDate(@Nullable String paymentDate) {
            mPaymentDate = paymentDate;
            return this;
        }

        @JsonProperty("nextBillingDate")
        public Builder nextBillingDate(@Nullable String nextBillingDate) {
            mNextBillingDate = nextBillingDate;
            return this;
        }

        @JsonProperty("foreignKey")
        public Builder foreignKey(@Nullable String foreignKey) {
            mForeignKey = foreignKey;
            return this;
        }

        @JsonProperty("buyPlace")
        public Builder buyPlace(@Nullable String buyPlace) {
            mBuyPlace = buyPlace;
            return this;
        }

        @JsonProperty("buyPlaceDisplayName")
        public Builder buyPlaceDisplayName(@Nullable String buyPlaceDisplayName) {
            mBuyPlaceDisplayName = buyPlaceDisplayName;
            return this;
        }

        @JsonProperty("platform")
        public Builder platform(@Nullable Platform platform) {
            mPlatform = platform;
            return this;
        }

        @JsonProperty("status")
        public Builder status(@Nullable Status status) {
            mStatus = status;
            return this;
        }

        @JsonProperty("priceInfo")
        public Builder priceInfo(@Nullable PriceInfo priceInfo) {
            mPriceInfo = priceInfo;
            return this;
        }

        @JsonProperty("id")
        public Builder id(@Nullable String id) {
            mId = id;
            return this;
        }

        @JsonProperty("cancelledAt")
        public Builder cancelledAt(@Nullable String cancelledAt) {
            mCancelledAt = cancelledAt;
            return this;
        }

        @JsonProperty("lastBilledAt")
        public Builder lastBilledAt(@Nullable String lastBilledAt) {
            mLastBilledAt = lastBilledAt;
            return this;
        }

        /**
         * Takes a primitive, so this flag cannot be cleared to null, only set to true or false.
         */
        @JsonProperty("isInTrial")
        public Builder isInTrial(boolean isInTrial) {
            mIsInTrial = isInTrial;
            return this;
        }

        @JsonProperty("hadTrial")
        public Builder hadTrial(boolean hadTrial) {
            mHadTrial = hadTrial;
            return this;
        }

        @JsonProperty("createdAt")
        public Builder createdAt(@Nullable String createdAt) {
            mCreatedAt = createdAt;
            return this;
        }

        @JsonProperty("expiresAt")
        public Builder expiresAt(@Nullable String expiresAt) {
            mExpiresAt = expiresAt;
            return this;
        }

        @JsonProperty("productId")
        public Builder productId(@Nullable String productId) {
            mProductId = productId;
            return this;
        }

        /**
         * No validation happens here. The builder is not reset, so calling build() again returns
         * another instance with the same values.
         */
        public Subscription build() {
            return new Subscription(this);
        }

    }

}
