/*
 * Pairs a text and a date, both kept as plain strings. Instances are built through the Builder by
 * hand or by Jackson from the "text" and "date" JSON keys.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

@JsonDeserialize(builder = NextDate.Builder.class)
public class NextDate implements Validatable {
  private final String mText;
  private final String mDate;

  public static String dateOf(NextDate item) {
    return item.mDate;
  }

  public static String textOf(NextDate item) {
    return item.mText;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getDate() {
    return mDate;
  }

  public String getText() {
    return mText;
  }

  /**
   * Valid only when both strings are non-null. Empty strings still pass, and nothing checks that
   * the date string parses as a date.
   */
  @Override
  public boolean isValid() {
    return mText != null && mDate != null;
  }

  /**
   * The returned Builder holds this instance's text and date, so either can be changed and a new
   * NextDate built.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  private NextDate(Builder builder) {
    mText = Builder.textOf(builder);
    mDate = Builder.dateOf(builder);
  }

  public static final class Builder {
    private String mText;
    private String mDate;

    public Builder() {}

    public Builder(NextDate instance) {
      mText = NextDate.textOf(instance);
      mDate = NextDate.dateOf(instance);
    }

    private static String dateOf(Builder builder) {
      return builder.mDate;
    }

    private static String textOf(Builder builder) {
      return builder.mText;
    }

    /**
     * Builds without checking; call isValid on the result to detect a missing text or date.
     */
    public NextDate build() {
      return new NextDate(this);
    }

    @JsonProperty("date")
    public Builder date(String date) {
      this.mDate = date;
      return this;
    }

    @JsonProperty("text")
    public Builder text(String text) {
      this.mText = text;
      return this;
    }
  }
}
