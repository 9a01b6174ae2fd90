/*
 * Builds 3D map URLs as live data, with the base map and style either fixed for the OA map or
 * taken from the user's map config. The init block fills mapSource once from the user map config.
 * Each loadMap3DUrl call creates, registers and keeps a new loader that reads mapSource when it
 * refreshes. No loader is reused, so the list grows with every call until onCleared.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.extensions.observeForeverOnce
import app.extensions.toLocation
import app.live.BroadcastLiveData
import app.live.UserMapConfigViewModel
import app.map2.MapConfig
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.project.map.BaseMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle

class MapStyleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every loader is kept, so onCleared unregisters all of them.
     */
    private val loaders = mutableListOf<BroadcastLiveData<String>>()

    private var mapSource: MapConfig? = null

    init {
        UserMapConfigViewModel.getInstance(application).observeForeverOnce {
            // Until this callback has run, mapSource is null, so loaders without loadOAMap post a
            // null URL.
            mapSource = it?.configFor(application.applicationContext)
        }
    }

    override fun onCleared() {
        super.onCleared()

        loaders.forEach { it.unregister() }
        loaders.clear()
    }

    fun loadMap3DUrl(id: String?,
                     zoom: Double?,
                     location: ApiLocation?,
                     loadOAMap: Boolean): LiveData<String> {

        val output = Map3DUrlLoader(loadOAMap, this, id, zoom, location, getApplication())
        loaders.add(output)
        output.register()

        return output

    }

    private class Map3DUrlLoader(private val loadOAMap: Boolean,
                                 private val viewModel: MapStyleViewModel,
                                 private val id: String?,
                                 private val zoom: Double?,
                                 private val location: ApiLocation?,
                                 application: Application) : BroadcastLiveData<String>(application, null) {
        override fun refreshData() {
            val baseMap = if (loadOAMap) {
                BaseMap.Source.OAC.mRawValue
            } else {
                viewModel.mapSource?.baseMap?.name
            }
            if (baseMap == null) {
                postMapUrl(null)
                return
            }

            // An id takes precedence. Zoom and location are used only when id is null and both are
            // present; otherwise null is posted.
            if (id != null) {
                // The style is fixed to summer for the OA map; otherwise it comes from the user
                // config and may be null.
                val loader = oax.projectX().map3DModeUrl(id, baseMap,
                        if (loadOAMap) BaseMapStyle.Name.SUMMER.mRawValue else viewModel.mapSource?.styleName?.name)

                loader.async(::postMapUrl)
            } else if (zoom != null && location != null) {
                val loader = oax.projectX().map3DModeUrl(zoom, location.toLocation(), baseMap,
                        if (loadOAMap) BaseMapStyle.Name.SUMMER.mRawValue else viewModel.mapSource?.styleName?.name)

                loader.async(::postPositionMapUrl)
            } else {
                postMapUrl(null)
            }
        }

        private fun postMapUrl(result: String?) = setValue(result)

        private fun postPositionMapUrl(result: String?) = setValue(result)
    }

}
