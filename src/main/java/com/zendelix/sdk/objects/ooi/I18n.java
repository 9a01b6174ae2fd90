package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Contains a list of {@link I18nValue} objects.
 * <p>
 * The title object contains a list of objects which in turn only contain different values for the different
 * languages.
 * Example for Title field:
 * <p>
 * title: [
 * {lang: "de", value: "Insel Riems"},
 * {lang: "en", value: "Riems Island"}
 * ]
 */
@JsonDeserialize(builder = I18n.Builder.class)
public class I18n {

    private final List<I18nValue> mTitle;

    /**
     * Returns an instance of type {@link List} that contains
     * one object per language.
     *
     * @return A list of {@link I18nValue} objects.
     */
    public List<I18nValue> getTitle() {
        return mTitle;
    }

    private I18n(final Builder builder) {
        // The list is passed through CollectionUtils.safeCopy when the object is built. Changes
        // the caller makes to its list after build() do not reach the built object through this
        // field.
        mTitle = CollectionUtils.safeCopy(builder.mTitle);
    }

    /**
     * Creates a builder initialized with the values of this object.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Creates a new instance of the Builder.
     *
     * @return A new {@link Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder to construct the <code>I18n</code> object.
     */
    public static final class Builder {

        private List<I18nValue> mTitle;

        public Builder() {
        }

        public Builder(final I18n source) {
            this.mTitle = CollectionUtils.safeCopy(source.mTitle);
        }

        public I18n build() {
            return new I18n(this);
        }

        /**
         * @param title Contains a list of {@link I18nValue} objects.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("title")
        public Builder title(final List<I18nValue> title) {
            // The caller's list is stored as given until build(). Changes made to it before
            // build() are still seen.
            this.mTitle = title;
            return this;
        }
    }
}
