/*
 * Holds a set of labels and a ticket URL string. Jackson deserializes through the Builder named in
 * the class annotation. The Builder can replace the whole label set or add and remove single
 * labels, and both build() and the copy constructor pass the set through CollectionUtils.safeCopy.
 * hasLabel treats a null set as holding no labels.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

@JsonDeserialize(builder = RegistrationInfo.Builder.class)
public class RegistrationInfo {

    private final Set<Label> mLabels;
    private final String mTicketUrl;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a RegistrationInfo instance.
     */
    public static final class Builder {

        private Set<Label> mLabels;
        private String mTicketUrl;

        public Builder() {
        }

        public Builder(RegistrationInfo info) {
            mLabels = CollectionUtils.safeCopy(info.mLabels);
            mTicketUrl = info.mTicketUrl;
        }

        @JsonProperty("labels")
        public Builder labels(Set<Label> labels) {
            // Stores the given set reference as is; later addLabel and removeLabel calls act on
            // that same set object until build() runs.
            mLabels = labels;
            return this;
        }

        public Builder addLabel(Label label) {
            // Creates a HashSet on the first add when no set exists yet, so addLabel works on a
            // fresh builder without calling labels() first.
            if (mLabels == null) {
                mLabels = new HashSet<>();
            }
            mLabels.add(label);
            return this;
        }

        public Builder removeLabel(Label label) {
            // On a builder with no set, removing a label does nothing instead of failing.
            if (mLabels != null) {
                mLabels.remove(label);
            }
            return this;
        }

        @JsonProperty("ticketUrl")
        public Builder ticketUrl(String ticketUrl) {
            mTicketUrl = ticketUrl;
            return this;
        }

        public RegistrationInfo build() {
            return new RegistrationInfo(this);
        }
    }

    private RegistrationInfo(Builder builder) {
        mLabels = CollectionUtils.safeCopy(builder.mLabels);
        mTicketUrl = builder.mTicketUrl;
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public String getTicketUrl() {
        return mTicketUrl;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public boolean hasLabel(Label label) {
        // Returns false when no label set is present instead of failing on null.
        return mLabels != null && mLabels.contains(label);
    }
}
