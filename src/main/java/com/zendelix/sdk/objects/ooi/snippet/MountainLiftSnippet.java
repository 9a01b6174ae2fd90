package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

/**
 * Snippet version of a mountain lift.
 */
@JsonDeserialize(builder = MountainLiftSnippet.Builder.class)
public class MountainLiftSnippet extends Ooi {

	private final OpenState mOpenState;

	private final int mLength;

	private final Integer mAltitudeBottom;

	private final Integer mAltitudeTop;

	private final Set<Label> mLabels;

	private final BoundingBox mBbox;

	public MountainLiftSnippet(MountainLiftBaseBuilder<?, ? extends MountainLiftSnippet> builder) {
		super(builder);

		// A null open state becomes UNKNOWN, so getOpenState never returns null.
		mOpenState = builder.mOpenState != null ? builder.mOpenState : OpenState.UNKNOWN;
		// Length is a primitive int and reads 0 when unset. The altitudes are boxed Integers, so
		// they stay null when absent.
		mLength = builder.mLength;
		mAltitudeBottom = builder.mAltitudeBottom;
		mAltitudeTop = builder.mAltitudeTop;
		// Copies the label set so that later changes to the builder's set do not show through this
		// snippet.
		mLabels = CollectionUtils.safeCopy(builder.mLabels);
		mBbox = builder.mBbox;
	}

	/**
	 * Returns the altitude at the bottom of this mountain lift.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getAltitudeBottom() {
		return mAltitudeBottom;
	}

	/**
	 * Returns the altitude at the top of this mountain lift.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getAltitudeTop() {
		return mAltitudeTop;
	}

	/**
	 * Returns the bounding box of this mountain lift.
	 */
	public BoundingBox getBbox() {
		return mBbox;
	}

	/**
	 * Returns a set of labels.
	 */
	public Set<Label> getLabels() {
		return mLabels;
	}

	/**
	 * Returns the length of this mountain lift.
	 */
	public int getLength() {
		return mLength;
	}

	/**
	 * Returns the open state of this mountain lift.
	 */
	public OpenState getOpenState() {
		return mOpenState;
	}

	/**
	 * A builder that generates {@link MountainLiftSnippet} instances.
	 */
	public abstract static class MountainLiftBaseBuilder<T extends MountainLiftBaseBuilder<T, V>, V extends MountainLiftSnippet> extends OoiBaseBuilder<T, V> {

		private OpenState mOpenState;

		private int mLength;

		private Integer mAltitudeBottom;

		private Integer mAltitudeTop;

		private Set<Label> mLabels;

		private BoundingBox mBbox;

		public MountainLiftBaseBuilder() {
			// Fresh builders are tagged MOUNTAIN_LIFT. Copy builders inherit the type through
			// super(snippet).
			type(OoiType.MOUNTAIN_LIFT);
		}

		public MountainLiftBaseBuilder(MountainLiftSnippet snippet) {
			super(snippet);

			// Never null, because the snippet constructor has already applied the UNKNOWN default.
			mOpenState = snippet.mOpenState;
			mLength = snippet.mLength;
			mAltitudeBottom = snippet.mAltitudeBottom;
			mAltitudeTop = snippet.mAltitudeTop;
			// Copies the labels so that changes made through the builder leave the source
			// snippet's set untouched.
			mLabels = CollectionUtils.safeCopy(snippet.mLabels);
			mBbox = snippet.mBbox;
		}

		/**
		 * The altitude at the bottom.
		 */
		@JsonProperty("altitudeBottom")
		public T altitudeBottom(Integer altitudeBottom) {
			mAltitudeBottom = altitudeBottom;
			return self();
		}

		/**
		 * The altitude at the top.
		 */
		@JsonProperty("altitudeTop")
		public T altitudeTop(Integer altitudeTop) {
			mAltitudeTop = altitudeTop;
			return self();
		}

		/**
		 * The bounding box.
		 */
		@JsonProperty("bbox")
		public T bbox(BoundingBox bbox) {
			mBbox = bbox;
			return self();
		}

		/**
		 * The labels.
		 */
		@JsonProperty("labels")
		public T labels(Set<Label> labels) {
			mLabels = labels;
			return self();
		}

		/**
		 * The length.
		 */
		@JsonProperty("length")
		public T length(int length) {
			mLength = length;
			return self();
		}

		/**
		 * The open state.
		 */
		@JsonProperty("openState")
		public T openState(OpenState openState) {
			mOpenState = openState;
			return self();
		}

	}

	/**
	 * A static builder that generates {@link MountainLiftSnippet} instances.
	 */
	public static final class Builder extends MountainLiftBaseBuilder<Builder, MountainLiftSnippet> {

		public Builder() {
			super();
		}

		public Builder(MountainLiftSnippet snippet) {
			super(snippet);
		}

		@Override
		public Builder self() {
			return this;
		}

		@Override
		public MountainLiftSnippet build() {
			return new MountainLiftSnippet(this);
		}

	}

	public static MountainLiftBaseBuilder<?, ? extends MountainLiftSnippet> builder() {
		return new MountainLiftSnippet.Builder();
	}

	@Override
	public MountainLiftBaseBuilder<?, ? extends MountainLiftSnippet> newBuilder() {
		// Creates a pre-filled builder, which is the way to derive a changed copy of this
		// immutable snippet.
		return new MountainLiftSnippet.Builder(this);
	}

	@Override
	public void apply(OoiSnippetAction action) {
		// Dispatches to the action's handle overload for MountainLiftSnippet.
		action.handle(this);
	}
}
