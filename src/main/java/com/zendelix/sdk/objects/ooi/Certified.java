/*
 * Immutable from/to pair with a list of certificate tags, created only through the nested Builder.
 * Jackson also uses that Builder to read JSON, calling the setters marked with @JsonProperty. The
 * private constructor takes the builder's values once, so reassigning a builder field after
 * build() leaves earlier instances unchanged. newBuilder seeds a Builder from an existing
 * instance, so one field can be edited and a new object built.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Certified.Builder.class)
public class Certified implements Validatable {
    private final String mFrom;
    private final String mTo;
    private final List<Tag> mCertificates;

    public List<Tag> getCertificates() {
        return mCertificates;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }

    @Override
    public boolean isValid() {
        // Only the two endpoints are required; the certificates list is not checked, and an empty
        // from or to string still passes.
        return mFrom != null && mTo != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    //<editor-fold desc="Boilerplate">
    public static Builder builder() {
        return new Builder();
    }

    private Certified(Builder builder) {
        mFrom = builder.mFrom;
        mTo = builder.mTo;
        mCertificates = CollectionUtils.safeCopy(builder.mCertificates);
    }

    public static final class Builder {
        private String mFrom;
        private String mTo;
        private List<Tag> mCertificates;

        public Builder() {
        }

        public Builder(Certified certified) {
            mFrom = certified.mFrom;
            mTo = certified.mTo;
            // The list goes through CollectionUtils.safeCopy on the way in here and again in the
            // Certified constructor at build().
            mCertificates = CollectionUtils.safeCopy(certified.mCertificates);
        }

        public Certified build() {
            return new Certified(this);
        }

        @JsonProperty("certificates")
        public Builder certificates(List<Tag> certificates) {
            mCertificates = CollectionUtils.safeCopy(certificates);
            return this;
        }

        @JsonProperty("from")
        public Builder from(String from) {
            mFrom = from;
            return this;
        }

        @JsonProperty("to")
        public Builder to(String to) {
            mTo = to;
            return this;
        }
    }
    //</editor-fold>
}
