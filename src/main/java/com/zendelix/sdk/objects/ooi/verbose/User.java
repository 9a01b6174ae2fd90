/*
 * Detailed user record, with final fields, that extends the user snippet with profile, contact,
 * consent, settings, membership and achievement data, paired with a fluent Builder. Jackson turns
 * JSON into a User through the Builder's @JsonProperty setters and build(), and it writes JSON
 * from the getters. build() passes the Builder to the private constructor, which sends list and
 * set fields through CollectionUtils.safeCopy and fills in a default gender. newBuilder() goes the
 * other way: it seeds a Builder from an existing User, so callers can change a few fields and
 * build a new instance. Coordinates and the winter flag are fixed for this type; their getters
 * return constants, and their Builder setters only print a message.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.AccountSettings;
import com.zendelix.sdk.objects.ooi.Achievement;
import com.zendelix.sdk.objects.ooi.ConnectedAccount;
import com.zendelix.sdk.objects.ooi.ConsentAttribute;
import com.zendelix.sdk.objects.ooi.ConsentSetting;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Country;
import com.zendelix.sdk.objects.ooi.DistanceUnits;
import com.zendelix.sdk.objects.ooi.FeatureFlag;
import com.zendelix.sdk.objects.ooi.Gender;
import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Membership;
import com.zendelix.sdk.objects.ooi.OutdoorQualification;
import com.zendelix.sdk.objects.ooi.Permissions;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.SyncSettings;
import com.zendelix.sdk.objects.ooi.TemperatureUnits;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@JsonDeserialize(builder = User.Builder.class)
public class User
        extends UserSnippet
        implements OoiDetailed {

    /**
     * Every field is final and is set once in the constructor from the Builder, so changing a User
     * means going through newBuilder() and building a new object.
     */
    private final List<Image> mImages;
    private final Texts mTexts;
    private final Membership mMembership;
    private final List<RelatedRegion> mRegions;
    private final List<Category> mFavoredSports;
    private final List<OutdoorQualification> mOutdoorQualifications;
    /**
     * The constructor substitutes a default, so after construction this holds the builder's gender
     * or PREFER_NOT_TO_SAY.
     */
    private final Gender mGender;
    private final String mFirstName;
    private final String mLastName;
    private final String mBirthday;
    private final String mLanguage;
    private final Contact mContact;
    private final Country mCountry;
    private final WebProfile mWebProfile;
    private final UserClientEdit mClientEdit;
    private final List<LogonOrganization> mLogonOrgs;
    private final Permissions mPermissions;
    private final List<ConnectedAccount> mConnectedAccounts;
    private final List<ConsentAttribute> mConsentAttributes;
    private final AccountSettings mAccountSettings;
    private final List<Achievement> mAchievements;
    private final Set<FeatureFlag> mFeatureFlags;
    /**
     * This is a primitive, so a user built without calling isFacilityResponsible(...) reports
     * false rather than an absent value.
     */
    private final boolean mIsFacilityResponsible;
    private final DistanceUnits mDistanceUnits;
    private final TemperatureUnits mTemperatureUnits;
    /**
     * This is boxed so that null can mean "not provided"; its getter is excluded from JSON while
     * it is null.
     */
    private final Boolean mShowOffersPaywall;
    private final SyncSettings mSyncSettings;

    /**
     * The superclass constructor runs first with the same builder, so the snippet-level fields are
     * set before the fields declared in this class.
     */
    private User(Builder builder) {
        super(builder);

        // Each collection field goes through CollectionUtils.safeCopy rather than keeping the
        // builder's reference directly; scalars and nested objects are assigned as they are.
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mMembership = builder.mMembership;
        mRegions = CollectionUtils.safeCopy(builder.mRegions);
        mFavoredSports = CollectionUtils.safeCopy(builder.mFavoredSports);
        mOutdoorQualifications = CollectionUtils.safeCopy(builder.mOutdoorQualifications);
        // A null gender from the builder, for example when JSON has no "gender" key, is stored as
        // PREFER_NOT_TO_SAY, so getGender() is non-null for any User built here.
        mGender = (builder.mGender != null) ? builder.mGender : Gender.PREFER_NOT_TO_SAY;
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mBirthday = builder.mBirthday;
        mLanguage = builder.mLanguage;
        mContact = builder.mContact;
        mCountry = builder.mCountry;
        mWebProfile = builder.mWebProfile;
        mClientEdit = builder.mClientEdit;
        mLogonOrgs = CollectionUtils.safeCopy(builder.mLogonOrgs);
        mPermissions = builder.mPermissions;
        mConnectedAccounts = CollectionUtils.safeCopy(builder.mConnectedAccounts);
        mConsentAttributes = CollectionUtils.safeCopy(builder.mConsentAttributes);
        mAccountSettings = builder.mAccountSettings;
        mAchievements = CollectionUtils.safeCopy(builder.mAchievements);
        mFeatureFlags = CollectionUtils.safeCopy(builder.mFeatureFlags);
        mIsFacilityResponsible = builder.mIsFacilityResponsible;
        mDistanceUnits = builder.mDistanceUnits;
        mTemperatureUnits = builder.mTemperatureUnits;
        mShowOffersPaywall = builder.mShowOffersPaywall;
        mSyncSettings = builder.mSyncSettings;
    }

    public AccountSettings getAccountSettings() {
        return mAccountSettings;
    }

    public List<Achievement> getAchievements() {
        return mAchievements;
    }

    public String getBirthday() {
        return mBirthday;
    }

    /**
     * NON_NULL drops the "clientEdit" key from serialized JSON when no client-edit data was set,
     * instead of writing an explicit null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public UserClientEdit getClientEdit() {
        return mClientEdit;
    }

    public List<ConnectedAccount> getConnectedAccounts() {
        return mConnectedAccounts;
    }

    public List<ConsentAttribute> getConsentAttributes() {
        return mConsentAttributes;
    }

    public Contact getContact() {
        return mContact;
    }

    /**
     * Users carry no coordinates, so this always returns null whatever was passed to the Builder;
     * the Builder's coordinates setter stores nothing.
     */
    @Override
    public List<CoordinatesItem> getCoordinates() {
        return null;
    }

    public Country getCountry() {
        return mCountry;
    }

    public DistanceUnits getDistanceUnits() {
        return mDistanceUnits;
    }

    public List<Category> getFavoredSports() {
        return mFavoredSports;
    }

    public Set<FeatureFlag> getFeatureFlags() {
        return mFeatureFlags;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public Gender getGender() {
        return mGender;
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getLastName() {
        return mLastName;
    }

    public List<LogonOrganization> getLogonOrgs() {
        return mLogonOrgs;
    }

    public Membership getMembership() {
        return mMembership;
    }

    public List<OutdoorQualification> getOutdoorQualifications() {
        return mOutdoorQualifications;
    }

    public Permissions getPermissions() {
        return mPermissions;
    }

    public List<RelatedRegion> getRegions() {
        return mRegions;
    }

    /**
     * This getter is boxed and marked NON_NULL: an unset paywall flag leaves the key out of the
     * JSON, while an explicit true or false is written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean getShowOffersPaywall() {
        return mShowOffersPaywall;
    }

    public SyncSettings getSyncSettings() {
        return mSyncSettings;
    }

    public TemperatureUnits getTemperatureUnits() {
        return mTemperatureUnits;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    /**
     * This is fixed at false for users; the explicit property name makes Jackson write the key as
     * "isWinter", the same name the Builder's isWinter setter is bound to.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() {
        return false;
    }

    /**
     * The explicit name makes the JSON key "isFacilityResponsible", matching the Builder setter of
     * the same name, so a serialize-then-deserialize round trip keeps the value.
     */
    @JsonProperty("isFacilityResponsible")
    public boolean isFacilityResponsible() {
        return mIsFacilityResponsible;
    }

    /**
     * This hands this User to UserSnippet.Builder, so the result is built by the snippet builder
     * from this instance and has the snippet type.
     */
    @Override
    public UserSnippet asSnippet() {
        return new UserSnippet.Builder(this).build();
    }

    /**
     * Builder for {@link User}
     */
    public static final class Builder
            extends UserBaseBuilder<Builder, User>
            implements OoiDetailedBuilder<Builder, User> {

        /**
         * These fields mirror the User fields one for one and stay mutable until build() is
         * called; build() can be called more than once, each call producing a new User from the
         * current state.
         */
        private List<Image> mImages;
        private Texts mTexts;
        private Membership mMembership;
        private List<RelatedRegion> mRegions;
        private List<Category> mFavoredSports;
        private List<OutdoorQualification> mOutdoorQualifications;
        private Gender mGender;
        private String mFirstName;
        private String mLastName;
        private String mBirthday;
        private String mLanguage;
        private Contact mContact;
        private Country mCountry;
        private WebProfile mWebProfile;
        private UserClientEdit mClientEdit;
        private List<LogonOrganization> mLogonOrgs;
        private Permissions mPermissions;
        private List<ConnectedAccount> mConnectedAccounts;
        private List<ConsentAttribute> mConsentAttributes;
        private AccountSettings mAccountSettings;
        private List<Achievement> mAchievements;
        private Set<FeatureFlag> mFeatureFlags;
        private boolean mIsFacilityResponsible;
        private DistanceUnits mDistanceUnits;
        private TemperatureUnits mTemperatureUnits;
        private Boolean mShowOffersPaywall;
        private SyncSettings mSyncSettings;

        /**
         * This constructor fixes the type to OoiType.USER and starts with an empty, modifiable
         * image list, so addImage and removeImage have a list to work on before any images(...)
         * call.
         */
        public Builder() {
            type(OoiType.USER);
            mImages = new ArrayList<>();
        }

        /**
         * The base builder receives the user first, then each field declared here is copied from
         * it. Collections go through safeCopy again, and gender is taken after its default was
         * applied, so a user that had no gender keeps PREFER_NOT_TO_SAY when rebuilt.
         */
        public Builder(User user) {
            super(user);

            mImages = CollectionUtils.safeCopy(user.mImages);
            mTexts = user.mTexts;
            mMembership = user.mMembership;
            mRegions = CollectionUtils.safeCopy(user.mRegions);
            mFavoredSports = CollectionUtils.safeCopy(user.mFavoredSports);
            mOutdoorQualifications = CollectionUtils.safeCopy(user.mOutdoorQualifications);
            mGender = user.mGender;
            mFirstName = user.mFirstName;
            mLastName = user.mLastName;
            mBirthday = user.mBirthday;
            mLanguage = user.mLanguage;
            mContact = user.mContact;
            mCountry = user.mCountry;
            mWebProfile = user.mWebProfile;
            mClientEdit = user.mClientEdit;
            mLogonOrgs = CollectionUtils.safeCopy(user.mLogonOrgs);
            mPermissions = user.mPermissions;
            mConnectedAccounts = CollectionUtils.safeCopy(user.mConnectedAccounts);
            mConsentAttributes = CollectionUtils.safeCopy(user.mConsentAttributes);
            mAccountSettings = user.mAccountSettings;
            mAchievements = CollectionUtils.safeCopy(user.mAchievements);
            mFeatureFlags = CollectionUtils.safeCopy(user.mFeatureFlags);
            mIsFacilityResponsible = user.mIsFacilityResponsible;
            mDistanceUnits = user.mDistanceUnits;
            mTemperatureUnits = user.mTemperatureUnits;
            mShowOffersPaywall = user.mShowOffersPaywall;
            mSyncSettings = user.mSyncSettings;
        }

        /**
         * Returning this concretely typed Builder lets the generic setters in UserBaseBuilder
         * return Builder, so calls can be chained across base-class and subclass setters.
         */
        @Override
        public Builder self() {
            return this;
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            mImages = images;
            return this;
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts) {
            mTexts = texts;
            return this;
        }

        @JsonProperty("membership")
        public Builder membership(Membership membership) {
            mMembership = membership;
            return this;
        }

        @JsonProperty("regions")
        public Builder regions(List<RelatedRegion> regions) {
            mRegions = regions;
            return this;
        }

        @JsonProperty("favoredSports")
        public Builder favoredSports(List<Category> favoredSports) {
            mFavoredSports = favoredSports;
            return this;
        }

        @JsonProperty("outdoorQualifications")
        public Builder outdoorQualifications(List<OutdoorQualification> outdoorQualifications) {
            mOutdoorQualifications = outdoorQualifications;
            return this;
        }

        @JsonProperty("gender")
        public Builder gender(Gender gender) {
            mGender = gender;
            return this;
        }

        @JsonProperty("firstName")
        public Builder firstName(String firstName) {
            mFirstName = firstName;
            return this;
        }

        @JsonProperty("lastName")
        public Builder lastName(String lastName) {
            mLastName = lastName;
            return this;
        }

        @JsonProperty("birthday")
        public Builder birthday(String birthday) {
            mBirthday = birthday;
            return this;
        }

        @JsonProperty("language")
        public Builder language(String language) {
            mLanguage = language;
            return this;
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact) {
            mContact = contact;
            return this;
        }

        @JsonProperty("country")
        public Builder country(Country country) {
            mCountry = country;
            return this;
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile webProfile) {
            mWebProfile = webProfile;
            return this;
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(UserClientEdit clientEdit) {
            mClientEdit = clientEdit;
            return this;
        }

        @JsonProperty("logonOrgs")
        public Builder logonOrgs(List<LogonOrganization> logonOrgs) {
            mLogonOrgs = logonOrgs;
            return this;
        }

        @JsonProperty("permissions")
        public Builder permissions(Permissions permissions) {
            mPermissions = permissions;
            return this;
        }

        @JsonProperty("connectedAccounts")
        public Builder connectedAccounts(List<ConnectedAccount> connectedAccounts) {
            mConnectedAccounts = connectedAccounts;
            return this;
        }

        @JsonProperty("consentAttributes")
        public Builder consentAttributes(List<ConsentAttribute> consentAttributes) {
            mConsentAttributes = consentAttributes;
            return this;
        }

        /**
         * When no consent attributes are set, this does nothing. Otherwise each attribute is
         * rebuilt through its own builder with the given setting applied, and the results are
         * stored in a fresh list that replaces the field, so the list passed in earlier is not
         * modified. For example, two attributes produce a new list of two rebuilt attributes, in
         * the same order.
         */
        public Builder updateConsentSetting(ConsentSetting updatedConsentSetting) {
            if (mConsentAttributes != null) {
                List<ConsentAttribute> updatedConsentAttributes = new ArrayList<>();
                for (ConsentAttribute consentAttribute : mConsentAttributes) {
                    updatedConsentAttributes.add(consentAttribute.newBuilder()
                            .updateConsentSetting(updatedConsentSetting)
                            .build());
                }
                mConsentAttributes = updatedConsentAttributes;
            }
            return this;
        }

        @JsonProperty("accountSettings")
        public Builder accountSettings(AccountSettings accountSettings) {
            mAccountSettings = accountSettings;
            return this;
        }

        @JsonProperty("achievements")
        public Builder achievements(List<Achievement> achievements) {
            mAchievements = achievements;
            return this;
        }

        @JsonProperty("featureFlags")
        public Builder featureFlags(Set<FeatureFlag> featureFlags) {
            mFeatureFlags = featureFlags;
            return this;
        }

        @JsonProperty("isFacilityResponsible")
        public Builder isFacilityResponsible(boolean isFacilityResponsible) {
            mIsFacilityResponsible = isFacilityResponsible;
            return this;
        }

        @JsonProperty("distanceUnits")
        public Builder distanceUnits(DistanceUnits distanceUnits) {
            mDistanceUnits = distanceUnits;
            return this;
        }

        @JsonProperty("temperatureUnits")
        public Builder temperatureUnits(TemperatureUnits temperatureUnits) {
            mTemperatureUnits = temperatureUnits;
            return this;
        }

        @JsonProperty("showOffersPaywall")
        public Builder showOffersPaywall(Boolean showOffersPaywall) {
            mShowOffersPaywall = showOffersPaywall;
            return this;
        }

        @JsonProperty("syncSettings")
        public Builder syncSettings(SyncSettings syncSettings) {
            mSyncSettings = syncSettings;
            return this;
        }

        /**
         * This overrides the interface setter only so that JSON with a "coordinates" key still
         * deserializes; the value is discarded with a message on standard error, and the built
         * User still returns null coordinates.
         */
        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            System.err.println("This type does not support the coordinates property");
            return this;
        }

        /**
         * As with coordinates, an incoming "isWinter" value is ignored after a message on standard
         * error, so isWinter() on the built User stays false even when the JSON says true.
         */
        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter) {
            System.err.println("This type does not support the isWinter property");
            return this;
        }

        /**
         * The one-argument form delegates with atBeginning set to true, so it behaves like
         * addImage(image, true).
         */
        @Override
        public Builder addImage(Image image) {
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean atBeginning) {
            OoiUtils.addImage(mImages, image, atBeginning);
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return this;
        }

        /**
         * This creates a new User from the current builder state on each call; the private User
         * constructor applies the collection copying and the gender default.
         */
        @Override
        public User build() {
            return new User(this);
        }
    }

    /**
     * The returned Builder is seeded from this user, so the usual edit path is
     * user.newBuilder().firstName(...).build(); this user keeps its values.
     */
    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * This is the same as new Builder(): type USER, an empty image list, and every other field
     * unset until a setter is called.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(OoiDetailedAction action) {
        action.handle(this);
    }
}
