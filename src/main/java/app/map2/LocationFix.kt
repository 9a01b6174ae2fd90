package app.map2

import android.content.Context
import app.units.format.FormatterFactory
import com.zendelix.sdk.objects.ooi.Subscription
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.objects.project.map.MapConfiguration
import com.zendelix.sdk.objects.project.map.PayFeature
import java.util.Locale

/**
 * The project's map configuration seen by one [user]: which base maps, styles and paid features
 * the user may use, and the [MapConfig]s built from them. Pro feature 1 needs Pro, 2 needs Pro+;
 * a paid feature needs an active (or cancelled but running) subscription for it.
 */
class LocationFix(val user: User?, val configuration: MapConfiguration) {

    /** The user a purchase would be made for, null when signed out. */
    fun getLocationState(): User? = user

    fun baseMaps(): List<BaseMap> = configuration.maps.orEmpty()

    fun getBaseMaps(): List<BaseMap> = baseMaps()

    fun findBaseMap(name: String?): BaseMap? = baseMaps().firstOrNull { it.name == name }

    fun resolvePayFeature(id: String?): PayFeature? =
        id?.let { configuration.payFeatures?.firstOrNull { feature -> feature.id == id || feature.name == id } }

    fun hasAccess(proFeature: Int): Boolean {
        val membership = user?.membership
        return when {
            proFeature <= 0 -> true
            membership == null -> false
            proFeature == 1 -> membership.isProUser || membership.level > 1 || membership.businessLevel > 1
            else -> membership.level > 1 || membership.businessLevel > 1
        }
    }

    fun hasAccess(proFeature: Int, payFeature: String?): Boolean = hasAccess(proFeature) && (payFeature == null || hasPaid(payFeature))

    private fun hasPaid(payFeature: String): Boolean = user?.membership?.subscriptions.orEmpty().any {
        it.payedContentId == payFeature && (it.status == Subscription.Status.ACTIVE || it.status == Subscription.Status.CANCELLED)
    }

    // MapLayerAdapter marks a layer item selected (shown bright, its tap applied) with these, and takes an unselected
    // item's tap for an upgrade or purchase request: true is returned when the user may use the feature.
    fun isProLocked(proFeature: Int): Boolean = hasAccess(proFeature)

    fun isLocked(proFeature: Int, payFeature: String?): Boolean = hasAccess(proFeature, payFeature)

    /** The config of the user's selected base map, style and overlays. */
    fun configFor(context: Context): MapConfig? {
        val preferences = MapLayerPreferences(context)
        val baseMap = preferences.selectBaseMap(this) ?: return null
        val style = preferences.selectBaseMapStyle(this)
        return build(context, baseMap, style, preferences.collectActiveOverlays(this, baseMap, style))
    }

    fun createConfig(context: Context): MapConfig? = configFor(context)

    fun resolveMapConfig(context: Context): MapConfig? = configFor(context)

    /** The config of the named base map in [styleName] (the base map's own style when null); null when either is unknown. */
    fun findMapConfig(context: Context, baseMapName: String?, styleName: BaseMapStyle.Name?): MapConfig? {
        val baseMap = findBaseMap(baseMapName) ?: return null
        val style = styleName?.let { baseMap.getStyleWithName(it) ?: return null }
        return build(context, baseMap, style, emptyList())
    }

    fun createMapConfig(context: Context, baseMapName: String?, styleName: BaseMapStyle.Name?): MapConfig? =
        findMapConfig(context, baseMapName, styleName)

    private fun build(context: Context, baseMap: BaseMap, style: BaseMapStyle?, overlays: List<com.zendelix.sdk.objects.project.map.BaseMapOverlay>) =
        MapConfig(
            context, Locale.getDefault().language, configuration.fallbackLanguageCode ?: "en",
            FormatterFactory.create(context).distanceUnitSystem, baseMap, style, overlays
        )
}
