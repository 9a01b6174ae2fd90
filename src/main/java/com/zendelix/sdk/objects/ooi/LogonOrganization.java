/*
 * Models an organization as an IdObject with a title and a logo id, built from JSON through the
 * nested Builder for the title and logoId keys. The logo id is held as a plain string, and nothing
 * here resolves it to a Logo. isValid() extends the inherited check by also requiring a title,
 * while the logo id may be absent. newBuilder() copies both the IdObject part and the two fields
 * into a fresh builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

/**
 * A {@link LogonOrganization} object.
 */
@JsonDeserialize(builder = LogonOrganization.Builder.class)
public class LogonOrganization extends IdObject {

    private final String mTitle;
    private final String mLogoId;

    @Override
    public LogonOrganization.Builder newBuilder() {
        return new LogonOrganization.Builder(this);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLogoId() {
        return mLogoId;
    }

    /**
     * Combines super.isValid() with a non-null title; the && skips the title check when the
     * inherited check fails, and an empty title still passes.
     */
    @Override
    public boolean isValid() {
        return super.isValid()
                && mTitle != null;
    }

    /**
     * Not declared final, so this builder can be subclassed.
     */
    public static class Builder extends IdObject.BaseBuilder<Builder, LogonOrganization> {
        private String mTitle;
        private String mLogoId;

        public Builder() {
            super();
        }

        public Builder(LogonOrganization logonOrganization) {
            super(logonOrganization);
            mTitle = extractTitle(logonOrganization);
            mLogoId = extractLogoId(logonOrganization);
        }

        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            this.mTitle = title;
            return this;
        }

        @JsonProperty("logoId")
        public Builder logoId(String logoId) {
            this.mLogoId = logoId;
            return this;
        }

        @Override
        public LogonOrganization build() {
            return new LogonOrganization(this);
        }
    }

    /**
     * Private, so instances come only from Builder.build(); the IdObject part is set by super
     * before the title and logo id.
     */
    private LogonOrganization(Builder builder) {
        super(builder);
        mTitle = extractTitle(builder);
        mLogoId = extractLogoId(builder);
    }

    private static String extractTitle(Builder builder) {
        return builder.mTitle;
    }

    private static String extractTitle(LogonOrganization object) {
        return object.mTitle;
    }

    private static String extractLogoId(Builder builder) {
        return builder.mLogoId;
    }

    private static String extractLogoId(LogonOrganization object) {
        return object.mLogoId;
    }

    public static LogonOrganization.Builder builder() {
        return new LogonOrganization.Builder();
    }
}
