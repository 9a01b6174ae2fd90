package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Contains a language tag and a value for this langtag.
 */
@JsonDeserialize(builder = I18nValue.Builder.class)
public class I18nValue implements Validatable {

    private final String mValue;

    private final String mLang;

    /**
     * Returns the value for this language.
     *
     * @return A string with the value for the language the object contains.
     */
    public String getValue() {
        return mValue;
    }

    /**
     * Contains the language tag of this object.
     *
     * @return A language tag or {@code null}.
     */
    public String getLang() {
        return mLang;
    }

    /**
     * @return {@code true}, if {@code language} and {@code value} exist, {@code false} otherwise.
     */
    @Override
    public boolean isValid() {
        // An entry counts as valid only when both the language tag and the text are present. An
        // empty string still passes, because only null is checked.
        return mLang != null && mValue != null;
    }

    /**
     * No validation runs at build time. Incomplete entries can be built and are detected only
     * through isValid().
     */
    private I18nValue(final Builder builder) {
        mValue = builder.mValue;
        mLang = builder.mLang;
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
     * A builder to construct the <code>I18nValue</code> object.
     */
    public static final class Builder {

        private String mValue;

        private String mLang;

        public Builder() {
        }

        /**
         * The copy keeps both strings, so a rebuilt entry has the same validity as its source.
         */
        public Builder(final I18nValue source) {
            this.mValue = source.mValue;
            this.mLang = source.mLang;
        }

        public I18nValue build() {
            return new I18nValue(this);
        }

        /**
         * @param lang A language tag for the translation.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("lang")
        public Builder lang(final String lang) {
            this.mLang = lang;
            return this;
        }

        /**
         * @param value The translated text for this language.
         * @return This {@link Builder} instance.
         */
        @JsonProperty("value")
        public Builder value(final String value) {
            this.mValue = value;
            return this;
        }
    }
}
