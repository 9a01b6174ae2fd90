/*
 * Turns a RouteCourse into what the watch dashboard shows. The state id is fixed once at
 * construction, so an instance that is kept around does not follow later clock changes. update
 * then fills the upper and lower text, the sign image and the colour for that state, using the
 * crossing and distances the caller passes in. Status states keep their texts for HOLD_MS through
 * showUntil, while the on-route and beside-the-track states set showUntil to 0.
 */
package com.zendelix.navigation

import android.content.Context
import android.graphics.Color
import com.zendelix.gozo.R
import com.zendelix.navigation.RouteCourse.RouteCrossing

/** The navigation state shown on the watch dashboard for one [RouteCourse]. */
class WearNavigationState(private val context: Context, routeCourse: RouteCourse) {
    /**
     * Checked in priority order: a reached finish wins over wrong direction, which wins over being
     * on route. An off-route phase longer than FAR_OFF_MS (for example 20 s) counts as far off.
     */
    val id: Int = when {
        routeCourse.finishReached -> STATE_FINISH
        routeCourse.isWrongDirection -> STATE_WRONG_DIRECTION
        routeCourse.isOnRoute -> STATE_ON_ROUTE
        routeCourse.offRouteMillis > FAR_OFF_MS -> STATE_FAR_OFF_ROUTE
        else -> STATE_OFF_ROUTE
    }
    val dashboardTexts = DashboardTexts()

    inner class DashboardTexts {
        var upperText: String? = null
            private set
        var lowerText: String? = null
            private set
        var image: String? = null
            private set
        var color: Int = Color.WHITE
            private set
        /** Status texts stay on the dashboard until this time (ms); 0 holds nothing. */
        var showUntil: Long = 0
            private set

        fun update(nextCrossing: RouteCrossing?, remainingDistance: Float, distanceToRoute: Float) {
            val formatter = app.units.format.FormatterFactory.create(context)
            when (id) {
                STATE_FINISH -> set(context.getString(R.string.nav_reached_destination), null, null, Color.GREEN, HOLD_MS)
                STATE_WRONG_DIRECTION -> set(NavigationUtils.getMetaText(context, routeCourseRoute, NavigationUtils.MetaTextKey.WRONG_DIRECTION), null, null, Color.RED, HOLD_MS)
                // Upper text is the distance to the next crossing, or to the finish when no
                // crossing lies ahead; the crossing's sign text and sign code become the lower
                // text and the image.
                STATE_ON_ROUTE -> set(
                    NavigationUtils.formatDistance(formatter, nextCrossing?.distance ?: remainingDistance),
                    nextCrossing?.crossing?.announcement?.sign?.text,
                    nextCrossing?.crossing?.announcement?.sign?.code?.mRawValue,
                    Color.WHITE, 0
                )
                STATE_FAR_OFF_ROUTE -> set(NavigationUtils.getMetaText(context, routeCourseRoute, NavigationUtils.MetaTextKey.FAR_OFF_THE_TRACK),
                    NavigationUtils.formatDistance(formatter, distanceToRoute), null, Color.YELLOW, HOLD_MS)
                else -> set(NavigationUtils.getMetaText(context, routeCourseRoute, NavigationUtils.MetaTextKey.BESIDE_THE_TRACK),
                    NavigationUtils.formatDistance(formatter, distanceToRoute), null, Color.YELLOW, 0)
            }
        }

        private fun set(upper: String?, lower: String?, image: String?, color: Int, hold: Long) {
            upperText = upper
            lowerText = lower
            this.image = image
            this.color = color
            showUntil = if (hold > 0) System.currentTimeMillis() + hold else 0
        }
    }

    /**
     * Initialized after dashboardTexts, but only read inside update, which cannot run before
     * construction ends.
     */
    private val routeCourseRoute = routeCourse.route

    companion object {
        const val STATE_ON_ROUTE = 1
        const val STATE_OFF_ROUTE = 2
        const val STATE_FAR_OFF_ROUTE = 3
        const val STATE_WRONG_DIRECTION = 4
        const val STATE_FINISH = 5
        private const val FAR_OFF_MS = 15_000L
        private const val HOLD_MS = 5_000L
    }
}
