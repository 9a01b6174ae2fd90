package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Carries the filter parameters of an extra filter.
 */
@JsonDeserialize(builder = ExtraFilterDataItem.Builder.class)
public class ExtraFilterDataItem implements Validatable {

    private final String mParamName;
    private final List<Parameter> mParameters;

    public static final class Builder {

        private String mParamName;
        private List<Parameter> mParameters;

        public Builder() {
        }

        /**
         * The parameter list is copied so that editing the builder cannot change the source item.
         */
        public Builder(ExtraFilterDataItem item) {
            mParamName = item.mParamName;
            mParameters = CollectionUtils.safeCopy(item.mParameters);
        }

        /**
         * Sets the parameters.
         *
         * @param parameters the parameters
         *
         * @return the builder
         *
         * @see #parameters
         */
        @JsonProperty("parameters")
        public Builder parameters(List<Parameter> parameters) {
            // The list is stored as passed; the constructor makes the copy when build() runs.
            this.mParameters = parameters;
            return this;
        }

        /**
         * Sets the name of this extra filter.
         *
         * @param paramName the name of this extra filter
         *
         * @return the builder
         *
         * @see #paramName
         */
        @JsonProperty("paramName")
        public Builder paramName(String paramName) {
            this.mParamName = paramName;
            return this;
        }

        /**
         * Creates the object.
         *
         * @return the object
         */
        public ExtraFilterDataItem build() {
            return new ExtraFilterDataItem(this);
        }

    }

    private ExtraFilterDataItem(Builder builder) {
        mParamName = builder.mParamName;
        // Copies the builder's list, so later builder changes do not reach this item.
        mParameters = CollectionUtils.safeCopy(builder.mParameters);
    }

    /**
     * Returns the name of this extra filter.
     *
     * @return the name of this extra filter
     *
     * @see Builder#paramName
     */
    public String getParamName() {
        return mParamName;
    }

    /**
     * Returns the filter parameters.
     *
     * @return the filter parameters
     *
     * @see Builder#parameters
     */
    public List<Parameter> getParameters() {
        return mParameters;
    }

    /**
     * Returns a new builder of this object.
     *
     * @return a new builder of this object
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns true if the object is valid.
     *
     * @return true if the object is valid
     */
    @Override
    public boolean isValid() {
        // Only the name is needed; a null or empty parameter list still counts as valid.
        return getParamName() != null;
    }

}
