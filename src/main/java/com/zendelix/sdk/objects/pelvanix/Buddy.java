package com.zendelix.sdk.objects.pelvanix;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.Set;

@JsonDeserialize(builder = Buddy.Builder.class)
public class Buddy extends IdObject implements Validatable {

    public enum DeviceGroup {
        @JsonProperty("dog")
        DOG("dog"),

        @JsonProperty("drone")
        DRONE("drone"),

        @JsonProperty("radio")
        RADIO("radio");

        public final String mRawValue;

        DeviceGroup(String rawValue) {
            mRawValue = rawValue;
        }
    }

    /**
     * Extends the IdObject base builder, so id and other base fields come from BaseBuilder. The
     * self() override keeps chained base setters typed as this Builder.
     */
    public static final class Builder extends IdObject.BaseBuilder<Builder, Buddy> {

        /**
         * @see Buddy#getTitle()
         */
        private String title = null;

        /**
         * @see Buddy#getType()
         */
        private String type = null;

        /**
         * @see Buddy#getFirstName()
         */
        private String firstName = null;

        /**
         * @see Buddy#getLastName()
         */
        private String lastName = null;

        /**
         * @see Buddy#getPrimaryImage()
         */
        private IdObject primaryImage = null;

        /**
         * @see Buddy#getDeviceGroup()
         */
        private DeviceGroup deviceGroup = null;

        /**
         * @see Buddy#canUnfollowBuddyUser()
         */
        private boolean canUnfollowBuddyUser = false;

        /**
         * @see Buddy#getLabels()
         */
        private Set<Label> labels = null;

        /**
         * @see Buddy#getMeta()
         */
        private Meta meta = null;

        public Builder() {
        }

        /**
         * Creates a builder pre-filled with the given instance's values.
         */
        public Builder(final Buddy buddy) {
            // The base fields must be copied first through super, since BaseBuilder holds them and
            // this class only holds its own.
            super(buddy);
            this.title = buddy.mTitle;
            this.type = buddy.mType;
            this.firstName = buddy.mFirstName;
            this.lastName = buddy.mLastName;
            this.primaryImage = buddy.mPrimaryImage;
            this.deviceGroup = buddy.mDeviceGroup;
            this.canUnfollowBuddyUser = buddy.mCanUnfollowBuddyUser;
            // Copies the labels so that edits through this builder cannot reach the original
            // buddy.
            this.labels = CollectionUtils.safeCopy(buddy.mLabels);
            this.meta = buddy.mMeta;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("title")
        public Builder title(final String title) {
            this.title = title;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("type")
        public Builder type(final String type) {
            this.type = type;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("firstName")
        public Builder firstName(final String firstName) {
            this.firstName = firstName;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("lastName")
        public Builder lastName(final String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("primaryImage")
        public Builder primaryImage(final IdObject primaryImage) {
            this.primaryImage = primaryImage;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("deviceGroup")
        public Builder deviceGroup(final DeviceGroup deviceGroup) {
            this.deviceGroup = deviceGroup;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("canUnfollowBuddyUser")
        public Builder canUnfollowBuddyUser(final boolean canUnfollowBuddyUser) {
            this.canUnfollowBuddyUser = canUnfollowBuddyUser;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("labels")
        public Builder labels(final Set<Label> labels) {
            this.labels = labels;
            return this;
        }

        /**
         * @return the builder instance for chaining
         */
        @JsonProperty("meta")
        public Builder meta(final Meta meta) {
            this.meta = meta;
            return this;
        }

        /**
         * Returns a new instance of {@link Buddy}.
         */
        @Override
        public Buddy build() {
            return new Buddy(this);
        }

        /**
         * Returned by the generic base setters so that a chain such as base setter then title(...)
         * keeps compiling against this Builder type.
         */
        @Override
        public Builder self() {
            return this;
        }

    }

    /**
     * The buddy's displayed title
     */
    private final String mTitle;

    /**
     * The buddy type
     */
    private final String mType;

    /**
     * The buddy's first name
     */
    private final String mFirstName;

    /**
     * The buddy's last name
     */
    private final String mLastName;

    /**
     * The buddy's primary image
     */
    private final IdObject mPrimaryImage;

    /**
     * The device group
     */
    private final DeviceGroup mDeviceGroup;

    /**
     * Whether the buddy user can be unfollowed
     */
    private final boolean mCanUnfollowBuddyUser;

    /**
     * Buddy's labels
     */
    private final Set<Label> mLabels;

    /**
     * Buddy's meta information
     */
    private final Meta mMeta;

    /**
     * The buddy's displayed title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * The buddy type
     */
    public String getType() {
        return mType;
    }

    /**
     * The buddy's first name
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * The buddy's last name
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * The buddy's primary image
     */
    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    /**
     * The device group
     */
    public DeviceGroup getDeviceGroup() {
        return mDeviceGroup;
    }

    /**
     * Whether the buddy user can be unfollowed
     */
    @JsonProperty("canUnfollowBuddyUser")
    public boolean canUnfollowBuddyUser() {
        return mCanUnfollowBuddyUser;
    }

    /**
     * Buddy's labels
     */
    public Set<Label> getLabels() {
        return mLabels;
    }

    /**
     * Buddy's meta information
     */
    public Meta getMeta() {
        return mMeta;
    }

    public boolean hasLabel(final Label label) {
        // A null label set counts as not containing the label rather than throwing an exception.
        return mLabels != null && mLabels.contains(label);
    }

    /**
     * Returns {@code true} if the object's data is valid
     */
    @Override
    public boolean isValid() {
        // Title and type are mandatory on top of whatever the base class requires. Names, image,
        // device group and labels may be absent.
        return super.isValid() && mTitle != null && mType != null;
    }

    /**
     * Returns a new {@link com.zendelix.sdk.objects.pelvanix.Buddy.Builder} pre-filled with this
     * instance's values.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Internal constructor.
     */
    private Buddy(final Builder builder) {
        // Base fields have to be set through the IdObject constructor before the subclass fields.
        super(builder);

        mTitle = builder.title;
        mType = builder.type;
        mFirstName = builder.firstName;
        mLastName = builder.lastName;
        mPrimaryImage = builder.primaryImage;
        mDeviceGroup = builder.deviceGroup;
        mCanUnfollowBuddyUser = builder.canUnfollowBuddyUser;
        // Defensive copy at build time, so a set later changed through labels(...) does not affect
        // built buddies.
        mLabels = CollectionUtils.safeCopy(builder.labels);
        mMeta = builder.meta;
    }

    /**
     * Creates a new {@link com.zendelix.sdk.objects.pelvanix.Buddy.Builder} instance.
     */
    public static Builder builder() {
        return new Builder();
    }

}
