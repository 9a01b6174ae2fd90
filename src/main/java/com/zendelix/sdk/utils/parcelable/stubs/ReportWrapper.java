/*
 * Carries a Report through a Parcel. Texts, valid period and tendency each go through their own
 * nested wrapper, the dangers and avalanche problems become typed arrays of DangerWrapper and
 * AvalancheProblemWrapper, and the date is a plain string. writeParcel emits texts, dangers,
 * valid, problems, date and tendency in that order, and readParcel consumes the same order. The
 * builder calls in readParcel set date before problems, which does not affect the parcel order.
 */
package com.zendelix.sdk.utils.parcelable.stubs;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.avalanche.AvalancheProblem;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;
import com.zendelix.sdk.utils.parcelable.ParcelableUtils;

import java.util.List;

class ReportWrapper extends BaseParcelableWrapper<Report> {

  public ReportWrapper(Report value) {
    super(value);
  }

  private ReportWrapper(Parcel in) {
    super(in);
  }

  @Override
  public Report readParcel(Parcel in) {
    TextsWrapper textsWrapper = in.readParcelable(TextsWrapper.class.getClassLoader());
    // createTypedArray rebuilds each element with DangerWrapper.CREATOR from the length-prefixed
    // array that writeTypedArray produced.
    List<Danger> dangers = ParcelableUtils.asList(in.createTypedArray(DangerWrapper.CREATOR));
    ValidWrapper validWrapper = in.readParcelable(ValidWrapper.class.getClassLoader());
    List<AvalancheProblem> problems = ParcelableUtils.asList(in.createTypedArray(AvalancheProblemWrapper.CREATOR));
    String date = in.readString();
    TendencyWrapper tendencyWrapper = in.readParcelable(TendencyWrapper.class.getClassLoader());

    return Report.builder()
      .texts(textsWrapper.value())
      .dangers(dangers)
      .valid(validWrapper.value())
      .date(date)
      .problems(problems)
      .tendency(tendencyWrapper.value())
      .build();
  }

  @Override
  public void writeParcel(Report value, Parcel out, int flags) {
    out.writeParcelable(new TextsWrapper(value.getTexts()), flags);

    // Each list is copied index by index into a wrapper array of the same size. An empty list
    // writes a zero-length array, which reads back as an empty array.
    DangerWrapper[] dangers = new DangerWrapper[value.getDangers().size()];
    for (int i = 0; i < dangers.length; i++) {
      dangers[i] = new DangerWrapper(value.getDangers().get(i));
    }
    out.writeTypedArray(dangers, flags);

    out.writeParcelable(new ValidWrapper(value.getValid()), flags);

    AvalancheProblemWrapper[] problems = new AvalancheProblemWrapper[value.getProblems().size()];
    for (int i = 0; i < problems.length; i++) {
      problems[i] = new AvalancheProblemWrapper(value.getProblems().get(i));
    }
    out.writeTypedArray(problems, flags);

    out.writeString(value.getDate());
    out.writeParcelable(new TendencyWrapper(value.getTendency()), flags);
  }

  public static final Parcelable.Creator<ReportWrapper> CREATOR = new Parcelable.Creator<ReportWrapper>() {
    @Override
    public ReportWrapper createFromParcel(Parcel in) {
      return new ReportWrapper(in);
    }

    @Override
    public ReportWrapper[] newArray(int size) {
      return new ReportWrapper[size];
    }
  };
}
