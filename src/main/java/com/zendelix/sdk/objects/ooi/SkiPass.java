/*
 * Describes a ski pass with a title, a child-free-until value, slope length, lift count and a list
 * of ticket price entries, and Jackson deserializes it through the Builder. The private
 * constructor reads the builder's fields and passes the price list through
 * CollectionUtils.safeCopy, as does the copying Builder constructor that newBuilder() uses.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = SkiPass.Builder.class)
public class SkiPass implements Validatable {

	private final String mTitle;

	private final String mChildFreeUntil;

	/**
	 * Plain int, so when slopeLength is missing from the JSON or never set on the builder it stays
	 * 0 rather than null; the same holds for the lift count.
	 */
	private final int mSlopeLength;

	private final int mLiftCount;

	private final List<TicketPriceInfo> mTicketPriceInfo;

	private SkiPass(Builder builder) {
		this.mTitle = builder.mTitle;
		this.mChildFreeUntil = builder.mChildFreeUntil;
		this.mSlopeLength = builder.mSlopeLength;
		this.mLiftCount = builder.mLiftCount;
		this.mTicketPriceInfo = CollectionUtils.safeCopy(builder.mTicketPriceInfo);
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getChildFreeUntil() {
		return mChildFreeUntil;
	}

	public int getLiftCount() {
		return mLiftCount;
	}

	public int getSlopeLength() {
		return mSlopeLength;
	}

	public List<TicketPriceInfo> getTicketPriceInfo() {
		return mTicketPriceInfo;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Only the title is required; a pass with no prices, zero lifts and zero slope length is still
	 * valid.
	 */
	@Override
	public boolean isValid() {
		return mTitle != null;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private String mTitle;

		private String mChildFreeUntil;

		private int mSlopeLength;

		private int mLiftCount;

		private List<TicketPriceInfo> mTicketPriceInfo;

		public Builder() {
		}

		public Builder(SkiPass skiPass) {
			this.mTitle = skiPass.mTitle;
			this.mChildFreeUntil = skiPass.mChildFreeUntil;
			this.mSlopeLength = skiPass.mSlopeLength;
			this.mLiftCount = skiPass.mLiftCount;
			this.mTicketPriceInfo = CollectionUtils.safeCopy(skiPass.mTicketPriceInfo);
		}

		/**
		 * Stored as the raw string from the JSON, with no parsing here.
		 */
		@JsonProperty("childFreeUntil")
		public Builder childFreeUntil(String childFreeUntil) {
			this.mChildFreeUntil = childFreeUntil;
			return this;
		}

		@JsonProperty("liftCount")
		public Builder liftCount(int liftCount) {
			this.mLiftCount = liftCount;
			return this;
		}

		@JsonProperty("slopeLength")
		public Builder slopeLength(int slopeLength) {
			this.mSlopeLength = slopeLength;
			return this;
		}

		@JsonProperty("ticketPriceInfo")
		public Builder ticketPriceInfo(List<TicketPriceInfo> ticketPriceInfo) {
			this.mTicketPriceInfo = ticketPriceInfo;
			return this;
		}

		@JsonProperty("title")
		public Builder title(String title) {
			this.mTitle = title;
			return this;
		}

		public SkiPass build() {
			return new SkiPass(this);
		}

	}

}
