/*
 * Holds a content type together with the set of permissions granted for content of that type, as a
 * value built from JSON. Jackson fills Builder through its annotated "type" and "permissions"
 * setters, and build() hands the builder to the private constructor, which reads the fields back
 * through the peek helpers. newBuilder() seeds a builder from an existing instance, so a changed
 * copy can be made without altering the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Contains the {@link Permission}s for the defined {@link OoiType} content.
 *
 * @see Permission
 * @see OoiType
 */
@JsonDeserialize(builder = ContentPermission.Builder.class)
public class ContentPermission implements Validatable {

	private final OoiType mType;
	private final Set<Permission> mPermissions;

	private ContentPermission(Builder builder) {
		mType = Builder.peekType(builder);
		// The builder's set goes through CollectionUtils.safeCopy rather than being stored
		// directly, and Builder(ContentPermission) makes the same call when a builder is seeded
		// from an instance.
		mPermissions = CollectionUtils.safeCopy(Builder.peekPermissions(builder));
	}

	/**
	 * Indicates that the {@link Permission}s are valid for this {@link OoiType}.
	 */
	public OoiType getType() {
		return mType;
	}

	/**
	 * {@link Permission}s that indicate which operations on {@link OoiType} content are allowed.
	 */
	public Set<Permission> getPermissions() {
		return mPermissions;
	}

	@Override
	public boolean isValid() {
		// Only the type is required, so a null or empty permission set still counts as valid.
		return mType != null;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public static final class Builder {

		private OoiType mType;
		private Set<Permission> mPermissions;

		public Builder() {
		}

		public Builder(ContentPermission object) {
			mType = object.getType();
			mPermissions = CollectionUtils.safeCopy(object.getPermissions());
		}

		@JsonProperty("type")
		public Builder type(OoiType type) {
			mType = type;
			return this;
		}

		@JsonProperty("permissions")
		public Builder permissions(Set<Permission> permissions) {
			mPermissions = permissions;
			return this;
		}

		public ContentPermission build() {
			return new ContentPermission(this);
		}

		protected static OoiType peekType(Builder builder) {
			return builder.mType;
		}

		protected static Set<Permission> peekPermissions(Builder builder) {
			return builder.mPermissions;
		}
	}
}
