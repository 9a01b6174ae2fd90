/*
 * Turns a tap on a challenge, social-group, follow, basket-star, offline-map or snippet action
 * into the matching repository call, navigation or service start for a list fragment. Every action
 * first passes the user-presence gate, and a user who is not present is sent to login while
 * nothing else runs. Repository calls run asynchronously. Only follow and star changes wait for
 * success before they refresh the row and reload the affected repository. The offline-map path
 * goes through downloadMap, which checks entitlement, connectivity and whether a download is
 * already running, then waits once for a location fix before startOfflineMapService builds the
 * service intent.
 */
package app.gallery2

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import app.access.UserAccessGate
import app.display.DimensionUtils
import app.extensions.observeForeverOnce
import app.geo.MapBounds
import app.list.PagerListFragment
import app.live.UserMapConfigViewModel
import app.map2.LocationFix
import app.menu.Navigator
import app.support.PurchaseSettings
import app.viewmodel.PagerListViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.utils.ConnectivityHelper
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.offline.SaveOfflineService

object SnippetActionHandler {

    /**
     * Shortcut for the usual case, where the list row id equals the snippet id.
     */
    @JvmStatic
    fun performSnippetAction(pagerListViewModel: PagerListViewModel<*>, fragment: PagerListFragment<*, *>, ooiSnippet: OoiSnippet, action: BasketAction) {
        performSnippetActionForItem(pagerListViewModel, fragment, ooiSnippet, action = action)
    }
   /**
    * Use this variant when the list row is keyed differently from the object acted on:
    * ooiSnippet.id is what the repositories and challenge calls act on, while listItemId picks the
    * row that fragment.refreshItem redraws.
    */
   @JvmStatic
   fun performSnippetActionForItem(
        pagerListViewModel: PagerListViewModel<*>,
        fragment: PagerListFragment<*, *>,
        ooiSnippet: OoiSnippet,
        listItemId: String = ooiSnippet.id,
        action: BasketAction,
    ) {

        // Everything below runs inside the gate's callback, so the action may run after this call
        // has returned.
        UserAccessGate.whenUserPresent(fragment) { userPresent ->

            if (!userPresent) {
                // When no user is present, the labelled return skips both the action and the final
                // row refresh.
                Navigator.showLogin(fragment)
                return@whenUserPresent
            }

            when (action) {
                // Challenge changes go through the view model with both the object id and the row
                // id, while the social and basket cases call the repositories directly.
                BasketAction.CHALLENGE_SIGNUP -> pagerListViewModel.signUpChallenge(ooiSnippet.id, listItemId)
                BasketAction.CHALLENGE_LEAVE -> pagerListViewModel.leaveChallenge(ooiSnippet.id, listItemId)

                BasketAction.SOCIAL_GROUP_JOIN -> {

                    // async(null) attaches no callback, so the navigation below happens at once,
                    // whether or not the join succeeds; the request and accept cases work the same
                    // way.
                    RepositoryManager.instance(fragment.requireContext()).socialGroups.join(ooiSnippet.id)
                        .async(null)

                    Navigator.showSocialGroup(fragment, ooiSnippet)
                }

                BasketAction.SOCIAL_GROUP_REQUEST -> {

                    RepositoryManager.instance(fragment.requireContext()).socialGroups.request(ooiSnippet.id)
                        .async(null)

                    Navigator.showSocialGroup(fragment, ooiSnippet)
                }

                BasketAction.SOCIAL_GROUP_LEAVE -> {

                    // Leaving opens no screen, so the row refresh at the end of the gate callback
                    // is the only visible update.
                    RepositoryManager.instance(fragment.requireContext()).socialGroups.leave(ooiSnippet.id)
                        .async(null)
                }

                BasketAction.SOCIAL_GROUP_ACCEPT -> {

                    RepositoryManager.instance(fragment.requireContext()).socialGroups.accept(ooiSnippet.id)
                        .async(null)

                    Navigator.showSocialGroup(fragment, ooiSnippet)
                }

                BasketAction.SOCIAL_FOLLOW -> {

                    // Only a successful follow refreshes the row a second time and reloads the
                    // following repository; after a failure the row keeps the state from the
                    // immediate refresh at the end.
                    RepositoryManager.instance(fragment.requireContext()).socialFollowing.follow(ooiSnippet).asyncResult {
                        if (it.isSuccess) {

                            fragment.refreshItem(listItemId)
                            pagerListViewModel.refreshRepository(Repository.Type.SOCIAL_FOLLOWING)
                        }
                    }
                }

                BasketAction.SOCIAL_UNFOLLOW -> {

                    RepositoryManager.instance(fragment.requireContext()).socialFollowing.unfollow(ooiSnippet).asyncResult {
                        if (it.isSuccess) {

                            fragment.refreshItem(listItemId)
                            pagerListViewModel.refreshRepository(Repository.Type.SOCIAL_FOLLOWING)
                        }
                    }
                }

                BasketAction.BASKET_STAR -> {

                    // Star actions require a BasketSnippet; any other snippet type makes the cast
                    // throw ClassCastException.
                    RepositoryManager.instance(fragment.requireContext()).starredBaskets.star(ooiSnippet as BasketSnippet).asyncResult {
                        if (it.isSuccess) {

                            fragment.refreshItem(listItemId)
                            pagerListViewModel.refreshRepository(Repository.Type.STARRED_BASKETS)
                        }
                    }
                }

                BasketAction.BASKET_UNSTAR -> {

                    RepositoryManager.instance(fragment.requireContext()).starredBaskets.unstar(ooiSnippet as BasketSnippet).asyncResult {
                        if (it.isSuccess) {

                            fragment.refreshItem(listItemId)
                            pagerListViewModel.refreshRepository(Repository.Type.STARRED_BASKETS)
                        }
                    }
                }

                BasketAction.DOWNLOAD_MAP -> {
                    // A second gate: the boolean it supplies becomes downloadMap's userPresent
                    // flag, which decides between downloading and the paywall.
                    UserAccessGate.whenOfflineAllowed(fragment) {
                        downloadMap(fragment, ooiSnippet, pagerListViewModel, it)
                    }
                }

                BasketAction.BASKET_SNIPPET_CLICKED -> {
                    Navigator.openOoi(fragment, ooiSnippet, null)
                }

            }

            // Runs for every action once a user is present, right after the action is dispatched
            // and before any async result arrives, so follow and star rows are refreshed again
            // when their call succeeds.
            fragment.refreshItem(listItemId)
        }
    }

    private fun downloadMap(
        fragment: PagerListFragment<*, *>,
        ooiSnippet: OoiSnippet,
        pagerListViewModel: PagerListViewModel<*>,
        userPresent: Boolean
    ) {
        // The download proceeds if the flag is true or if both the destination-app and offline
        // resource switches are on. Otherwise the paywall opens only when purchases are active,
        // and with neither, nothing happens.
        if (userPresent || (fragment.resources.getBoolean(R.bool.destination_app__enabled) && fragment.resources.getBoolean(R.bool.offline__enabled))) {
            if (!ConnectivityHelper.isNetworkAvailable(fragment.requireContext())) {
                val toast = Toast.makeText(
                    fragment.requireContext(),
                    R.string.no_internet_connect,
                    Toast.LENGTH_SHORT
                )
                // The no-connection toast is centred horizontally at the bottom and lifted by 80
                // dp, for example 160 px at density 2.
                toast.setGravity(
                    Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
                    0,
                    DimensionUtils.dpToPixelSize(fragment.requireContext(), 80f)
                )
                toast.show()
                return
            }

            // Only one download runs at a time: while SaveOfflineService is running, a toast is
            // shown instead of a second start.
            if (SaveOfflineService.isRunning()) {
                Toast.makeText(fragment.requireContext(), R.string.download_in_progress, Toast.LENGTH_SHORT).show()
            } else {
                // observeForeverOnce takes the first location fix the view model delivers, and
                // that fix supplies the map configuration the download is checked against.
                UserMapConfigViewModel.getInstance(fragment.requireActivity().application).observeForeverOnce {
                    startOfflineMapService(ooiSnippet, fragment, pagerListViewModel, it)
                }
            }
        } else if (PurchaseSettings.arePurchasesActive(fragment.requireContext())) {
            // The event is both tracked and sent before the paywall opens.
            Analytics2.trackEvent(Analytics2.ShowcaseTrackingEvent.OFFLINE_DOWNLOAD)
            Analytics2.sendEvent(Analytics2.ShowcaseTrackingEvent.OFFLINE_DOWNLOAD)
            Navigator.showPaywall(fragment)
        }
    }

    private fun startOfflineMapService(
        ooiSnippet: OoiSnippet?,
        fragment: PagerListFragment<*, *>,
        pagerListViewModel: PagerListViewModel<*>,
        locationFix: LocationFix?
    ) {
        // The snippet must be an OtherSnippet or the cast throws; if its data is not
        // OfflineMapSnippetData, the method returns without doing anything.
        val offlineMapSnippet = ooiSnippet as OtherSnippet
        val offlineMapSnippetData = offlineMapSnippet.data as? OfflineMapSnippetData ?: return

        // The map config is first requested with the offline map's name and style, and if that
        // yields null it is requested again with the name only. A null locationFix leaves
        // mapConfig null, and then no download starts.
        var mapConfig = locationFix?.createMapConfig(
            fragment.requireActivity().application,
            offlineMapSnippetData.offlineMap?.mapConfig?.name,
            offlineMapSnippetData.offlineMap?.mapConfig?.style
        )
        if (mapConfig == null && locationFix != null) {
            mapConfig = locationFix.createMapConfig(
                fragment.requireActivity().application,
                offlineMapSnippetData.offlineMap?.mapConfig?.name,
                null
            )
        }
        // The download starts only if the config is already available offline or allows offline
        // downloads.
        if (mapConfig?.isAvailableOffline == true || mapConfig?.isOfflineDownloadAllowed == true) {
            pagerListViewModel.selectOfflineMap(offlineMapSnippetData)

            val extras = Bundle()
            extras.putString("offline_map_id", offlineMapSnippet.id)
            // The service gets either the related object id or, when there is none, the union of
            // the map's bounding boxes; the bounds extra is null when the map or its boxes are
            // missing.
            val relatedObjectId = offlineMapSnippetData.offlineMap?.relatedObject?.id
            if (relatedObjectId != null) {
                extras.putString("ooi_id", relatedObjectId)
            } else {
                extras.putParcelable("lat_lng_bounds", offlineMapSnippetData.offlineMap?.boundingBoxes?.let { MapBounds.unionToLatLngBounds(it) })
            }
            val maxZoomLimit = offlineMapSnippetData.offlineMap?.maxZoom
            // A zoom limit of zero, a negative limit or no limit at all is left out of the extras.
            if (maxZoomLimit != null && maxZoomLimit > 0) {
                extras.putInt("max_zoom_limit", maxZoomLimit)
            }

            val serviceIntent = Intent(fragment.requireActivity(), SaveOfflineService::class.java)
            serviceIntent.putExtras(extras)
            fragment.requireActivity().startService(serviceIntent)
        }
    }

}
