/*
 * Writes an Author to a Parcel and rebuilds it: id, name and profile image id as strings, the
 * workflow state as an enum ordinal, and the labels as an int array. readParcel reverses each
 * encoding in the same order and feeds the results to the Author builder.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

/**
 * Internal class
 */
public class AuthorWrapper extends BaseParcelableWrapper<Author> {

    /**
     * Constructor for subclasses
     *
     * @param wrapped The Author
     * @see AuthorWrapper
     */
    public AuthorWrapper(Author wrapped) {
        super(wrapped);
    }

    /**
     * Constructor used by the CREATOR
     *
     * @param source The Parcel
     * @see AuthorWrapper
     */
    private AuthorWrapper(Parcel source) {
        super(source);
    }

    @Override
    public Author readParcel(Parcel source) {
        String tmpId = source.readString();
        String tmpName = source.readString();
        String tmpProfileImageId = source.readString();

        // The workflow is stored as an ordinal with -1 for null; for example a workflow at ordinal
        // 2 is written as 2 and read back as WorkflowState.values()[2], while -1 gives null.
        int tmpWorkflowOrdinal = source.readInt();
        Meta.WorkflowState tmpWorkflow = (tmpWorkflowOrdinal >= 0) ? Meta.WorkflowState.values()[tmpWorkflowOrdinal] : null;

        // Labels travel as an int array produced by ParcelableUtils.asIntArray and are turned back
        // into a Set of Label by setFromIntArray, given the Label class.
        Set<Label> tmpLabels = ParcelableUtils.setFromIntArray(source.createIntArray(), Label.class);

        return Author.builder().id(tmpId).name(tmpName).profileImageId(tmpProfileImageId).workflow(tmpWorkflow).labels(tmpLabels).build();
    }

    @Override
    public void writeParcel(Author source, Parcel dest, int flags) {
        dest.writeString(source.getId());
        dest.writeString(source.getName());
        dest.writeString(source.getProfileImageId());
        // Writing an ordinal ties the parcel to the order of WorkflowState constants, so writer
        // and reader must use the same enum declaration.
        dest.writeInt((source.getWorkflow() != null ? source.getWorkflow().ordinal() : -1));
        dest.writeIntArray(ParcelableUtils.asIntArray(source.getLabels()));
    }

    /**
     * Make it parcelable
     */
    @SuppressWarnings("UnnecessaryInterfaceModifier")
    public static final Creator<AuthorWrapper> CREATOR = new Creator<AuthorWrapper>() {
        @Override
        public AuthorWrapper createFromParcel(Parcel in) {
            return new AuthorWrapper(in);
        }

        @Override
        public AuthorWrapper[] newArray(int size) {
            return new AuthorWrapper[size];
        }
    };
}
