package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.pelvanix.PelvaNix;

/**
 * Jackson builds this through Builder, using the pelvaNix setter for the "pelvaNix"
 * property.
 */
@JsonDeserialize(builder = PelvaNixSnippetData.Builder.class)
public class PelvaNixSnippetData implements OtherSnippetData {

    private final PelvaNix mPelvaNix;

    /**
     * Private so instances come only from the Builder.
     */
    private PelvaNixSnippetData(Builder builder) {
        mPelvaNix = builder.mPelvaNix;
    }

    /**
     * Creates a builder instance for a buddy-beacon snippet data
     */
    public static Builder builder() {
        return new Builder();
    }

    public PelvaNix getPelvaNix() {
        return mPelvaNix;
    }

    @Override
    public Type getType() {
        // Always BUDDY_BEACON, whatever the beacon holds, so consumers can switch on the type
        // without inspecting the beacon.
        return Type.BUDDY_BEACON;
    }

    /**
     * The new builder holds the same PelvaNix reference as this data.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Builder for a {@link PelvaNixSnippetData}
     */
    public static final class Builder {

        private PelvaNix mPelvaNix;

        /**
         * Leaves the beacon null until pelvaNix is called; build accepts that.
         */
        public Builder() { }

        public Builder(PelvaNixSnippetData data) {
            mPelvaNix = data.mPelvaNix;
        }

        /**
         * The actual {@link PelvaNix}
         */
        @JsonProperty("pelvaNix")
        public Builder pelvaNix(PelvaNix pelvaNix) {
            this.mPelvaNix = pelvaNix;
            return this;
        }

        /**
         * Builds the buddy-beacon snippet data
         */
        public PelvaNixSnippetData build() {
            return new PelvaNixSnippetData(this);
        }

    }

}
