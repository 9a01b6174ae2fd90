package app.live

import android.app.Application
import com.zendelix.sdk.objects.BoundingBox
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Keeps the map's content sources together and re-applies each source's current value when the
 * toggle it depends on changes.
 */
class MapContentLiveData(application: Application) : BaseMapContentLiveData(application) {
    internal val webcamsLiveData = WebcamsLiveData(application)
    private val avalancheLiveData = AvalancheLiveData(application)

    internal val imagesLiveData = ImagesLiveData(application)
    /**
     * These sources come from getInstance and so are shared with other users of the same name; the
     * ones above are built new for this object.
     */
    private val audioGuideLiveData: AudioGuideLiveData = AudioGuideLiveData.getInstance(application)
    private val nearbyLiveData: NearbyInfoLiveData = NearbyInfoLiveData.getInstance(application)
    private val interactiveLiveData = InteractiveLiveData.getInstance(application)
    private val reachabilityLiveData = ReachabilityLiveData.getInstance(application)
    private val routingLiveData: RoutingLiveData = RoutingLiveData.getInstance(application)
    private val alertsLiveData: AlertsLiveData = AlertsLiveData.getInstance(application)
    internal val offlineMapsLiveData: OfflineMapsLiveData =
        OfflineMapsLiveData.getInstance(application)

    /**
     * Observer class which clears the routing LiveData whenever the value changes
     */
    private inner class ClearOnToggleObserver(initialValue: Boolean) :
        ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            // The equality check stops a toggle that is set to the value it already has from
            // clearing the route.
            if (oldValue != newValue) {
                routingLiveData.clear()
            }
        }
    }

    /**
     * This is the only observer that isn't private, so code outside the class can delegate a
     * visibility flag to it.
     */
    inner class VisibilityObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Re-applies the last offline maps value so the map follows the new visibility
                // without waiting for a new emission.
                applyOfflineMapsData(offlineMapsLiveData.value)
            }
        }
    }

    private inner class SkiLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // This runs on both on and off, so switching the layer off also re-applies the
                // current audio guide value.
                applyAudioGuideData(audioGuideLiveData.getValue())
                if (newValue) {
                    // The local copies read zoomLevel and boundingBox once each, so the null
                    // checks and the call use the same values.
                    val zoomLevel2: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    // With no zoom level or bounding box yet, no layer request is made; the layer
                    // is only re-applied from its current value.
                    if (zoomLevel2 != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel2.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    private inner class WinterLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Nearby data is re-applied on every change, but layers are requested only when
                // the flag turns on.
                applyNearbyData(nearbyLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    private inner class RouteLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Interactive data is re-applied on every change, but layers are requested only
                // when the flag turns on.
                applyInteractiveData(interactiveLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    private inner class TrafficLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Alerts data is re-applied on every change, but layers are requested only when
                // the flag turns on.
                applyAlertsData(alertsLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    private inner class SnapshotObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Unlike the layer observers, this one asks the avalanche source to refresh
                // instead of requesting map layers.
                applyAvalancheData(avalancheLiveData.getValue())
                if (newValue) {
                    avalancheLiveData.refreshData()
                }
            }
        }
    }

    private inner class CyclingLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Images data is re-applied on every change, but layers are requested only when
                // the flag turns on.
                applyImagesData(imagesLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    private inner class HikingLayerObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Webcam data is re-applied on every change, but layers are requested only when
                // the flag turns on.
                applyWebcamsData(webcamsLiveData.getValue())
                if (newValue) {
                    val zoomLevel: Number? = zoomLevel
                    val boundingBox: BoundingBox? = boundingBox
                    if (zoomLevel != null && boundingBox != null) {
                        updateMapLayers(
                            zoomLevel.toDouble(),
                            boundingBox
                        )
                    }
                }
            }
        }
    }

    private inner class MapModeObserver(initialValue: Boolean) : ObservableProperty<Boolean>(initialValue) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            if (oldValue != newValue) {
                // Only reachability data is re-applied here; a change of map mode never requests
                // layers.
                applyReachabilityData(reachabilityLiveData.getValue())
            }
        }
    }
}
