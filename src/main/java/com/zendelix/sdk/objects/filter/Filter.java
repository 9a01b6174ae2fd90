package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Contains the configuration data of one filter.
 */
@JsonDeserialize(builder = Filter.Builder.class)
public class Filter implements Validatable {

    private final Parameter.Type mType;
    private final DataType mDataType;
    private final String mDifficultiesGroupId;

    public static class Builder {

        private Parameter.Type mType;
        private DataType mDataType;
        private String mDifficultiesGroupId;

        public Builder() {
        }

        /**
         * Copies field values, so the data type already holds the STRING fallback if the source
         * had none.
         */
        public Builder(Filter filter) {
            mType = filter.mType;
            mDataType = filter.mDataType;
            mDifficultiesGroupId = filter.mDifficultiesGroupId;
        }

        /**
         * The parameter type.
         */
        @JsonProperty("type")
        public Builder type(Parameter.Type type) {
            this.mType = type;
            return this;
        }

        /**
         * The data type.
         */
        @JsonProperty("dataType")
        public Builder dataType(DataType dataType) {
            this.mDataType = dataType;
            return this;
        }

        /**
         * The id of a difficulty group if this is a difficulty filter.
         */
        @JsonProperty("difficultiesGroupId")
        public Builder difficultiesGroupId(String difficultiesGroupId) {
            this.mDifficultiesGroupId = difficultiesGroupId;
            return this;
        }

        /**
         * Creates the object.
         *
         * @return the object
         */
        public Filter build() {
            return new Filter(this);
        }

    }

    public enum DataType {
        /**
         * Each JSON name matches its mRawValue; a change to one must be made to the other as well.
         */
        @JsonProperty("int")
        INT("int"),
        @JsonProperty("long")
        LONG("long"),
        @JsonProperty("double")
        DOUBLE("double"),
        @JsonProperty("string")
        STRING("string"),
        @JsonProperty("localDate")
        LOCAL_DATE("localDate"),
        @JsonProperty("activityScale")
        ACTIVITY_SCALE("activityScale"),
        ;

        public final String mRawValue;

        DataType(final String rawValue) {
            mRawValue = rawValue;
        }

    }

    /**
     * Unlike most models here this constructor is public, so it can be called without going
     * through build().
     */
    public Filter(Builder builder) {
        // A null type is kept as it is; isValid() then returns false.
        mType = builder.mType;
        // A missing data type falls back to STRING
        mDataType = builder.mDataType != null ? builder.mDataType : DataType.STRING;
        mDifficultiesGroupId = builder.mDifficultiesGroupId;
    }

    /**
     * Returns the parameter type.
     *
     * @return the parameter type
     *
     * @see Builder#type
     */
    public Parameter.Type getType() {
        return mType;
    }

    /**
     * Returns the data type.
     *
     * @return the data type
     *
     * @see Builder#dataType
     */
    public DataType getDataType() {
        return mDataType;
    }

    /**
     * Returns the id of a difficulty group if this is a difficulty filter.
     *
     * @return the id of a difficulty group if this is a difficulty filter
     *
     * @see Builder#difficultiesGroupId
     */
    public String getDifficultiesGroupId() {
        return mDifficultiesGroupId;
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
        // Only the type is checked, because the data type is never null after the constructor's
        // fallback.
        return getType() != null;
    }

}
