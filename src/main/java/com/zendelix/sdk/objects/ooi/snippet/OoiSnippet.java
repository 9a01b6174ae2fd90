/*
 * Contract shared by all snippet classes and the rules for reading them from JSON. Jackson reads
 * the existing "type" property and picks the class mapped to that name in the subtype table, so
 * "gastro" yields GastronomySnippet. With visible = true the property stays in the stream, so the
 * builder's type(...) setter still receives it. Code that needs the concrete class calls apply()
 * with an OoiSnippetAction, and apply() calls the matching handle overload. newBuilder() gives a
 * builder holding the current values.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * Common interface of all snippet objects
 */
@SuppressWarnings("unused")
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	include = JsonTypeInfo.As.EXISTING_PROPERTY,
	property = "type",
	defaultImpl = NoClass.class,
	visible = true
)
@JsonSubTypes({
	// Each name must equal the @JsonProperty name of the matching OoiType constant. OoiType.OTHER
	// ("other") has no class in this table.
	@JsonSubTypes.Type(value = TourSnippet.class, name = "tour"),
	@JsonSubTypes.Type(value = TrackSnippet.class, name = "track"),
	@JsonSubTypes.Type(value = PoiSnippet.class, name = "poi"),
	@JsonSubTypes.Type(value = GastronomySnippet.class, name = "gastro"),
	@JsonSubTypes.Type(value = WebcamSnippet.class, name = "webcam"),
	@JsonSubTypes.Type(value = RegionSnippet.class, name = "region"),
	@JsonSubTypes.Type(value = AvalancheReportSnippet.class, name = "avalancheReport"),
	@JsonSubTypes.Type(value = CommentSnippet.class, name = "comment"),
	@JsonSubTypes.Type(value = ConditionSnippet.class, name = "condition"),
	@JsonSubTypes.Type(value = EventSnippet.class, name = "event"),
	@JsonSubTypes.Type(value = LodgingSnippet.class, name = "lodging"),
	@JsonSubTypes.Type(value = OfferSnippet.class, name = "offer"),
	@JsonSubTypes.Type(value = StorySnippet.class, name = "story"),
	@JsonSubTypes.Type(value = SkiResortSnippet.class, name = "skiresort"),
	@JsonSubTypes.Type(value = LiteratureSnippet.class, name = "literature"),
	@JsonSubTypes.Type(value = BasketSnippet.class, name = "list"),
	@JsonSubTypes.Type(value = HutSnippet.class, name = "hut"),
	@JsonSubTypes.Type(value = UserSnippet.class, name = "user"),
	@JsonSubTypes.Type(value = OrganizationSnippet.class, name = "organisation"),
	@JsonSubTypes.Type(value = GuideSnippet.class, name = "guide"),
	@JsonSubTypes.Type(value = LandingPageSnippet.class, name = "landingpage"),
	@JsonSubTypes.Type(value = KnowledgePageSnippet.class, name = "knowledgepage"),
	@JsonSubTypes.Type(value = CustomPageSnippet.class, name = "custompage"),
	@JsonSubTypes.Type(value = FacilitySnippet.class, name = "facility"),
	@JsonSubTypes.Type(value = TaskSnippet.class, name = "task"),
	@JsonSubTypes.Type(value = ImageSnippet.class, name = "image"),
	@JsonSubTypes.Type(value = DocumentSnippet.class, name = "document"),
	@JsonSubTypes.Type(value = AccessibilityReportSnippet.class, name = "accessibilityReport"),
	@JsonSubTypes.Type(value = ChallengeSnippet.class, name = "challenge"),
	@JsonSubTypes.Type(value = SocialGroupSnippet.class, name = "socialgroup"),
	@JsonSubTypes.Type(value = TeamActivitySnippet.class, name = "teamactivity"),
	@JsonSubTypes.Type(value = MountainLiftSnippet.class, name = "mountainLift"),
	@JsonSubTypes.Type(value = SkiRunSnippet.class, name = "slope"),
	@JsonSubTypes.Type(value = CrossCountrySkiRunSnippet.class, name = "crosscountryskirun"),
	@JsonSubTypes.Type(value = SledgingTrackSnippet.class, name = "sledgingtrack"),
	@JsonSubTypes.Type(value = SnowShoeingTrackSnippet.class, name = "snowshoeingtrack"),
	@JsonSubTypes.Type(value = WinterHikingTrackSnippet.class, name = "winterhikingtrack"),
	@JsonSubTypes.Type(value = ProductSnippet.class, name = "product")
})
public interface OoiSnippet extends Identifiable, Validatable {

	/**
	 * @return The category of the snippet
	 */
	Category getCategory();

	/**
	 * @return An {@link ApiLocation} object.
	 */
	ApiLocation getPoint();

	/**
	 * @return Additional meta information
	 */
	Meta getMeta();

	/**
	 * @return The title of the snippet
	 */
	String getTitle();

	/**
	 * @return The type of the snippet
	 */
	OoiType getType();

	// The values from this getter through getI18n() may be null on an Ooi. Its isValid() does not
	// require them.
	IdObject getPrimaryImage();

	RelatedRegion getPrimaryRegion();

	CommunityInfo getCommunityInfo();

	I18n getI18n();

	// Implementations call action.handle(this), so the overload is chosen from the static type of
	// the implementing class.
	void apply(OoiSnippetAction action);

	// The returned builder starts from this snippet's values, so build() gives a modified copy and
	// leaves the original unchanged.
	OoiSnippetBuilder<?, ? extends OoiSnippet> newBuilder();
}
