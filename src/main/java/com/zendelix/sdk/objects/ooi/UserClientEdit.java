/*
 * Carries a client-side edit of a user's country id and maps it to and from a nested JSON layout.
 * Both directions use custom classes: Serializer writes the tree from createData, and Deserializer
 * reads a tree and passes it to fromData. The country therefore sits at contact.address.country in
 * each direction. The Builder has no JSON annotations because fromData fills it itself. An edit
 * without a country id is written as an empty object, and reading that object back gives an edit
 * whose country id is again null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.Validatable;

import java.io.IOException;

@SuppressWarnings({"unused", "WeakerAccess"})
@JsonDeserialize(using = UserClientEdit.Deserializer.class)
@JsonSerialize(using = UserClientEdit.Serializer.class)
public class UserClientEdit implements Validatable {

    // Null when no country was set or read; isValid then returns false and createData writes {}.
    private final String mCountryId;

    private UserClientEdit(Builder builder) {
        mCountryId = builder.mCountryId;
    }

    @Override
    public boolean isValid() {
        return mCountryId != null;
    }

    /**
     * Returns a copy of the current object with the option to set some
     * values.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Return a default {@link UserClientEdit.Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link UserClientEdit}s
     */
    public static final class Builder {

        private String mCountryId;

        public Builder() {
        }

        public Builder(UserClientEdit edit) {
            mCountryId = edit.mCountryId;
        }

        public Builder countryId(String countryId) {
            mCountryId = countryId;
            return this;
        }

        /**
         * Takes the id from an IdObject; a null object clears the country id instead of failing.
         */
        public Builder country(IdObject countryId) {
            return countryId(countryId != null ? countryId.getId() : null);
        }

        /**
         * Creates a new {@link UserClientEdit} instance.
         */
        public UserClientEdit build() {
            return new UserClientEdit(this);
        }
    }

    // A country id "X" yields {"contact":{"address":{"country":"X"}}}; the contact and address
    // objects are created only when an id exists.
    private ObjectNode createData() {
        ObjectMapper om = ObjectMappers.getSharedMapper();
        ObjectNode jsonData = om.createObjectNode();
        if (mCountryId != null) {
            ObjectNode contactNode = jsonData.putObject("contact");
            ObjectNode addressNode = contactNode.putObject("address");

            addressNode.put("country", mCountryId);
        }

        return jsonData;
    }

    // Returns null for any non-object root, such as an array, a scalar or JSON null. An object
    // always yields an instance, even when the country path is absent.
    private static UserClientEdit fromData(JsonNode node) {
        if (node.isObject()) {
            Builder builder = UserClientEdit.builder();

            // path never returns null, so a missing contact or address yields a missing node
            // instead of throwing.
            JsonNode countryId = node.path("contact").path("address").path("country");
            // Non-text values such as numbers are ignored, which leaves the country id null.
            if (!countryId.isMissingNode() && countryId.isTextual()) {
                builder.countryId(countryId.textValue());
            }

            return builder.build();
        }
        return null;
    }

    /**
     * JSON deserializer.
     */
    public static class Deserializer extends StdDeserializer<UserClientEdit> {

        public Deserializer() {
            super(UserClientEdit.class);
        }

        @Override
        public UserClientEdit deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the whole value into a tree so that fromData can walk the nested path.
            JsonNode root = p.getCodec().readTree(p);

            return fromData(root);
        }

    }

    /**
     * JSON serializer.
     */
    public static class Serializer extends StdSerializer<UserClientEdit> {

        public Serializer() {
            super(UserClientEdit.class);
        }

        @Override
        public void serialize(UserClientEdit edit, JsonGenerator generator, SerializerProvider provider)
                throws IOException {
            // Writes the nested tree rather than the flat field, so the output matches what
            // Deserializer expects to read.
            generator.writeObject(edit.createData());
        }

    }

}
