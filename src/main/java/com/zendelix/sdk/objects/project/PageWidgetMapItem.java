package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Map item
 */
@JsonDeserialize(builder = PageWidgetMapItem.Builder.class)
public class PageWidgetMapItem extends PageWidgetItem implements Validatable {

    /**
     * The map appearance
     */
    public enum Appearance {

        /** The map is not interactive */
        @JsonProperty("static") STATIC,

        /** The map is interactive */
        @JsonProperty("dynamic") DYNAMIC
    }

    /**
     * Factory method for a builder to create a map item
     *
     * @return The builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private final String mId;
    private final List<IdObject> mDataIds;
    private final Appearance mAppearance;

    private PageWidgetMapItem(Builder builder) {
        // Base fields are set first, from the same builder.
        super(builder);

        mId = builder.mId;
        // Copies the list through CollectionUtils.safeCopy, so later changes to the builder's list
        // do not reach this item.
        mDataIds = CollectionUtils.safeCopy(builder.mDataIds);
        // A null appearance falls back to STATIC, so getAppearance() never returns null.
        mAppearance = (builder.mAppearance != null) ? builder.mAppearance : Appearance.STATIC;
    }

    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    public Appearance getAppearance() {
        return mAppearance;
    }

    /**
     * @return List of IDs
     */
    public List<IdObject> getDataIds() {
        return mDataIds;
    }

    public String getId() {
        return mId;
    }

    /**
     * Needs an ID and at least one data ID; an empty list is as invalid as a null one.
     */
    @Override
    public boolean isValid() {

        return mId != null && mDataIds != null && mDataIds.size() > 0;
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The builder to create a map item
     */
    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetMapItem> {

        private String mId;
        private List<IdObject> mDataIds;
        private Appearance mAppearance;

        /**
         * Default constructor
         */
        public Builder() {
            // Presets the MAP type so items from this builder carry the matching JSON type name.
            type(PageWidgetItem.Type.MAP);
        }

        /**
         * Creates a builder pre-filled with the values of the given item.
         */
        public Builder(PageWidgetMapItem object) {
            super(object);
            mId = object.mId;
            // The list is copied again here, so editing the builder cannot change the source item.
            mDataIds = CollectionUtils.safeCopy(object.mDataIds);
            mAppearance = object.mAppearance;
        }

        /**
         * The map appearance. If not specified the map will be static by default.
         *
         * @param appearance The appearance
         * @return The builder
         * @see PageWidgetMapItem#getAppearance()
         */
        @JsonProperty("appearance")
        public Builder appearance(Appearance appearance) {
            mAppearance = appearance;
            return self();
        }

        /**
         * List of data IDs. This property is mandatory.
         *
         * @param dataIds List of {@code IdObject}s
         * @return The builder
         * @see PageWidgetMapItem#getDataIds()
         */
        @JsonProperty("dataIds")
        public Builder dataIds(List<IdObject> dataIds) {
            mDataIds = dataIds;
            return self();
        }

        /**
         * The ID. This property is mandatory.
         *
         * @param id The ID
         * @return The builder
         * @see PageWidgetMapItem#getId()
         */
        @JsonProperty("id")
        public Builder id(String id) {
            mId = id;
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public PageWidgetMapItem build() {
            return new PageWidgetMapItem(this);
        }
    }
}
