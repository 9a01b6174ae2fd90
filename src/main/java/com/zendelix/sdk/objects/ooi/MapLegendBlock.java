/*
 * Describes one block of a map legend: a named group of MapLegendValue rows with a Type, a Display
 * mode, and an optional tooltip, icon, title, unit and digit count. Jackson fills the nested
 * Builder through its @JsonProperty setters, maps the "type" and "display" strings onto the two
 * enums, and calls build(). The private constructor of build() pulls each field through the
 * builder's extract helpers. isValid() then decides whether the block is usable, looking only at
 * this block's own fields and not at the nested tooltip or values. newBuilder() starts from an
 * existing block so a changed copy can be built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = MapLegendBlock.Builder.class)
public class MapLegendBlock implements Validatable {

    public enum Type {
        @JsonProperty("interval") INTERVAL("interval"),
        @JsonProperty("text") TEXT("text");

        public final String mRawValue;

        Type(String rawValue) {
            mRawValue = rawValue;
        }
    }

    public enum Display {
        @JsonProperty("dense") DENSE("dense"),
        @JsonProperty("verbose") VERBOSE("verbose");

        public final String mRawValue;

        Display(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final String mName;
    private final Type mType;
    private final Display mDisplay;
    private final MapLegendTooltip mTooltip;
    private final String mIcon;
    private final String mTitle;
    private final String mUnit;
    /**
     * This is a primitive int, so it is 0 when digits(int) was never called on the builder, as
     * when the JSON has no "digits" key.
     */
    private final int mDigits;
    private final List<MapLegendValue> mValues;

    /**
     * Stores the builder's list reference directly. A later values() call on the same builder does
     * not affect this block, but changes made to that list object do show through getValues().
     */
    private MapLegendBlock(Builder builder) {
        mName = Builder.extractName(builder);
        mType = Builder.extractType(builder);
        mDisplay = Builder.extractDisplay(builder);
        mTooltip = Builder.extractTooltip(builder);
        mIcon = Builder.extractIcon(builder);
        mTitle = Builder.extractTitle(builder);
        mUnit = Builder.extractUnit(builder);
        mDigits = Builder.extractDigits(builder);
        mValues = Builder.extractValues(builder);
    }

    /**
     * Name of this legend block
     */
    public String getName() {
        return mName;
    }

    /**
     * Type of block ("interval", "text")
     */
    public Type getType() {
        return mType;
    }

    /**
     * Display mode ("dense", "verbose")
     */
    public Display getDisplay() {
        return mDisplay;
    }

    public MapLegendTooltip getTooltip() {
        return mTooltip;
    }

    /**
     * Icon
     */
    public String getIcon() {
        return mIcon;
    }

    /**
     * Title of the block
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Unit
     */
    public String getUnit() {
        return mUnit;
    }

    /**
     * Number of digits
     */
    public int getDigits() {
        return mDigits;
    }

    /**
     * {@link MapLegendValue}s
     */
    public List<MapLegendValue> getValues() {
        return mValues;
    }

    /**
     * True only when name, icon and unit are non-null and values holds at least one entry; type,
     * display, tooltip, title and digits are not checked. For example, name "temp", icon "t" and
     * unit "C" with an empty values list gives false. Adding one MapLegendValue makes it true,
     * even if that value has no color and so fails its own isValid().
     */
    @Override
    public boolean isValid() {
        return mName != null && mIcon != null && mUnit != null &&
            (mValues != null && mValues.size() > 0);
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractName(MapLegendBlock object) {
        return object.mName;
    }

    /**
     * An "extract" method with package protection.
     */
    static Type extractType(MapLegendBlock object) {
        return object.mType;
    }

    /**
     * An "extract" method with package protection.
     */
    static Display extractDisplay(MapLegendBlock object) {
        return object.mDisplay;
    }

    /**
     * An "extract" method with package protection.
     */
    static MapLegendTooltip extractTooltip(MapLegendBlock object) {
        return object.mTooltip;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractIcon(MapLegendBlock object) {
        return object.mIcon;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractTitle(MapLegendBlock object) {
        return object.mTitle;
    }

    /**
     * An "extract" method with package protection.
     */
    static String extractUnit(MapLegendBlock object) {
        return object.mUnit;
    }

    /**
     * An "extract" method with package protection.
     */
    static int extractDigits(MapLegendBlock object) {
        return object.mDigits;
    }

    /**
     * An "extract" method with package protection.
     */
    static List extractValues(MapLegendBlock object) {
        return object.mValues;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String mName;
        private Type mType;
        private Display mDisplay;
        private MapLegendTooltip mTooltip;
        private String mIcon;
        private String mTitle;
        private String mUnit;
        private int mDigits;
        private List<MapLegendValue> mValues;

        public Builder() {}

        /**
         * Copies every field from an existing block. The values list goes through
         * CollectionUtils.safe before being stored, while the tooltip and the strings are shared
         * with the source.
         */
        public Builder(MapLegendBlock object) {
            mName = MapLegendBlock.extractName(object);
            mType = MapLegendBlock.extractType(object);
            mDisplay = MapLegendBlock.extractDisplay(object);
            mTooltip = MapLegendBlock.extractTooltip(object);
            mIcon = MapLegendBlock.extractIcon(object);
            mTitle = MapLegendBlock.extractTitle(object);
            mUnit = MapLegendBlock.extractUnit(object);
            mDigits = MapLegendBlock.extractDigits(object);
            mValues = CollectionUtils.safe(MapLegendBlock.extractValues(object));
        }

        /**
         * Each setter records one JSON key and returns this for chaining; nothing is checked until
         * isValid() is called on the built block.
         */
        @JsonProperty("name")
        public Builder name(String name) {
            mName = name;
            return this;
        }

        @JsonProperty("type")
        public Builder type(Type type) {
            mType = type;
            return this;
        }

        @JsonProperty("display")
        public Builder display(Display display) {
            mDisplay = display;
            return this;
        }

        @JsonProperty("tooltip")
        public Builder tooltip(MapLegendTooltip tooltip) {
            mTooltip = tooltip;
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

        @JsonProperty("unit")
        public Builder unit(String unit) {
            mUnit = unit;
            return this;
        }

        @JsonProperty("digits")
        public Builder digits(int digits) {
            mDigits = digits;
            return this;
        }

        /**
         * Stores the given list as is. It is not passed through CollectionUtils here or in the
         * block constructor, so the built block holds this same reference.
         */
        @JsonProperty("values")
        public Builder values(List<MapLegendValue> values) {
            mValues = values;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new block from the builder's current
         * fields, and blocks built from the same builder share the values list.
         */
        public MapLegendBlock build() {
            return new MapLegendBlock(this);
        }

        /**
         * An "extract" method with package protection.
         */
        static String extractName(Builder object) {
            return object.mName;
        }

        /**
         * An "extract" method with package protection.
         */
        static Type extractType(Builder object) {
            return object.mType;
        }

        /**
         * An "extract" method with package protection.
         */
        static Display extractDisplay(Builder object) {
            return object.mDisplay;
        }

        /**
         * An "extract" method with package protection.
         */
        static MapLegendTooltip extractTooltip(Builder object) {
            return object.mTooltip;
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

        /**
         * An "extract" method with package protection.
         */
        static String extractUnit(Builder object) {
            return object.mUnit;
        }

        /**
         * An "extract" method with package protection.
         */
        static int extractDigits(Builder object) {
            return object.mDigits;
        }

        /**
         * An "extract" method with package protection.
         */
        static List extractValues(Builder object) {
            return object.mValues;
        }
    }
}
