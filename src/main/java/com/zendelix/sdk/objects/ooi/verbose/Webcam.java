/*
 * Immutable detailed webcam object that Jackson deserializes through its nested Builder. Each JSON
 * property goes to the builder's matching annotated setter, and build() then passes the builder to
 * the private constructor, which reads every field from it. newBuilder() works the other way: it
 * seeds a Builder from an existing instance so a changed copy can be built. asSnippet() reduces
 * the object to its snippet form, and apply() passes it to a visitor-style action.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A detailed {@link WebcamSnippet}.
 */
@JsonDeserialize(builder = Webcam.Builder.class)
public class Webcam extends WebcamSnippet implements OoiDetailed {

	private final List<Image> images;

	private final Texts texts;

	private final List<CoordinatesItem> coordinates;

	private final List<RelatedRegion> regions;

	private final boolean winter;

	private final Contact contact;

	private final boolean destination;

	private final String countryCode;

	private final String embedUrl;

	/**
	 * Reads every field from the builder. The three lists go through CollectionUtils.safeCopy,
	 * while texts and contact keep the same object references the builder holds.
	 */
	private Webcam(Webcam.Builder builder) {
		// Passes the same builder up so WebcamSnippet can read the fields held by its base
		// builder.
		super(builder);
		images = CollectionUtils.safeCopy(builder.images);
		texts = builder.texts;
		coordinates = CollectionUtils.safeCopy(builder.coordinates);
		regions = CollectionUtils.safeCopy(builder.regions);
		winter = builder.winter;
		contact = builder.contact;
		destination = builder.destination;
		countryCode = builder.countryCode;
		// The builder field is spelled embedurl, but it carries the JSON property embedUrl.
		embedUrl = builder.embedurl;
	}

	@Override
	public void apply(OoiDetailedAction action) {
		// Passes this with static type Webcam, so the action's handle overload for this class is
		// the one chosen.
		action.handle(this);
	}

	public Contact getContact() {
		return contact;
	}

	@Override
	public List<CoordinatesItem> getCoordinates() {
		return coordinates;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getEmbedUrl() {
		return embedUrl;
	}

	@Override
	public List<Image> getImages() {
		return images;
	}

	public List<RelatedRegion> getRegions() {
		return regions;
	}

	@Override
	public Texts getTexts() {
		return texts;
	}

	/**
	 * Jackson would name this getter's property destination. The annotation keeps the key as
	 * isDestination, which matches the builder's setter, so the value round-trips.
	 */
	@JsonProperty("isDestination")
	public boolean isDestination() {
		return destination;
	}

	@Override
	@JsonProperty("isWinter")
	public boolean isWinter() {
		return winter;
	}

	public static final class Builder
		extends WebcamSnippet.WebcamBaseBuilder<Webcam.Builder, Webcam>
		implements OoiDetailedBuilder<Webcam.Builder, Webcam> {

		/**
		 * Starts as an empty list so addImage and removeImage have a list to work on before
		 * images(...) is called. images(...) replaces this list with the one passed in.
		 */
		private List<Image> images = new ArrayList<>();

		private Texts texts;

		private List<CoordinatesItem> coordinates;

		private List<RelatedRegion> regions;

		private boolean winter;

		private Contact contact;

		private boolean destination;

		private String countryCode;

		private String embedurl;

		public Builder() {
			// Presets the type to WEBCAM, so an object built without an explicit type still
			// reports it. This holds for both builder() and Jackson.
			type(OoiType.WEBCAM);
		}

		/**
		 * Seeds every field from an existing instance. newBuilder() uses this so a modified Webcam
		 * can be built while the original, whose fields are final, keeps its own values.
		 */
		public Builder(Webcam fromInstance) {
			super(fromInstance);

			images = CollectionUtils.safeCopy(fromInstance.images);
			texts = fromInstance.texts;
			coordinates = CollectionUtils.safeCopy(fromInstance.coordinates);
			regions = CollectionUtils.safeCopy(fromInstance.regions);
			winter = fromInstance.winter;
			contact = fromInstance.contact;
			destination = fromInstance.destination;
			countryCode = fromInstance.countryCode;
			embedurl = fromInstance.embedUrl;
		}

		@Override
		public Webcam.Builder self() {
			return this;
		}

		@Override
		public Webcam build() {
			return new Webcam(this);
		}

		@Override
		@JsonProperty("images")
		public Webcam.Builder images(List<Image> images) {
			this.images = images;
			return this;
		}

		@Override
		public Webcam.Builder addImage(Image image, boolean asFirstItem) {
			OoiUtils.addImage(images, image, asFirstItem);
			return this;
		}

		@Override
		public Webcam.Builder removeImage(Image image) {
			OoiUtils.removeImage(images, image);
			return this;
		}

		@Override
		public Webcam.Builder addImage(Image image) {
			// The single-argument form always passes true for asFirstItem.
			return addImage(image, true);
		}

		@Override
		@JsonProperty("texts")
		public Webcam.Builder texts(Texts texts) {
			this.texts = texts;
			return this;
		}

		@Override
		@JsonProperty("coordinates")
		public Webcam.Builder coordinates(List<CoordinatesItem> coordinates) {
			this.coordinates = coordinates;
			return this;
		}

		@JsonProperty("regions")
		public Webcam.Builder regions(List<RelatedRegion> regions) {
			this.regions = regions;
			return this;
		}

		@Override
		@JsonProperty("isWinter")
		public Webcam.Builder isWinter(boolean winter) {
			this.winter = winter;
			return this;
		}

		@JsonProperty("contact")
		public Webcam.Builder contact(Contact contact) {
			this.contact = contact;
			return this;
		}

		@JsonProperty("isDestination")
		public Webcam.Builder isDestination(boolean destination) {
			this.destination = destination;
			return this;
		}

		@JsonProperty("countryCode")
		public Webcam.Builder countryCode(String countryCode) {
			this.countryCode = countryCode;
			return this;
		}

		/**
		 * The method is named embedurl but binds the JSON key embedUrl through the annotation.
		 */
		@JsonProperty("embedUrl")
		public Webcam.Builder embedurl(String embedurl) {
			this.embedurl = embedurl;
			return this;
		}

	}

	@Override
	public WebcamSnippet asSnippet() {
		// Hands this instance to the snippet builder's constructor and builds the result, giving
		// the lighter WebcamSnippet form.
		return new WebcamSnippet.Builder(this).build();
	}

	@Override
	public Webcam.Builder newBuilder() {
		// Returns a builder already filled from this object, so callers can change a few fields
		// and call build() for a new instance.
		return new Webcam.Builder(this);
	}

	public static Webcam.Builder builder() {
		return new Webcam.Builder();
	}

}
