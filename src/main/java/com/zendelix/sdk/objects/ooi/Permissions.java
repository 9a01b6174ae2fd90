/*
 * Wraps a single list of ContentPermission entries, read from the "content" JSON key or set
 * through the Builder. The list goes through CollectionUtils.safeCopy when an instance is built
 * and again when newBuilder seeds a Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

@JsonDeserialize(builder = Permissions.Builder.class)
public class Permissions {
  private final List<ContentPermission> mContent;

  public static List contentOf(Permissions item) {
    return item.mContent;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List<ContentPermission> getContent() {
    return mContent;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  private Permissions(Builder builder) {
    mContent = CollectionUtils.safeCopy(Builder.contentOf(builder));
  }

  public static final class Builder {
    private List<ContentPermission> mContent;

    public Builder() {}

    public Builder(Permissions instance) {
      mContent = CollectionUtils.safeCopy(Permissions.contentOf(instance));
    }

    private static List contentOf(Builder builder) {
      return builder.mContent;
    }

    public Permissions build() {
      return new Permissions(this);
    }

    /**
     * Replaces any list set before, with nothing appended. The list reaches
     * CollectionUtils.safeCopy only when build() runs.
     */
    @JsonProperty("content")
    public Builder content(List<ContentPermission> content) {
      this.mContent = content;
      return this;
    }
  }
}
