/*
 * Holds the immutable fields of a connected account entry (title, description, image, connection
 * flag, button link, consent attribute name and help key) on top of whatever IdObject keeps.
 * Jackson builds instances through the nested Builder: its annotated setters receive each JSON
 * property, and build() passes the builder to the private constructor. The constructor and
 * Builder's copy constructor move every field through paired static read methods. Calling
 * newBuilder(), then setters, then build() therefore yields a modified copy, and the original
 * instance keeps its values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(
    builder = ConnectedAccount.Builder.class
)
public class ConnectedAccount extends IdObject {

    private final String mTitle;

    private final String mDescription;

    private final IdObject mPrimaryImage;

    /**
     * Primitive, so an account built without a call to isConnected reads as false.
     */
    private final boolean mIsConnected;

    private final String mButtonUrl;

    private final String mConsentAttributesName;

    private final String mHelpKey;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The static read methods hand each field to Builder's copy constructor and return the stored
     * references as they are.
     */
    public static String readButtonUrl(ConnectedAccount account) {
        return account.mButtonUrl;
    }

    public static String readConsentAttributesName(ConnectedAccount account) {
        return account.mConsentAttributesName;
    }

    public static String readDescription(ConnectedAccount account) {
        return account.mDescription;
    }

    public static String readHelpKey(ConnectedAccount account) {
        return account.mHelpKey;
    }

    public static boolean readIsConnected(ConnectedAccount account) {
        return account.mIsConnected;
    }

    public static IdObject readPrimaryImage(ConnectedAccount account) {
        return account.mPrimaryImage;
    }

    public static String readTitle(ConnectedAccount account) {
        return account.mTitle;
    }

    /**
     * super(builder) hands the same builder to the IdObject constructor before the account's own
     * seven fields are copied across.
     */
    private ConnectedAccount(Builder builder) {
        super(builder);

        mTitle = Builder.readTitle(builder);
        mDescription = Builder.readDescription(builder);
        mPrimaryImage = Builder.readPrimaryImage(builder);
        mIsConnected = Builder.readIsConnected(builder);
        mButtonUrl = Builder.readButtonUrl(builder);
        mConsentAttributesName = Builder.readConsentAttributesName(builder);
        mHelpKey = Builder.readHelpKey(builder);
    }

    /**
     * Builder(this) also passes this object to the BaseBuilder constructor, so the new builder
     * starts from both the inherited part and the seven fields here; setter calls on it never
     * touch this instance, whose fields are final.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getButtonUrl() {
        return mButtonUrl;
    }

    public String getConsentAttributesName() {
        return mConsentAttributesName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getHelpKey() {
        return mHelpKey;
    }

    public boolean getIsConnected() {
        return mIsConnected;
    }

    public IdObject getPrimaryImage() {
        return mPrimaryImage;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * BaseBuilder is typed with Builder and ConnectedAccount, and the overrides of build() and
     * self() supply those concrete types.
     */
    @SuppressWarnings("unused")
    public static final class Builder extends BaseBuilder<Builder, ConnectedAccount> {

        private String mTitle;

        private String mDescription;

        private IdObject mPrimaryImage;

        /**
         * Stays false until isConnected receives Boolean.TRUE.
         */
        private boolean mIsConnected;

        private String mButtonUrl;

        private String mConsentAttributesName;

        private String mHelpKey;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(): super(object) takes the inherited part, then all
         * seven fields are read from the object, so build() without setter calls reproduces its
         * values.
         */
        public Builder(ConnectedAccount object) {
            super(object);

            mTitle = ConnectedAccount.readTitle(object);
            mDescription = ConnectedAccount.readDescription(object);
            mPrimaryImage = ConnectedAccount.readPrimaryImage(object);
            mIsConnected = ConnectedAccount.readIsConnected(object);
            mButtonUrl = ConnectedAccount.readButtonUrl(object);
            mConsentAttributesName = ConnectedAccount.readConsentAttributesName(object);
            mHelpKey = ConnectedAccount.readHelpKey(object);
        }

        /**
         * Each setter stores its argument, null included, and returns this so calls can be
         * chained.
         */
        @JsonProperty("buttonUrl")
        public Builder buttonUrl(String buttonUrl) {
            mButtonUrl = buttonUrl;
            return this;
        }

        public static String readButtonUrl(Builder builder) {
            return builder.mButtonUrl;
        }

        @JsonProperty("consentAttributesName")
        public Builder consentAttributesName(String consentAttributesName) {
            mConsentAttributesName = consentAttributesName;
            return this;
        }

        public static String readConsentAttributesName(Builder builder) {
            return builder.mConsentAttributesName;
        }

        @JsonProperty("description")
        public Builder description(String description) {
            mDescription = description;
            return this;
        }

        public static String readDescription(Builder builder) {
            return builder.mDescription;
        }

        @JsonProperty("helpKey")
        public Builder helpKey(String helpKey) {
            mHelpKey = helpKey;
            return this;
        }

        public static String readHelpKey(Builder builder) {
            return builder.mHelpKey;
        }

        /**
         * Takes a boxed Boolean but stores a primitive, so passing null, including a JSON null,
         * stores false.
         */
        @JsonProperty("isConnected")
        public Builder isConnected(Boolean isConnected) {
            mIsConnected = Boolean.TRUE.equals(isConnected);
            return this;
        }

        public static boolean readIsConnected(Builder builder) {
            return builder.mIsConnected;
        }

        @JsonProperty("primaryImage")
        public Builder primaryImage(IdObject primaryImage) {
            mPrimaryImage = primaryImage;
            return this;
        }

        public static IdObject readPrimaryImage(Builder builder) {
            return builder.mPrimaryImage;
        }

        @JsonProperty("title")
        public Builder title(String title) {
            mTitle = title;
            return this;
        }

        public static String readTitle(Builder builder) {
            return builder.mTitle;
        }

        /**
         * Each call creates a new ConnectedAccount from the current values, so one builder can
         * yield several instances, and later setter calls leave already built ones unchanged.
         */
        @Override
        public ConnectedAccount build() {
            return new ConnectedAccount(this);
        }

        @Override
        public Builder self() {
            return this;
        }

    }

}
