package com.zendelix.sdk.objects.search;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Defines the type of search to be executed server-side and what kind of filters are to be applied.
 */
@JsonDeserialize(builder = SearchSetting.Builder.class)
public class SearchSetting implements Validatable {

    /**
     * Defines all types of search available.
     */
    public enum Type {
        /**
         * Each constant's JsonProperty name matches its raw value, so Jackson reads and writes the
         * same string that mRawValue holds; change both together.
         */
        @JsonProperty("all")
        ALL("all"),

        @JsonProperty("tour")
        TOUR("tour"),

        @JsonProperty("condition")
        CONDITION("condition"),

        @JsonProperty("hut")
        HUT("hut"),

        @JsonProperty("lodging")
        LODGING("lodging"),

        @JsonProperty("literature")
        LITERATURE("literature"),

        @JsonProperty("event")
        EVENT("event"),

        @JsonProperty("offer")
        OFFER("offer"),

        @JsonProperty("poi")
        POI("poi"),

        @JsonProperty("skiresort")
        SKIRESORT("skiresort"),

        @JsonProperty("story")
        STORY("story");

        /**
         * Raw string for this search type, identical to the JSON name on the constant.
         */
        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final Type mType;

    private final List<FilterSetting> mFilterSettings;

    /**
     * The filter list is copied so later changes to the builder's list do not reach this object.
     */
    private SearchSetting(Builder builder) {
        mType = builder.mType;
        mFilterSettings = CollectionUtils.safeCopy(builder.mFilterSettings);
    }

    /**
     * @return Specifies the filter settings.
     */
    public List<FilterSetting> getFilterSettings() {
        return mFilterSettings;
    }

    /**
     * @return Specifies the type of search.
     */
    public Type getType() {
        return mType;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * A valid {@link SearchSetting} has a type.
     */
    @Override
    public boolean isValid() {
        // Filter settings may be null or empty; only a missing type makes the setting invalid.
        return mType != null;
    }

    /**
     * @return A Builder instance from this object, that can be modified and used
     *         as argument to a setter method.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * @return an empty {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder for {@link SearchSetting} objects.
     */
    public static final class Builder {

        private Type mType;

        private List<FilterSetting> mFilterSettings;

        public Builder() {}

        /**
         * Copies the filter list again, so editing the builder never changes the source setting.
         */
        public Builder(SearchSetting setting) {
            mType = setting.mType;
            mFilterSettings = CollectionUtils.safeCopy(setting.mFilterSettings);
        }

        /**
         * Specify the filter settings.
         *
         * @param filterSettings the List of {@link FilterSetting} objects.
         * @return The current Builder instance, for chaining.
         */
        @JsonProperty("filterSettings")
        public Builder filterSettings(List<FilterSetting> filterSettings) {
            // The list is stored as given here; the copy happens in build().
            this.mFilterSettings = filterSettings;
            return this;
        }

        /**
         * Specify the type of search.
         *
         * @param type the search type.
         * @return The current Builder instance, for chaining.
         */
        @JsonProperty("type")
        public Builder type(Type type) {
            this.mType = type;
            return this;
        }

        /**
         * @return the new {@link SearchSetting} object.
         */
        public SearchSetting build() {
            // Each call yields a new object with its own copy of the filter list, so one builder
            // can produce several independent settings.
            return new SearchSetting(this);
        }
    }
}
