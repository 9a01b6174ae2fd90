package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.MapOverlayType;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a simple category.
 */
@JsonDeserialize(builder = Category.Builder.class)
public class Category extends IdObject implements Validatable {

    /**
     * Base builder for {@link Category} objects.
     */
    @SuppressWarnings("unchecked")
    public static abstract class CategoryBaseBuilder<T extends CategoryBaseBuilder<T, V>, V extends Category> extends IdObject.BaseBuilder<T, V> {
        private String mTitle;

        private OoiType mOoiType;

        private Icon mIcon;

        private String mStrokeColor;

        private List<MapOverlayType> mMapOverlays;

        private boolean mIsWinter;

        private List<TrackStatsType> mTrackStatsTypes;

        /**
         * Convenience constructor to copy all properties from the given {@link Category}.
         */
        public CategoryBaseBuilder(Category category) {
            super(category);

            this.mTitle = category.getTitle();
            this.mOoiType = category.getOoiType();
            this.mIcon = category.getIcon();
            this.mStrokeColor = category.getStrokeColor();
            // Copies the lists so the new builder does not share them with the source category.
            this.mMapOverlays = CollectionUtils.safeCopy(category.getMapOverlays());
            this.mIsWinter = category.isWinter();
            this.mTrackStatsTypes = CollectionUtils.safeCopy(category.getTrackStatsTypes());
        }

        /**
         * Builds an empty new category builder.
         */
        public CategoryBaseBuilder() {}

        /**
         * @see Category#getIcon()
         */
        @JsonProperty("icon")
        public T icon(Icon icon) {
            mIcon = icon;
            return self();
        }

        /**
         * @see Category#isWinter()
         */
        @JsonProperty("isWinter")
        public T isWinter(boolean isWinter) {
            mIsWinter = isWinter;
            return self();
        }

        /**
         * @see Category#getMapOverlays()
         */
        @JsonProperty("mapOverlays")
        public T mapOverlays(List<MapOverlayType> mapOverlays) {
            // Stores the caller's list as is; the constructor copies it when the category is
            // built.
            mMapOverlays = mapOverlays;
            return self();
        }

        /**
         * @see Category#getOoiType()
         */
        @JsonProperty("ooiType")
        public T ooiType(OoiType ooiType) {
            mOoiType = ooiType;
            return self();
        }

        /**
         * @see Category#getStrokeColor()
         */
        @JsonProperty("strokeColor")
        public T strokeColor(String strokeColor) {
            mStrokeColor = strokeColor;
            return self();
        }

        /**
         * @see Category#getTitle()
         */
        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

        /**
         * Parses a comma separated list of track stats types.
         *
         * @see Category#getTrackStatsTypes()
         */
        @JsonProperty("trackStatsTypes")
        public T trackStatsTypes(String trackStatsTypes) {
            // A null input leaves the list unset. Items are not
            // trimmed, so "a, b" passes " b" with its leading space to the lookup.
            if (trackStatsTypes == null) {
                mTrackStatsTypes = null;
                return self();
            }
            String[] typeArray = trackStatsTypes.split(",");
            List<TrackStatsType> typeList = new ArrayList<>(typeArray.length);

            for (String t : typeArray) {
                // Each item is passed to the companion lookup one by one, in input order.
                typeList.add(TrackStatsType.Companion.from(t));
            }

            mTrackStatsTypes = typeList;
            return self();
        }
    }

    /**
     * Builder for {@link Category} objects.
     */
    public static final class Builder extends CategoryBaseBuilder<Builder, Category> {

        /**
         * Convenience constructor to copy all properties from the given category.
         */
        public Builder(Category category) {
            super(category);
        }

        /**
         * Builds an empty new category builder.
         */
        public Builder() {}

        /**
         * Builds the category.
         */
        @Override
        public Category build() {
            return new Category(this);
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    private final String mTitle;

    private final OoiType mOoiType;

    private final Icon mIcon;

    private final String mStrokeColor;

    private final List<MapOverlayType> mMapOverlays;

    private final boolean mIsWinter;

    private final List<TrackStatsType> mTrackStatsTypes;

    /**
     * Convenience constructor to copy all properties from the given builder.
     */
    public Category(CategoryBaseBuilder<?, ? extends Category> builder) {
        super(builder);
        mTitle = builder.mTitle;
        mOoiType = builder.mOoiType;
        mIcon = builder.mIcon;
        mStrokeColor = builder.mStrokeColor;
        // Copies the lists so that later changes to the builder's lists do not reach this
        // category.
        mMapOverlays = CollectionUtils.safeCopy(builder.mMapOverlays);
        mIsWinter = builder.mIsWinter;
        mTrackStatsTypes = CollectionUtils.safeCopy(builder.mTrackStatsTypes);
    }

    /**
     * Declared as the base builder type so subclasses can keep the same signature.
     */
    public static CategoryBaseBuilder<?, ? extends Category> builder() {
        return new Builder();
    }

    /**
     * The small icon can e.g. be used in lists and points
     */
    public Icon getIcon() {
        return mIcon;
    }

    /**
     * Returns the available map overlay types for this categories OoIs
     *
     * @return optional
     */
    public List<MapOverlayType> getMapOverlays() {
        return mMapOverlays;
    }

    /**
     * Returns the OoI type for this category
     */
    public OoiType getOoiType() {
        return mOoiType;
    }

    /**
     * Returns the track color for the category
     */
    public String getStrokeColor() {
        return mStrokeColor;
    }

    /**
     * Returns the category title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the TrackStatsType for this category
     *
     * @return optional
     */
    @JsonProperty("trackStatsTypes")
    @JsonSerialize(using = MyTrackStatsSerializer.class)
    public List<TrackStatsType> getTrackStatsTypes() {
        return mTrackStatsTypes;
    }

    @Override
    public boolean isValid() {
        // Title and OoI type are required on top of the checks done by the base class.
        return super.isValid() && mTitle != null && mOoiType != null;
    }

    /**
     * @return optional
     */
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return mIsWinter;
    }

    /**
     * Returns a new builder with the current values of this instance.
     */
    @Override
    public CategoryBaseBuilder<?, ? extends Category> newBuilder() {
        return new Builder(this);
    }

    /**
     * Writes the track stats types as one comma separated string.
     */
    public static final class MyTrackStatsSerializer extends JsonSerializer<List<TrackStatsType>> {
        @Override
        public void serialize(List<TrackStatsType> value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
            // A null list is written as an empty string, not as JSON null. The builder's parser
            // then splits that into a single empty item.
            if (value != null) {
                String[] types = new String[value.size()];

                for (int i = 0; i < value.size(); i++) {
                    // Null entries in the list are not allowed here, because getRawValue is called
                    // on each one.
                    types[i] = value.get(i).getRawValue();
                }

                // Produces the same comma separated form that trackStatsTypes(String) parses.
                jgen.writeString(String.join(",", types));
            } else {
                jgen.writeString("");
            }
        }
    }
}
