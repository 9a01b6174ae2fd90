/*
 * Converts a ProjectBasketsQuery to and from an Android Parcel through the BaseParcelableWrapper
 * hooks. writeParcel emits three fields in a fixed order: the removed parameter names as a string
 * list, then the selection as an enum ordinal or -1, then the query's string form. readParcel
 * consumes the fields in that same order and rebuilds the query with its builder. CREATOR is the
 * entry point Android uses to recreate wrappers from a parcel.
 */
package com.zendelix.sdk.utils.parcelable.query;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProjectBasketsQueryWrapper extends BaseParcelableWrapper<ProjectBasketsQuery> {

  public static final Parcelable.Creator<ProjectBasketsQueryWrapper> CREATOR = new Parcelable.Creator<ProjectBasketsQueryWrapper>() {
    @Override
    public ProjectBasketsQueryWrapper createFromParcel(Parcel parcel) {
      return new ProjectBasketsQueryWrapper(parcel);
    }

    @Override
    public ProjectBasketsQueryWrapper[] newArray(int i) {
      return new ProjectBasketsQueryWrapper[i];
    }
  };

  private ProjectBasketsQueryWrapper(Parcel in) {
    super(in);
  }

  public ProjectBasketsQueryWrapper(ProjectBasketsQuery wrappedContent) {
    super(wrappedContent);
  }

  @Override
  public ProjectBasketsQuery readParcel(Parcel in) {

    List<String> removedParameters = new ArrayList<>();
    in.readStringList(removedParameters);

    // A set drops duplicates, so a written list of [a, a, b] comes back as {a, b}.
    Set<String> removedParametersSet = new HashSet<>(removedParameters);

    // -1 marks a query written without a selection
    int selectionOrdinal = in.readInt();
    // The ordinal indexes values() directly, so an ordinal of 1 yields the second declared
    // constant, while -1 yields RECOMMENDED.
    ProjectBasketsQuery.Selection selection = selectionOrdinal != -1 ? ProjectBasketsQuery.Selection.values()[selectionOrdinal] : ProjectBasketsQuery.Selection.RECOMMENDED;

    String queryString = in.readString();

    return ProjectBasketsQuery.builder().selection(selection).fillFrom(queryString).removedParameters(removedParametersSet)
        .build();
  }

  @Override
  public void writeParcel(ProjectBasketsQuery value, Parcel out, int flags) {
    out.writeStringList(new ArrayList<>(value.getRemovedParameters()));
    out.writeInt(value.getSelection() != null ? value.getSelection().ordinal() : -1);
    out.writeString(value.asQueryString());
  }
}
