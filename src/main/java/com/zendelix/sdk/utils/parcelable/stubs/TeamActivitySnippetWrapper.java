/*
 * Serializes a TeamActivitySnippet into an Android Parcel and back. writeParcel emits id, localId
 * and title, then nested wrapper parcelables, a typed array of participants, an optional maximum
 * encoded as a flag plus value, and finally primitives and one more nested wrapper. readParcel
 * consumes the identical sequence and feeds it to the builder. Each nested object depends on its
 * own wrapper's format, and CREATOR rebuilds this wrapper from a Parcel through the private
 * constructor.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.TeamActivityParticipant;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * @suppress
 */
@SuppressWarnings("unchecked")
class TeamActivitySnippetWrapper extends BaseParcelableWrapper<TeamActivitySnippet> {

    public static final Creator<TeamActivitySnippetWrapper> CREATOR = new Creator<TeamActivitySnippetWrapper>()
    {
        @Override
        public TeamActivitySnippetWrapper createFromParcel(Parcel source)
        {
            return new TeamActivitySnippetWrapper(source);
        }

        @Override
        public TeamActivitySnippetWrapper[] newArray(int size)
        {
            return new TeamActivitySnippetWrapper[size];
        }
    };

    public TeamActivitySnippetWrapper(TeamActivitySnippet teamActivitySnippet)
    {
        super(teamActivitySnippet);
    }

    @Override
    public TeamActivitySnippet readParcel(Parcel in)
    {
        // The read sequence is fixed by writeParcel; any field added or reordered there must
        // change here at the same position.
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        RelatedOoiWrapper targetContentWrapper = in.readParcelable(RelatedOoiWrapper.class.getClassLoader());
        CommonApproachWrapper commonApproachWrapper = in.readParcelable(CommonApproachWrapper.class.getClassLoader());
        // Participants are stored as a typed array, the length first and then each element,
        // rebuilt through TeamActivityParticipantWrapper.CREATOR; an empty list round-trips as an
        // empty array.
        List<TeamActivityParticipant> participants = ParcelableUtils.asList(in.createTypedArray(TeamActivityParticipantWrapper.CREATOR));
        TeamActivityDurationWrapper durationWrapper = in.readParcelable(TeamActivityDurationWrapper.class.getClassLoader());
        String timeOfStartActivity = in.readString();
        // The first int is a presence flag, and the second read only happens when it is non-zero:
        // a maximum of 12 is stored as 1, 12 and read back as 12, while null is stored as 0 and no
        // second int is read. The null branch keeps the expression boxed as Integer, so no
        // unboxing takes place.
        Integer maxParticipants = in.readInt() != 0 ? in.readInt() : null;
        int difficulty = in.readInt();
        // Booleans travel as one byte, 1 or 0, and any non-zero byte reads as true.
        boolean isCancel = in.readByte() != 0;
        CategoryWrapper activityWrapper = in.readParcelable(CategoryWrapper.class.getClassLoader());
        boolean isShareContactDetails = in.readByte() != 0;

        return (TeamActivitySnippet) TeamActivitySnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .primaryImage(primaryImageWrapper.value())
                .targetContent(targetContentWrapper.value())
                .commonApproach(commonApproachWrapper.value())
                .participants(participants)
                .duration(durationWrapper.value())
                .timeOfStartActivity(timeOfStartActivity)
                .maxParticipants(maxParticipants)
                .difficulty(difficulty)
                .isCancel(isCancel)
                .activity(activityWrapper.value())
                .isShareContactDetails(isShareContactDetails)
                .build();
    }

    @Override
    public void writeParcel(TeamActivitySnippet value, Parcel dest, int flags)
    {
        // id and localId are pulled through the generic get accessor and cast, so each must hold a
        // String or null.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeString(value.getTitle());
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new RelatedOoiWrapper(value.getTargetContent()), flags);
        dest.writeParcelable(new CommonApproachWrapper(value.getCommonApproach()), flags);

        // getParticipants() must be non-null, since its size sets the length of the wrapper array
        // that writeTypedArray needs.
        TeamActivityParticipantWrapper[] participantsWrappers = new TeamActivityParticipantWrapper[value.getParticipants().size()];
        for (int i = 0; i < participantsWrappers.length; i++) {
            participantsWrappers[i] = new TeamActivityParticipantWrapper(value.getParticipants().get(i));
        }
        dest.writeTypedArray(participantsWrappers, flags);

        dest.writeParcelable(new TeamActivityDurationWrapper(value.getDuration()), flags);
        dest.writeString(value.getTimeOfStartActivity());
        // presence flag followed by the value, as expected by readParcel
        if (value.getMaxParticipants() != null) {
            dest.writeInt(1);
            dest.writeInt(value.getMaxParticipants());
        } else {
            dest.writeInt(0);
        }
        // difficulty is a primitive int and is always written, unlike the optional maximum just
        // above.
        dest.writeInt(value.getDifficulty());
        dest.writeByte((byte) (value.isCancel() ? 1 : 0));
        dest.writeParcelable(new CategoryWrapper(value.getActivity()), flags);
        dest.writeByte((byte) (value.isShareContactDetails() ? 1 : 0));
    }

    private TeamActivitySnippetWrapper(Parcel in)
    {
        super(in);
    }
}
