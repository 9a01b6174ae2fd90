/*
 * Persists the chosen base map, a style per map and two overlay name sets in one private
 * SharedPreferences file, and resolves them against a LocationFix that supplies the maps and
 * access checks. Style and overlay lookups build on selectBaseMap, and toggleOverlay chains map,
 * style and active-overlay resolution before writing back through saveOverlays. A stored choice is
 * used only while it still exists and is accessible; otherwise the preselected entry, then the
 * first accessible one, wins.
 */
package app.map2

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import kotlin.jvm.JvmStatic

/**
 * Stores preferences about the selected [BaseMap], its [BaseMapStyle] and its [BaseMapOverlay]s
 * and provides methods for getting the current selections or updating them.
 */
class MapLayerPreferences(context: Context) {
  val preferences: SharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)

  /**
   * Returns null only when no base map is accessible. A saved name that is gone or no longer
   * accessible is ignored but not cleared.
   */
  fun selectBaseMap(
    userMaps: LocationFix
  ): BaseMap? {
    // If there is a preferred map then try to use that map
    preferences
      .getString(KEY_BASE_MAP, null)
      ?.let { name ->
        userMaps.baseMaps().firstOrNull { it.name == name && userMaps.hasAccess(it.proFeature, it.payFeature) }?.let { return it }
      }

    // Fallback to the preselected map by the configuration
    return userMaps.baseMaps().find { it.isPreselected && userMaps.hasAccess(it.proFeature, it.payFeature) }
      // Or pick the first one that is available by the user
      ?: userMaps.baseMaps().find { userMaps.hasAccess(it.proFeature, it.payFeature) }
  }

  /**
   * Styles are stored per map under baseMapVariantKey, so switching maps restores that map's last
   * style. Returns null when no map is selectable or none of its styles is accessible.
   */
  fun selectBaseMapStyle(
    userMaps: LocationFix
  ): BaseMapStyle? {
    val baseMap = selectBaseMap(userMaps) ?: return null

    // If there is a preferred style then try to use that style
    preferences
      .getString(baseMapVariantKey(baseMap), null)
      ?.let { styleName ->
        baseMap.styles.find { it.styleName.mRawValue == styleName && userMaps.hasAccess(it.proFeature) }?.let { return it }
      }

    // Fallback to the preselected style by the configuration
    return baseMap.styles.find { it.isPreselected && userMaps.hasAccess(it.proFeature) }
      // Or pick the first one that is available by the user
      ?: baseMap.styles.find { userMaps.hasAccess(it.proFeature) }
  }

  fun collectActiveOverlays(
    userMaps: LocationFix,
    selectedBaseMap: BaseMap,
    selectedBaseMapStyle: BaseMapStyle?
  ): List<BaseMapOverlay> {
    // A null set means that category was never saved, so overlays fall back to style defaults. An
    // empty saved set instead turns the whole category off.
    val preferredOverlays = preferences.getStringSet(KEY_ACTIVE_OVERLAYS, null)
    val preferredAdditionalOverlays = preferences.getStringSet(KEY_ADDITIONAL_OVERLAYS, null)

    val overlays = ArrayList<BaseMapOverlay>()
    // Elvis binds tighter than ||, so an overlay passes if either set holds its name, with each
    // unsaved set replaced by the style default. For example, saved active {"A"} and no additional
    // set still admits a default-active overlay B. Without a style the default is false.
    overlays.addAll(
      selectedBaseMap.overlays
        .filter { baseMapOverlay ->
          userMaps.hasAccess(baseMapOverlay.proFeature) && (
              preferredOverlays?.contains(baseMapOverlay.overlayName.mRawValue) ?:
              selectedBaseMapStyle?.let { baseMapOverlay.isDefaultActiveOnMapStyle(it.styleName) } ?: false ||
                  preferredAdditionalOverlays?.contains(baseMapOverlay.overlayName.mRawValue) ?:
                  selectedBaseMapStyle?.let { baseMapOverlay.isDefaultActiveOnMapStyle(it.styleName) } ?: false)
        }
    )
    // Style-specific overlays follow the same rule, and with no style nothing is added.
    overlays.addAll(
      selectedBaseMapStyle?.specificOverlays?.filter { baseMapOverlay ->
        userMaps.hasAccess(baseMapOverlay.proFeature) && (
            preferredOverlays?.contains(baseMapOverlay.overlayName.mRawValue) ?:
            baseMapOverlay.isDefaultActiveOnMapStyle(selectedBaseMapStyle.styleName) ||
                preferredAdditionalOverlays?.contains(baseMapOverlay.overlayName.mRawValue) ?:
                baseMapOverlay.isDefaultActiveOnMapStyle(selectedBaseMapStyle.styleName))
      } ?: emptyList()
    )
    return overlays
  }

  /**
   * For a map named "topo" the key is "base_map_variant_topo".
   */
  fun baseMapVariantKey(baseMap: BaseMap) =
    "${KEY_BASE_MAP_VARIANT}_${baseMap.name}"

  /**
   * Removes every key in the file, including per-map styles and both overlay sets.
   */
  fun clearSelection() {
    preferences.edit().clear().apply()
  }

  fun saveBaseMap(baseMap: BaseMap) {
    preferences.edit().putString(KEY_BASE_MAP, baseMap.name).apply()
  }

  fun saveBaseMapStyle(baseMap: BaseMap, baseMapStyle: BaseMapStyle?) {
    // A null style writes null, which SharedPreferences treats as removing the key, so lookup
    // falls back to the preselected style.
    preferences.edit().putString(baseMapVariantKey(baseMap), baseMapStyle?.styleName?.mRawValue).apply()
  }

  fun saveOverlays(overlays: Collection<BaseMapOverlay>) {
    // Activity and weather overlays go to the active set and all others to the additional set.
    // Both sets are written even when empty, so style defaults stop applying after any save.
    val activities = overlays.filter { it.isActivity || it.isWeather }
    val additional = overlays.filter { !it.isActivity && !it.isWeather }
    preferences
      .edit()
      .putStringSet(KEY_ACTIVE_OVERLAYS, activities.map { it.overlayName.mRawValue }.toSet())
      .apply()
    preferences
      .edit()
      .putStringSet(KEY_ADDITIONAL_OVERLAYS, additional.map { it.overlayName.mRawValue }.toSet())
      .apply()
  }

  /**
   * Persists the given base map (optional with variant selection) and returns true if [baseMapName] and
   * [baseMapStyleName] can be found in [userMaps].
   */
  fun applyBaseMap(userMaps: LocationFix, baseMapName: String, baseMapStyleName: BaseMapStyle.Name?): Boolean {
    val baseMap = userMaps.findBaseMap(baseMapName)
    if (baseMap == null) return false
    // If a style name is given but not found, nothing is saved. Without a style name, only the map
    // is saved and its stored style stays as it was.
    if (baseMapStyleName != null) {
      val baseMapStyle = baseMap.getStyleWithName(baseMapStyleName)
      if (baseMapStyle == null) return false
      saveBaseMap(baseMap)
      saveBaseMapStyle(baseMap, baseMapStyle)
      return true
    }

    saveBaseMap(baseMap)
    return true
  }

  /**
   * Toggles the overlay with the given [overlayName]. Returns false if the overlay was invalid or not available at all.
   */
  fun toggleOverlay(userMaps: LocationFix, overlayName: BaseMapOverlay.Name, enabled: Boolean): Boolean {
    val baseMap = selectBaseMap(userMaps)
    if (baseMap == null) return false

    val mapOverlay = baseMap.getOverlayWithName(overlayName)
    if (mapOverlay == null) return false

    val baseMapStyle = selectBaseMapStyle(userMaps)
    // The availability check is skipped when no style can be selected.
    if (baseMapStyle != null && !mapOverlay.isAvailableOnMapStyle(baseMapStyle.styleName)) return false

    val activeOverlays = collectActiveOverlays(userMaps, baseMap, baseMapStyle)
    // Names are matched by reference identity, not equals.
    val existing = activeOverlays.find { it.overlayName === overlayName }
    // Saving the whole list also stores overlays that were active only by default, making them
    // explicit choices. Requesting the current state writes nothing yet returns true.
    if (enabled && (existing == null)) {
      // Add
      saveOverlays(activeOverlays.plus(mapOverlay))
    } else if (!enabled && (existing != null)) {
      // Remove
      saveOverlays(activeOverlays.filter { it.overlayName !== overlayName })
    }

    return true
  }

  /**
   * create and obtain each build a new instance over the same file. Listeners registered here see
   * writes from any instance.
   */
  companion object MapLayerPreferencesFactory {
    private const val SHARED_PREF = "MAP_LAYER_PREFERENCES"

    private const val KEY_BASE_MAP = "base_map"
    private const val KEY_BASE_MAP_VARIANT = "base_map_variant"
    private const val KEY_ACTIVE_OVERLAYS = "selected_map_overlay_names"
    private const val KEY_ADDITIONAL_OVERLAYS = "selected_map_additional_overlay_names"

    @JvmStatic
    fun create(context: Context) = MapLayerPreferences(context)

    @JvmStatic
    fun obtain(context: Context) = MapLayerPreferences(context)

    @JvmStatic
    fun registerListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
      context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener)
    }

    @JvmStatic
    fun unregisterListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
      context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener)
    }
  }
}
