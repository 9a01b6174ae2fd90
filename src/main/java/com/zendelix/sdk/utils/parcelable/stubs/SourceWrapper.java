/*
 * Moves a content source through an Android Parcel: id, then logo and favicon as two LogoWrapper
 * parcelables, then name, url, the workflow state as an int, and labels as an int array. Workflow
 * may be absent, so it is written as a sentinel-aware int rather than a bare ordinal.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.Set;

public class SourceWrapper extends BaseParcelableWrapper<Source> {

  public static final Parcelable.Creator<SourceWrapper> CREATOR = new Parcelable.Creator<SourceWrapper>() {
    @Override
    public SourceWrapper[] newArray(int size) {
      return new SourceWrapper[size];
    }

    @Override
    public SourceWrapper createFromParcel(Parcel source) {
      return new SourceWrapper(source);
    }
  };

  public SourceWrapper(Source value) {
    super(value);
  }

  private SourceWrapper(Parcel in) {
    super(in);
  }

  @Override
  public Source readParcel(Parcel in) {
    String id = in.readString();
    // Logo and favicon use the same wrapper type, so only their order tells them apart. The first
    // read is the logo because writeParcel writes it first.
    LogoWrapper logoWrapper = in.readParcelable(LogoWrapper.class.getClassLoader());
    LogoWrapper faviconWrapper = in.readParcelable(LogoWrapper.class.getClassLoader());
    final String name = in.readString();
    final String url = in.readString();
    int workflow = in.readInt();
    // a negative ordinal marks a missing workflow state
    final Meta.WorkflowState workflowState = workflow >= 0 ? Meta.WorkflowState.values()[workflow] : null;
    final Set<Label> labels = ParcelableUtils.setFromIntArray(in.createIntArray(), Label.class);

    return Source.builder()
        .id(id)
        .logo(logoWrapper.value())
        .favicon(faviconWrapper.value())
        .name(name)
        .url(url)
        .workflow(workflowState)
        .labels(labels)
        .build();
  }

  @Override
  public void writeParcel(Source value, Parcel dest, int flags) {
    dest.writeString(value.getId());
    dest.writeParcelable(new LogoWrapper(value.getLogo()), flags);
    dest.writeParcelable(new LogoWrapper(value.getFavicon()), flags);
    dest.writeString(value.getName());
    dest.writeString(value.getUrl());
    // A null workflow is written as -1, while a set one writes its ordinal. For example, the first
    // WorkflowState constant writes 0, which readParcel maps back through values().
    dest.writeInt(value.getWorkflow() != null ? value.getWorkflow().ordinal() : -1);
    dest.writeIntArray(ParcelableUtils.asIntArray(value.getLabels()));
  }
}
