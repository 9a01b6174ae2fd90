/*
 * Gathers the app's analytics hooks on one Kotlin object, so screens, fragments and the activity
 * report starts, openings, selections, searches, downloads, durations and consent changes through
 * a single entry point. Every track method ignores its arguments and returns at once, so calls in
 * any order and with any values have no effect, and @Suppress silences the warnings about those
 * unused parameters. Most methods carry @JvmStatic for Java callers. The two logger factories hand
 * back fresh loggers that have no link to the tracking calls.
 */
package com.zendelix.showcase

import android.app.Application
import androidx.fragment.app.Fragment
import com.zendelix.sdk.logging.Logger
import com.zendelix.sdk.logging.StackedLogger
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import app.fragments.OriginType

/**
 * Entry points for analytics tracking. The tracking calls do nothing; the logger factories return plain [StackedLogger]s.
 */
@Suppress("UNUSED_PARAMETER", "unused")
object AnalyticsEvents
{
    // @JvmStatic adds a static method on the object's class, so Java code calls
    // AnalyticsEvents.trackAppStart() without going through INSTANCE; the same holds for each
    // annotated method below.
    @JvmStatic
    fun trackAppStart() {}

    @JvmStatic
    fun trackDrawerOpened() {}

    @JvmStatic
    fun trackMenuOpened() {}

    @JvmStatic
    fun trackSettingsOpened() {}

    @JvmStatic
    fun trackSettingsClosed() {}

    @JvmStatic
    fun trackFilterOpened() {}

    @JvmStatic
    fun trackFilterReset() {}

    @JvmStatic
    fun trackFilterApplied() {}

    @JvmStatic
    fun trackLocationTapped() {}

    @JvmStatic
    fun trackCompassTapped() {}

    @JvmStatic
    fun trackMapStyleOpened() {}

    @JvmStatic
    fun trackLayerOpened() {}

    @JvmStatic
    fun trackMapOpened() {}

    @JvmStatic
    fun trackMapClosed() {}

    @JvmStatic
    fun trackScreenView(screenName: String) {}

    // Both arguments are nullable, so callers may pass a category without a URL or neither;
    // nothing here checks them.
    @JvmStatic
    fun trackCategoryOpened(category : String?, url : String?) {}

    @JvmStatic
    fun trackOrientation(orientation: String) {}

    // This method has no @JvmStatic, so Java callers must write
    // AnalyticsEvents.INSTANCE.trackPurchaseStarted(); the same applies to
    // trackPermissionRequested, trackRegisterOpened, trackUpgradeOpened, trackPlatformInstall,
    // trackOnboardingCompleted, trackSessionStart and trackSessionStop.
    fun trackPurchaseStarted() {}

    @JvmStatic
    fun trackSave(id: String, name: String) {}

    @JvmStatic
    fun trackRemove(id: String, name: String) {}

    @JvmStatic
    fun trackPageTitle(title: String?) {}

    @JvmStatic
    fun trackImpression(impression: Analytics2.Feature2) {}

    fun trackPermissionRequested() {}

    @JvmStatic
    fun trackLogin() {}

    fun trackRegisterOpened() {}

    @JvmStatic
    fun trackSignUpStarted(signUpMethod: String) {}

    @JvmStatic
    fun trackSignUpCompleted(signUpMethod: String) {}

    fun trackUpgradeOpened() {}

    @JvmStatic
    fun trackLogout() {}

    @JvmStatic
    fun trackQuestionAnswered(questionType: AbTesting.AbTestingQuestionType) {}

    @JvmStatic
    fun trackMapDownloadStarted(mapName: String, isRasterMap: Boolean, isFullDownload: Boolean) {}

    @JvmStatic
    fun trackOfflineEnabled() {}

    // Durations arrive as a Double with no unit enforced; zero or negative values pass through
    // unchecked because the body is empty.
    @JvmStatic
    fun trackMapViewDuration(mapName: String, duration: Double) {}

    @JvmStatic
    fun trackMapDownloadDuration(mapName: String, duration: Double) {}

    @JvmStatic
    fun trackOoiViewDuration(ooiType: OoiType, duration: Double) {}

    @JvmStatic
    fun trackOoiDownloadDuration(ooiType: OoiType, duration: Double) {}

    @JvmStatic
    fun trackTabletMode(isTablet: Boolean) {}

    @JvmStatic
    fun trackOoiFavorited(ooiType: OoiType) {}

    @JvmStatic
    fun trackNameEntered(name: String) {}

    @JvmStatic
    fun trackQuestionShown(questionType: AbTesting.AbTestingQuestionType) {}

    fun trackPlatformInstall(ignoredId: String, name: String, type: String, categoryId: String?, platformName: String) {}

    @JvmStatic
    fun trackPlaceSelected(id: String, name: String) {}

    @JvmStatic
    fun trackEnabledChanged(isEnabled: Boolean) {}

    @JvmStatic
    fun trackSessionEnd() {}

    @JvmStatic
    fun trackShareOpened() {}

    @JvmStatic
    fun trackNavigationStarted() {}

    @JvmStatic
    fun trackToggle(title: String, isChecked: Boolean) {}

    @JvmStatic
    fun trackConsentChanged(oa: Boolean, partners: Boolean) {}

    @JvmStatic
    fun trackAppInit(application: Application) {}

    @JvmStatic
    fun trackOoiButtonClicked(button: String, ooiType: OoiType) {}

    fun trackOnboardingCompleted() {}

    fun trackSessionStart() {}

    fun trackSessionStop() {}

    @JvmStatic
    fun trackActivityCreated(activity: MainActivity) {}

    @JvmStatic
    fun trackActivityResumed(activity: MainActivity) {}

    @JvmStatic
    fun trackActivityPaused() {}

    // Both screenName and fragment may be null, and the empty body accepts that without any check.
    @JvmStatic
    fun trackFragmentShown(screenName: String?, fragment: Fragment?) {}

    @JvmStatic
    fun trackTypeSelected(type: Analytics2.ShowcaseTrackingEvent) {}

    @JvmStatic
    fun trackItemSelected(type: String, categoryId: String?, id: String, name: String) {}

    @JvmStatic
    fun trackItemViewed(type: String, categoryId: String?, id: String, name: String) {}

    @JvmStatic
    fun trackBack() {}

    @JvmStatic
    fun trackItemRated(type: String, categoryId: String?, id: String, name: String) {}

    @JvmStatic
    fun trackItemShared(type: String, categoryId: String?, id: String, name: String) {}

    @JvmStatic
    fun trackTypeChanged(type: Analytics2.ShowcaseTrackingEvent) {}

    @JvmStatic
    fun trackItemChanged(type: String, categoryId: String?, id: String, name: String) {}

    @JvmStatic
    fun trackSearchOpened() {}

    @JvmStatic
    fun trackSearchFocused() {}

    @JvmStatic
    fun trackSearchCleared() {}

    @JvmStatic
    fun trackSearchSubmitted(keyword: String?, suggestion: String?) {}

    @JvmStatic
    fun trackSearchSuggestion(keyword: String?, suggestion: String?) {}

    @JvmStatic
    fun trackLoginOpened() {}

    @JvmStatic
    fun trackExtendedState(isExtended: Boolean) {}

    @JvmStatic
    fun trackShownState(shown : Boolean) {}

    @JvmStatic
    fun trackOriginSet(origin : OriginType.Origin) {}

    // The application argument is not read; each call builds a new StackedLogger, so two callers
    // never share one logger instance.
    @JvmStatic
    fun createLogger(application: Application) : Logger
    {
        return StackedLogger()
    }

    // The tag list is ignored, so an empty call, null tags or duplicate tags all give the same
    // result: a new StackedLogger per call.
    @JvmStatic
    fun createTaggedLogger(vararg logTagsToRecord : String?) : Logger
    {
        return StackedLogger()
    }
}
