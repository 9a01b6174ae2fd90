/*
 * Immutable contact record: an Address plus phone, cell phone, fax, email and homepage strings.
 * Jackson deserializes it through the nested Builder, whose annotated setters take the JSON
 * properties, and build() copies the six values into final fields. newBuilder() copies them back
 * into a fresh Builder, so a changed contact comes out as a new object while the original keeps
 * its values.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(
    builder = Contact.Builder.class
)
public class Contact {

    /**
     * Stored as the reference received; a Contact and a Builder copied from it hold the same
     * Address instance.
     */
    private final Address mAddress;

    /**
     * This and the other four strings carry no format checks; any of them is null when absent from
     * the JSON or never set.
     */
    private final String mPhone;

    private final String mCellPhone;

    private final String mFax;

    private final String mEmail;

    private final String mHomepage;

    public static Builder builder() {
        return new Builder();
    }

    public static Address readAddress(Contact contact) {
        return contact.mAddress;
    }

    public static String readCellPhone(Contact contact) {
        return contact.mCellPhone;
    }

    public static String readEmail(Contact contact) {
        return contact.mEmail;
    }

    public static String readFax(Contact contact) {
        return contact.mFax;
    }

    public static String readHomepage(Contact contact) {
        return contact.mHomepage;
    }

    public static String readPhone(Contact contact) {
        return contact.mPhone;
    }

    /**
     * The only constructor is private, so a Contact comes only from Builder.build(), called
     * directly or by Jackson.
     */
    private Contact(Builder builder) {

        mAddress = Builder.readAddress(builder);
        mPhone = Builder.readPhone(builder);
        mCellPhone = Builder.readCellPhone(builder);
        mFax = Builder.readFax(builder);
        mEmail = Builder.readEmail(builder);
        mHomepage = Builder.readHomepage(builder);
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public Address getAddress() {
        return mAddress;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFax() {
        return mFax;
    }

    public String getHomepage() {
        return mHomepage;
    }

    public String getPhone() {
        return mPhone;
    }

    @SuppressWarnings("unused")
    public static final class Builder {

        private Address mAddress;

        private String mPhone;

        private String mCellPhone;

        private String mFax;

        private String mEmail;

        private String mHomepage;

        public Builder() {
        }

        /**
         * Copy constructor behind newBuilder(); all six fields are copied, so a rebuild with no
         * setter calls yields the same values.
         */
        public Builder(Contact object) {

            mAddress = Contact.readAddress(object);
            mPhone = Contact.readPhone(object);
            mCellPhone = Contact.readCellPhone(object);
            mFax = Contact.readFax(object);
            mEmail = Contact.readEmail(object);
            mHomepage = Contact.readHomepage(object);
        }

        public static Address readAddress(Builder builder) {
            return builder.mAddress;
        }

        public static String readCellPhone(Builder builder) {
            return builder.mCellPhone;
        }

        public static String readEmail(Builder builder) {
            return builder.mEmail;
        }

        public static String readFax(Builder builder) {
            return builder.mFax;
        }

        public static String readHomepage(Builder builder) {
            return builder.mHomepage;
        }

        public static String readPhone(Builder builder) {
            return builder.mPhone;
        }

        /**
         * Each setter stores its argument, null included, and returns this for chaining.
         */
        @JsonProperty("address")
        public Builder address(Address address) {
            mAddress = address;
            return this;
        }

        /**
         * Can be called more than once; each call makes a separate Contact from the current
         * values.
         */
        public Contact build() {
            return new Contact(this);
        }

        @JsonProperty("cellPhone")
        public Builder cellPhone(String cellPhone) {
            mCellPhone = cellPhone;
            return this;
        }

        @JsonProperty("email")
        public Builder email(String email) {
            mEmail = email;
            return this;
        }

        @JsonProperty("fax")
        public Builder fax(String fax) {
            mFax = fax;
            return this;
        }

        @JsonProperty("homepage")
        public Builder homepage(String homepage) {
            mHomepage = homepage;
            return this;
        }

        @JsonProperty("phone")
        public Builder phone(String phone) {
            mPhone = phone;
            return this;
        }

    }

}
