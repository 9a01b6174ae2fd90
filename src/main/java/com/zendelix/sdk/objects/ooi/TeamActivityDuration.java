/*
 * Immutable name and title pair for an activity duration, built by Jackson or by code through its
 * Builder and copied for edits with newBuilder(). The builder accepts any values, so validity is
 * decided only by isValid().
 */
package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents a duration of activity.
 */
@SuppressWarnings("NullableProblems")
@JsonDeserialize(builder = TeamActivityDuration.Builder.class)
public class TeamActivityDuration implements Validatable {

    @NonNull
    private final String mName;

    @NonNull
    private final String mTitle;

    private TeamActivityDuration(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isValid() {
        // Stricter than Tag: empty strings also fail. For example, a name of "" with title "Short"
        // gives false, while "short" and "Short" gives true.
        return mName != null && !mName.isEmpty() && mTitle != null && !mTitle.isEmpty();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        @Nullable
        private String mName;

        @Nullable
        private String mTitle;

        public Builder() {}

        public Builder(@NonNull TeamActivityDuration teamActivityDuration) {
            mName = teamActivityDuration.getName();
            mTitle = teamActivityDuration.getTitle();
        }

        @NonNull
        @JsonProperty("name")
        public Builder name(@Nullable String name) {
            mName = name;
            return this;
        }

        @NonNull
        @JsonProperty("title")
        public Builder title(@Nullable String title) {
            mTitle = title;
            return this;
        }

        /**
         * Creates a new {@link TeamActivityDuration} instance.
         */
        @NonNull
        public TeamActivityDuration build() {
            // Runs no checks, so a result with null or empty fields is possible and callers should
            // use isValid().
            return new TeamActivityDuration(this);
        }

    }
}
