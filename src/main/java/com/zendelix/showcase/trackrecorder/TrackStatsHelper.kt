/*
 * Supports the track statistics display: it labels stat types and checks screen height to choose
 * the map's fraction. It also merges a category's stats with the user's saved ones into five
 * slots. It publishes a default tracking category once, taken from the track category tree. It
 * binds TrackRecorderService through a TrackRecorderConnection, which unbinds itself after handing
 * over the service.
 */
package com.zendelix.showcase.trackrecorder

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import com.zendelix.gozo.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.TracksRepository
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.TrackStatsType
import com.zendelix.sdk.utils.extensions.findCategory
import kotlin.jvm.internal.Ref

object TrackStatsHelper {
    /**
     * Default attributes for tracks.
     */
    val DEFAULT_TRACK_STATS: List<TrackStatsType> = listOf(
        TrackStatsType.RECORDING_TIME,
        TrackStatsType.TOTAL_DISTANCE,
        TrackStatsType.TOTAL_ASCENT,
        TrackStatsType.TOTAL_DESCENT,
        TrackStatsType.AVERAGE_SPEED,
    )

    /**
     * Returns the localized label for the given [TrackStatsType].
     */
    fun getStatsTypeLabel(statsType: TrackStatsType, context: Context): String {
        return when (statsType) {
            TrackStatsType.RECORDING_TIME -> context.getString(R.string.TrackStats_RecordingTime)
            TrackStatsType.TOTAL_DISTANCE -> context.getString(R.string.TrackStats_TotalDistance)
            TrackStatsType.TOTAL_ASCENT -> context.getString(R.string.TrackStats_TotalAscent)
            TrackStatsType.TOTAL_DESCENT -> context.getString(R.string.TrackStats_TotalDescent)
            TrackStatsType.CURRENT_ALTITUDE -> context.getString(R.string.TrackStats_CurrentAltitude)
            TrackStatsType.AVERAGE_SPEED -> context.getString(R.string.TrackStats_AverageSpeed)
            TrackStatsType.TOTAL_AVERAGE_SPEED -> context.getString(R.string.TrackStats_TotalAverageSpeed)
            TrackStatsType.MAX_SPEED -> context.getString(R.string.TrackStats_MaxSpeed)
            TrackStatsType.COURSE -> context.getString(R.string.TrackStats_Course)
            TrackStatsType.AVERAGE_MINUTES_PER_METER -> context.getString(R.string.TrackStats_MinutesPerMeter)
            TrackStatsType.CURRENT_SPEED -> context.getString(R.string.TrackStats_CurrentSpeed)
            TrackStatsType.ACCELERATION -> context.getString(R.string.TrackStats_Acceleration)
            TrackStatsType.CLIMB_RATE -> context.getString(R.string.TrackStats_ClimbRate)
            TrackStatsType.MINUTES_PER_METER -> context.getString(R.string.TrackStats_MinutesPerMeter)
            TrackStatsType.MAX_ALTITUDE -> context.getString(R.string.TrackStats_MaxAltitude)
            TrackStatsType.MIN_ALTITUDE -> context.getString(R.string.TrackStats_MinAltitude)
            TrackStatsType.MOVEMENT_TIME -> context.getString(R.string.TrackStats_MovementTime)
            TrackStatsType.PAUSE_TIME -> context.getString(R.string.TrackStats_PauseTime)
            TrackStatsType.UNKNOWN -> "--"
            else -> statsType.name
        }
    }

    /**
     * Returns true if the screen height is below 385dp in landscape or below 645dp in portrait.
     */
    fun isShortScreen(context: Context): Boolean {
        val orientation = context.resources.configuration.orientation
        val metrics = context.resources.displayMetrics

        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Dividing by density converts pixels to dp: 1080 px at density 3 is 360 dp, which
            // counts as short in landscape.
            metrics.heightPixels / metrics.density < 385f
        } else {
            metrics.heightPixels / metrics.density < 645f
        }
    }

    /**
     * Returns the map fraction, which is larger on short screens.
     */
    fun getMapFraction(context: Context): Float {
        return if (isShortScreen(context)) 0.5f else 0.417f
    }

    fun getTrackStatsForCategory(
        categoryTree: CategoryTree,
        categoryId: String,
        storedTrackStats: List<TrackStatsType>,
    ): List<TrackStatsType> {
        // An id that is not in the tree gives null category stats, so only the saved stats or the
        // defaults apply.
        return resolveTrackStats(
            categoryTree.findCategory(categoryId)?.trackStatsTypes, storedTrackStats
        )
    }

    fun resolveTrackStats(
        categoryTreeTrackStats: List<TrackStatsType>?,
        settingsTrackStats: List<TrackStatsType>,
    ): List<TrackStatsType> {
        // With saved stats the result always has exactly five entries. A saved non-UNKNOWN slot
        // wins; otherwise the category's stat at that index is used, otherwise UNKNOWN. Saved
        // [UNKNOWN, MAX_SPEED] with category [RECORDING_TIME, TOTAL_DISTANCE, TOTAL_ASCENT] gives
        // [RECORDING_TIME, MAX_SPEED, TOTAL_ASCENT, UNKNOWN, UNKNOWN]. Saved entries past index 4
        // are ignored.
        return if (settingsTrackStats.isNotEmpty()) {
            (0..4).map {
                val recorderTrackStats = settingsTrackStats.getOrElse(it) { TrackStatsType.UNKNOWN }
                if (recorderTrackStats != TrackStatsType.UNKNOWN) {
                    settingsTrackStats[it]
                } else {
                    // Replace TrackStat with type from category or UNKNOWN
                    categoryTreeTrackStats?.getOrElse(it) { TrackStatsType.UNKNOWN }
                        ?: TrackStatsType.UNKNOWN
                }
            }
        } else {
            // Without saved stats, the category list is returned as is, at any length, and is not
            // padded to five.
            if (categoryTreeTrackStats.isNullOrEmpty()) {
                DEFAULT_TRACK_STATS
            } else {
                categoryTreeTrackStats
            }
        }
    }


    /**
     * Publishes the first tracking category, unless one is chosen already: the saved default
     * category of the track category tree, else the tracks' default category, else the tree's
     * first category, else the tree itself.
     */
    fun publishDefaultTrackingCategory(context: Context) {
        // Returns early once a category has been emitted. The replay cache is checked again in the
        // callback because another caller may set a category while the tree loads.
        if (TrackRecorderFlows.trackingCategory.replayCache.isNotEmpty()) return
        // With no saved default, the repository's default category id is used.
        val defaultId = TrackRecorderPreferences(context).defaultTrackingCategoryId ?: TracksRepository.DEFAULT_CATEGORY_ID
        OAX(context).routing().loadTree(OoiType.TRACK).async { tree ->
            val category = tree?.let { it.findCategory(defaultId) ?: it.categories?.firstOrNull() ?: it }
            if (category != null && TrackRecorderFlows.trackingCategory.replayCache.isEmpty()) {
                TrackRecorderFlows.setTrackingCategory(category)
            }
        }
    }

    fun bindTrackRecorderService(
        context: Context,
        callback: (trackRecorderService: TrackRecorderService?) -> Unit,
    ) {
        // The connection unbinds itself through this reference once connected.
        val ref = Ref.ObjectRef<ServiceConnection?>()
        val connection = TrackRecorderConnection(callback, ref, context)
        // BIND_AUTO_CREATE creates the service if needed, and keeps it for as long as the binding
        // lasts.
        context.bindService(
            Intent(context, TrackRecorderService::class.java),
            connection,
            Context.BIND_AUTO_CREATE
        )
        // Stored after bindService returns; the connection reads it in onServiceConnected to
        // unbind.
        ref.element = connection
    }
}
