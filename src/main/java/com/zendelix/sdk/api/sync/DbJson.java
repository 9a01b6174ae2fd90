/*
 * Converts objects to Jackson trees with the shared mapper and back again, optionally through the
 * validating mapper; a null input gives a null result.
 */
package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * Converts objects to the json stored in the local database and back.
 */
public class DbJson {

    public ObjectNode asJson(Object object) {
        if (object == null) {
            return null;
        }
        return ObjectMappers.getSharedMapper().valueToTree(object);
    }

    public ObjectNode asSnippetJson(Object object) {
        // Detailed contents are stored in their snippet form; any other object is converted as it
        // is.
        return asJson(object instanceof OoiDetailed ? ((OoiDetailed) object).asSnippet() : object);
    }

    public <T> T fromJson(JsonNode json, Class<T> clazz) {
        return fromJson(json, clazz, false);
    }

    public <T> T fromJson(JsonNode json, Class<T> clazz, boolean validate) {
        if (json == null) {
            return null;
        }
        // validate only chooses the mapper; the two-argument overload never validates.
        ObjectMapper mapper = validate ? ObjectMappers.getSharedValidatingMapper() : ObjectMappers.getSharedMapper();
        return mapper.convertValue(json, clazz);
    }
}
