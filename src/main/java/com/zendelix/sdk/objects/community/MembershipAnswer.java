package com.zendelix.sdk.objects.community;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Membership;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Represents the returned answer of membership requests.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
@JsonDeserialize(builder = MembershipAnswer.Builder.class)
public class MembershipAnswer implements Validatable, ApiResponse<MembershipAnswer> {

  private final Membership mMembership;

  private final List<MembershipBenefitItem> mMembershipBenefitItems;

  private final List<BaseAnswer.Error> mErrors;

  private MembershipAnswer(Builder builder) {
    mMembership = builder.mMembership;
    mMembershipBenefitItems = CollectionUtils.safeCopy(builder.mMembershipBenefitItems);
    mErrors = CollectionUtils.safeCopy(builder.mErrors);
  }

  /**
   * Returns an {@link ApiException} wrapping the errors if any, null otherwise.
   */
  @Override
  public Throwable exceptionOrNull() {
    // A null or empty error list means success, so no exception is built.
    if (getErrors() == null || getErrors().isEmpty()) {
      return null;
    }

    // Joins all errors into one message with Arrays.toString, giving text like "[e1, e2]".
    String errorMessage = Arrays.toString(getErrors().toArray(new BaseAnswer.Error[0]));
    // The cause is null, since the errors come from the response body and not from a thrown
    // exception.
    return new ApiException(errorMessage, null);
  }

  /**
   * Returns a list of errors.
   *
   * @return a list of errors.
   */
  public List<BaseAnswer.Error> getErrors() {
    return mErrors;
  }

  /**
   * Returns the current membership object.
   */
  public Membership getMembership() {
    return mMembership;
  }

  /**
   * Returns the current membership benefit item objects.
   */
  public List<MembershipBenefitItem> getMembershipBenefitItems() {
    return mMembershipBenefitItems;
  }

  /**
   * Returns a list of one object if it is valid or null otherwise.
   */
  @Override
  public List<MembershipAnswer> getOrNull() {
    // Wraps this object as a one-element list only when valid; otherwise null, never an empty
    // list.
    return isValid() ? CollectionUtils.wrap(this) : null;
  }

  @Override
  public boolean isValid() {
    // Valid only with no errors and a membership present; benefit items are optional.
    return (getErrors() == null || getErrors().isEmpty()) && mMembership != null;
  }

  /**
   * Returns a {@link Builder} with all values set from this object.
   *
   * @return the builder
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  /**
   * Returns a new builder.
   *
   * @return the builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * A builder for creating a new {@link MembershipAnswer} object.
   */
  public static final class Builder {

    private Membership mMembership;
    private List<MembershipBenefitItem> mMembershipBenefitItems;
    private List<BaseAnswer.Error> mErrors;

    public Builder() {
    }

    /**
     * @see MembershipAnswer#newBuilder()
     */
    public Builder(MembershipAnswer membershipAnswer) {
      mMembership = membershipAnswer.mMembership;
      mMembershipBenefitItems = CollectionUtils.safeCopy(membershipAnswer.mMembershipBenefitItems);
      mErrors = CollectionUtils.safeCopy(membershipAnswer.mErrors);
    }

    /**
     * Sets the membership benefit items for the features.
     *
     * @return the builder
     */
    @JsonProperty("benefitItems")
    public Builder benefitItems(List<MembershipBenefitItem> membershipBenefitItems) {
      mMembershipBenefitItems = membershipBenefitItems;
      return this;
    }

    /**
     * Returns a new {@link MembershipAnswer} from all set values of this builder.
     *
     * @return the new object
     */
    public MembershipAnswer build() {
      return new MembershipAnswer(this);
    }

    /**
     * Sets the list of errors.
     *
     * @return the builder
     */
    @JsonProperty("errors")
    public Builder errors(List<BaseAnswer.Error> errors) {
      mErrors = errors;
      return this;
    }

    /**
     * Sets the value for the membership.
     *
     * @return the builder
     */
    @JsonProperty("membership")
    public Builder membership(Membership membership) {
      mMembership = membership;
      return this;
    }
  }
}
