package app.fragments

import android.location.Location
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.utils.BundleUtils
import dialog.AlertDialogFragment
import app.viewmodel.MapStyleViewModel
import app.extensions.toApiLocation
import kotlin.jvm.JvmStatic

/**
 * Web view fragment that shows a map.
 * The map URL is loaded with the optional arguments of the fragment.
 *
 * Receives error, marker click and title messages from the map.
 */
class MapFragment2 : WebViewFragment2(), AlertDialogFragment.ButtonListener {

    private lateinit var viewModel: MapStyleViewModel

    inner class JsBridge() {

        /**
         * Called from JavaScript off the main thread, so the work is posted to the handler.
         */
        @JavascriptInterface
        fun notifyError(message: String?) {
            message?.let {
                handler.post { showError(message) }
            }
        }

        private fun showError(message: String) {
            // A "no3d" error, matched without regard to case, falls back to reloading with the OA
            // map instead of showing a blocking dialog.
            if (message.contains("no3d", ignoreCase = true)) {
                // Show error snackbar
                view?.let { view ->
                    Snackbar.make(view, getString(R.string.three_d_map_layer_error_message), Snackbar.LENGTH_LONG)
                        .show()

                    // Reload with the OA map
                    loadMap(true)
                }
            } else {
                // Show error alert
                val alertDialog = AlertDialogFragment.builder()
                    .setMessage(message)
                    .setNegativeButton(getString(R.string.ok))
                    .setCancelable(false)
                    .build()

                // The tag lets onButtonClick recognise this dialog.
                showDialog(alertDialog, "error_dialog")
            }
        }

        @JavascriptInterface
        fun notifyMarkerClick(markerId: String?) {
            markerId?.let {
                handler.post { showMarkerDetail(markerId) }
            }
        }

        private fun showMarkerDetail(markerId: String) {
            val moduleFragment = OoiDetailsFragment.newInstanceForId(markerId, null)

            delegate.openFragmentWithTransitions(moduleFragment, null)
        }

        @JavascriptInterface
        fun notifyTitleChange(title: String) {
            handler.post { setToolbarTitle(title) }
        }

        private fun setToolbarTitle(title: String) {
            toolbar?.title = title
        }
    }

    override fun onWebViewReady(webView: WebView) {
        super.onWebViewReady(webView)

        webView.addJavascriptInterface(JsBridge(), "Malimap")
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when (fragment.tag) {
            "error_dialog" -> {
                fragment.dismiss()

                // After an error is acknowledged, the web view stack is popped back.
                popWebViewStack()
            }
        }
    }

    fun loadMap(loadOAMap: Boolean = false) {
        val ooiId = arguments?.getString("ooi_id")
        // getDouble returns 0.0 when no zoom was stored, so a fragment created for a POI passes a
        // zoom of 0.0.
        val zoom = arguments?.getDouble("map_zoom")
        val mapCenterLocation = BundleUtils.getApiLocation(arguments, "location")

        viewModel.loadMap3DUrl(ooiId, zoom, mapCenterLocation, loadOAMap).observe(viewLifecycleOwner) { mapUrl ->
            webView?.clearCache(true)
            // The API key goes in a request header, not in the URL.
            updateUrl(mapUrl, mapOf("X-Api-Key" to oa.configuration.apiKey))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loading waits until here because viewLifecycleOwner must exist before observing.
        loadMap()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is created before loadMap can use it.
        viewModel = ViewModelProvider(this).get(MapStyleViewModel::class.java)
    }

    companion object {

        /**
         * A map fragment for the given location, zoom and title.
         *
         * @param mapCenterLocation The center location for the map.
         * @param zoom              The zoom level for the map.
         * @param title             The title of the fragment.
         */
        @JvmStatic
        fun newInstanceAt(zoom: Double, mapCenterLocation: Location, title: String): MapFragment2 {
            val arguments = Bundle().apply {
                BundleUtils.put(this, "location", mapCenterLocation.toApiLocation())
                putDouble("map_zoom", zoom)
                putString("module_title", title)
            }

            return MapFragment2().apply { setArguments(arguments) }
        }

        /**
         * A map fragment that shows the given POI.
         *
         * @param ooiId The id of the POI.
         * @param title The title of the fragment.
         */
        @JvmStatic
        fun newInstanceForOoi(ooiId: String, title: String): MapFragment2 {
            val arguments = Bundle().apply {
                putString("ooi_id", ooiId)
                putString("module_title", title)
            }

            return MapFragment2().apply { setArguments(arguments) }
        }
    }
}
