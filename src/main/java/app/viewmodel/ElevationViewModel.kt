/*
 * Hands out registered loaders for elevation profile mode configs, for the modes of one category
 * and for snow depth along a GeoJSON collection, and unregisters all of them in onCleared. Configs
 * are cached per mode name for the view model's whole life. The modes slot and the snow-depth slot
 * each hold one loader, which is swapped out when the requested input changes. Each private loader
 * fetches its data in refreshData and sets the result as its value.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.live.BroadcastLiveData
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.ooi.ElevationProfileMode
import com.zendelix.sdk.objects.ooi.ElevationProfileModeConfig

class ElevationViewModel(application: Application) : AndroidViewModel(application) {

    private var snowDepth: BroadcastLiveData<GeoJsonFeatureCollection>? = null
    private var snowDepthRequest: GeoJsonFeatureCollection? = null
    private var modesByCategory: BroadcastLiveData<Pair<String, List<ElevationProfileMode>>>? = null
    private val configs: MutableMap<ElevationProfileMode.Name, BroadcastLiveData<ElevationProfileModeConfig>> = mutableMapOf()

    override fun onCleared() {
        super.onCleared()

        snowDepth?.unregister()
        modesByCategory?.unregister()
        configs.forEach {
            it.value.unregister()
        }
    }

    /**
     * Configs are keyed by mode name, so two modes with the same name share one loader, and later
     * calls never reload it.
     */
    fun configFor(mode: ElevationProfileMode): LiveData<ElevationProfileModeConfig> {
        if (configs.containsKey(mode.name)) {
            return configs[mode.name]!!
        }

        val configLiveData = ElevationConfigLoader(mode, getApplication())
        configs[mode.name] = configLiveData
        configLiveData.register()

        return configLiveData
    }

    fun modesForCategory(categoryId: String): LiveData<Pair<String, List<ElevationProfileMode>>> {
        // Trigger update if the categoryId doesn't match.
        if (modesByCategory?.value?.first == categoryId) {
            return modesByCategory!!
        }

        // This is also reached when the current loader has no value yet, since a null value never
        // matches the id. The old loader is unregistered before the new one replaces it.
        modesByCategory?.unregister()

        val categoryModes = ElevationModesLoader(categoryId, getApplication())
        modesByCategory = categoryModes
        categoryModes.register()

        return categoryModes
    }

    fun loadSnowDepth(geoJsonFeatureCollection: GeoJsonFeatureCollection): LiveData<GeoJsonFeatureCollection> {
        // The size of the coordinates list should be the same as the FeatureCollection we sent to the API
        if (snowDepthRequest != geoJsonFeatureCollection ||
                snowDepth?.value?.joinedCoordinates()?.size != geoJsonFeatureCollection.joinedCoordinates().size) {
            // A new loader is built when the request object differs, or when the loaded coordinate
            // count differs from the request's count. That includes the case where no value has
            // been set yet.
            snowDepth?.unregister()
            snowDepthRequest = geoJsonFeatureCollection

            val loader = SnowDepthLoader(geoJsonFeatureCollection, getApplication())
            snowDepth = loader
            loader.register()
        }

        return snowDepth!!
    }

    private class ElevationModesLoader(private val categoryId: String,
                                       application: Application) :
            BroadcastLiveData<Pair<String, List<ElevationProfileMode>>>(application) {

        override fun refreshData() {
            oax.platformData().loadElevationProfileModes(categoryId).async { postModes(categoryId, it) }
        }

        private fun postModes(category: String, result: List<ElevationProfileMode>?) {
            // A null result is dropped, so observers keep the previous category's modes instead of
            // seeing null.
            if (result != null) {
                setValue(category to result)
            }
        }
    }

    private class ElevationConfigLoader(private val mode: ElevationProfileMode,
                                        application: Application) :
            BroadcastLiveData<ElevationProfileModeConfig>(application) {

        override fun refreshData() {
            oax.platformData().loadElevationProfileConfig(mode.name).async(::postConfig)
        }

        /**
         * Unlike the modes loader, this loader sets a null config as the value.
         */
        private fun postConfig(result: ElevationProfileModeConfig?) = setValue(result)

    }

    private class SnowDepthLoader(private val collection: GeoJsonFeatureCollection,
                                  application: Application) : BroadcastLiveData<GeoJsonFeatureCollection>(application) {

        override fun refreshData() {
            oax.platformData().loadSnowDepth(collection).async(::postSnowDepth)
        }

        private fun postSnowDepth(result: GeoJsonFeatureCollection?) = setValue(result)

    }

}
