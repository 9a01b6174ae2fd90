package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * A helper class for setting data which are configured in the CMS
 * for CMS project
 */
@JsonDeserialize(builder = CmsProjectSettings.Builder.class)
public class CmsProjectSettings
        extends IdObject
        implements Validatable
{
    private final String mTitle;
    private final Meta mMeta;
    private final Brand mBrand;
    private final Set<PointOfSale> mPointsOfSale;
    private final String mMapBoxToken;

    private CmsProjectSettings(Builder builder)
    {
        // The id fields are handled by IdObject and must be set through the base builder before
        // build.
        super(builder);
        this.mTitle = builder.mTitle;
        this.mMeta = builder.mMeta;
        this.mBrand = builder.mBrand;
        // The set is copied through CollectionUtils.safeCopy, so later changes to the builder's
        // set do not show up in this object.
        this.mPointsOfSale = CollectionUtils.safeCopy(builder.mPointsOfSale);
        this.mMapBoxToken = builder.mMapBoxToken;
    }

    // -------------------------------------------------------------------------
    // Getters

    /**
     * The title of the project
     *
     * @return The title of the project
     */
    public String getTitle() {
        return this.mTitle;
    }

    /**
     * The page meta-data of this object
     *
     * @return The page meta-data of this object
     */
    public Meta getMeta() {
        return this.mMeta;
    }

    /**
     * Brand object
     *
     * @return Brand object
     */
    public Brand getBrand() {
        return this.mBrand;
    }

    /**
     * Points Of Sales
     *
     * @return Points Of Sales
     */
    public Set<PointOfSale> getPointsOfSale() {
        return this.mPointsOfSale;
    }

    /**
     * Mapbox token
     *
     * @return Mapbox token
     */
    public String getMapBoxToken() {
        return this.mMapBoxToken;
    }

    // -------------------------------------------------------------------------
    // Implemented interfaces: Validatable

    /**
     * Performs a plain validation without any network requests.
     *
     * @return {@code true} if the minimum requirements are met
     */
    @Override
    public boolean isValid()
    {
        // Valid only when the IdObject part is valid and a title is present; meta, brand, points
        // of sale and token are optional and may be null.
        return super.isValid()
                && (mTitle != null);
    }

    // -------------------------------------------------------------------------
    // Builder

    /**
     * Create a new builder instance for this instance. The new builder is
     * initialized with this instances values.
     *
     * @return A new builder instance initialized with this instances values
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Create a new builder instance.
     *
     * @return A new builder instance.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Point of sale
     */
    public enum PointOfSale
    {
        /**
         * Jackson reads and writes the lowercase JSON values "premium" and "pro"; mRawValue holds
         * the same strings for code that needs the raw value.
         */
        @JsonProperty("premium")
        PREMIUM("premium"),
        @JsonProperty("pro")
        PRO("pro");

        public final String mRawValue;

        PointOfSale(String mRawValue)
        {
            this.mRawValue = mRawValue;
        }
    }

    /**
     * Jackson builds this class through the builder; self() returns this so the generic base
     * setters can chain and still return this subtype.
     */
    public static final class Builder
            extends IdObject.BaseBuilder<Builder, CmsProjectSettings>
    {
        private String mTitle;
        private Meta mMeta;
        private Brand mBrand;
        private Set<PointOfSale> mPointsOfSale;
        private String mMapBoxToken;

        public Builder()
        {
        }

        public Builder(CmsProjectSettings other)
        {
            super(other);
            this.mTitle = other.mTitle;
            this.mMeta = other.mMeta;
            this.mBrand = other.mBrand;
            // Takes its own copy of the set so editing it in this builder leaves the source object
            // untouched.
            this.mPointsOfSale = CollectionUtils.safeCopy(other.mPointsOfSale);
            this.mMapBoxToken = other.mMapBoxToken;
        }

        /**
         * Sets the project's title.
         *
         * @param title The title
         * @return The same {@link Builder} instance
         */
        @JsonProperty("title")
        public Builder title(String title)
        {
            this.mTitle = title;
            return this;
        }

        /**
         * Sets the page meta-data of this object.
         *
         * @param meta The page meta-data
         * @return The same {@link Builder} instance
         * @see Meta
         */
        @JsonProperty("meta")
        public Builder meta(Meta meta)
        {
            this.mMeta = meta;
            return this;
        }

        /**
         * Sets the Brand object.
         *
         * @param brand The brand
         * @return The same {@link Builder} instance
         * @see Brand
         */
        @JsonProperty("brand")
        public Builder brand(Brand brand)
        {
            this.mBrand = brand;
            return this;
        }

        /**
         * Sets the Points of sale
         *
         * @param pointsOfSale The Points of sale
         * @return The same {@link Builder} instance
         * @see PointOfSale
         */
        @JsonProperty("pointsOfSale")
        public Builder pointsOfSale(Set<PointOfSale> pointsOfSale)
        {
            // The set is stored as given and is copied only when build() runs.
            this.mPointsOfSale = pointsOfSale;
            return this;
        }

        /**
         * Sets the Mapbox token
         *
         * @param mapBoxToken The Mapbox token
         * @return The same {@link Builder} instance
         */
        @JsonProperty("mapBoxToken")
        public Builder mapBoxToken(String mapBoxToken)
        {
            this.mMapBoxToken = mapBoxToken;
            return this;
        }

        /**
         * {@link Builder#build()}
         *
         * @return A new immutable {@link CmsProjectSettings}
         */
        @Override
        public CmsProjectSettings build()
        {
            return new CmsProjectSettings(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
