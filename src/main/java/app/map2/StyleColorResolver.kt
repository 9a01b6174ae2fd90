/*
 * Normalizes hex color literals in a map style. It serializes the style to JSON text, rewrites
 * each quoted "#rgb" or "#rrggbb" string through ColorUtils, and parses the text back into a tree.
 * An IOException or a non-object result returns the original style.
 */
package app.map2

import app.ui.fragments.ColorUtils
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import java.io.IOException
import kotlin.jvm.JvmStatic

object StyleColorResolver {
    @JvmStatic
    fun resolveColors(style: ObjectNode): ObjectNode {
        try {
            val styleString = ObjectMappers.getSharedMapper().writeValueAsString(style)
            val sb = StringBuilder(styleString)
            
            // Normalize every quoted hex color of the serialized style
            var i = 0
            while (i < sb.length) {
                // Every JSON string that starts with '#' is checked, keys included, but only those
                // exactly four or seven characters long. Longer forms such as eight hex digits are
                // left alone.
                if (i + 1 < sb.length && sb[i] == '"' && sb[i + 1] == '#') {
                    val start = i + 1
                    
                    if (start + 4 < sb.length && sb[start + 4] == '"') {
                        // Extract short hex and expand to full
                        val shortHex = sb.substring(start, start + 4)
                        // Each digit is doubled, so "#abc" becomes "#aabbcc" before normalizing.
                        val fullHex = "#" + shortHex.substring(1).map { "$it$it" }.joinToString("")
                        val normalizedHex = normalizeColor(fullHex)
                        // A null result means ColorUtils could not parse the value, and the text
                        // stays as it was.
                        if (normalizedHex != null) {
                            // The replacement may change the buffer's length; the loop bound
                            // reads the current length on each pass.
                            sb.replace(start, start + 4, normalizedHex)
                        }
                    } else if (start + 7 < sb.length && sb[start + 7] == '"') {
                        // Extract six-digit hex and normalize it
                        val hex = sb.substring(start, start + 7)
                        val normalizedHex = normalizeColor(hex)
                        if (normalizedHex != null) {
                            sb.replace(start, start + 7, normalizedHex)
                        }
                    }
                }
                i++
            }

            // readTree builds a fresh tree, so the caller's style object is not modified.
            val result = ObjectMappers.getSharedMapper().readTree(sb.toString())
            return result as? ObjectNode ?: style
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return style
    }
    
    fun normalizeColor(colorString: String): String? {
        val resolvedColor = ColorUtils.parseColor(colorString)
        return resolvedColor?.let { color ->
            ColorUtils.toHexColorString(ColorUtils.toRgbValue(color))
        }
    }
}
