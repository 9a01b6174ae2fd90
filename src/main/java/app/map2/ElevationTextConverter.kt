/*
 * Rewrites elevation placeholders in each style layer's layout text-field so labels read in feet.
 * It edits the style tree in place, and only when the unit system resolved for the default locale
 * is imperial; layers without an object layout are skipped.
 */
package app.map2

import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.JvmStatic
import units.UnitSystem
import java.util.Locale

object ElevationTextConverter {
  
  @JvmStatic
  fun convertElevationLabels(style: ObjectNode, unit: UnitSystem) {
    convertLayerElevationLabels(style, unit)
  }
  
  fun convertLayerElevationLabels(style: ObjectNode, unitSystem: UnitSystem) {
    val layers = style.path("layers")
    if (layers.isArray) {
      for (layer in layers) {
        val layout = layer.path("layout")
        if (!layout.isObject) continue
        
        val layoutObj = layout as ObjectNode
        val locale = Locale.getDefault()
        
        if (unitSystem.forLocale(locale) == UnitSystem.IMPERIAL) {
          val textField = layoutObj.path("text-field").asText("")
          
          // The longer "{ele_m} m" pattern is replaced first, so it becomes "{ele_ft} ft" rather
          // than "{ele_ft} m". A missing text-field reads as empty and matches neither branch.
          if (textField.contains("{ele_m}")) {
            // Switch metre elevation labels to feet
            layoutObj.put("text-field", textField.replace("{ele_m} m", "{ele_ft} ft").replace("{ele_m}", "{ele_ft}"))
          } else if (textField.contains("{ele}")) {
            // Append the metre unit to plain {ele} labels
            layoutObj.put("text-field", textField.replace("{ele}", "{ele} m"))
          }
        }
      }
    }
  }
}
