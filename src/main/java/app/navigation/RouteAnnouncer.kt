/*
 * Turns route-tracking updates into spoken navigation output through a TTS wrapper. RouteAnnouncer
 * receives RouteCourse updates and recording-state callbacks, decides which status message or
 * crossing instruction applies, and speaks it. Three sets remember what has already been said:
 * crossing feature indexes and message keys. These sets are cleared on a route change and partly
 * reset as the on-route and direction state flips. A main-thread Handler holds delayed crossing
 * announcements, and every update cancels and reschedules them; start() initializes TTS and stop()
 * shuts it down and drops pending posts.
 */
package app.navigation

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import app.duration.ResourceTextBuilder
import app.units.format.FormatterFactory
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.gozo.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.NavigationUtils.MetaTextKey
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourse.RouteCrossing
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.navigation.getTrueNorthBearing
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.navigation.Sign
import com.zendelix.showcase.content.audioguide.player.AudioGuideManager
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import kotlin.math.abs
import kotlin.math.max
import location.TrackRecorderStates.RecordingState
import location.TrackRecorderStates.RouteStateListener

/**
 * Acts as a RouteCourseManager listener for route progress and as a RouteStateListener for
 * recording and GPS events; only GPS, route and route-course callbacks produce speech.
 */
class RouteAnnouncer(context: Context) : RouteCourseManager.Listener, RouteStateListener {

    private val context: Context
    private val tts: TTS
    private val handler: Handler
    private val formatterFactory: FormatterFactory
    private val trackRecorder: TrackRecorderPreferences

    /**
     * Feature indexes of crossings whose at-crossing speech was spoken or deliberately skipped;
     * adding an index again changes nothing.
     */
    private val spokenCrossings: MutableSet<Int> = LinkedHashSet()
    /**
     * Feature indexes whose before-crossing instruction was spoken, or marked so it is never
     * spoken, as when the user rejoins the route or at the start crossing.
     */
    private val preAnnouncedCrossings: MutableSet<Int> = LinkedHashSet()
    /**
     * Holds MetaTextKey raw values plus the literal "announcement_start" marker; a key's presence
     * suppresses that message until resetTrackStatusMessages or onRouteChanged removes it.
     */
    private val announcedMessages: MutableSet<String> = LinkedHashSet()
    /**
     * Distance to the route recorded when the beside-the-track message is spoken; it stays null
     * until then, so the far-off check cannot fire before that message.
     */
    private var lastDistanceToRoute: Float? = null

    init {
        this.context = context
        // The TTS object is only constructed here; tts.initialize() runs in start().
        this.tts = TTS(this.context)

        // Let the audio guide player react to TTS output
        tts.addListener(AudioGuideManager.Companion.getInstance(context))

        // Bound to the main looper, so the delayed crossing announcements posted in
        // onRouteCourseUpdated run on the main thread.
        this.handler = Handler(Looper.getMainLooper())
        this.formatterFactory = FormatterFactory.Companion.createWithUnits(this.context)
        this.trackRecorder = TrackRecorderPreferences(this.context)
    }

    /**
     * Re-arms messages for the opposite state. For example, while the user is going the wrong way,
     * BACK_ON_THE_TRACK is removed so it can be spoken once the direction is corrected. When the
     * user is back on route, BESIDE_THE_TRACK and FAR_OFF_THE_TRACK become speakable again for the
     * next time they leave the route. It runs first in onRouteCourseUpdated, so these removals
     * take effect before that update's checks.
     */
    fun resetTrackStatusMessages(routeCourse: RouteCourse) {
        // Reset messages for the opposite state, to allow announcing them again if the user goes
        // back and forth around the track. The idea is not to spam the user with such messages.

        if (routeCourse.isWrongDirection) {
            announcedMessages.remove(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        } else {
            announcedMessages.remove(MetaTextKey.WRONG_DIRECTION.rawValue)
        }
        if (routeCourse.isOnRoute) {
            announcedMessages.remove(MetaTextKey.BESIDE_THE_TRACK.rawValue)
            announcedMessages.remove(MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
        } else {
            announcedMessages.remove(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
        }
    }

    fun start() {
        tts.initialize()
    }

    /**
     * Passing null to removeCallbacksAndMessages removes every pending post, so no delayed
     * crossing announcement fires after shutdown.
     */
    fun stop() {
        tts.shutdown()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Shared by the immediate path and the delayed handler path. The index is recorded before any
     * speech, so a crossing without speech is still not reconsidered on later updates. Speech
     * order is atCrossing, then an optional linking clause, then afterCrossing.
     */
    fun announceCrossing(nextCrossing: RouteCrossing, routeCourse: RouteCourse) {
        // Remember that the crossing has been announced, even if it has no speech.
        spokenCrossings.add(nextCrossing.featureIndex)

        val speech = nextCrossing.crossing.announcement.speech
        if (speech != null) {
            tts.speak(speech.atCrossing)

            val afterCrossing = speech.afterCrossing
            if (afterCrossing != null && afterCrossing.isNotBlank()) {
                // If it's a mountain pass being announced, we don't use the clause linking text.
                if (!Sign.Code.MOUNTAINPASS_CODES.contains(nextCrossing.crossing.announcement.sign.code)) {
                    tts.speak(
                        NavigationUtils.getMetaText(
                            context,
                            routeCourse.route,
                            MetaTextKey.CLAUSE_LINKAGE
                        )
                    )
                }

                tts.speak(afterCrossing)
            }
        }
    }

    /**
     * Speaks a relative direction back to the track plus the distance to it. The heading is
     * subtracted from the bearing to the route, so a route bearing of 90 and a heading of 30 pass
     * 60 to getMetaTextKeyFromAngle. If formatting returns null, nothing is spoken.
     */
    fun announceOffRouteDirection(routeCourse: RouteCourse) {
        // If TTS announcements are disabled, don't speak any meta texts
        if (!trackRecorder.navigationTtsMode.isEnabled) {
            return
        }

        // If the user is on the route or the current location doesn't have any bearing, we cannot
        // really offer any meaningful directions.
        if (!routeCourse.isOnRoute && routeCourse.locationMatch.rawLocation.hasBearing()) {
            // With no known direction to the route, nothing is said.
            val directionToRoute = routeCourse.directionToRoute ?: return
            val deviceHeading = getTrueNorthBearing(routeCourse.locationMatch.rawLocation)
            val distance = routeCourse.locationMatch.distanceToRoute.toDouble()
            val metaTextKey = NavigationUtils.getMetaTextKeyFromAngle(directionToRoute - deviceHeading)
            val str = NavigationUtils.formatTextWithDistanceValue(
                formatterFactory,
                NavigationUtils.getMetaText(context, routeCourse.route, metaTextKey),
                distance
            )
            if (str != null) {
                tts.speak(str)
            }
        }
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        // Dont care
    }

    override fun onStateChanged(previous: RecordingState, current: RecordingState) {
        // Dont care
    }

    override fun onTrackingThresholdCrossed(isLowSpeed: Boolean) {
        // Don't care
    }

    /**
     * Speaks only while navigating with TTS enabled. A present signal reports available; a missing
     * signal reports lost if GPS is enabled and deactivated otherwise.
     */
    override fun onGPSSignalStateChanged(gpsSignalMissing: Boolean, gpsEnabled: Boolean) {
        if (trackRecorder.navigationTtsMode.isEnabled && trackRecorder.isNavigating) {
            if (!gpsSignalMissing) {
                tts.speak(R.string.tracking_gps_available)
            } else if (gpsEnabled) {
                tts.speak(R.string.tracking_gps_lost)
            } else {
                tts.speak(R.string.tracking_gps_deactivated)
            }
        }
    }

    override fun onLocationsUpdated(locations: List<Location>) {
    }

    /**
     * Returns early when navigation is disabled, leaving all memory untouched. Otherwise it clears
     * every dedupe set and pending post, so the new route's messages and crossings can be spoken.
     */
    override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
        if (!NavigationSupport.isNavigationEnabled(context)) return

        // Clear all data
        announcedMessages.clear()
        preAnnouncedCrossings.clear()
        spokenCrossings.clear()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Runs in a fixed order: re-arm status messages, cancel pending posts, check the TTS and
     * navigating gate, then status messages, each of which may return early. The one-time start
     * announcement is handled next, and crossing announcements come last.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        resetTrackStatusMessages(routeCourse)

        // A delayed crossing post from the previous update is dropped here and rescheduled below
        // with fresh timing. Example: 12000 ms away gives a delay of 6500; one second later, 11000
        // ms away gives 5500.
        handler.removeCallbacksAndMessages(null)
        if (!trackRecorder.navigationTtsMode.isEnabled
            || !trackRecorder.isNavigating) {
            return
        }

        // The LESS announcement level asks only for crossings on the important speech channel.
        val nextCrossing = routeCourse.nextCrossing(
            if (trackRecorder.navigationTtsMode == AnnouncementLevel.LESS)
                OutputChannel.SPEECH_IMPORTANT else OutputChannel.SPEECH
        )

        // If we were on this route before, focus on speaking status updates over crossing
        // announcements.
        if (routeCourse.wasEverOnRouteBefore) {
            // Fires on the update where the user has just left the route.
            if (routeCourse.previousMatchWasOnRoute && !routeCourse.isOnRoute) {
                if (!announcedMessages.contains(MetaTextKey.BESIDE_THE_TRACK.rawValue)) {
                    // For manual input the beside-the-track phrase is skipped, but the direction
                    // hint, the key and the distance baseline are still handled.
                    if (routeCourse.locationMatch.inputType != InputType.MANUAL) {
                        tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.BESIDE_THE_TRACK))
                    }
                    announceOffRouteDirection(routeCourse)
                    announcedMessages.add(MetaTextKey.BESIDE_THE_TRACK.rawValue)
                    lastDistanceToRoute = routeCourse.locationMatch.distanceToRoute
                    return
                }
            }

            // If we were off-route, speak again if the user is now 1.2 times further away from
            // the track than when the last announcement regarding the same 'lost' state happened.
            if (!routeCourse.isOnRoute && routeCourse.offRouteMillis > 1000 * 15) {
                if (!announcedMessages.contains(MetaTextKey.FAR_OFF_THE_TRACK.rawValue)) {
                    val currentDistanceToRoute = lastDistanceToRoute
                    if (currentDistanceToRoute != null) {
                        if (routeCourse.locationMatch.distanceToRoute > currentDistanceToRoute * 1.2) {
                            tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.FAR_OFF_THE_TRACK))
                            announceOffRouteDirection(routeCourse)
                            announcedMessages.add(MetaTextKey.FAR_OFF_THE_TRACK.rawValue)
                            return
                        }
                    }
                }
            }

            // If the user went back on the route, post message
            if (!routeCourse.previousMatchWasOnRoute && routeCourse.isOnRoute) {
                if (!announcedMessages.contains(MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.BACK_ON_THE_TRACK))
                    announcedMessages.add(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                }

                // Mark the next crossing as spoken and pre-announced.
                if (nextCrossing != null && routeCourse.shouldAnnounceAtCrossing(nextCrossing)) {
                    spokenCrossings.add(nextCrossing.featureIndex)
                    preAnnouncedCrossings.add(nextCrossing.featureIndex)
                }

                // Ends the update here, so crossing checks resume on the next update.
                return
            }

            // If the user went into the wrong direction, post message
            if (routeCourse.isWrongDirection) {
                if (!announcedMessages.contains(MetaTextKey.WRONG_DIRECTION.rawValue)) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.WRONG_DIRECTION))
                    announcedMessages.add(MetaTextKey.WRONG_DIRECTION.rawValue)
                    return
                }
            }

            // If the user went back into the correct direction post message
            if (routeCourse.previousMatchWasWrongDirection && !routeCourse.isWrongDirection) {
                if (!announcedMessages.contains(MetaTextKey.BACK_ON_THE_TRACK.rawValue)) {
                    tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.BACK_ON_THE_TRACK))
                    announcedMessages.add(MetaTextKey.BACK_ON_THE_TRACK.rawValue)
                    return
                }
            }

            // If we're navigating for the first time...
        } else {
            // The marker makes the start block run once per route, until onRouteChanged clears it.
            if (!announcedMessages.contains("announcement_start")) {
                tts.speak(R.string.navigation_lets_go)

                val startCrossing = routeCourse.startCrossing
                if (startCrossing != null) {
                    var distance = startCrossing.distance
                    // Off route, the gap to the track is added. For example, a start crossing 60 m
                    // ahead plus 30 m off route gives 90, which is within 100, so the crossing's
                    // own speech is used.
                    if (!routeCourse.isOnRoute) {
                        distance += routeCourse.locationMatch.distanceToRoute
                    }

                    val speech = startCrossing.crossing.announcement.speech

                    // If the start position is within 100 meters, speak the start announcement of the crossing.
                    if (distance <= 100 && speech != null && speech.atCrossing != null) {
                        tts.speak(speech.atCrossing)
                        val afterCrossing = speech.afterCrossing
                        if (afterCrossing != null && afterCrossing.isNotBlank()) {
                            if (!Sign.Code.MOUNTAINPASS_CODES.contains(startCrossing.crossing.announcement.sign.code)) {
                                tts.speak(NavigationUtils.getMetaText(context, routeCourse.route, MetaTextKey.CLAUSE_LINKAGE))
                            }
                            tts.speak(afterCrossing)
                        }

                        // If the user is off the route, announce the distance to the track
                    } else if (!routeCourse.isOnRoute) {
                        // If the start is about as far away as the route itself, announce the distance to the start
                        if (abs(distance - routeCourse.locationMatch.distanceToRoute) < 100) {
                            val distFmt = NavigationUtils.formatDistance(formatterFactory, distance, 50.0)
                            val directionToRoute = routeCourse.directionToRoute

                            val string = if (directionToRoute != null) {
                                ResourceTextBuilder.createWithResource(context,
                                    R.string.navigation_start_announcement_with_compass_direction)
                                    .withValue(distFmt)
                                    .withCompassDirection(context.resources.getString(NavigationUtils.announcementResourceFor(directionToRoute)))
                                    .text
                            } else {
                                ResourceTextBuilder.createWithResource(context,
                                    R.string.navigation_start_announcement)
                                    .withValue(distFmt)
                                    .text
                            }

                            tts.speak(string)

                        } else {
                            // Otherwise just speak the distance to the track
                            val distFmt = NavigationUtils.formatDistance(formatterFactory, routeCourse.locationMatch.distanceToRoute, 50.0)
                            val directionToRoute = routeCourse.directionToRoute

                            val string = if (directionToRoute != null) {
                                ResourceTextBuilder.createWithResource(context,
                                    R.string.navigation_off_route_announcement_with_compass_direction)
                                    .withValue(distFmt)
                                    .withCompassDirection(context.resources.getString(NavigationUtils.announcementResourceFor(directionToRoute)))
                                    .text
                            } else {
                                ResourceTextBuilder.createWithResource(context,
                                    R.string.navigation_off_route_announcement)
                                    .withValue(distFmt)
                                    .text
                            }

                            tts.speak(string)
                        }
                    }

                    // Mark the start crossing as announced.
                    preAnnouncedCrossings.add(startCrossing.featureIndex)
                    spokenCrossings.add(startCrossing.featureIndex)
                }

                // Mark the start announcement as done.
                announcedMessages.add("announcement_start")
            }
        }

        // Without a next crossing on the chosen channel there is nothing left to announce.
        val annotation = nextCrossing ?: return

        // If the user is not on route or going into the wrong direction, skip crossing checks
        if (!routeCourse.isOnRoute || routeCourse.isWrongDirection) {
            return
        }

        val crossing = annotation.crossing ?: return
        val announcement = crossing.announcement ?: return
        val speech = announcement.speech ?: return

        // Example: 9000 ms away posts after 3500 ms; 4000 ms away gives max(0, -1500), so it posts
        // immediately. When the time is unknown or at least 12000 ms, the crossing is spoken only
        // if shouldAnnounceAtCrossing allows it.
        if (!spokenCrossings.contains(annotation.featureIndex)) {
            val approximatedMillisToCrossing = routeCourse.approximatedMillisTo(annotation)

            if (approximatedMillisToCrossing != null && approximatedMillisToCrossing < 12000) {
                // Announce the crossing 5.5 seconds before the user is expected to reach it.
                handler.postDelayed(
                    { announceCrossingLater(this, annotation, routeCourse) },
                    max(0, approximatedMillisToCrossing - 5500)
                )
            } else {
                // Otherwise announce the crossing right away if the user is at it.
                if (routeCourse.shouldAnnounceAtCrossing(annotation)) {
                    announceCrossing(annotation, routeCourse)
                }
            }
        }

        // The instruction is spoken at most once per crossing, with the crossing distance
        // formatted into its text.
        if (
            !preAnnouncedCrossings.contains(annotation.featureIndex)
            && routeCourse.shouldAnnounceBeforeCrossing(annotation)
        ) {
            val text = speech.beforeCrossing
            if (text != null) {
                val instruction = NavigationUtils.formatTextWithDistanceValue(
                    formatterFactory, text, annotation.distance.toDouble())
                if (instruction != null) {
                    tts.speak(instruction)
                    // Marked only after speaking, so a null formatting result is tried again on
                    // the next update.
                    preAnnouncedCrossings.add(annotation.featureIndex)
                }
            }
        }
    }

    companion object {
        /**
         * Target of the posted lambda; the announcer stays referenced until the post runs or is
         * removed.
         */
        fun announceCrossingLater(
            announcer: RouteAnnouncer,
            crossing: RouteCrossing,
            routeCourse: RouteCourse
        ) {
            announcer.announceCrossing(crossing, routeCourse)
        }
    }
}
