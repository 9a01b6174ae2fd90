package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.List;

/**
 * Base type for all Zendelix Items with their full details.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", defaultImpl = NoClass.class, visible = true)
@JsonSubTypes({@JsonSubTypes.Type(value = Tour.class, name = "tour"),
               @JsonSubTypes.Type(value = Track.class, name = "track"),
               @JsonSubTypes.Type(value = Poi.class, name = "poi"),
               @JsonSubTypes.Type(value = Gastronomy.class, name = "gastro"),
               @JsonSubTypes.Type(value = Webcam.class, name = "webcam"),
               @JsonSubTypes.Type(value = Region.class, name = "region"),
               @JsonSubTypes.Type(value = AvalancheReport.class, name = "avalancheReport"),
               @JsonSubTypes.Type(value = Comment.class, name = "comment"),
               @JsonSubTypes.Type(value = Condition.class, name = "condition"),
               @JsonSubTypes.Type(value = Event.class, name = "event"),
               @JsonSubTypes.Type(value = Lodging.class, name = "lodging"),
               @JsonSubTypes.Type(value = Offer.class, name = "offer"),
               @JsonSubTypes.Type(value = Story.class, name = "story"),
               @JsonSubTypes.Type(value = SkiResort.class, name = "skiresort"),
               @JsonSubTypes.Type(value = Literature.class, name = "literature"),
               @JsonSubTypes.Type(value = Basket.class, name = "list"),
               @JsonSubTypes.Type(value = Hut.class, name = "hut"),
               @JsonSubTypes.Type(value = User.class, name = "user"),
               @JsonSubTypes.Type(value = Organization.class, name = "organisation"),
               @JsonSubTypes.Type(value = Guide.class, name = "guide"),
               @JsonSubTypes.Type(value = LandingPage.class, name = "landingpage"),
               @JsonSubTypes.Type(value = KnowledgePage.class, name = "knowledgepage"),
               @JsonSubTypes.Type(value = CustomPage.class, name = "custompage"),
               @JsonSubTypes.Type(value = Facility.class, name = "facility"),
               @JsonSubTypes.Type(value = Task.class, name = "task"),
               @JsonSubTypes.Type(value = Image.class, name = "image"),
               @JsonSubTypes.Type(value = Document.class, name = "document"),
               @JsonSubTypes.Type(value = AccessibilityReport.class, name = "accessibilityReport"),
               @JsonSubTypes.Type(value = Challenge.class, name = "challenge"),
               @JsonSubTypes.Type(value = SocialGroup.class, name = "socialgroup"),
               @JsonSubTypes.Type(value = TeamActivity.class, name = "teamactivity"),
               @JsonSubTypes.Type(value = Product.class, name = "product"),
               // Winter
               @JsonSubTypes.Type(value = MountainLift.class, name = "mountainLift"),
               @JsonSubTypes.Type(value = CrossCountrySkiRun.class, name = "crosscountryskirun"),
               @JsonSubTypes.Type(value = SkiRun.class, name = "slope"),
               @JsonSubTypes.Type(value = SledgingTrack.class, name = "sledgingtrack"),
               @JsonSubTypes.Type(value = SnowShoeingTrack.class, name = "snowshoeingtrack"),
               @JsonSubTypes.Type(value = WinterHikingTrack.class, name = "winterhikingtrack")})

public interface OoiDetailed extends OoiSnippet {

    /**
     * Let's the {@link OoiDetailedAction} visit
     * [this] instance.
     */
    void apply(OoiDetailedAction action);

    /**
     * Returns a {@link OoiSnippet} based on this detailed object.
     */
    @JsonIgnore
    OoiSnippet asSnippet();

    /**
     * Returns the associated images.
     *
     * @return null or images
     */
    List<Image> getImages();

    /**
     * Returns the available translations.
     *
     * @return null or texts
     */
    Texts getTexts();

    /**
     * Returns a list of geodetic coordinates describing this object.
     *
     * @return null or coordinates
     */
    List<CoordinatesItem> getCoordinates();

    /**
     * Returns whether this OOI is winter-related or not.
     *
     * @return true or false
     */
    @JsonProperty("isWinter")
    boolean isWinter();

    /**
     * Returns a new {@link OoiDetailedBuilder} based on
     * [this] instance.
     */
    @Override
    OoiDetailedBuilder<?, ? extends OoiDetailed> newBuilder();

}
