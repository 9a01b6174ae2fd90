/*
 * Holds a single grid name in an immutable object. Jackson builds it through the nested Builder,
 * calling the setter mapped to the JSON key "name" and then build(). An instance is valid only
 * when the name is non-null. newBuilder() seeds a fresh builder from an existing grid, so a
 * changed copy can be made without touching the original.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A coordinate grid.
 */
@JsonDeserialize(builder = CoordinateGrid.Builder.class)
public class CoordinateGrid
    implements Validatable
{
    private final String mName;

    private CoordinateGrid(Builder builder)
    {
        mName = builder.mName;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * The name.
     *
     * @return The name
     */
    public String getName()
    {
        return mName;
    }

    @Override
    public boolean isValid()
    {
        // A grid read from JSON without a "name" key fails this check.
        return mName != null;
    }

    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * A builder for {@link CoordinateGrid} objects.
     *
     * @see CoordinateGrid#newBuilder()
     */
    public static final class Builder
    {
        private String mName;

        private Builder()
        {
        }

        private Builder(CoordinateGrid coordinateGrid)
        {
            mName = coordinateGrid.mName;
        }

        public CoordinateGrid build()
        {
            return new CoordinateGrid(this);
        }

        /**
         * The name.
         *
         * @param name The name
         *
         * @return The builder
         */
        @JsonProperty("name")
        public Builder name(String name)
        {
            this.mName = name;
            return this;
        }

    }
}
