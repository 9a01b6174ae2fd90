/*
 * Shows a user's published track, tour and list counts in the three columns of a
 * ThreeColumnQuickFactsView built in code, and gives a column a click action only when its count
 * is above zero. The view starts hidden, so it stays empty until render is called with a user; a
 * null user, or either blocking check being true, hides it again. Clicks are reported as
 * SocialProfileAction values to the single handler registered through addListener. The handler is
 * read at click time, so it may be set after render.
 */
package com.zendelix.showcase.community.userprofile.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.action.ActionHandler
import app.action.ListenableSource
import app.action.SocialProfileAction
import app.display.DimensionUtils
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.views.ThreeColumnQuickFactsView
import java.util.Locale

class UserProfileQuickFactsView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs), ListenableSource {

    private var listener: ActionHandler? = null

    private lateinit var quickFactsView: ThreeColumnQuickFactsView

    init {
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Created in code and added as this frame's only child, with dividers turned off before it
        // is attached.
        quickFactsView = ThreeColumnQuickFactsView(context)
        quickFactsView.setShowDividers(false)

        addView(quickFactsView)

        visibility = View.GONE

        // The container lookup comes after addView because findViewById searches only this view's
        // descendants.
        val fontScale = resources.configuration.fontScale

        // Enlarged fonts need a taller container
        val containerLayout: ConstraintLayout = findViewById(R.id.content_container)
        val containerLayoutParams = containerLayout.layoutParams
        // Only a font scale above 1.0, such as 1.15 from a larger system text setting, sets the
        // container height to 77dp in pixels; at 1.0 or below the layout's own height is kept.
        if (fontScale > 1.0f && containerLayoutParams != null) {
            containerLayoutParams.height = DimensionUtils.dpToPixelSize(context, 77f)
        }
    }

    override fun addListener(listener: ActionHandler) {
        this.listener = listener
    }

    override fun render(oa: OAX, glideRequests: GlideRequests, formatter: FormatterFactory, user: User?) {
        val isBlocking = user != null && RepositoryManager.instance(context).socialBlocking.isBlocking(user)
        val isBlocker = user != null && RepositoryManager.instance(context).socialBlockers.isBlocker(user)
        if (isBlocking || isBlocker) {
            visibility = View.GONE
            return
        }

        if (user != null) {
            // Missing stats count as zero, which displays "0" and gives that column no click
            // action.
            val toursCount = user.stats?.publishedToursCount ?: 0
            val tracksCount = user.stats?.publishedTracksCount ?: 0
            val listsCount = user.stats?.publishedListsCount ?: 0

            var label = resources.getString(R.string.tracks)
            // A zero count passes null instead of a listener, so this call gives the tracks column
            // no OPEN_TRACKS action.
            var clickListener = if (tracksCount > 0) View.OnClickListener { listener?.onAction(SocialProfileAction.OPEN_TRACKS) } else null
            // The count is formatted with %d in the default locale, so its digits follow the
            // device locale's number format.
            quickFactsView.setItem(ThreeColumnQuickFactsView.Column.FIRST, String.format(Locale.getDefault(), "%d", tracksCount), label,
                    false, clickListener)

            label = resources.getString(R.string.tours)
            clickListener = if (toursCount > 0) View.OnClickListener { listener?.onAction(SocialProfileAction.OPEN_TOURS) } else null
            quickFactsView.setItem(ThreeColumnQuickFactsView.Column.SECOND, String.format(Locale.getDefault(), "%d", toursCount), label,
                    false, clickListener)

            label = resources.getString(R.string.lists)
            clickListener = if (listsCount > 0) View.OnClickListener { listener?.onAction(SocialProfileAction.OPEN_BASKETS) } else null
            quickFactsView.setItem(ThreeColumnQuickFactsView.Column.THIRD, String.format(Locale.getDefault(), "%d", listsCount), label,
                    false, clickListener)

            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }
}
