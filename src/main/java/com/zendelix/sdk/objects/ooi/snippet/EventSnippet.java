package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.EventState;
import com.zendelix.sdk.objects.ooi.NextDate;
import com.zendelix.sdk.objects.ooi.Organizer;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RegistrationInfo;
import com.zendelix.sdk.objects.ooi.Tag;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The central object for an event OOI.
 *
 * <pre>
 * {@code
 *   // Deserialize
 *   ObjectMapper om = new ObjectMapper();
 *   EventSnippet soi = om.readValue(json, EventSnippet.class);
 * }
 * </pre>
 *
 * @see EventSnippet.Builder
 */
@JsonDeserialize(builder = EventSnippet.Builder.class)
public class EventSnippet extends Ooi {

    /**
     * The two lists are taken from the builder through CollectionUtils.safeCopy, so they are
     * copied at build time the way the copy constructor copies them.
     */
    private final List<Tag> mProperties;
    private final RegistrationInfo mRegistrationInfo;
    private final EventState mEventState;
    private final Organizer mOrganizer;
    private final List<NextDate> mNextDates;
    private final String mHomepage;
    private final PriceInfo mPriceInfo;

    public EventSnippet(EventBaseBuilder<?, ? extends EventSnippet> builder) {
        super(builder);

        // Here CollectionUtils.safeCopy is used, as in EventBaseBuilder(EventSnippet), so the
        // snippet takes its own copies of these lists.
        this.mProperties = CollectionUtils.safeCopy(builder.mProperties);
        this.mRegistrationInfo = builder.mRegistrationInfo;
        // A missing event state becomes EventState.UNKNOWN, so getEventState never returns null.
        this.mEventState = builder.mEventState != null ? builder.mEventState : EventState.UNKNOWN;
        this.mOrganizer = builder.mOrganizer;
        this.mNextDates = CollectionUtils.safeCopy(builder.mNextDates);
        this.mHomepage = builder.mHomepage;
        this.mPriceInfo = builder.mPriceInfo;
    }

    /**
     * Returns the concrete Builder, whose constructor sets the type to EVENT.
     */
    public static EventBaseBuilder<?, ? extends EventSnippet> builder() {
        return new EventSnippet.Builder();
    }

    /**
     * Returns the event state, {@link EventState#UNKNOWN} if none was set.
     *
     * @return eventState as {@link EventState}
     */
    public EventState getEventState() {
        return mEventState;
    }

    /**
     * Returns the event homepage, optional.
     *
     * @return homepage as String
     */
    public String getHomepage() {
        return mHomepage;
    }

    /**
     * Returns a list of event dates.
     *
     * @return nextDates as List<{@link NextDate }>
     */
    public List<NextDate> getNextDates() {
        // Returns the list held by the snippet, as produced by CollectionUtils.safeCopy from the
        // builder's list.
        return mNextDates;
    }

    /**
     * Returns the event organizer.
     *
     * @return organizer as {@link Organizer}
     */
    public Organizer getOrganizer() {
        return mOrganizer;
    }

    /**
     * Optional returns the event price information.
     * See 'PriceInfo'.
     *
     * @return priceInfo as {@link PriceInfo}
     */
    public PriceInfo getPriceInfo() {
        return mPriceInfo;
    }

    /**
     * Returns a list of Tag objects.
     *
     * @return properties as List<{@link Tag }>
     */
    public List<Tag> getProperties() {
        // Returns the list held by the snippet, as produced by CollectionUtils.safeCopy from the
        // builder's list.
        return mProperties;
    }

    /**
     * Optional returns the event registration information.
     * See 'RegistrationInfo'.
     *
     * @return registrationInfo as {@link RegistrationInfo}
     */
    public RegistrationInfo getRegistrationInfo() {
        return mRegistrationInfo;
    }

    @Override
    public void apply(OoiSnippetAction action) {
        // Chooses the handle(EventSnippet) overload on the action.
        action.handle(this);
    }

    @Override
    public EventBaseBuilder<?, ? extends EventSnippet> newBuilder() {
        // Any state that was missing comes back into the new builder as UNKNOWN rather than null,
        // because the constructor already replaced it.
        return new EventSnippet.Builder(this);
    }

    /**
     * Base builder for event snippets. Chaining is done via the
     * generic T and self(); concrete subclasses override self() to return "this".
     */
    public abstract static class EventBaseBuilder<T extends EventBaseBuilder<T, V>, V extends EventSnippet>
        extends OoiBaseBuilder<T, V> {

        private List<Tag> mProperties;
        private RegistrationInfo mRegistrationInfo;
        private EventState mEventState;
        private Organizer mOrganizer;
        private List<NextDate> mNextDates;
        private String mHomepage;
        private PriceInfo mPriceInfo;

        /**
         * Fixes the type to EVENT for every builder derived from this one.
         */
        public EventBaseBuilder() {
            type(OoiType.EVENT);
        }

        /**
         * Sets the event state, optional.
         * See {@link EventState}.
         *
         * @param eventState the new eventState
         *
         * @return the builder object
         */
        @JsonProperty("eventState")
        public T eventState(EventState eventState) {
            this.mEventState = eventState;
            return self();
        }

        /**
         * Sets the event homepage, optional.
         *
         * @param homepage the new homepage
         *
         * @return the builder object
         */
        @JsonProperty("homepage")
        public T homepage(String homepage) {
            this.mHomepage = homepage;
            return self();
        }

        /**
         * Sets the list of event dates.
         *
         * @param nextDates the new nextDates
         *
         * @return the builder object
         */
        @JsonProperty("nextDates")
        public T nextDates(List<NextDate> nextDates) {
            this.mNextDates = nextDates;
            return self();
        }

        /**
         * Sets the event organizer, optional.
         *
         * @param organizer the new organizer
         *
         * @return the builder object
         */
        @JsonProperty("organizer")
        public T organizer(Organizer organizer) {
            this.mOrganizer = organizer;
            return self();
        }

        /**
         * Sets the event price information, optional.
         * See 'PriceInfo'.
         *
         * @param priceInfo the new priceInfo
         *
         * @return the builder object
         */
        @JsonProperty("priceInfo")
        public T priceInfo(PriceInfo priceInfo) {
            this.mPriceInfo = priceInfo;
            return self();
        }

        /**
         * Sets the list of Tag objects.
         *
         * @param properties the new properties
         *
         * @return the builder object
         */
        @JsonProperty("properties")
        public T properties(List<Tag> properties) {
            this.mProperties = properties;
            return self();
        }

        /**
         * Sets the event registration information, optional.
         * See 'RegistrationInfo'.
         *
         * @param registrationInfo the new registrationInfo
         *
         * @return the builder object
         */
        @JsonProperty("registrationInfo")
        public T registrationInfo(RegistrationInfo registrationInfo) {
            this.mRegistrationInfo = registrationInfo;
            return self();
        }

        /**
         * Copies both lists with safeCopy, so editing this builder's lists leaves the source
         * snippet unchanged. The single-value fields are shared by reference.
         */
        public EventBaseBuilder(EventSnippet source) {
            super(source);

            this.mProperties = CollectionUtils.safeCopy(source.mProperties);
            this.mRegistrationInfo = source.mRegistrationInfo;
            this.mEventState = source.mEventState;
            this.mOrganizer = source.mOrganizer;
            this.mNextDates = CollectionUtils.safeCopy(source.mNextDates);
            this.mHomepage = source.mHomepage;
            this.mPriceInfo = source.mPriceInfo;
        }
    }

    /**
     * Builds a {@link EventSnippet}.
     *
     * @see #builder()
     * @see Ooi.OoiBaseBuilder
     */
    public static final class Builder extends EventBaseBuilder<EventSnippet.Builder, EventSnippet> {

        public Builder() {
        }

        public Builder(EventSnippet source) {
            super(source);
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public EventSnippet build() {
            return new EventSnippet(this);
        }
    }
}
