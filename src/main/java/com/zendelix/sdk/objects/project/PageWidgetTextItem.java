package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Text item
 */
@JsonDeserialize(builder = PageWidgetTextItem.Builder.class)
public class PageWidgetTextItem extends PageWidgetItem {

    /**
     * Factory method for a builder to create a text item
     *
     * @return The builder
     */
    public static Builder builder() {
        return new Builder();
    }

    private PageWidgetTextItem(Builder builder) {
        // A text item holds only the base fields: title, HTML text, type and collapsible flag.
        super(builder);
    }

    /**
     * Double dispatch: the action receives this item as its text-item overload.
     */
    @Override
    public void apply(PageWidgetItemAction action) {
        action.handle(this);
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The builder to create a text item
     */
    public static class Builder extends PageWidgetItemBaseBuilder<Builder, PageWidgetTextItem> {

        /**
         * Default constructor
         */
        public Builder() {
            // Presets the TEXT type so a text item built here carries "textItem" as its type.
            type(PageWidgetItem.Type.TEXT);
        }

        /**
         * Creates a builder pre-filled with the values of the given item.
         */
        public Builder(PageWidgetTextItem object) {
            super(object);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public PageWidgetTextItem build() {
            return new PageWidgetTextItem(this);
        }
    }
}
