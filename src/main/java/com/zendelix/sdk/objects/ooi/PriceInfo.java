/*
 * Carries one price entry as an immutable value: an optional Integer amount, currency, price text,
 * price id, name and a userAccess flag. Jackson reads JSON through the nested Builder, calling its
 * annotated setters per key and then build(), which reaches the private constructor through the
 * public marker constructor. newBuilder() copies an instance back into a Builder so a variant can
 * be built. Both copy paths read fields through the static xOf accessors on the other class.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = PriceInfo.Builder.class)
public class PriceInfo {

    /**
     * Boxed so an absent price stays null and is told apart from a price of 0.
     */
    private final Integer mPrice;
    private final String mCurrency;
    private final String mPriceText;
    private final String mPriceId;
    private final String mName;
    /**
     * Primitive, so a missing "userAccess" key or an unset builder reads as false.
     */
    private final boolean mUserAccess;

    // The marker argument is unused; this only delegates to the private constructor.
    public PriceInfo(final Builder builder, final PriceInfoAccessMarker marker) {
        this(builder);
    }

    public static String currencyOf(final PriceInfo priceInfo) {
        return priceInfo.mCurrency;
    }

    public static String nameOf(final PriceInfo priceInfo) {
        return priceInfo.mName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Integer priceOf(final PriceInfo priceInfo) {
        return priceInfo.mPrice;
    }

    public static String priceIdOf(final PriceInfo priceInfo) {
        return priceInfo.mPriceId;
    }

    public static String priceTextOf(final PriceInfo priceInfo) {
        return priceInfo.mPriceText;
    }

    public static boolean userAccessOf(final PriceInfo priceInfo) {
        return priceInfo.mUserAccess;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getName() {
        return mName;
    }

    /**
     * May return null when no price was set; unboxing the result into an int then throws
     * NullPointerException.
     */
    public Integer getPrice() {
        return mPrice;
    }

    public String getPriceId() {
        return mPriceId;
    }

    public String getPriceText() {
        return mPriceText;
    }

    /**
     * Jackson derives the name "userAccess" from this is-prefixed getter, which matches the key
     * the Builder's userAccess setter reads, so written output reads back into the same field.
     */
    public boolean isUserAccess() {
        return mUserAccess;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Copies each builder value once; setters called on the builder afterwards do not alter this
     * instance.
     */
    private PriceInfo(final Builder builder) {
        this.mPrice = Builder.priceOf(builder);
        this.mCurrency = Builder.currencyOf(builder);
        this.mPriceText = Builder.priceTextOf(builder);
        this.mPriceId = Builder.priceIdOf(builder);
        this.mName = Builder.nameOf(builder);
        this.mUserAccess = Builder.userAccessOf(builder);
    }

    public static final class Builder {

        private Integer mPrice;
        private String mCurrency;
        private String mPriceText;
        private String mPriceId;
        private String mName;
        private boolean mUserAccess;

        public Builder() {}

        /**
         * Copies all six fields from source; a null source throws NullPointerException at the
         * first accessor call.
         */
        public Builder(PriceInfo source) {
            this.mPrice = PriceInfo.priceOf(source);
            this.mCurrency = PriceInfo.currencyOf(source);
            this.mPriceText = PriceInfo.priceTextOf(source);
            this.mPriceId = PriceInfo.priceIdOf(source);
            this.mName = PriceInfo.nameOf(source);
            this.mUserAccess = PriceInfo.userAccessOf(source);
        }

        public static String currencyOf(final Builder builder) {
            return builder.mCurrency;
        }

        public static String nameOf(final Builder builder) {
            return builder.mName;
        }

        public static Integer priceOf(final Builder builder) {
            return builder.mPrice;
        }

        public static String priceIdOf(final Builder builder) {
            return builder.mPriceId;
        }

        public static String priceTextOf(final Builder builder) {
            return builder.mPriceText;
        }

        public static boolean userAccessOf(final Builder builder) {
            return builder.mUserAccess;
        }

        /**
         * Passes null as the marker; Jackson calls this by its default build-method name once the
         * setters have run.
         */
        public PriceInfo build() {
            return new PriceInfo(this, null);
        }

        @JsonProperty("currency")
        public Builder currency(final String currency) {
            this.mCurrency = currency;
            return this;
        }

        @JsonProperty("name")
        public Builder name(final String name) {
            this.mName = name;
            return this;
        }

        /**
         * Accepts null, which clears a price that Builder(PriceInfo) copied in.
         */
        @JsonProperty("price")
        public Builder price(final Integer price) {
            this.mPrice = price;
            return this;
        }

        @JsonProperty("priceId")
        public Builder priceId(final String priceId) {
            this.mPriceId = priceId;
            return this;
        }

        @JsonProperty("priceText")
        public Builder priceText(final String priceText) {
            this.mPriceText = priceText;
            return this;
        }

        @JsonProperty("userAccess")
        public Builder userAccess(final boolean userAccess) {
            this.mUserAccess = userAccess;
            return this;
        }
    }

}
