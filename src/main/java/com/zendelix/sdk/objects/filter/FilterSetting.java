package com.zendelix.sdk.objects.filter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A set of ui configuration data.
 */
@JsonDeserialize(builder = FilterSetting.Builder.class)
public class FilterSetting implements Validatable {

    private final String mTitle;
    private final String mName;
    /**
     * Read from the "ui" JSON key; isValid() requires it to be non-null.
     */
    private final FilterUI mUI;
    private final Filter mFilter;

    public static final class Builder {

        private String mTitle;
        private String mName;
        private FilterUI mUI;
        private Filter mFilter;

        public Builder() {
        }

        /**
         * Copies references only, so the new setting shares its FilterUI and Filter objects with
         * the source.
         */
        public Builder(FilterSetting setting) {
            mTitle = setting.mTitle;
            mName = setting.mName;
            mUI = setting.mUI;
            mFilter = setting.mFilter;
        }

        /**
         * Sets the title.
         *
         * @param title the title
         *
         * @return the builder
         *
         * @see #title
         */
        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        /**
         * Sets the identifier of this filter.
         *
         * @param name the identifier of this filter
         *
         * @return the builder
         *
         * @see #name
         */
        @JsonProperty("name")
        public Builder name(String name) {
            this.mName = name;
            return this;
        }

        /**
         * Sets the ui configuration.
         *
         * @param ui the ui configuration
         *
         * @return the builder
         *
         * @see #ui
         */
        @JsonProperty("ui")
        public Builder ui(FilterUI ui) {
            this.mUI = ui;
            return this;
        }

        /**
         * Sets the model filter configuration.
         *
         * @param filter the model filter configuration
         *
         * @return the builder
         *
         * @see #filter
         */
        @JsonProperty("filter")
        public Builder filter(Filter filter) {
            this.mFilter = filter;
            return this;
        }

        /**
         * Creates the object.
         *
         * @return the object
         */
        public FilterSetting build() {
            return new FilterSetting(this);
        }

    }

    /**
     * Only build() calls this, so instances come from the builder or from Jackson through it.
     */
    private FilterSetting(Builder builder) {
        mTitle = builder.mTitle;
        mName = builder.mName;
        mUI = builder.mUI;
        mFilter = builder.mFilter;
    }

    /**
     * Returns the title.
     *
     * @return the title
     *
     * @see Builder#title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the identifier of this filter.
     *
     * @return the identifier of this filter
     *
     * @see Builder#name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the ui configuration.
     *
     * @return the ui configuration
     *
     * @see Builder#ui
     */
    public FilterUI getUI() {
        return mUI;
    }

    /**
     * Returns the model filter configuration.
     *
     * @return the model filter configuration
     *
     * @see Builder#filter
     */
    public Filter getFilter() {
        return mFilter;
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
        // The name, the UI and the filter must all be present; only the title may be null. A
        // non-null filter that is itself invalid still passes this check.
        return getFilter() != null && getName() != null && getUI() != null;
    }

}
