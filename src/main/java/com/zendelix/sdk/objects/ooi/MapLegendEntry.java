/*
 * Models one legend entry of map content: a help key, an icon and a title, plus the list of
 * MapLegendBlock items it shows. Jackson reads the JSON keys "blocks", "helpKey", "icon" and
 * "title" into the nested Builder and calls build(), and the private constructor pulls the fields
 * out through the extract helpers. Both that constructor and the copying Builder constructor pass
 * the block list through CollectionUtils.safeCopy. MapLegendBlock's constructor, by contrast,
 * keeps its builder's list reference. isValid() checks only this entry's own fields.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * A map content legend entry
 */
@JsonDeserialize(builder = MapLegendEntry.Builder.class)
public class MapLegendEntry implements Validatable {

    private final String mHelpKey;
    private final String mIcon;
    private final String mTitle;
    private final List<MapLegendBlock> mBlocks;

    private MapLegendEntry(Builder builder) {
        mHelpKey = Builder.extractHelpKey(builder);
        mIcon = Builder.extractIcon(builder);
        mTitle = Builder.extractTitle(builder);
        mBlocks = CollectionUtils.safeCopy(Builder.extractBlocks(builder));
    }

    /**
     * Blocks
     */
    public List<MapLegendBlock> getBlocks() {
        return mBlocks;
    }

    /**
     * Help key
     */
    public String getHelpKey() {
        return mHelpKey;
    }

    /**
     * Icon
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * True when a help key is present and there is at least one block; icon and title may be null.
     * The null test on mBlocks comes first so that isEmpty() is never called on null. The blocks
     * themselves are not validated, so an entry whose only block fails MapLegendBlock.isValid()
     * still passes.
     */
    @Override
    public boolean isValid() {
        return mHelpKey != null && mBlocks != null && !mBlocks.isEmpty();
    }

    /**
     * An "extract" method with package protection.
     */
    static List extractBlocks(MapLegendEntry object) {
        return object.mBlocks;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractHelpKey(MapLegendEntry object) {
        return object.mHelpKey;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractIcon(MapLegendEntry object) {
        return object.mIcon;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractTitle(MapLegendEntry object) {
        return object.mTitle;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mHelpKey;
        private String mIcon;
        private String mTitle;
        private List<MapLegendBlock> mBlocks;

        public Builder() {}

        /**
         * Runs the entry's blocks through CollectionUtils.safeCopy before storing them, and
         * build() applies safeCopy again. The list behind a rebuilt entry therefore passes through
         * that helper twice.
         */
        public Builder(MapLegendEntry object) {
            mHelpKey = MapLegendEntry.extractHelpKey(object);
            mIcon = MapLegendEntry.extractIcon(object);
            mTitle = MapLegendEntry.extractTitle(object);
            mBlocks = CollectionUtils.safeCopy(MapLegendEntry.extractBlocks(object));
        }

        /**
         * Keeps the caller's list reference; the safeCopy step happens later, in the entry's
         * constructor.
         */
        @JsonProperty("blocks")
        public Builder blocks(List<MapLegendBlock> blocks) {
            mBlocks = blocks;
            return this;
        }

        @JsonProperty("helpKey")
        public Builder helpKey(String helpKey) {
            mHelpKey = helpKey;
            return this;
        }

        @JsonProperty("icon")
        public Builder icon(String icon) {
            mIcon = icon;
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public MapLegendEntry build() {
            return new MapLegendEntry(this);
        }

        /**
         * An "extract" method with package protection.
         */
        static List extractBlocks(Builder object) {
            return object.mBlocks;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractHelpKey(Builder object) {
            return object.mHelpKey;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractIcon(Builder object) {
            return object.mIcon;
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractTitle(Builder object) {
            return object.mTitle;
        }
    }
}
