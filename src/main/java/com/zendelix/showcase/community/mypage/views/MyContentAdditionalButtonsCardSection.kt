/*
 * Builds the "my contents" card, whose button rows are cleared and rebuilt on every bindUser call.
 * Tours, plans, tracks and POIs rows are always added. A logged-in user also gets conditions and
 * images rows, and facility rows when the DMS flag is on and the user has create permission. A
 * downloads row is added when any of three purchase, access or config checks passes. Each row
 * click logs an analytics event and then passes a MyPageAction to the listener stored by
 * setActionListener.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import androidx.core.view.isVisible
import bf.MyPageAction
import app.mypage2.ActionListener
import app.mypage2.MyPageSection
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.community.ForYouAnswer
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2
import app.access.UserAccessGate
import app.extensions.getPermissionsFor
import app.extensions.setEntryCount
import app.extensions.withUnsyncedCounts
import app.support.PurchaseSettings
import app.units.format.FormatterFactory
import app.display.DimensionUtils

class MyContentAdditionalButtonsCardSection(context: Context, attrs: AttributeSet?) : CardSection(context, attrs), MyPageSection {

    /**
     * Stored by setActionListener and read as target.listener in each open helper, so while it is
     * null a click only logs analytics.
     */
    private var listener: ActionListener? = null

    init {
        // The card stays hidden until the first bindUser call, so it never shows an empty header.
        isVisible = false

        header.text = context.getString(R.string.community_myContents)
    }

    override fun bindUser(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?, syncStatus: SyncStatus) {
        // This is null when no user is given, and then no row gets a count badge.
        val userCounts = user?.withUnsyncedCounts(context)
        // A null last-complete-sync timestamp means no full sync has finished yet. In that case
        // every badge is left unset, so the card does not show counts from partial data.
        val isInitialSync = syncStatus.lastCompleteSyncTimestamp == null

        isVisible = true

        // Add/update buttons

        if (additionalButtonsView.childCount > 0) {
            // Rows from an earlier bind must go first, or each rebind would append a second copy.
            // The row set can also change between binds when the user or their permissions change.
            additionalButtonsView.removeAllViews()
        }

        additionalButtonsView.addButtonResWithIndent(R.string.myTours, R.drawable.ic_tour_alt_24dp).apply {
            setOnClickListener {
                openRoutes(this@MyContentAdditionalButtonsCardSection, it)
            }
            // The user check is implied by userCounts != null, since userCounts is null whenever
            // user is. With user null the row still appears, just without a count.
            if (!isInitialSync && user != null && userCounts != null) {
                setEntryCount(userCounts.toursCount)
            }
            // A mouse hovering this row switches the pointer to a hand through applyHandPointer.
            setHoverListener(this)
        }

        additionalButtonsView.addButtonResWithIndent(R.string.myPlans, R.drawable.ic_tourplanner_24dp).apply {
            setOnClickListener {
                openPlans(this@MyContentAdditionalButtonsCardSection, it)
            }
            if (!isInitialSync && user != null && userCounts != null) {
                setEntryCount(userCounts.plansCount)
            }
            setHoverListener(this)
        }

        additionalButtonsView.addButtonResWithIndent(R.string.community_myTracks, R.drawable.ic_menu_record_selected_24dp).apply {
            setOnClickListener {
                openTracks(this@MyContentAdditionalButtonsCardSection, it)
            }
            if (!isInitialSync && user != null && userCounts != null) {
                setEntryCount(userCounts.tracksCount)
            }
            setHoverListener(this)
        }

        additionalButtonsView.addButtonResWithIndent(R.string.community_myPois, R.drawable.ic_marker_alt_24dp).apply {
            setOnClickListener {
                openPois(this@MyContentAdditionalButtonsCardSection, it)
            }
            if (!isInitialSync && user != null && userCounts != null) {
                setEntryCount(userCounts.poisCount)
            }
            setHoverListener(this)
        }

        // Everything in this block needs a logged-in user. A null user gets only the four rows
        // above, plus downloads if that check passes.
        if (user != null) {
            // Both the dms__enabled resource flag and CREATE_OF permission on FACILITY are needed.
            // If either is missing, the row is skipped.
            if (resources.getBoolean(R.bool.dms__enabled) && user.getPermissionsFor(OoiType.FACILITY).contains(Permission.CREATE_OF)) {
                additionalButtonsView.addButtonResWithIndent(R.string.facilityLocations, R.drawable.ic_guidepost_24dp).apply {
                    setOnClickListener {
                        openFacilityLocations(this@MyContentAdditionalButtonsCardSection, it)
                    }
                    if (!isInitialSync && userCounts != null) {
                        setEntryCount(userCounts.facilityLocationsCount)
                    }
                }
            }
            // This uses the same gate as the facility row, but checks the TASK type, so either row
            // can appear without the other.
            if (resources.getBoolean(R.bool.dms__enabled) && user.getPermissionsFor(OoiType.TASK).contains(Permission.CREATE_OF)) {
                additionalButtonsView.addButtonResWithIndent(R.string.filter_facilityTasks, R.drawable.ic_checkbox_checked).apply {
                    setOnClickListener {
                        openFacilityTasks(this@MyContentAdditionalButtonsCardSection, it)
                    }
                    if (!isInitialSync && userCounts != null) {
                        setEntryCount(userCounts.facilityTasksCount)
                    }
                }
            }

            additionalButtonsView.addButtonResWithIndent(R.string.conditions, R.drawable.ic_current_condition_24dp).apply {
                setOnClickListener {
                    openConditions(this@MyContentAdditionalButtonsCardSection, it)
                }
                if (!isInitialSync && userCounts != null) {
                    setEntryCount(userCounts.conditionsCount)
                }
                setHoverListener(this)
            }

            additionalButtonsView.addButtonResWithIndent(R.string.community_myImages, R.drawable.ic_image_24dp).apply {
                setOnClickListener {
                    openImages(this@MyContentAdditionalButtonsCardSection, it)
                }
                if (!isInitialSync && userCounts != null) {
                    setEntryCount(userCounts.imagesCount)
                }
                setHoverListener(this)
            }
        }

        // Any one of the three checks adds the row. The row never gets a count badge.
        if (PurchaseSettings.isProAccountUpgradesActive(context)
            || UserAccessGate.hasOfflineAccess(user)
            || (resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled))
        ) {
            additionalButtonsView.addButtonResWithIndent(R.string.my_downloads, R.drawable.ic_download_24dp).apply {
                setOnClickListener {
                    openOfflineContent(this@MyContentAdditionalButtonsCardSection, it)
                }
            }
        }

        // This runs after every row is added, so the dividers match the final row list. The 16dp
        // inset is converted to pixels for the current display.
        additionalButtonsView.updateDividers(
            R.color.oa_gray_divider,
            R.color.oa_white,
            DimensionUtils.dpToPixelSize(context, 16f)
        )

        // The whole card also gets the hand pointer, not only the individual rows.
        setHoverListener(this)
    }

    /**
     * This card shows no For You data, so this bind does nothing.
     */
    override fun bindForYouAnswer(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, forYouAnswer: ForYouAnswer?) {
    }

    override fun setActionListener(listener: ActionListener?) {
        this.listener = listener
    }

    /**
     * Each open helper has the same two steps: log a named click with Analytics2, then forward one
     * MyPageAction through the listener.
     */
    private fun openPlans(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("plans")
        target.listener?.onAction(MyPageAction.OPEN_PLANS)
    }

    /**
     * The tours row reports itself as "routes" and opens OPEN_ROUTES.
     */
    private fun openRoutes(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("routes")
        target.listener?.onAction(MyPageAction.OPEN_ROUTES)
    }

    private fun openTracks(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("tracks")
        target.listener?.onAction(MyPageAction.OPEN_TRACKS)
    }

    private fun openPois(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("pois")
        target.listener?.onAction(MyPageAction.OPEN_POIS)
    }

    private fun openConditions(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("conditions")
        target.listener?.onAction(MyPageAction.OPEN_CONDITIONS)
    }

    private fun openImages(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("images")
        target.listener?.onAction(MyPageAction.OPEN_IMAGES)
    }

    private fun openFacilityLocations(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("facilities")
        target.listener?.onAction(MyPageAction.OPEN_FACILITY_LOCATIONS)
    }

    private fun openFacilityTasks(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("facilityTasks")
        target.listener?.onAction(MyPageAction.OPEN_FACILITY_TASKS)
    }

    /**
     * The downloads row reports "offline_content" but sends OPEN_DOWNLOADS.
     */
    private fun openOfflineContent(target: MyContentAdditionalButtonsCardSection, view: View) {
        Analytics2.trackMyContentClick("offline_content")
        target.listener?.onAction(MyPageAction.OPEN_DOWNLOADS)
    }

    /**
     * The icon is set on the view passed in here, which is also the view the listener is attached
     * to.
     */
    private fun setHoverListener(view: View) {
        view.setOnHoverListener { sourceView, event -> applyHandPointer(view, sourceView, event) }
    }

    /**
     * This runs for every hover event the view receives and sets the system hand icon each time.
     * Returning true marks the event as consumed.
     */
    private fun applyHandPointer(targetView: View, sourceView: View, event: MotionEvent?): Boolean {
        targetView.pointerIcon = PointerIcon.getSystemIcon(targetView.context, PointerIcon.TYPE_HAND)
        return true
    }
}
