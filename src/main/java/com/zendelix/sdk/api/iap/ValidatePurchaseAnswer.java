package com.zendelix.sdk.api.iap;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ApiException;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps a response from the server which tells whether a purchase is valid or not.
 */
public class ValidatePurchaseAnswer extends BaseAnswer<ObjectNode> implements
  ApiResponse<ValidatePurchaseAnswer> {

  /**
   * Default constructor.
   *
   * @param answers The answers as list
   * @param errors  The errors as list
   */
  public ValidatePurchaseAnswer(@JsonProperty("contents") @Nullable List<ObjectNode> answers,
    @JsonProperty("errors") @Nullable List<Error> errors) {
    // Either list may be null when the JSON has no "contents" or "errors" field.
    super(answers, errors);
  }

  @Nullable
  @Override
  public Throwable exceptionOrNull() {
    // Errors are checked before contents. Any error makes the whole response count as failed, even
    // if contents are present.
    if (getErrors() != null && !getErrors().isEmpty()) {
      // Puts all errors into one exception message, using the array form of the list, for example
      // "[e1, e2]".
      return new ApiException(Arrays.toString(getErrors().toArray(new Error[getErrors().size()])), null);
    }
    return null;
  }

  @Nullable
  @Override
  public List<ValidatePurchaseAnswer> getOrNull() {
    // The answer wraps itself, so callers get this object back rather than the raw ObjectNode
    // contents.
    return CollectionUtils.wrap(this);
  }
}
