package com.zendelix.sdk.objects.project.menu;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Metadata about a menu icon.
 */
@JsonDeserialize(builder = MenuIcon.Builder.class)
public class MenuIcon implements Validatable {

    /**
     * The only field, so a MenuIcon is valid exactly when the icon class is set.
     */
    private final String mIconClass;

    /**
     * Private so that instances come only from the Builder, which Jackson also uses through
     * JsonDeserialize.
     */
    private MenuIcon(Builder builder) {
        this.mIconClass = builder.mIconClass;
    }

    /**
     * An empty builder with default values.
     *
     * @return a new builder with default values.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the icon class.
     *
     * @return the icon class
     */
    public String getIconClass() {
        return this.mIconClass;
    }

    @Override
    public boolean isValid() {
        return this.mIconClass != null;
    }

    /**
     * @return a new builder with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public final static class Builder {

        private String mIconClass;

        public Builder() {
        }

        /**
         * Copies the icon class so newBuilder() can derive a changed icon without altering this
         * one.
         */
        public Builder(MenuIcon menuIcon) {
            this.mIconClass = menuIcon.mIconClass;
        }

        /**
         * Builds the object.
         *
         * @return the built object
         */
        public MenuIcon build() {
            return new MenuIcon(this);
        }

        /**
         * The icon class as found in the menu object.
         *
         * @param iconClass the icon class
         *
         * @return the builder
         */
        @JsonProperty("iconClass")
        public Builder iconClass(String iconClass) {
            this.mIconClass = iconClass;
            return this;
        }

    }

}
