/*
 * Edits a parsed style json in place, swapping exact "{name}" label fields for a coalesce
 * expression.
 */
package app.map2;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** Shows labels in the user's language: "{name}" text fields read name_<lang>, then name_<fallback>, then name. */
public final class LanguageStyles {

    private LanguageStyles() {
    }

    public static void applyLanguage(ObjectNode root, String languageCode, String fallbackLanguageCode) {
        for (JsonNode layer : root.withArray("layers")) {
            JsonNode layout = layer.path("layout");
            JsonNode textField = layout.path("text-field");
            // Other text fields, including ones that are already expressions, stay as they are;
            // the object check makes the cast below hold.
            if (layout.isObject() && textField.isTextual() && textField.textValue().equals("{name}")) {
                // With de and fallback en this gives [coalesce, [get, name_de], [get, name_en],
                // [get, name]], so the first property present is shown.
                ArrayNode expression = JsonNodeFactory.instance.arrayNode().add("coalesce");
                expression.addArray().add("get").add("name_" + languageCode);
                expression.addArray().add("get").add("name_" + fallbackLanguageCode);
                expression.addArray().add("get").add("name");
                ((ObjectNode) layout).set("text-field", expression);
            }
        }
    }
}
