/*
 * Holds the app's analytics events and their shared mutable state in one object. initialize
 * fetches the Firebase instance and loads the privacy preference. Every tracking method funnels
 * into trackEvent(name, params), which logs only while that flag is set and Firebase was obtained.
 * Enum helpers turn a constant into a lowercase event or screen name with a fixed prefix. Screen
 * views take an explicit name, a fragment's class name, or the calling class found on the stack,
 * and recording and audio-guide timing keep a start time between their start and stop calls.
 */
package com.zendelix.showcase

import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.AbTesting.AbTestingQuestionType

/**
 * App analytics: events go to Firebase Analytics while the user allows tracking (privacy setting).
 * Before [initialize] or when Firebase is not available, events are dropped.
 */
object Analytics2 {
    /**
     * These constants become logged strings through key(), so renaming one changes the event name.
     * Constants with the same name in different enums, such as OFFLINE_DOWNLOAD, log identically.
     */
    enum class Feature2 { AUDIO_GUIDE, BUDDY_BEACON, DISCOVER, GROUPS, JOINT_TRIPS, MY_CHALLENGES, MY_MAP, MY_PAGE, OFFLINE_MODE, REACHABILITY, TRACK }
    enum class Feature { ALL_CHALLENGES, MAP, SKYLINE }
    enum class Event { AVALANCHE_REPORT, MAP_LAYER_PRO_FEATURE, OFFLINE_DOWNLOAD }
    enum class ShowcaseTrackingEvent { FLIGHT_VIDEO_PRO_AND_PRO_PLUS, FLIGHT_VIDEO_PRO_PLUS, MAP_LAYER_BANNER, MENU, MY_PAGE, OFFLINE_DOWNLOAD, SNIPPET_LIST }

    /**
     * These are keys in the default shared preferences. Renaming one loses the stored choice,
     * which then falls back to the default of true.
     */
    private const val PREF_PRIVACY = "analytics_tracking_enabled"
    private const val PREF_ERROR_REPORTING = "analytics_error_reporting_enabled"

    private var firebase: FirebaseAnalytics? = null
    private var trackingEnabled = false
    /**
     * Start times are in milliseconds since the epoch, and 0 means no timing is running.
     */
    private var recordingStart = 0L
    private var audioGuideStart = 0L

    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Lowercases the constant's name without its enum class, so Feature2.AUDIO_GUIDE gives
     * "audio_guide". Kotlin's lowercase() ignores the device locale, so the names stay stable.
     */
    private fun key(e: Enum<*>) = e.name.lowercase()

    @JvmStatic fun initialize(application: Application) {
        // runCatching catches any exception from getInstance and leaves firebase null instead of
        // failing startup.
        firebase = runCatching { FirebaseAnalytics.getInstance(application) }.getOrNull()
        trackingEnabled = isPrivacyEnabled(application)
        // Firebase's own collection switch gets the same flag, so its automatic collection also
        // follows the privacy choice, not only the events sent from here.
        firebase?.setAnalyticsCollectionEnabled(trackingEnabled)
    }

    /**
     * Defaults to true, so tracking is on until the user turns it off.
     */
    @JvmStatic fun isPrivacyEnabled(application: Application): Boolean = prefs(application).getBoolean(PREF_PRIVACY, true)

    /**
     * Updates the stored choice, the in-memory flag and Firebase together, so the change takes
     * effect at once without another initialize.
     */
    @JvmStatic fun setPrivacyEnabled(application: Application, enabled: Boolean) {
        prefs(application).edit().putBoolean(PREF_PRIVACY, enabled).apply()
        trackingEnabled = enabled
        firebase?.setAnalyticsCollectionEnabled(enabled)
    }

    /**
     * Both read the same privacy preference; no separate setting lies behind them.
     */
    @JvmStatic fun isAnalyticsEnabled(application: Application): Boolean = isPrivacyEnabled(application)
    @JvmStatic fun isTrackingAllowed(application: Application): Boolean = isPrivacyEnabled(application)

    @JvmStatic fun isErrorReportingEnabled(application: Application): Boolean = prefs(application).getBoolean(PREF_ERROR_REPORTING, true)

    /**
     * Only stores the choice; trackEvent does not look at this preference.
     */
    @JvmStatic fun setErrorReportingEnabled(application: Application, enabled: Boolean) {
        prefs(application).edit().putBoolean(PREF_ERROR_REPORTING, enabled).apply()
    }

    @JvmStatic @JvmOverloads
    fun trackEvent(name: String, params: Bundle? = null) {
        // Events sent while the flag is off or before initialize are dropped, not queued.
        if (trackingEnabled) firebase?.logEvent(name, params)
    }

    @JvmStatic fun trackEvent(event: Enum<*>) = trackEvent(key(event))
    /**
     * These are prefix helpers. For example, track(Event.AVALANCHE_REPORT) logs
     * "click_avalanche_report", and sendEvent with the same constant logs "send_avalanche_report".
     */
    @JvmStatic fun sendEvent(event: Enum<*>) = trackEvent("send_" + key(event))
    @JvmStatic fun logEvent(event: Enum<*>) = trackEvent("log_" + key(event))
    @JvmStatic fun track(event: Enum<*>) = trackEvent("click_" + key(event))
    @JvmStatic fun trackImpression(event: Enum<*>) = trackEvent("impression_" + key(event))
    /**
     * These two keep one fixed event name and put the lowercased constant in a "source" parameter
     * instead.
     */
    @JvmStatic fun trackProButtonShown(event: Enum<*>) = trackEvent("pro_button_shown", bundleOf("source" to key(event)))
    @JvmStatic fun trackProButtonClicked(event: Enum<*>) = trackEvent("pro_button_clicked", bundleOf("source" to key(event)))
    @JvmStatic fun trackProButtonClick() = trackEvent("pro_button_clicked")

    @JvmStatic fun trackScreen(name: String?, fragment: Fragment?) {
        // An explicit name wins over the fragment's simple class name. With neither, nothing is
        // logged, and the chosen string fills both the screen name and the screen class.
        val screen = name ?: fragment?.javaClass?.simpleName ?: return
        trackEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(FirebaseAnalytics.Param.SCREEN_NAME to screen, FirebaseAnalytics.Param.SCREEN_CLASS to screen))
    }

    @JvmStatic fun trackScreen(feature: Enum<*>) = trackScreen(key(feature), null)
    /** Tracks the screen of the calling class. */
    @JvmStatic fun trackScreen() =
        trackScreen(Throwable().stackTrace.firstOrNull { !it.className.startsWith(Analytics2::class.java.name) }?.className?.substringAfterLast('.'), null)
    /**
     * Same as trackScreen(feature): the screen is named by the constant's lowercase name.
     */
    @JvmStatic fun page(feature: Enum<*>) = trackScreen(key(feature), null)
    /**
     * Always logs the fixed screen "privacy_settings", whoever calls it.
     */
    @JvmStatic fun onScreenCreated() = trackScreen("privacy_settings", null)
    @JvmStatic fun trackFeature(feature: Enum<*>) = trackEvent("feature", bundleOf("feature" to key(feature)))
    @JvmStatic fun trackFeatureOpened(feature: Enum<*>) = trackEvent("feature_opened", bundleOf("feature" to key(feature)))
    @JvmStatic fun trackFeatureUsage(feature: Enum<*>) = trackEvent("feature_used", bundleOf("feature" to key(feature)))

    /**
     * A null type puts a null content_type into the bundle. logAction and trackOoiAction differ
     * only in the event name.
     */
    @JvmStatic fun logAction(action: String, type: OoiType?) = trackEvent("content_action", bundleOf("action" to action, "content_type" to type?.mRawValue))
    @JvmStatic fun trackOoiAction(action: String, type: OoiType?) = trackEvent("ooi_action", bundleOf("action" to action, "content_type" to type?.mRawValue))
    @JvmStatic fun logButtonClick(name: String) = trackEvent("button_click", bundleOf("button" to name))
    @JvmStatic fun trackMyContentClick(name: String) = trackEvent("my_content_click", bundleOf("item" to name))
    /**
     * Logs the standard search event like trackSearch, and adds the chosen title under "selected".
     */
    @JvmStatic fun logSearchSelected(query: String?, title: String?) =
        trackEvent(FirebaseAnalytics.Event.SEARCH, bundleOf(FirebaseAnalytics.Param.SEARCH_TERM to query, "selected" to title))
    @JvmStatic fun logSuggestionSelected(query: String?, title: String?) = trackEvent("suggestion_selected", bundleOf("query" to query, "selected" to title))
    @JvmStatic fun trackSearch(query: String?) = trackEvent(FirebaseAnalytics.Event.SEARCH, bundleOf(FirebaseAnalytics.Param.SEARCH_TERM to query))

    @JvmStatic fun navigationStarted() = trackEvent("navigation_started")
    @JvmStatic fun navigationStopped() = trackEvent("navigation_stopped")
    @JvmStatic fun navigationRerouted() = trackEvent("navigation_rerouted")
    @JvmStatic fun trackDestinationReached() = trackEvent("navigation_destination_reached")

    @JvmStatic fun startTrackRecording(flags: Map<String, Boolean>) {
        recordingStart = System.currentTimeMillis()
        // Each flag becomes a boolean parameter under its own map key. The start time is stored
        // even while tracking is off, so a later stop still measures the full span.
        trackEvent("track_recording_started", Bundle().apply { flags.forEach { (k, v) -> putBoolean(k, v) } })
    }

    @JvmStatic fun stopTrackRecording() {
        // Reports whole seconds, truncated, so a 90 500 ms recording reports 90. Without a start,
        // or on a second stop, the duration is 0 because the start time is reset here.
        val seconds = if (recordingStart > 0) (System.currentTimeMillis() - recordingStart) / 1000 else 0
        recordingStart = 0
        trackEvent("track_recording_stopped", bundleOf("duration_s" to seconds))
    }

    @JvmStatic fun startAudioGuideTracking() {
        audioGuideStart = System.currentTimeMillis()
        trackEvent("audio_guide_started")
    }

    @JvmStatic fun stopAudioGuideTracking() {
        // Follows the same timing rule as recording: truncated seconds, and 0 when no start is
        // running.
        val seconds = if (audioGuideStart > 0) (System.currentTimeMillis() - audioGuideStart) / 1000 else 0
        audioGuideStart = 0
        trackEvent("audio_guide_stopped", bundleOf("duration_s" to seconds))
    }

    /**
     * This parameter set is shared by the two audio-guide events below, and null values are still
     * put into the bundle.
     */
    private fun ooiParams(type: String?, categoryId: String?, id: String?, title: String?) =
        bundleOf("content_type" to type, "category_id" to categoryId, FirebaseAnalytics.Param.ITEM_ID to id, FirebaseAnalytics.Param.ITEM_NAME to title)

    @JvmStatic fun trackOoiAdded(type: String?, categoryId: String?, id: String?, title: String?) = trackEvent("audio_guide_added", ooiParams(type, categoryId, id, title))
    @JvmStatic fun trackOoiPlayed(type: String?, categoryId: String?, id: String?, title: String?) = trackEvent("audio_guide_played", ooiParams(type, categoryId, id, title))

    /**
     * Logs the enum's key string, so SEPARATE gives "separate". Despite the name, it stores
     * nothing.
     */
    @JvmStatic fun setFormat(format: AbTestingQuestionType) = trackEvent("gdpr_format", bundleOf("format" to format.key))
    @JvmStatic fun setPartnerFormat(format: AbTestingQuestionType) = trackEvent("gdpr_partner_format", bundleOf("format" to format.key))
    @JvmStatic fun setOffers(offers: Boolean, partnerOffers: Boolean) = trackEvent("gdpr_offers", bundleOf("offers" to offers, "partner_offers" to partnerOffers))

    @JvmStatic fun trackChallengeSignup(id: String?, title: String?) = trackEvent("challenge_signup", bundleOf(FirebaseAnalytics.Param.ITEM_ID to id, FirebaseAnalytics.Param.ITEM_NAME to title))
    @JvmStatic fun trackChallengeLeave(id: String?, title: String?) = trackEvent("challenge_leave", bundleOf(FirebaseAnalytics.Param.ITEM_ID to id, FirebaseAnalytics.Param.ITEM_NAME to title))
    @JvmStatic fun trackAllChallengesOpened() = trackEvent("all_challenges_opened")
    @JvmStatic fun trackMyChallengesOpened() = trackEvent("my_challenges_opened")
    @JvmStatic fun trackFeaturedChallengeClicked() = trackEvent("featured_challenge_clicked")

    @JvmStatic fun trackClick(withContent: Boolean) = trackEvent("for_you_item_click", bundleOf("with_content" to withContent))
    @JvmStatic fun trackForYouSnippetClick() = trackEvent("for_you_snippet_click")
    @JvmStatic fun trackFollowSomeoneNewClick() = trackEvent("follow_someone_new_click")
    @JvmStatic fun trackSnippetListFooterClick() = trackEvent("snippet_list_footer_click")
    @JvmStatic fun trackSocialFollow() = trackEvent("social_follow")
    @JvmStatic fun trackWhoToFollowSnippetClick() = trackEvent("who_to_follow_snippet_click")

    @JvmStatic fun trackLayerSelection(name: String?, rollback: Boolean) = trackEvent("map_layer_selected", bundleOf("layer" to name, "rollback" to rollback))
    @JvmStatic fun trackLocationShown() = trackEvent("location_shown")
    @JvmStatic fun trackLocationShared() = trackEvent("location_shared")
    @JvmStatic fun trackShopLink(category: String?, url: String?) = trackEvent("shop_link", bundleOf("category" to category, "url" to url))
    @JvmStatic fun trackSkylinePaywall() = trackEvent("skyline_paywall")

    @JvmStatic fun trackLogin() = trackEvent(FirebaseAnalytics.Event.LOGIN)
    @JvmStatic fun trackLogout() = trackEvent("logout")
    @JvmStatic fun trackSignUp() = trackEvent(FirebaseAnalytics.Event.SIGN_UP)
    /**
     * Uses the same standard login event as trackLogin, with the provider as the method parameter.
     */
    @JvmStatic fun trackSingleSignOn(provider: String?) = trackEvent(FirebaseAnalytics.Event.LOGIN, bundleOf(FirebaseAnalytics.Param.METHOD to provider))
    @JvmStatic fun trackSkip(step: String) = trackEvent("onboarding_skip", bundleOf("step" to step))
    @JvmStatic fun trackSkipOnboarding() = trackEvent("onboarding_skipped")
    @JvmStatic fun trackPaywallView() = trackEvent("paywall_view")
    @JvmStatic fun trackLowStorage() = trackEvent("low_storage")
    @JvmStatic fun onImageCaptureStarted() = trackEvent("image_capture_started")
    @JvmStatic fun trackFlightVideoCreated() = trackEvent("flight_video_created")
    @JvmStatic fun trackOneMinuteVideo() = trackEvent("flight_video_one_minute")
}
