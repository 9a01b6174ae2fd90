/*
 * Sets up the app process: a static block adds a snippet mixin to both shared mappers, and
 * onCreate runs startup in a fixed order. That order is API server default, the AppConfig and
 * MapViewport state, loggers, notification channels, preference defaults, map services, analytics,
 * optional background services, country, bitmap loader and logout observer. Static accessors let
 * any Context reach the two state objects through the application context. prefetchAppData and the
 * recursive elevation loaders warm SDK caches with fire-and-forget async calls. A logout observer
 * later clears caches and local data on a background block.
 */
package com.zendelix.showcase;

import app.auth.ForceRegistrationPrefs;
import app.access.UserAccessGate;
import app.fennolio.AudioGuidePreferences;
import app.fragments.VideoSettings;
import app.network.HttpClientInjector;
import app.offline.OfflineSettings;
import app.search.RecentSearches;
import settings.AppStartHandler;
import app.settings.NewInstall;
import app.settings.VersionInfo;
import app.shell.AppConfig;
import app.shell.AppLogger;
import app.shell.MapSnapshotBitmapLoader;
import app.shell.MapViewport;
import app.ui.fragments.Logger2;
import harmony.wear.MessageHandler;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.mapbox.mapboxsdk.util.TileServerOptions;
import com.zendelix.gozo.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.ElevationProfileMode;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetMixin;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.showcase.pelvanix.PelvaNixDialogs;
import com.zendelix.showcase.pelvanix.PelvaNixLifecycle;
import com.zendelix.showcase.pelvanix.PelvaNixService;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.skyline.misc.SkylineDataUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

/**
 * Main application instance.
 *
 */
public class OAApplication extends Application {

   /**
    * Assigned in onCreate, so getAppConfig returns null for it until then.
    */
   public AppConfig appConfig;
   public MapViewport mapViewport;

   static {
      // Register additional OoiSnippet Mixin to provide
      // an OoiType enum if it couldn't be determined
      ObjectMappers.getSharedMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
      // Both the plain and the validating shared mapper get the mixin, so OoiSnippet parsing
      // behaves the same whichever mapper reads it; the static block runs once, when the class is
      // initialised.
      ObjectMappers.getSharedValidatingMapper().addMixIn(OoiSnippet.class, OoiSnippetMixin.class);
   }

   /**
    * Both tree callbacks start the same depth-first elevation profile load for every category in
    * the tree.
    */
   public static void onTrackTreeLoaded(Context context, CategoryTree categoryTree) {
      loadElevationProfilesRecursively(context, categoryTree);
   }

   public static void onTourTreeLoaded(Context context, CategoryTree categoryTree) {
      loadElevationProfilesRecursively(context, categoryTree);
   }

   /**
    * Returns null when the context is null or its application context is not this class, so
    * callers must handle null.
    */
   public static AppConfig getAppConfig(Context context) {
      if (context != null && context.getApplicationContext() instanceof OAApplication) {
         OAApplication oaApp = (OAApplication) context.getApplicationContext();
         return oaApp.appConfig;
      }
      return null;
   }

   /**
    * Alias of getAppConfig with the same null rules.
    */
   public static AppConfig getMainServices(Context context) {
      return getAppConfig(context);
   }

   /**
    * Same lookup as getAppConfig, but for the map viewport state.
    */
   public static MapViewport getAppState(Context context) {
      if (context != null && context.getApplicationContext() instanceof OAApplication) {
         OAApplication oaApp = (OAApplication) context.getApplicationContext();
         return oaApp.mapViewport;
      }
      return null;
   }

   /**
    * Boxes the primitive so it can be returned from the enabled-flag lambda in configureLogging.
    */
   public static Boolean boxBoolean(boolean value) {
      return value;
   }

   public static Integer getFirebaseLogPriority() {
      // The tagged analytics logger only passes entries at error priority or above.
      return Logger.PRIORITY_ERROR;
   }

   public static Boolean boxSupportDebugFlag(boolean value) {
      return value;
   }

   /**
    * A null options object is passed through unchanged; otherwise the same instance is marked as
    * needing an API key and returned.
    */
   public static TileServerOptions configureTileServer(TileServerOptions options) {
      if (options == null) {
         return null;
      }
      options.setApiKeyRequired(true);
      return options;
   }

   /**
    * Prefetch some data that will be commonly used within the app
    * so we are more likely to have useful data available, directly
    * after the initial Activity is started.
    */
   public static void prefetchAppData(Context context) {
      // Each request below is asynchronous; passing a null listener means results are only kept in
      // the SDK cache and are not handled here.
      OAX oaxCompat = new OAX(context);

      // Tour and track trees go on to load elevation profiles for every category, while the other
      // requests only fill caches.
      oaxCompat.routing().loadTree(OoiType.TOUR).async(categoryTree -> onTourTreeLoaded(context, categoryTree));
      oaxCompat.routing().loadTree(OoiType.TRACK).async(categoryTree -> onTrackTreeLoaded(context, categoryTree));

      oaxCompat.project().contentTypes().async((ResultListener) null);
      oaxCompat.platformData().loadWaypointIcons(null);

      oaxCompat.platformData().loadTrackStatsCategories().async((ResultListener) null);

      // Facility categories and community responsibles are fetched only when the dms__enabled
      // resource flag is set.
      if (context.getResources().getBoolean(R.bool.dms__enabled)) {
         oaxCompat.category().loadTree(OoiType.FACILITY, false).async((ResultListener) null);
         oaxCompat.cms().communityAddon().fetchResponsibles().async((ResultListener) null);
      }
   }

   public static void loadElevationProfilesRecursively(Context context, CategoryTree categoryTree) {

      // A new OAX is built per call, and the async callback below reuses this instance for the
      // config requests.
      final OAX oaxCompat = new OAX(context);

      // The UPDATE policy with maxStale 14*24*60*60 = 1,209,600, the number of seconds in fourteen
      // days, is also used for the configs below.
      oaxCompat.platformData().loadElevationProfileModes(categoryTree.getId(),
         CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(14 * 24 * 60 * 60).build()
      ).async(elevationProfileModes -> loadElevationProfileConfigs(oaxCompat, elevationProfileModes));

      // Recursion is depth-first and starts one request per node, so a root with two children of
      // three leaves each triggers 1 + 2 + 6 = 9 mode requests.
      List<CategoryTree> categoryTrees = categoryTree.getCategories();
      for (CategoryTree subCategoryTree : categoryTrees) {
         loadElevationProfilesRecursively(context, subCategoryTree);
      }
   }

   /**
    * One config request per returned mode, keyed by its name; an empty list starts none.
    */
   public static void loadElevationProfileConfigs(OAX oaxCompat, List<ElevationProfileMode> modes) {
      for (ElevationProfileMode mode : modes) {
         final ElevationProfileMode.Name key = mode.getName();
         oaxCompat.platformData().loadElevationProfileConfig(key,
            CachingOptions.builder().policy(CachingOptions.Policy.UPDATE).maxStale(14 * 24 * 60 * 60).build()
         ).async((ResultListener) null);
      }
   }

   /**
    * Three gates in order: the buddy_beacon__enabled resource flag, the lifecycle check, then the
    * pro status observer.
    */
   public final void startPelvaNixService() {
      if (!this.getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
         return;
      }

      final PelvaNixLifecycle beaconLifecycle = new PelvaNixLifecycle(this);

      if (!beaconLifecycle.shouldStartBeacon()) {
         return;
      }

      // The observer may fire more than once; onBeaconStateChanged starts the service only when
      // pro and not already running, so repeated calls do not start it twice.
      PelvaNixDialogs.observeProStatus(this, isProObserved -> {
         return onBeaconStateChanged(beaconLifecycle, isProObserved);
      });
   }

   /**
    * Starts the guide only when the feature flag is set and the user left the guide active.
    */
   public final void startAudioGuideService() {
      if (!this.getResources().getBoolean(R.bool.audioguide__enabled)) {
         return;
      }

      final AudioGuidePreferences audioGuidePreferences = new AudioGuidePreferences(this);

      if (!audioGuidePreferences.isAudioGuideActive()) {
         return;
      }

      // Use try-catch block due to failing startService() in the background, leading to IllegalStateException
      try {
         AppLogger.logInfo("service started at app start");
         Intent intent = new Intent(this, AudioGuideService.class);
         intent.setAction("action_audio_guide_start");
         // On Android 8 and later, startService from the background throws IllegalStateException,
         // which is caught and logged as a warning instead of crashing startup.
         this.startService(intent);
      } catch (IllegalStateException e) {
         e.printStackTrace();
         Logger2.logWarning(OAApplication.class.getSimpleName(), "Failed to restart " + AudioGuideService.class.getSimpleName() + " (app is in background): " + e.getMessage());
      }
   }

   /**
    * Mapbox must be initialised before FileSource and OfflineManager are used, so the call order
    * here matters.
    */
   public final void initMapServices() {
      Mapbox.getInstance(this);
      // The default tile server options go through configureTileServer, which requires an API key
      // when they are not null.
      FileSource.getInstance(this).setTileServerOptions(configureTileServer(Mapbox.getTileServerOptions()));
      // Turns off automatic packing of the offline database.
      OfflineManager.getInstance(this).runPackDatabaseAutomatically(false);
      new HttpClientInjector(this).registerProviders();
   }

   /**
    * Builds on the manifest configuration and replaces the shared configuration with one whose
    * country comes from the device.
    */
   public final void configureCountry() {
      Configuration manifestConfiguration = ManifestReader.getConfiguration(this);
      if (manifestConfiguration == null) return;

      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      String countryCode = telephonyManager.getNetworkCountryIso();

      // Check if country code is available.
      if (countryCode.length() != 2) {
         countryCode = telephonyManager.getSimCountryIso();
      }
      // Falls back to the default locale's country when no SIM code is given.
      if (countryCode == null) {
         countryCode = Locale.getDefault().getCountry();
      }
      // If we still don't know and rely only upon the somewhat wrong manifest declaration, oh, well
      if (!countryCode.isEmpty()) {
         Configuration.Builder builder = manifestConfiguration.newBuilder();
         builder.country(countryCode.toUpperCase());
         OA.setSharedConfiguration(builder.build());
      }
   }

   public final void configureLogging() {
      Configuration manifestConfiguration = ManifestReader.getConfiguration(this);
      if (manifestConfiguration == null) return;

      Logger logCat = new LogcatLogger();
      // Logcat and the main file logger are gated by the same static AppConfig suppliers.
      logCat.setLogEnabled(AppConfig::isLogEnabled);
      logCat.setLogPriority(AppConfig::getLogPriority);

      Logger logFile = new FileLogger(this);
      logFile.setLogEnabled(AppConfig::isLogEnabled);
      logFile.setLogPriority(AppConfig::getLogPriority);

      // The analytics logger is created with these event tags.
      Logger logFirebase = AnalyticsEvents.createTaggedLogger(
         "sync_serverstate_ids_vanished",
         "oasdk_token_validation_failed",
         "tracking_invalid_end_segment_data",
         "tracking_new_value_with_less_segments",
         "tracking_new_value_less_segment_coords",
         "tracking_invalid_state_on_create",
         "billing_sync_error");
      // The flag is read once here, and the lambda returns that captured value.
      final boolean firebaseEnabled = this.getResources().getBoolean(R.bool.firebase__enabled);
      logFirebase.setLogEnabled(() -> boxBoolean(firebaseEnabled));
      logFirebase.setLogPriority(OAApplication::getFirebaseLogPriority);

      // The support debug preference is read once at startup, so toggling it affects the
      // "support_log" file logger only after the process restarts.
      boolean activateSupportDebug = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
         getString(R.string.preference_key_app_general_activate_support_debug), false);
      Logger logSupportDebug = new FileLogger(this, "support_log", false);
      logSupportDebug.setLogEnabled(() -> boxSupportDebugFlag(activateSupportDebug));

      Configuration.Builder builder = manifestConfiguration.newBuilder();
      // All four loggers are installed together, replacing the loggers of the shared
      // configuration.
      builder.loggers(logCat, logFile, logFirebase, logSupportDebug);
      OA.setSharedConfiguration(builder.build());
   }

   public final void configureApiServer() {

      VersionInfo versionInfo = new VersionInfo(this);
      Configuration.ApiServer apiServerDefault = ManifestReader.getConfiguration(this).getApiServer();

      // On a new install the manifest API server is saved as the default; on any other state the
      // stored default is loaded instead.
      if (versionInfo.detectState() instanceof NewInstall) {
         versionInfo.saveDefaultApiServer(this, apiServerDefault);
      } else {
         versionInfo.loadDefaultApiServer(this);
      }
   }

   /**
    * Six channels are built and registered in one call: alerts at high importance with the system
    * sound, the rest with vibration, lights and sound off.
    */
   public final void createNotificationChannels() {
      // Create the NotificationChannels

      NotificationManager notificationManager =
         (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

      if (notificationManager == null) {
         return;
      }

      List<NotificationChannel> channels = new ArrayList<>();

      // Alerts keep the default vibration and sound; only lockscreen visibility is set.
      NotificationChannel alerts = new NotificationChannel(
         getString(R.string.notification_channel_alerts_id),
         getString(R.string.notification_channel_alerts),
         NotificationManager.IMPORTANCE_HIGH);
      alerts.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationChannel offlineDownloads = new NotificationChannel(
         getString(R.string.notification_channel_offline_downloads_id),
         getString(R.string.notification_channel_offline_downloads),
         NotificationManager.IMPORTANCE_DEFAULT);
      offlineDownloads.enableVibration(false);
      offlineDownloads.enableLights(false);
      offlineDownloads.setSound(null, null);
      offlineDownloads.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationChannel other = new NotificationChannel(
         getString(R.string.notification_channel_other_id),
         getString(R.string.notification_channel_other),
         NotificationManager.IMPORTANCE_DEFAULT);
      other.enableVibration(false);
      other.enableLights(false);
      other.setSound(null, null);
      other.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationChannel tracking = new NotificationChannel(
         getString(R.string.notification_channel_tracking_id),
         getString(R.string.notification_channel_tracking),
         NotificationManager.IMPORTANCE_DEFAULT);
      tracking.enableVibration(false);
      tracking.enableLights(false);
      tracking.setSound(null, null);
      tracking.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      // The beacon and audio guide channels use low importance, unlike the default importance of
      // downloads, tracking and other.
      NotificationChannel pelvanix = new NotificationChannel(
         getString(R.string.notification_channel_pelvanix_id),
         getString(R.string.pelvanix_heading),
         NotificationManager.IMPORTANCE_LOW);
      pelvanix.setDescription(getString(R.string.pelvanix_setting_sending_notification));
      pelvanix.enableVibration(false);
      pelvanix.enableLights(false);
      pelvanix.setSound(null, null);
      pelvanix.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      NotificationChannel audioguide = new NotificationChannel(
         getString(R.string.notification_channel_audioguide_id),
         getString(R.string.audio_guide),
         NotificationManager.IMPORTANCE_LOW);
      audioguide.enableVibration(false);
      audioguide.enableLights(false);
      audioguide.setSound(null, null);
      audioguide.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

      channels.add(alerts);
      channels.add(offlineDownloads);
      channels.add(tracking);
      channels.add(other);
      channels.add(pelvanix);
      channels.add(audioguide);

      // Creating a channel that already exists does not reset user changes, so running this on
      // each start is harmless.
      notificationManager.createNotificationChannels(channels);
   }

   @Override
   public void onCreate() {
      super.onCreate();

      // Use a separate WebView data directory in processes other than the main one
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
         String process = Application.getProcessName();
         if (getPackageName() != null && !getPackageName().equals(process)) {
            WebView.setDataDirectorySuffix(process);
         }
      }

      // Runs before AppConfig is created so the API server default is settled first.
      configureApiServer();
      appConfig = new AppConfig(this);
      mapViewport = new MapViewport(this);

      configureLogging();

      // Register any NotificationChannel(s) with the OS first, so they exist before we need them
      createNotificationChannels();

      // Always re-init user preferences, in case new values were added to XML file (via .apk update):
      PreferenceManager.setDefaultValues(this, R.xml.preferences, true);

      final ForceRegistrationPrefs forceRegistrationPrefs =
         new ForceRegistrationPrefs(this.getApplicationContext());
      // Cleared on each start, so the forced registration can show again in a new session.
      forceRegistrationPrefs.setForceRegistrationShown(false);

      initMapServices();
      Analytics2.initialize(this);
      AppLogger.init(this);

      // Both services check their own flags and may do nothing.
      startPelvaNixService();
      startAudioGuideService();

      MessageHandler.initializeReceiver(this);

      // Runs after configureLogging, and like it sets the shared configuration from the manifest
      // configuration.
      configureCountry();

      PluggableBitmapCreatorFactory.INSTANCE
         .setPluggableBitmapLoader(new MapSnapshotBitmapLoader(this));

      setupLifecycleCallbacks();

      AppStartHandler.onAppStart(this);
   }

   public final void setupLifecycleCallbacks() {
      // Bound to the process lifecycle owner, so the observer lasts for the whole process.
      UserAccessGate.observeLogout(this, ProcessLifecycleOwner.get(), () -> {
         return clearAllCaches();
      });
   }

   public final Unit clearAllCaches() {
      OAX oaxCompat = new OAX(this);
      // The clearing runs inside an SDK block started asynchronously with no listener; the null
      // return satisfies the Unit-returning lambda.
      oaxCompat.util().block(() -> {
         clearCachesAndData(oaxCompat);
      }).async((ResultListener) null);
      return null;
   }

   public final void clearCachesAndData(OAX oaxCompat) {
      // A single try covers every step, so an exception stops the steps after it and is only
      // printed.
      try {
         RecentSearches.create(this).clear();
         new OfflineSettings(this).setOfflineModeEnabled(false);
         new VideoSettings(this).clearSettings();
         SkylineDataUtils.newInstance().deleteAllSkylineData();
         oaxCompat.clearCache();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Called for each pro status change; starts the beacon service only when the user is pro and it
    * is not already running, with the same background start handling as the audio guide.
    */
   public final Unit onBeaconStateChanged(PelvaNixLifecycle beaconLifecycle, Boolean isPro) {
      if (isPro && !beaconLifecycle.isServiceRunning()) {
         // Use try-catch block due to failing startService() in the background, leading to IllegalStateException
         try {
            AppLogger.logDebug("service started at app start");
            Intent startIntent = new Intent(this, PelvaNixService.class);
            startIntent.setAction("action_beacon_start");
            this.startService(startIntent);
         } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger2.logWarning(OAApplication.class.getSimpleName(), "Failed to restart " + PelvaNixService.class.getSimpleName() + " (app is in background): " + e.getMessage());
         }
      }
      return null;
   }
}
