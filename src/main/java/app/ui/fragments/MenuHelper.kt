/*
 * Picks and adjusts the options menu for a detail screen of an OoiDetailed. getMenuResource
 * chooses a menu resource from the item's type, and for tours and tracks also from its plan label
 * or whether RepositoryManager reports it as owned content. updateMenuItem is then applied per
 * menu item: OoiAction availability decides visibility, and the item id selects which repository
 * or offline-map state sets the icon and title. The bookmark, following, download and My Map items
 * each show one of two looks, and setMyMapState holds the My Map pair so other callers can apply
 * it too.
 */
package app.ui.fragments

import android.content.Context
import android.view.MenuItem
import app.action2.OoiAction
import app.live.OfflineMapsLiveData
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.BasketsRepository.BasketId
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import kotlin.jvm.JvmStatic

object MenuHelper {

    @JvmStatic
    fun getMenuResource(context: Context, detailed: OoiDetailed): Int {
        return when (detailed.type) {
            OoiType.TOUR -> {
                val tour = detailed as Tour
                // Branch order matters: a tour with the PLAN label gets the plan menu even when it
                // is owned, so ownership is only checked for tours without that label.
                when {
                    tour.hasLabel(Label.PLAN)                                          -> R.menu.ooi_verbose_menu_plan
                    RepositoryManager.instance(context).utils().isOwnedContent(tour) -> R.menu.ooi_verbose_menu_tour
                    else                                                               -> R.menu.ooi_verbose_menu_tour_not_owned
                }
            }

            OoiType.TRACK -> if (RepositoryManager.instance(context).utils().isOwnedContent(detailed)) {
                R.menu.ooi_verbose_menu_track
            } else {
                R.menu.ooi_verbose_menu_track_not_owned
            }

            OoiType.BASKET -> R.menu.ooi_verbose_menu_list_default

            // These types get 0 instead of a menu resource id.
            OoiType.REGION, OoiType.KNOWLEDGE_PAGE, OoiType.LANDING_PAGE,
            OoiType.CUSTOM_PAGE, OoiType.SOCIAL_GROUP, OoiType.TEAM_ACTIVITY -> 0

            OoiType.CHALLENGE                                                   -> 0

            else                                                                -> R.menu.ooi_verbose_menu_default
        }
    }

    @JvmStatic
    fun updateMenuItem(context: Context, menuItem: MenuItem, detailed: OoiDetailed) {
        val repositoryManager = RepositoryManager.instance(context)
        val ooiAction = OoiAction.fromMenuItemId(menuItem.itemId)

        // Availability drives both flags, so a hidden item is never left enabled.
        menuItem.isVisible = ooiAction.isAvailable(context, detailed)
        menuItem.isEnabled = menuItem.isVisible

        when (menuItem.itemId) {
            // The item id, plus the recently viewed and My Map basket ids, goes to the basket
            // repository, and its answer picks the bookmarked or unbookmarked icon and title.
            R.id.ooi_menu_bookmark -> if (repositoryManager.baskets.isContainedInAny(
                    detailed.id,
                    BasketId.RECENTLY_VIEWED.localId,
                    BasketId.MY_MAP.localId
                )
            ) {
                menuItem.setIcon(R.drawable.ic_bookmarked)
                menuItem.setTitle(R.string.button_title_bookmarked)
            } else {
                menuItem.setIcon(R.drawable.ic_bookmark)
                menuItem.setTitle(R.string.button_title_bookmark)
            }

            R.id.ooi_menu_following -> {
                // Any detail that is not a Basket becomes null here and is passed to isStarred as
                // null.
                val basket = detailed as? Basket

                val isStarred = repositoryManager.starredBaskets.isStarred(basket)

                if (isStarred) {
                    menuItem.setIcon(R.drawable.ic_faved_star_32dp)
                } else {
                    menuItem.setIcon(R.drawable.ic_fav_star_32dp)
                }
            }

            // The downloaded look depends on OfflineMapsLiveData knowing this id, not on the type
            // of content.
            R.id.ooi_menu_download -> if (OfflineMapsLiveData.isDownloaded(context, detailed.id)) {
                menuItem.setIcon(R.drawable.ic_checkmark)
                menuItem.setTitle(R.string.button_title_downloaded)
            } else {
                menuItem.setIcon(R.drawable.ic_download_24dp)
                menuItem.setTitle(R.string.download)
            }

            R.id.ooi_menu_add_to_my_map -> setMyMapState(menuItem, repositoryManager.baskets.isContainedIn(BasketId.MY_MAP.localId, detailed.id))

            // Only planned tours are retitled; other items keep the title from the menu resource.
            R.id.ooi_menu_copy_route -> if (detailed is Tour && detailed.hasLabel(Label.PLAN)) {
                menuItem.title = context.getString(R.string.planSimilarRoute)
            }
        }
    }

    /** The My Map item's label and icon: remove when the item is on My Map, add when it is not. */
    fun setMyMapState(menuItem: MenuItem, onMyMap: Boolean) {
        if (onMyMap) {
            menuItem.setIcon(R.drawable.ic_mymapped)
            menuItem.setTitle(R.string.from_mymap)
        } else {
            menuItem.setIcon(R.drawable.ic_my_map_24dp)
            menuItem.setTitle(R.string.to_mymap)
        }
    }

}
