package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Flight video creation response
 */
@JsonDeserialize(builder = FlightWelveFenResponse.Builder.class)
public class FlightWelveFenResponse
        implements Validatable
{
    /**
     * All fields are plain strings taken as returned; status is not checked against any fixed set
     * of values.
     */
    private final String mId;
    private final String mStatus;
    private final String mJobId;
    private final String mJobUrl;
    private final String mDownloadUrl;

    private FlightWelveFenResponse(Builder builder)
    {
        this.mId = builder.mId;
        this.mStatus = builder.mStatus;
        this.mJobId = builder.mJobId;
        this.mJobUrl = builder.mJobUrl;
        this.mDownloadUrl = builder.mDownloadUrl;
    }

    /**
     * Id
     *
     * @return Id
     */
    public String getId() {
        return this.mId;
    }

    /**
     * Status
     *
     * @return Status
     */
    public String getStatus() {
        return this.mStatus;
    }

    /**
     * Job id
     *
     * @return Job id
     */
    public String getJobId() {
        return this.mJobId;
    }

    /**
     * Job url
     *
     * @return Job url
     */
    public String getJobUrl() {
        return this.mJobUrl;
    }

    /**
     * Download url
     *
     * @return Download url
     */
    public String getDownloadUrl() {
        return this.mDownloadUrl;
    }

    // -------------------------------------------------------------------------
    // Implemented interfaces: Validatable

    /**
     * Performs a plain validation without any network requests.
     *
     * @return {@code true} if the minimum requirements are met
     */
    @Override
    public boolean isValid()
    {
        // Only id and status are required; job id, job url and download url may be null, for
        // example while no result is ready yet.
        return (mId != null)
                && (mStatus != null);
    }

    // -------------------------------------------------------------------------
    // Builder

    /**
     * Create a new builder instance for this instance. The new builder is
     * initialized with this instances values.
     *
     * @return A new builder instance initialized with this instances values
     */
    public Builder newBuilder()
    {
        return new Builder(this);
    }

    /**
     * Create a new builder instance.
     *
     * @return A new builder instance.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Jackson fills this builder from the JSON keys "id", "status", "jobId", "jobUrl" and
     * "downloadUrl".
     */
    public static final class Builder
    {
        private String mId;
        private String mStatus;
        private String mJobId;
        private String mJobUrl;
        private String mDownloadUrl;

        public Builder()
        {
        }

        /**
         * Copies all five fields so a changed response can be built from an existing one.
         */
        public Builder(FlightWelveFenResponse other)
        {
            this.mId = other.mId;
            this.mStatus = other.mStatus;
            this.mJobId = other.mJobId;
            this.mJobUrl = other.mJobUrl;
            this.mDownloadUrl = other.mDownloadUrl;
        }

        /**
         * Sets the id
         *
         * @param id The id
         * @return The same {@link Builder} instance
         */
        @JsonProperty("id")
        public Builder id(String id)
        {
            this.mId = id;
            return this;
        }

        /**
         * @param status The status
         * @return The same {@link Builder} instance
         */
        @JsonProperty("status")
        public Builder status(String status)
        {
            this.mStatus = status;
            return this;
        }

        /**
         * @param jobId The job id
         * @return The same {@link Builder} instance
         */
        @JsonProperty("jobId")
        public Builder jobId(String jobId)
        {
            this.mJobId = jobId;
            return this;
        }

        /**
         * @param jobUrl The job url
         * @return The same {@link Builder} instance
         */
        @JsonProperty("jobUrl")
        public Builder jobUrl(String jobUrl)
        {
            this.mJobUrl = jobUrl;
            return this;
        }

        /**
         * @param downloadUrl The download url
         * @return The same {@link Builder} instance
         */
        @JsonProperty("downloadUrl")
        public Builder downloadUrl(String downloadUrl)
        {
            this.mDownloadUrl = downloadUrl;
            return this;
        }

        /**
         * {@link Builder#build()}
         *
         * @return A new immutable {@link FlightWelveFenResponse}
         */
        public FlightWelveFenResponse build()
        {
            return new FlightWelveFenResponse(this);
        }
    }
}
