/*
 * Immutable offer snippet, an Ooi subtype that Jackson creates through Builder, mapping each JSON
 * property onto the matching builder setter before build() calls the constructor. OfferBaseBuilder
 * is self-typed, so setters return the concrete builder T via self() and subclass builders can
 * keep chaining them. newBuilder() reverses the path by copying every field of an existing snippet
 * into a fresh Builder, which is how a modified copy is made. apply() hands the snippet to an
 * OoiSnippetAction so callers can act on the concrete snippet type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Offerer;
import com.zendelix.sdk.objects.ooi.PriceInfo;

/**
 * Snippet version of an offer.
 */
@JsonDeserialize(builder = OfferSnippet.Builder.class)
public class OfferSnippet extends Ooi {

	private final double mDuration;

	private final String mOfferEnd;

	private final PriceInfo mPriceInfo;

	private final Offerer mOfferer;

	private final String mBookingUrl;

	public OfferSnippet(OfferBaseBuilder<?, ? extends OfferSnippet> builder) {
		super(builder);

		// Fields are taken over as they stand, with no copy or default, so an unset duration stays
		// 0.0 and unset references stay null.
		mDuration = builder.mDuration;
		mOfferEnd = builder.mOfferEnd;
		mPriceInfo = builder.mPriceInfo;
		mOfferer = builder.mOfferer;
		mBookingUrl = builder.mBookingUrl;
	}

	/**
	 * Returns the booking url.
	 */
	public String getBookingUrl() {
		return mBookingUrl;
	}

	/**
	 * Returns the duration of this offer.
	 */
	public double getDuration() {
		return mDuration;
	}

	/**
	 * Returns the end date of this offer.
	 */
	public String getOfferEnd() {
		// Returned as the raw string received; nothing here parses or checks it as a date.
		return mOfferEnd;
	}

	/**
	 * Returns the offerer.
	 */
	public Offerer getOfferer() {
		return mOfferer;
	}

	/**
	 * Returns the price info of this offer.
	 */
	public PriceInfo getPriceInfo() {
		return mPriceInfo;
	}

	/**
	 * A builder that generates {@link OfferSnippet} instances.
	 */
	public abstract static class OfferBaseBuilder<T extends OfferBaseBuilder<T, V>, V extends OfferSnippet> extends OoiBaseBuilder<T, V> {

		private double mDuration;

		private String mOfferEnd;

		private PriceInfo mPriceInfo;

		private Offerer mOfferer;

		private String mBookingUrl;

		public OfferBaseBuilder() {
			// The no-arg constructor tags the Ooi as OFFER, so build() yields an offer type
			// without the caller having to set it.
			type(OoiType.OFFER);
		}

		public OfferBaseBuilder(OfferSnippet snippet) {
			// The base builder carries over the common Ooi fields first; the offer fields are then
			// copied by reference, so the new snippet shares its PriceInfo and Offerer objects
			// with the old one.
			super(snippet);

			mDuration = snippet.mDuration;
			mOfferEnd = snippet.mOfferEnd;
			mPriceInfo = snippet.mPriceInfo;
			mOfferer = snippet.mOfferer;
			mBookingUrl = snippet.mBookingUrl;
		}

		/**
		 * The booking url.
		 */
		@JsonProperty("bookingUrl")
		public T bookingUrl(String bookingUrl) {
			mBookingUrl = bookingUrl;
			return self();
		}

		/**
		 * The duration.
		 */
		@JsonProperty("duration")
		public T duration(double duration) {
			mDuration = duration;
			return self();
		}

		/**
		 * The offer end date time.
		 */
		@JsonProperty("offerEnd")
		public T offerEnd(String offerEnd) {
			mOfferEnd = offerEnd;
			return self();
		}

		/**
		 * The offerer.
		 */
		@JsonProperty("offerer")
		public T offerer(Offerer offerer) {
			mOfferer = offerer;
			return self();
		}

		/**
		 * The price info.
		 */
		@JsonProperty("priceInfo")
		public T priceInfo(PriceInfo priceInfo) {
			mPriceInfo = priceInfo;
			return self();
		}

	}

	/**
	 * A static builder that generates {@link OfferSnippet} instances.
	 */
	public static final class Builder extends OfferBaseBuilder<OfferSnippet.Builder, OfferSnippet> {

		public Builder() {
			super();
		}

		public Builder(OfferSnippet snippet) {
			super(snippet);
		}

		/**
		 * Returning this binds T to Builder, which lets the inherited setters chain straight into
		 * build().
		 */
		@Override
		public Builder self() {
			return this;
		}

		@Override
		public OfferSnippet build() {
			return new OfferSnippet(this);
		}

	}

	public static OfferBaseBuilder<?, ? extends OfferSnippet> builder() {
		return new OfferSnippet.Builder();
	}

	@Override
	public OfferBaseBuilder<?, ? extends OfferSnippet> newBuilder() {
		return new OfferSnippet.Builder(this);
	}

	@Override
	public void apply(OoiSnippetAction action) {
		// The compiler picks the handle overload that best matches the static type OfferSnippet.
		action.handle(this);
	}
}
