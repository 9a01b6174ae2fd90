/*
 * Holds a client-side edit of a tour's metrics and turns it into JSON. Reading goes through the
 * Builder, whose metrics setter Jackson calls for the "metrics" property. Writing goes through
 * Serializer, which hands the tree built by createData to the generator. createData writes only
 * some of the metrics: length, minimal duration, ascent and descent appear only when positive,
 * while max and min altitude are written whenever an elevation is present. An edit read back from
 * its own output can therefore lack values that were zero or absent.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

@JsonDeserialize(builder = TourClientEdit.Builder.class)
@JsonSerialize(using = TourClientEdit.Serializer.class)
public class TourClientEdit implements Validatable {

    /**
     * Null is allowed here; isValid then reports false and createData emits an empty object.
     */
    private final Metrics mMetrics;

    private TourClientEdit(Builder builder) {
        mMetrics = builder.mMetrics;
    }

    public Metrics getMetrics() {
        return mMetrics;
    }

    @Override
    public boolean isValid() {
        return mMetrics != null;
    }

    /**
     * Returns a copy of the current object with the
     * option to set some values
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Return a default {@link TourClientEdit.Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link TourClientEdit}s
     */
    public static final class Builder {

        private Metrics mMetrics;

        public Builder() {
        }

        public Builder(TourClientEdit edit) {
            mMetrics = edit.mMetrics;
        }

        @JsonProperty("metrics")
        public Builder metrics(Metrics metrics) {
            mMetrics = metrics;
            return this;
        }

        /**
         * Creates a new {@link TourClientEdit} instance.
         */
        public TourClientEdit build() {
            return new TourClientEdit(this);
        }
    }

    /**
     * Builds the object that Serializer writes, using the shared mapper only as a node factory.
     * For example, length 1200, a duration with minimal 0 and no elevation give
     * {"metrics":{"length":1200}}, and null metrics give {}.
     */
    private ObjectNode createData() {
        ObjectMapper om = ObjectMappers.getSharedMapper();
        ObjectNode jsonData = om.createObjectNode();
        if (mMetrics != null) {
            ObjectNode metricsNode = jsonData.putObject("metrics");

            // A zero or negative length is left out rather than sent as 0.
            if (mMetrics.getLength() > 0) {
                metricsNode.put("length", mMetrics.getLength());
            }

            // The null check comes first so that metrics without a duration do not fail when
            // getMinimal is called.
            if (mMetrics.getDuration() != null && mMetrics.getDuration().getMinimal() > 0) {
                ObjectNode durationNode = metricsNode.putObject("duration");

                durationNode.put("minimal", mMetrics.getDuration().getMinimal());
            }

            if (mMetrics.getElevation() != null) {
                ObjectNode elevationNode = metricsNode.putObject("elevation");

                // Both altitudes are written unconditionally, unlike ascent and descent below, so
                // zero altitudes still appear in the output.
                elevationNode.put("maxAltitude", mMetrics.getElevation().getMaxAltitude());
                elevationNode.put("minAltitude", mMetrics.getElevation().getMinAltitude());
                if (mMetrics.getElevation().getAscent() > 0) {
                    elevationNode.put("ascent", mMetrics.getElevation().getAscent());
                }
                if (mMetrics.getElevation().getDescent() > 0) {
                    elevationNode.put("descent", mMetrics.getElevation().getDescent());
                }
            }
        }

        return jsonData;
    }

    /**
     * JSON serializer.
     */
    public static class Serializer extends StdSerializer<TourClientEdit> {

        public Serializer() {
            super(TourClientEdit.class);
        }

        @Override
        public void serialize(TourClientEdit edit, JsonGenerator generator, SerializerProvider provider)
                throws IOException {
            // Writes the prebuilt tree instead of the fields, so Jackson's default bean output for
            // this class is never used.
            generator.writeObject(edit.createData());
        }

    }

}
