/*
 * Parcels a ChronicleActor one field at a time. BaseParcelableWrapper writes the null marker, so
 * readParcel and writeParcel only ever handle a non-null actor. readParcel must take the fields in
 * exactly the order writeParcel puts them down. The source is nested through SourceWrapper, and
 * ChronicleEventHeaderWrapper reuses this class for its actor.
 */
package com.zendelix.sdk.utils.parcelable.feed;

import android.os.Parcel;

import com.zendelix.sdk.objects.feed.ChronicleActor;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;
import com.zendelix.sdk.utils.parcelable.stubs.SourceWrapper;

import java.util.Set;

class ChronicleActorWrapper extends BaseParcelableWrapper<ChronicleActor> {

	/**
	 * The Android runtime uses this Creator to rebuild the wrapper. It goes through the private
	 * Parcel constructor, so the base class reads the null marker before readParcel runs.
	 */
	public static final Creator<ChronicleActorWrapper> CREATOR = new Creator<ChronicleActorWrapper>() {
		@Override
		public ChronicleActorWrapper createFromParcel(Parcel in) {
			return new ChronicleActorWrapper(in);
		}

		@Override
		public ChronicleActorWrapper[] newArray(int size) {
			return new ChronicleActorWrapper[size];
		}
	};

	public ChronicleActorWrapper(ChronicleActor object) {
		super(object);
	}

	private ChronicleActorWrapper(Parcel in) {
		super(in);
	}

	@Override
	public ChronicleActor readParcel(Parcel in) {
		String id = in.readString();
		String name = in.readString();
		String profileImageId = in.readString();
		int workflow = in.readInt();
		Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);
		Source source = ((SourceWrapper) in.readParcelable(SourceWrapper.class.getClassLoader())).value();
		// -1 is the marker writeParcel stores for a missing workflow, so it maps back to null. Any
		// other value is used as an index into WorkflowState.values().
		Meta.WorkflowState workflowState = workflow < 0 ? null : Meta.WorkflowState.values()[workflow];

		return ChronicleActor.builder()
				.id(id).name(name).profileImageId(profileImageId).workflow(workflowState).labels(labels).source(source)
				.build();
	}

	@Override
	public void writeParcel(ChronicleActor obj, Parcel dest, int objFlags) {
		dest.writeString(obj.getId());
		dest.writeString(obj.getName());
		dest.writeString(obj.getProfileImageId());
		// The workflow is stored as its ordinal, so reading it back depends on WorkflowState
		// keeping the same declaration order. For example, a null workflow is written as -1 and
		// read back as null.
		dest.writeInt(obj.getWorkflow() != null ? obj.getWorkflow().ordinal() : -1);
		dest.writeIntArray(ParcelableUtils.asIntArray(obj.getLabels()));
		dest.writeParcelable(new SourceWrapper(obj.getSource()), objFlags);
	}

}
