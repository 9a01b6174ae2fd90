/*
 * Immutable detailed organization that adds images, texts, coordinates, contact, web profile and
 * client-edit data to the organization snippet. It is built only through the nested Builder, which
 * Jackson also uses for deserialization through the JsonProperty-annotated setters. newBuilder()
 * turns an organization back into a builder, and asSnippet() reduces it to a snippet. Unlike
 * offers it keeps no winter flag: isWinter() is fixed to false and the builder's isWinter setter
 * discards its argument, so the interface contract is met without storing the value.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.UserClientEdit;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Organizations.
 */
@JsonDeserialize(builder = Organization.Builder.class)
public class Organization extends OrganizationSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final Contact mContact;
    private final WebProfile mWebProfile;
    private final UserClientEdit mClientEdit;

    /**
     * Only build() reaches this. super(builder) fills the snippet fields, the image and coordinate
     * lists pass through CollectionUtils.safeCopy, and contact, web profile and client edit keep
     * the same object references the builder held.
     */
    private Organization(Builder builder) {
        super(builder);

        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mContact = builder.mContact;
        mWebProfile = builder.mWebProfile;
        mClientEdit = builder.mClientEdit;
    }

    @Override
    public void apply(OoiDetailedAction action) {
        // The static type Organization selects handle(Organization) on the visitor.
        action.handle(this);
    }

    @Override
    public List<Image> getImages() {
        return mImages;
    }

    @Override
    public Texts getTexts() {
        return mTexts;
    }

    @Override
    public List<CoordinatesItem> getCoordinates() {
        return mCoordinates;
    }

    /**
     * Organization contact info.
     */
    public Contact getContact() {
        return mContact;
    }

    /**
     * Organization web profile details.
     */
    public WebProfile getWebProfile() {
        return mWebProfile;
    }

    /**
     * Organization client edit.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public UserClientEdit getClientEdit() {
        // With the NON_NULL inclusion above, a null client edit is left out of the serialized JSON
        // instead of being written as null.
        return mClientEdit;
    }

    @JsonProperty("isWinter")
    @Override
    public boolean isWinter() {
        // Constant whatever the input: deserializing {"isWinter": true} goes through the builder's
        // isWinter(), which drops the value, so the built organization still answers false and
        // serializes isWinter as false.
        return false;
    }

    @Override
    public OrganizationSnippet asSnippet() {
        return new OrganizationSnippet.Builder(this).build();
    }

    @Override
    public Organization.Builder newBuilder() {
        return new Organization.Builder(this);
    }

    /**
     * Instantiate a new {@link Organization.Builder}.
     */
    public static Organization.Builder builder() {
        return new Organization.Builder();
    }

    public static final class Builder extends OrganizationSnippet.OrganizationBaseBuilder<Builder, Organization>
            implements OoiDetailedBuilder<Builder, Organization> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private Contact mContact;
        private WebProfile mWebProfile;
        private UserClientEdit mClientEdit;

        public Builder() {
            type(OoiType.ORGANIZATION);
            // Sets type ORGANIZATION and an empty image list so the add and remove image helpers
            // have a list before any images() call.
            mImages = new ArrayList<>();
        }

        public Builder(Organization organization) {
            super(organization);

            mImages = CollectionUtils.safeCopy(organization.mImages);
            mTexts = organization.mTexts;
            mCoordinates = CollectionUtils.safeCopy(organization.mCoordinates);
            mContact = organization.mContact;
            mWebProfile = organization.mWebProfile;
            mClientEdit = organization.mClientEdit;
        }

        @JsonProperty("images")
        @Override
        public Builder images(List<Image> images) {
            // Swaps in the caller's list reference; the image helpers below are then handed this
            // list, including null if null was passed.
            mImages = images;
            return self();
        }

        @JsonProperty("texts")
        @Override
        public Builder texts(Texts texts) {
            mTexts = texts;
            return self();
        }

        @JsonProperty("coordinates")
        @Override
        public Builder coordinates(List<CoordinatesItem> coordinates) {
            mCoordinates = coordinates;
            return self();
        }

        @JsonProperty("contact")
        public Builder contact(Contact contact) {
            mContact = contact;
            return self();
        }

        @JsonProperty("webProfile")
        public Builder webProfile(WebProfile webProfile) {
            mWebProfile = webProfile;
            return self();
        }

        @JsonProperty("clientEdit")
        public Builder clientEdit(UserClientEdit clientEdit) {
            mClientEdit = clientEdit;
            return self();
        }

        @JsonProperty("isWinter")
        @Override
        public Builder isWinter(boolean isWinter) {
            // Prints a notice to standard error and ignores the argument while keeping the builder
            // chain intact; JSON that carries the isWinter key therefore prints this line once for
            // each organization deserialized from it.
            System.err.println("This type does not support the isWinter property");
            return self();
        }

        @Override
        public Builder self() {
            return this;
        }

        @Override
        public Builder addImage(Image image) {
            // Same as addImage(image, true), which inserts at the first image position.
            return addImage(image, true);
        }

        @Override
        public Builder addImage(Image image, boolean insertAtFirstImage) {
            OoiUtils.addImage(mImages, image, insertAtFirstImage);
            return self();
        }

        @Override
        public Builder removeImage(Image image) {
            OoiUtils.removeImage(mImages, image);
            return self();
        }

        @Override
        public Organization build() {
            return new Organization(this);
        }
    }
}
