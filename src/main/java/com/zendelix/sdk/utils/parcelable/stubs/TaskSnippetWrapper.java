/*
 * Carries a TaskSnippet across an Android Parcel. writeParcel flattens it into a fixed sequence of
 * strings, a flag byte, nested wrapper parcelables and two typed arrays, and readParcel reads the
 * same sequence back and rebuilds the snippet through its builder. The primary image, meta, i18n,
 * closing user, point and every list element each go through their own wrapper class, so this
 * format depends on theirs. CREATOR rebuilds wrappers from a Parcel through the private
 * constructor, and the public constructor wraps an existing snippet for writing.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

/**
 * @suppress
 */
@SuppressWarnings("unchecked")
class TaskSnippetWrapper extends BaseParcelableWrapper<TaskSnippet> {

    /**
     * Android looks up this static CREATOR by name to unparcel the class; createFromParcel hands
     * the Parcel to the private constructor, and newArray only allocates slots that stay null.
     */
    public static final Creator<TaskSnippetWrapper> CREATOR = new Creator<TaskSnippetWrapper>()
    {
        @Override
        public TaskSnippetWrapper createFromParcel(Parcel source)
        {
            return new TaskSnippetWrapper(source);
        }

        @Override
        public TaskSnippetWrapper[] newArray(int size)
        {
            return new TaskSnippetWrapper[size];
        }
    };

    public TaskSnippetWrapper(TaskSnippet taskSnippet)
    {
        super(taskSnippet);
    }

    @Override
    public TaskSnippet readParcel(Parcel in)
    {
        // Reads must follow the exact order of writeParcel, since a Parcel carries no field names;
        // moving one read shifts every later value into the wrong field.
        String id = in.readString();
        String localId = in.readString();

        // Passing the wrapper's class loader lets the Parcel resolve the nested wrapper class and
        // its CREATOR when reading it back.
        IdObjectWrapper primaryImageWrapper = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper metaWrapper = in.readParcelable(MetaWrapper.class.getClassLoader());
        I18nWrapper i18nWrapper = in.readParcelable(I18nWrapper.class.getClassLoader());
        // createTypedArray reads the length written by writeTypedArray and rebuilds each element
        // through RelatedOoiWrapper.CREATOR, so an empty list comes back as a zero-length array.
        List<RelatedOoi> forContentList = ParcelableUtils.asList(in.createTypedArray(RelatedOoiWrapper.CREATOR));
        List<UserSnippet> assignees = ParcelableUtils.asList(in.createTypedArray(UserSnippetWrapper.CREATOR));
        String teaserText = in.readString();
        // The flag is stored as one byte, 1 for open and 0 for closed, and any non-zero byte reads
        // as true.
        boolean isOpen = in.readByte() != 0;
        String dateOfInspection = in.readString();
        String dueAt = in.readString();
        String closedAt = in.readString();
        UserSnippetWrapper closedByWrapper = in.readParcelable(UserSnippetWrapper.class.getClassLoader());
        ApiLocationWrapper pointWrapper = in.readParcelable(ApiLocationWrapper.class.getClassLoader());

        return (TaskSnippet) TaskSnippet.builder()
                .id(id)
                .set("localId", localId)
                .primaryImage(primaryImageWrapper.value())
                .meta(metaWrapper.value())
                .i18n(i18nWrapper.value())
                .forContentList(forContentList)
                .assignees(assignees)
                .teaserText(teaserText)
                .isOpen(isOpen)
                .dateOfInspection(dateOfInspection)
                .dueAt(dueAt)
                .closedAt(closedAt)
                .closedBy(closedByWrapper.value())
                .point(pointWrapper.value())
                .build();
    }

    @Override
    public void writeParcel(TaskSnippet value, Parcel dest, int flags)
    {
        // id and localId come from the generic get accessor and are cast, so each must hold a
        // String or null, or the cast throws ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");

        dest.writeString(id);
        dest.writeString(localId);
        dest.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        dest.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        dest.writeParcelable(new I18nWrapper(value.getI18n()), flags);

        // Both lists are turned into arrays of wrappers so writeTypedArray can write them;
        // getForContentList and getAssignees must not return null, because size() is called on
        // them.
        RelatedOoiWrapper[] forContentListWrappers = new RelatedOoiWrapper[value.getForContentList().size()];
        for (int i = 0; i < forContentListWrappers.length; i++) {
            forContentListWrappers[i] = new RelatedOoiWrapper(value.getForContentList().get(i));
        }
        dest.writeTypedArray(forContentListWrappers, flags);

        UserSnippetWrapper[] assigneesWrappers = new UserSnippetWrapper[value.getAssignees().size()];
        for (int i = 0; i < assigneesWrappers.length; i++) {
            assigneesWrappers[i] = new UserSnippetWrapper(value.getAssignees().get(i));
        }
        dest.writeTypedArray(assigneesWrappers, flags);

        dest.writeString(value.getTeaserText());
        dest.writeByte((byte) (value.isOpen() ? 1 : 0));
        dest.writeString(value.getDateOfInspection());
        dest.writeString(value.getDueAt());
        dest.writeString(value.getClosedAt());
        dest.writeParcelable(new UserSnippetWrapper(value.getClosedBy()), flags);
        dest.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
    }

    private TaskSnippetWrapper(Parcel in)
    {
        super(in);
    }
}
