/*
 * Holds the gastronomy form of an Ooi snippet (teaser text, tag properties, open state and times,
 * labels and a notification distance) as final fields built from a self-typed builder that Jackson
 * uses for JSON input. Values move from the GastroBaseBuilder setters through build() into the
 * GastronomySnippet constructor, which reads them back through the builder's static readers and
 * fills in a default open state. newBuilder() reverses the path, seeding a Builder from a
 * snippet's static readers so a changed copy can be built. apply() hands the snippet to an
 * OoiSnippetAction.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.OpenTimes;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

@JsonDeserialize(builder = GastronomySnippet.Builder.class)
public class GastronomySnippet extends Ooi {

    private final String mTeaserText;
    private final List<Tag> mProperties;
    private final OpenState mOpenState;
    private final OpenTimes mOpenTimes;
    private final Set<Label> mLabels;
    /**
     * Stays 0.0 when the builder never set a distance.
     */
    private final double mNotificationDistance;

    /**
     * Returns a new builder.
     *
     * @see GastroBaseBuilder
     */
    public static GastroBaseBuilder<?, ? extends GastronomySnippet> builder() {
        return new GastronomySnippet.Builder();
    }

    public GastronomySnippet(GastroBaseBuilder<?, ? extends GastronomySnippet> builder) {
        super(builder);
        this.mTeaserText = GastroBaseBuilder.readTeaserText(builder);
        // Properties and labels pass through CollectionUtils.safeCopy; teaser text, open state and
        // open times are stored as read.
        this.mProperties = CollectionUtils.safeCopy(GastroBaseBuilder.readProperties(builder));
        // A missing open state becomes OpenState.UNKNOWN: a builder given openState(null), or none
        // at all, yields getOpenState() == UNKNOWN, while openState(X) yields X, so getOpenState()
        // never returns null.
        this.mOpenState = (GastroBaseBuilder.readOpenState(builder) != null) ? GastroBaseBuilder.readOpenState(builder) : OpenState.UNKNOWN;
        // Open times get no default and stay null when absent, unlike the open state above.
        this.mOpenTimes = GastroBaseBuilder.readOpenTimes(builder);
        this.mLabels = CollectionUtils.safeCopy(GastroBaseBuilder.readLabels(builder));
        this.mNotificationDistance = GastroBaseBuilder.readNotificationDistance(builder);
    }

    public static Set readLabels(GastronomySnippet gastronomySnippet) {
        return gastronomySnippet.mLabels;
    }

    public static double readNotificationDistance(GastronomySnippet gastronomySnippet) {
        return gastronomySnippet.mNotificationDistance;
    }

    public static OpenState readOpenState(GastronomySnippet gastronomySnippet) {
        return gastronomySnippet.mOpenState;
    }

    public static OpenTimes readOpenTimes(GastronomySnippet gastronomySnippet) {
        return gastronomySnippet.mOpenTimes;
    }

    /**
     * The static readers let GastroBaseBuilder(GastronomySnippet) pull each private field when it
     * seeds a copy builder.
     */
    public static List readProperties(GastronomySnippet gastronomySnippet) {
        return gastronomySnippet.mProperties;
    }

    public static String readTeaserText(GastronomySnippet gastronomySnippet) {
        return gastronomySnippet.mTeaserText;
    }

    @Override
    public void apply(OoiSnippetAction ooiSnippetAction) {
        // Passing this as GastronomySnippet selects the handle overload for gastronomy at compile
        // time.
        ooiSnippetAction.handle(this);
    }

    public Set<Label> getLabels() {
        return mLabels;
    }

    public double getNotificationDistance() {
        return mNotificationDistance;
    }

    public OpenState getOpenState() {
        return mOpenState;
    }

    public OpenTimes getOpenTimes() {
        return mOpenTimes;
    }

    public List<Tag> getProperties() {
        return mProperties;
    }

    public String getTeaserText() {
        return mTeaserText;
    }

    public boolean hasLabel(Label label) {
        // False when the snippet holds no label set, instead of throwing.
        return this.mLabels != null && this.mLabels.contains(label);
    }

    @Override
    public GastroBaseBuilder<?, ? extends GastronomySnippet> newBuilder() {
        // The returned builder starts with this snippet's values; calling build() on it produces a
        // separate snippet.
        return new GastronomySnippet.Builder(this);
    }

    public static final class Builder extends GastroBaseBuilder<Builder, GastronomySnippet> {
        public Builder() {
        }

        public Builder(GastronomySnippet bean) {
            super(bean);
        }

        @Override
        public Builder self() {
            // Returns this as the concrete type so chained setters from the base builders keep
            // returning Builder.
            return this;
        }

        @Override
        public GastronomySnippet build() {
            return new GastronomySnippet(this);
        }
    }

    /**
     * Base builder for {@link GastronomySnippet}s.
     */
    @SuppressWarnings("unchecked")
    public abstract static class GastroBaseBuilder<T extends GastroBaseBuilder<T, V>, V extends GastronomySnippet>
            extends Ooi.OoiBaseBuilder<T, V> {

        /**
         * T is the concrete builder that every setter returns through self(), and V is the snippet
         * type that build() produces.
         */
        private List<Tag> mProperties;
        private String mTeaserText;
        private OpenState mOpenState;
        private OpenTimes mOpenTimes;
        private double mNotificationDistance;
        private Set<Label> mLabels;

        public static Set readLabels(GastroBaseBuilder gastroBaseBuilder) {
            return gastroBaseBuilder.mLabels;
        }

        public static double readNotificationDistance(GastroBaseBuilder gastroBaseBuilder) {
            return gastroBaseBuilder.mNotificationDistance;
        }

        public static OpenState readOpenState(GastroBaseBuilder gastroBaseBuilder) {
            return gastroBaseBuilder.mOpenState;
        }

        public static OpenTimes readOpenTimes(GastroBaseBuilder gastroBaseBuilder) {
            return gastroBaseBuilder.mOpenTimes;
        }

        public static List readProperties(GastroBaseBuilder gastroBaseBuilder) {
            return gastroBaseBuilder.mProperties;
        }

        public static String readTeaserText(GastroBaseBuilder gastroBaseBuilder) {
            return gastroBaseBuilder.mTeaserText;
        }

        /**
         * Sets the ${link labels}.
         *
         * @return the builder
         */
        @JsonProperty("labels")
        public T labels(Set<Label> mLabels) {
            this.mLabels = mLabels;
            return self();
        }

        /**
         * Sets the ${link notificationDistance}.
         *
         * @return the builder
         */
        @JsonProperty("notificationDistance")
        public T notificationDistance(double mNotificationDistance) {
            this.mNotificationDistance = mNotificationDistance;
            return self();
        }

        /**
         * Sets the ${link openState}.
         *
         * @return the builder
         */
        @JsonProperty("openState")
        public T openState(OpenState mOpenState) {
            // Null is accepted here and is replaced by UNKNOWN only when build() runs the snippet
            // constructor.
            this.mOpenState = mOpenState;
            return self();
        }

        /**
         * Sets the ${link openTimes}.
         *
         * @return the builder
         */
        @JsonProperty("openTimes")
        public T openTimes(OpenTimes mOpenTimes) {
            this.mOpenTimes = mOpenTimes;
            return self();
        }

        /**
         * Sets the ${link properties}.
         *
         * @return the builder
         */
        @JsonProperty("properties")
        public T properties(List<Tag> mProperties) {
            // Keeps the caller's list reference until build(), where it passes through safeCopy.
            this.mProperties = mProperties;
            return self();
        }

        /**
         * Sets the ${link teaserText}.
         *
         * @return the builder
         */
        @JsonProperty("teaserText")
        public T teaserText(String mTeaserText) {
            this.mTeaserText = mTeaserText;
            return self();
        }

        public GastroBaseBuilder() {
            // Presets the type, so a builder from builder() or from Jackson already carries
            // GASTRONOMY.
            type(OoiType.GASTRONOMY);
        }

        public GastroBaseBuilder(GastronomySnippet bean) {
            // The type is not set again here; it is whatever super(bean) takes from the source
            // snippet.
            super(bean);

            // Properties pass through safeCopy on their way into the builder.
            this.mProperties = CollectionUtils.safeCopy(GastronomySnippet.readProperties(bean));
            this.mTeaserText = GastronomySnippet.readTeaserText(bean);
            // The snippet constructor has already replaced a null open state, so a builder seeded
            // from a snippet holds UNKNOWN here, not null.
            this.mOpenState = GastronomySnippet.readOpenState(bean);
            this.mOpenTimes = GastronomySnippet.readOpenTimes(bean);
            this.mNotificationDistance = GastronomySnippet.readNotificationDistance(bean);
            this.mLabels = GastronomySnippet.readLabels(bean);
        }
    }
}
