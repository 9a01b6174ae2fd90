package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * Base class of all page widget items. A widget item contains different specific data for the
 * item types, but is always associated with a {@link PageWidgetItem.Type}.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        defaultImpl = NoClass.class,
        visible = true)
@JsonSubTypes({
        // Each name here must match the JsonProperty value of the matching Type constant, because
        // the existing "type" property selects the subclass and is then also read back into the
        // builder.
        @JsonSubTypes.Type(name = "textItem", value = PageWidgetTextItem.class),
        @JsonSubTypes.Type(name = "imageItem", value = PageWidgetImageItem.class),
        @JsonSubTypes.Type(name = "datalistItem", value = PageWidgetDatalistItem.class),
        @JsonSubTypes.Type(name = "dividerItem", value = PageWidgetDividerItem.class),
        @JsonSubTypes.Type(name = "buttonItem", value = PageWidgetButtonItem.class),
        @JsonSubTypes.Type(name = "teaserItem", value = PageWidgetTeaserItem.class),
        @JsonSubTypes.Type(name = "mapItem", value = PageWidgetMapItem.class),
        @JsonSubTypes.Type(name = "galleryItem", value = PageWidgetGalleryItem.class)
})
public abstract class PageWidgetItem {

    /**
     * Types of page widget items
     */
    public enum Type {

        /** Text item */
        @JsonProperty("textItem") TEXT,

        /** Image item */
        @JsonProperty("imageItem") IMAGE,

        /** List item */
        @JsonProperty("datalistItem") DATALIST,

        /** Divider item */
        @JsonProperty("dividerItem") DIVIDER,

        /** Button item */
        @JsonProperty("buttonItem") BUTTON,

        /** Teaser item */
        @JsonProperty("teaserItem") TEASER,

        /** Map item */
        @JsonProperty("mapItem") MAP,

        /** Gallery item */
        @JsonProperty("galleryItem") GALLERY
    }

    private final Type mType;
    private final String mTitle;
    private final String mHtmlText;
    private final boolean mIsCollapsible;

    // Plain field copy from the builder; subclasses call this before setting their own fields.
    public PageWidgetItem(PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> builder) {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mHtmlText = builder.mHtmlText;
        // Defaults to false when the builder's flag was never set.
        mIsCollapsible = builder.mIsCollapsible;
    }

    /**
     * Applies the underlying object of this item to the given action handler
     *
     * @param action Action to apply
     */
    public abstract void apply(PageWidgetItemAction action);

    /**
     * Returns a special content text.
     *
     * @return Content text as HTML
     */
    public String getHtmlText() {
        return mHtmlText;
    }

    /**
     * Returns an item title. Without specification a null value is returned.
     *
     * @return Item title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the type.
     *
     * @return The {@link Type}
     */
    public Type getType() {
        return mType;
    }

    /**
     * Returns the flag for collapsed or expanded view. Without specification the view is
     * not collapsible.
     *
     * @return True, if view allows to collapse or expand
     */
    @JsonProperty("isCollapsible")
    public boolean isCollapsible() {
        return mIsCollapsible;
    }

    // Returns a builder pre-filled from this item, so a changed copy can be built without touching
    // the original.
    public abstract PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> newBuilder();

    /**
     * The base builder to create a page item.
     */
    public static abstract class PageWidgetItemBaseBuilder<T extends PageWidgetItemBaseBuilder<T, V>, V> {

        private Type mType;
        private String mTitle;
        private String mHtmlText;
        private boolean mIsCollapsible;

        /**
         * Default constructor
         */
        public PageWidgetItemBaseBuilder() {}

        /**
         * Creates a builder pre-filled with the values of the given item.
         */
        public PageWidgetItemBaseBuilder(PageWidgetItem object) {
            // Reads the item's private fields directly, which works because this builder is nested
            // in PageWidgetItem.
            mType = object.mType;
            mTitle = object.mTitle;
            mHtmlText = object.mHtmlText;
            mIsCollapsible = object.mIsCollapsible;
        }

        /**
         * Each subclass returns this; the base setters return self() so chaining keeps the
         * concrete type.
         */
        public abstract T self();

        /**
         * Builds a new object based on this builder. The sub class ensures that the built object
         * has a non-null type.
         *
         * @return The built object
         */
        public abstract V build();

        /**
         * HTML content of the widget.
         *
         * @param htmlText Content text as HTML
         * @return The builder
         * @see PageWidgetItem#getHtmlText()
         */
        @JsonProperty("htmlText")
        public T htmlText(String htmlText) {
            mHtmlText = htmlText;
            return self();
        }

        /**
         * Informs about the collapsing/expanding of the widget. If not specified the item is not collapsible.
         *
         * @param isCollapsible True to allow the item to be collapsed/expanded
         * @return The builder
         * @see PageWidgetItem#isCollapsible()
         */
        @JsonProperty("isCollapsible")
        public T isCollapsible(boolean isCollapsible) {
            mIsCollapsible = isCollapsible;
            return self();
        }

        /**
         * Optional item title. If not specified a null value will be used instead.
         *
         * @param title Item title
         * @return The builder
         * @see PageWidgetItem#getTitle()
         */
        @JsonProperty("title")
        public T title(String title) {
            mTitle = title;
            return self();
        }

        /**
         * Type of this item.
         *
         * @param type The {@link PageWidgetItem.Type}
         * @return The builder
         * @see PageWidgetItem#getType()
         */
        @JsonProperty("type")
        public T type(Type type) {
            // Subclass default constructors call this first; a JSON "type" value read later
            // replaces that preset.
            mType = type;
            return self();
        }
    }

}
