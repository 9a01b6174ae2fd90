package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * A button item for a {@link PageWidget}
 */
@JsonDeserialize(builder = PageWidgetButtonItem.Builder.class)
public class PageWidgetButtonItem
        extends PageWidgetItem
        implements Validatable {

    private final String mButtonUrl;
    private final String mButtonText;

    private PageWidgetButtonItem(Builder builder)
    {
        super(builder);
        this.mButtonUrl = builder.mButtonUrl;
        this.mButtonText = builder.mButtonText;
    }

    /**
     * Double dispatch: passes this object to the matching handle overload of the action, so
     * callers need no instanceof checks on item types.
     */
    @Override
    public void apply(PageWidgetItemAction action)
    {
        action.handle(this);
    }

    // -------------------------------------------------------------------------
    // Getters

    /**
     * The Banner button url
     *
     * @return The Banner button url
     */
    public String getButtonUrl() {
        return this.mButtonUrl;
    }

    /**
     * The Banner button text
     *
     * @return The Banner button text
     */
    public String getButtonText() {
        return this.mButtonText;
    }

    // -------------------------------------------------------------------------
    // Implemented interfaces: Validatable

    /**
     * Performs a plain validation without any network requests.
     *
     * @return {@code true} if the minimum requirements are met
     */
    @Override
    public boolean isValid()
    {
        // Needs both a url and a text to be valid; isValid of PageWidgetItem is not called here.
        return mButtonUrl != null && mButtonText != null;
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

    /**
     * Jackson deserializes through this builder; "buttonUrl" and "buttonText" map to the setters
     * below.
     */
    public static class Builder
            extends PageWidgetItemBaseBuilder<Builder, PageWidgetButtonItem>
    {
        private String mButtonUrl;
        private String mButtonText;

        /**
         * Create a new builder instance.
         */
        public Builder()
        {
            // The no-argument constructor always marks the item as Type.BUTTON, so deserialized
            // items get their type without reading it from JSON.
            type(Type.BUTTON);
        }

        public Builder(PageWidgetButtonItem other)
        {
            // The base copy constructor takes over the shared item fields, including the type,
            // from other.
            super(other);
            this.mButtonUrl = other.mButtonUrl;
            this.mButtonText = other.mButtonText;
        }

        /**
         * The Banner button url
         *
         * @param buttonUrl Banner button url
         * @return The same {@link Builder} instance
         */
        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl)
        {
            this.mButtonUrl = buttonUrl;
            return this;
        }

        /**
         * The Banner button text
         *
         * @param buttonText The Banner button text
         * @return The same {@link Builder} instance
         */
        @JsonProperty("buttonText")
        public Builder buttonText(String buttonText)
        {
            this.mButtonText = buttonText;
            return this;
        }

        /**
         * {@link PageWidgetButtonItem.Builder#build()}
         *
         * @return A new immutable {@link PageWidgetButtonItem}
         */
        @Override
        public PageWidgetButtonItem build()
        {
            return new PageWidgetButtonItem(this);
        }

        @Override
        public Builder self()
        {
            return this;
        }
    }
}
