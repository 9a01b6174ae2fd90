/*
 * Keeps one ongoing navigation notification in step with route-tracking callbacks and restarts the
 * track recorder service when a route ends. A single NotificationCompat.Builder is created once
 * and mutated on every course update: its title, text and large icon are overwritten, then it is
 * rebuilt and posted under the same id, so each post replaces the last one. Both callbacks return
 * at once when NavigationSupport reports navigation as disabled, so nothing is posted or started
 * then.
 */
package app.navigation

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import app.menu.ActionModel
import app.units.format.FormatterFactory
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.ViewLayoutUtils
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.extensions.flipHorizontally
import app.extensions.tint
class NavigationNotifier(applicationContext: Context) : RouteCourseManager.Listener {

    private val context = applicationContext

    private val notificationManager = NotificationManagerCompat.from(applicationContext)

    /**
     * Shared mutable state across callbacks: the title set here shows only until the first course
     * update replaces it, while the tap intent and the pause action stay for the builder's whole
     * life.
     */
    private val notificationBuilder =
        NotificationCompat.Builder(applicationContext, applicationContext.getString(R.string.notification_channel_tracking_id))
            .setSmallIcon(R.drawable.ic_navigation_notification)
            .setContentTitle(applicationContext.getString(R.string.notification_channel_tracking))
            .setContentIntent(
                PendingIntent.getActivity(
                    applicationContext, 0, IntentFactory.createMenuItemIntent(
                        applicationContext,
                        ActionModel.TRACK_RECORDER
                    ),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .addAction(
                TrackRecorderService.createNotificationAction(
                    applicationContext,
                    R.drawable.ic_close_24dp,
                    applicationContext.getString(R.string.tourplanner_pause),
                    TrackRecorderService.NotificationAction.PAUSE
                )
            )

    /**
     * Distance formatter passed to NavigationUtils.formatDistance for both the on-route and
     * off-route titles.
     */
    private val locator = FormatterFactory.create(applicationContext)

    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationSupport.isNavigationEnabled(context)) {
            return
        }

        // Reacts only to a route being dropped; a new route starting or one route replacing
        // another (both non-null) does nothing here.
        if (oldRoute != null && newRoute == null) {
            // Analytics fire only when the destination was reached and the notifier holds an
            // Application context; the service is restarted in either case.
            if (destinationReached && context is Application) {
                // The route ended at its destination
                Analytics2.trackDestinationReached()
            }

            // Sends the RETRIGGER_START action in the "notification_action" extra of an explicit
            // intent to TrackRecorderService.
            val intent = Intent(context, TrackRecorderService::class.java).apply {
                putExtra("notification_action", TrackRecorderService.NotificationAction.RETRIGGER_START)
            }
            context.startService(intent)
        }
    }

    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        if (!NavigationSupport.isNavigationEnabled(context)) {
            return
        }

        if (routeCourse.onRoute) {
            val nextCrossingMatch = routeCourse.nextCrossing(OutputChannel.UI)
            val nextSign = nextCrossingMatch?.crossing?.announcement?.sign
            // Without a next crossing, the title falls back to the distance left on the whole
            // route.
            val distance = nextCrossingMatch?.distance ?: routeCourse.remainingDistance

            notificationBuilder.setContentTitle(NavigationUtils.formatDistance(locator, distance))
            notificationBuilder.setContentText(nextSign?.text ?: "")

            // A drawable id of 0 counts as no icon for this sign.
            NavigationUtils.drawableForSign(nextSign).takeIf { it != 0 }?.let { drawable ->
                var bitmap = BitmapFactory.decodeResource(context.resources, drawable)
                // The sign bitmap is mirrored when the sign needs it, then tinted white in dark
                // mode; each step replaces the bitmap.
                if (NavigationUtils.shouldFlipSign(nextSign)) {
                    bitmap = bitmap.flipHorizontally()
                }
                if (ViewLayoutUtils.isDarkMode(context)) {
                    bitmap = bitmap.tint(androidx.core.content.ContextCompat.getColor(context, R.color.oa_white))
                }
                notificationBuilder.setLargeIcon(bitmap)
            } ?: run {
                // Clears the icon so an arrow left from an earlier update is not kept. The cast
                // selects the Bitmap overload of setLargeIcon.
                notificationBuilder.setLargeIcon(null as android.graphics.Bitmap?)
            }
        } else {
            // Off the route, the title shows the distance back to the route and the icon is a
            // fixed clear symbol.
            notificationBuilder.setContentTitle(NavigationUtils.formatDistance(locator, routeCourse.locationMatch.distanceToRoute))
            notificationBuilder.setContentText(context.getString(R.string.nav_dashboard_notonroute))
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_clear_24dp))
        }

        // The fixed id 10 makes each build replace the previous notification instead of adding a
        // new one.
        notificationManager.notify(10, notificationBuilder.build())
    }

}
