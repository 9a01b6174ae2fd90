package app.shell

import android.content.Context
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox

/**
 * The project's map region, loaded from the project map configuration when the app starts.
 * Until it is known (or when the project has none) the viewport is not enabled.
 */
class MapViewport(context: Context) {

    @Volatile
    private var bounds: BoundingBox? = null

    private val appContext = context.applicationContext

    init {
        reset()
    }

    /** Forgets the region and loads it again. */
    fun reset() {
        bounds = null
        OAX(appContext).project().mapConfiguration().async { configuration ->
            bounds = configuration?.bounds?.takeIf { it.isValid }
        }
    }

    val isEnabled: Boolean get() = bounds != null

    val isActive: Boolean get() = isEnabled

    fun getBounds(): BoundingBox? = bounds

    val boundingBox: BoundingBox? get() = bounds

    fun getCurrentRegionBoundingBox(): BoundingBox? = bounds

    fun getCenter(): ApiLocation? = bounds?.center

    val preferredMapCenter: ApiLocation? get() = getCenter()
}
