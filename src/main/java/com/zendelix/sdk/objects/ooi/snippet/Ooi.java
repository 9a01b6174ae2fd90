/*
 * Base for snippet objects that carry fixed values once built. A concrete builder gathers the
 * shared fields through fluent setters, then the Ooi constructor copies them into final fields.
 * The builder's copy constructor reads an existing snippet through the package-level static
 * accessors, so newBuilder() can start from an existing object and change only some fields. Every
 * setter returns self(), so a chain keeps the concrete builder type, and the @JsonProperty setters
 * let Jackson fill a builder from JSON.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CommunityInfo;
import com.zendelix.sdk.objects.ooi.I18n;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedRegion;

/**
 * Base snippet class with common fields for all OOI types.
 */
@SuppressWarnings({
	"WeakerAccess",
	"unused"
})
public abstract class Ooi extends IdObject implements OoiSnippet {

	// T is the concrete builder type, so each setter can return it without a cast, and V is the
	// snippet type its build() produces.
	public abstract static class OoiBaseBuilder<T extends OoiBaseBuilder<T, V>, V extends Ooi>
		extends IdObject.BaseBuilder<T, V>
		implements OoiSnippetBuilder<T, V> {

		private OoiType mType;
		private String mTitle;
		private Category mCategory;
		private ApiLocation mPoint;
		private Meta mMeta;
		private IdObject mPrimaryImage;
		private RelatedRegion mPrimaryRegion;
		private CommunityInfo mCommunityInfo;
		private I18n mI18n;

		/**
		 * Leaves every field null. Subclass builders such as OrganizationBaseBuilder set the type
		 * in their own no-arg constructors.
		 */
		public OoiBaseBuilder() {}

		/**
		 * Hands src to the IdObject builder for its fields first, then takes over the Ooi fields.
		 */
		public OoiBaseBuilder(Ooi src) {
			super(src);

			// Each assignment takes the same reference src holds, so mutable objects such as the
			// Category or Meta end up shared between src and the new builder.
			this.mType = typeOf(src);
			this.mTitle = titleOf(src);
			this.mCategory = categoryOf(src);
			this.mPoint = pointOf(src);
			this.mMeta = metaOf(src);
			this.mPrimaryImage = primaryImageOf(src);
			this.mPrimaryRegion = primaryRegionOf(src);
			this.mCommunityInfo = communityInfoOf(src);
			this.mI18n = i18nOf(src);
		}

		/**
		 * Used by Jackson.
		 */
		@JsonProperty("type")
		public T type(OoiType type) {
			// Besides Jackson, subclass builders call this from their no-arg constructors to fix
			// the type, for example OoiType.ORGANIZATION.
			this.mType = type;
			return self();
		}

		@Override
		@JsonProperty("title")
		public T title(String title) {
			this.mTitle = title;
			return self();
		}

		@Override
		@JsonProperty("category")
		public T category(Category category) {
			this.mCategory = category;
			return self();
		}

		@Override
		@JsonProperty("point")
		public T point(ApiLocation point) {
			this.mPoint = point;
			return self();
		}

		@Override
		@JsonProperty("meta")
		public T meta(Meta meta) {
			this.mMeta = meta;
			return self();
		}

		@Override
		@JsonProperty("primaryImage")
		public T primaryImage(IdObject primaryImage) {
			this.mPrimaryImage = primaryImage;
			return self();
		}

		@Override
		@JsonProperty("primaryRegion")
		public T primaryRegion(RelatedRegion primaryRegion) {
			this.mPrimaryRegion = primaryRegion;
			return self();
		}

		@Override
		@JsonProperty("communityInfo")
		public T communityInfo(CommunityInfo communityInfo) {
			this.mCommunityInfo = communityInfo;
			return self();
		}

		@Override
		@JsonProperty("i18n")
		public T i18n(I18n i18n) {
			this.mI18n = i18n;
			return self();
		}
	}

	/* Hidden getters for the builders of subclasses. */

	static OoiType typeOf(Ooi ooi) {
		// Package-private, so builders of snippet subclasses in this package can read the private
		// fields of any Ooi.
		return ooi.mType;
	}

	static String titleOf(Ooi ooi) {
		return ooi.mTitle;
	}

	static Category categoryOf(Ooi ooi) {
		return ooi.mCategory;
	}

	static ApiLocation pointOf(Ooi ooi) {
		return ooi.mPoint;
	}

	static Meta metaOf(Ooi ooi) {
		return ooi.mMeta;
	}

	static IdObject primaryImageOf(Ooi ooi) {
		return ooi.mPrimaryImage;
	}

	static RelatedRegion primaryRegionOf(Ooi ooi) {
		return ooi.mPrimaryRegion;
	}

	static CommunityInfo communityInfoOf(Ooi ooi) {
		return ooi.mCommunityInfo;
	}

	static I18n i18nOf(Ooi ooi) {
		return ooi.mI18n;
	}

	// Each field is assigned once in the constructor and may be null. isValid() decides which of
	// them a usable snippet needs.
	private final OoiType mType;
	private final String mTitle;
	private final Category mCategory;
	private final ApiLocation mPoint;
	private final Meta mMeta;
	private final IdObject mPrimaryImage;
	private final RelatedRegion mPrimaryRegion;
	private final CommunityInfo mCommunityInfo;
	private final I18n mI18n;

	// Takes a snapshot of the builder's current values. Later setter calls on the same builder do
	// not change this object, but referenced objects stay shared.
	public Ooi(OoiBaseBuilder<?, ? extends Ooi> builder) {
		super(builder);

		this.mType = builder.mType;
		this.mTitle = builder.mTitle;
		this.mCategory = builder.mCategory;
		this.mPoint = builder.mPoint;
		this.mMeta = builder.mMeta;
		this.mPrimaryImage = builder.mPrimaryImage;
		this.mPrimaryRegion = builder.mPrimaryRegion;
		this.mCommunityInfo = builder.mCommunityInfo;
		this.mI18n = builder.mI18n;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public Category getCategory() {
		return mCategory;
	}

	@Override
	public ApiLocation getPoint() {
		return mPoint;
	}

	@Override
	public Meta getMeta() {
		return mMeta;
	}

	@Override
	public IdObject getPrimaryImage() {
		return mPrimaryImage;
	}

	@Override
	public RelatedRegion getPrimaryRegion() {
		return mPrimaryRegion;
	}

	@Override
	public CommunityInfo getCommunityInfo() {
		return mCommunityInfo;
	}

	@Override
	public I18n getI18n() {
		return mI18n;
	}

	// Each concrete class returns a builder preloaded with its own values, so callers can edit a
	// copy.
	@Override
	public abstract OoiBaseBuilder<?, ? extends Ooi> newBuilder();

	@Override
	public boolean isValid() {
		// Requires the IdObject checks plus type, title, category and point. Meta, primary image,
		// primary region, community info and i18n may be null. A snippet built without a point,
		// for example, returns false.
		return super.isValid() &&
			getType() != null &&
			getTitle() != null &&
			getCategory() != null &&
			getPoint() != null;
	}

	@Override
	public OoiType getType() {
		return mType;
	}
}
