package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * Represents a PelvaNix.
 */
@JsonDeserialize(builder = PelvaNix.Builder.class)
public class PelvaNix extends IdObject {

    /**
     * Uses the inherited BaseBuilder so that id handling matches other IdObject types. The only
     * extra field is the message.
     */
    public static final class Builder extends BaseBuilder<Builder, PelvaNix> {

        /**
         * @see PelvaNix#getMessage()
         */
        private PelvaNixMessage message = null;

        public Builder() {
        }

        /**
         * Creates a builder pre-filled with the given instance's values.
         */
        public Builder(final PelvaNix beacon) {
            super(beacon);
            // The message object is shared, not copied, between the source beacon and the new
            // builder.
            this.message = beacon.message;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("message")
        public Builder message(final PelvaNixMessage message) {
            this.message = message;
            return this;
        }

        /**
         * Returns a new instance of {@link PelvaNix}.
         */
        @Override
        public PelvaNix build() {
            // Builds even without a message, so check isValid() before use.
            return new PelvaNix(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * The reference to the PelvaNix's PelvaNixMessage
     */
    private final PelvaNixMessage message;

    /**
     * The reference to the PelvaNix's PelvaNixMessage
     */
    public PelvaNixMessage getMessage() {
        return message;
    }

    /**
     * Returns {@code true} if the object's data is valid
     */
    @Override
    public boolean isValid() {
        // A beacon counts as valid only when the base fields pass and a message is attached.
        return super.isValid() && message != null;
    }

    /**
     * Returns a new {@link PelvaNix.Builder} pre-filled with this
     * instance's values.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Internal constructor.
     */
    private PelvaNix(final Builder builder) {
        // The base constructor must receive the builder, because the inherited fields live there.
        super(builder);
        this.message = builder.message;
    }

    /**
     * Creates a new {@link PelvaNix.Builder} instance.
     */
    public static PelvaNix.Builder builder() {
        return new PelvaNix.Builder();
    }

}
