package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.platformdata.IconFontIcon;

/**
 * A divider item for a {@link PageWidget}
 */
@JsonDeserialize(builder = PageWidgetDividerItem.Builder.class)
public class PageWidgetDividerItem
        extends PageWidgetItem {

    /**
     * Holds no other data; a divider has no isValid check and needs no icon.
     */
    private final IconFontIcon mIcon;

    private PageWidgetDividerItem(Builder builder)
    {
        super(builder);
        this.mIcon = builder.mIcon;
    }

    /**
     * Double dispatch to the handle overload for divider items.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }

    // -------------------------------------------------------------------------
    // Getters

    /**
     * The IconFont icon
     *
     * @return The IconFont icon
     */
    public IconFontIcon getIcon() {
        return this.mIcon;
    }

    // -------------------------------------------------------------------------
    // Builder

    /**
     * Create a new builder instance for this instance. The new builder is
     * initialized with this instances values.
     *
     * @return A new builder instance initialized with this instances values
     */
    @Override
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Create a new builder instance.
     *
     * @return A new builder instance.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
            extends PageWidgetItemBaseBuilder<Builder, PageWidgetDividerItem>
    {
        private IconFontIcon mIcon;

        /**
         * Create a new builder instance.
         */
        public Builder()
        {
            super();
            // Sets the type after the base constructor has run, so every new divider builder
            // starts as Type.DIVIDER.
            type(Type.DIVIDER);
        }

        public Builder(PageWidgetDividerItem other)
        {
            super(other);
            this.mIcon = other.mIcon;
        }

        /**
         * The IconFont icon
         *
         * @param icon The IconFont icon
         * @return The same {@link Builder} instance
         */
        @JsonProperty("icon")
        public Builder icon(IconFontIcon icon)
        {
            this.mIcon = icon;
            return this;
        }

        /**
         * {@link PageWidgetDividerItem.Builder#build()}
         *
         * @return A new immutable {@link PageWidgetDividerItem}
         */
        @Override
        public PageWidgetDividerItem build()
        {
            return new PageWidgetDividerItem(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
