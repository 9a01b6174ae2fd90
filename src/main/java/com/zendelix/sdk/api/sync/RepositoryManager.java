/*
 * Acts as the process-wide hub for offline sync. It owns one repository per Repository.Type, all
 * built on a single shared mOA client with 45-second timeouts and one stacked logcat and file
 * logger. It routes id-based JSON reads, id mapping, blob loading of images, documents and audio,
 * and sync requests to the right repository. Construction starts three chained background steps:
 * lazy repository init plus manager setup, which opens a latch; an unsynced-id reload plus
 * listener registration; and in-memory id cache refresh. Sync engine callbacks and image
 * notifications recompute a LiveData map of added or updated ids per type. Settings live in a
 * private SharedPreferences file keyed by string resources.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.JavaResult;
import com.zendelix.sdk.ManifestReader;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.blobs.SyncBlob;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.workmanager.queue.Queue;
import com.zendelix.sdk.api.sync.workmanager.queue.QueueManager;
import com.zendelix.sdk.api.sync.workmanager.queue.queues.ContentReachReportQueue;
import com.zendelix.sdk.api.sync.workmanager.sync.SyncManager;
import com.zendelix.sdk.api.util.DeviceStatistic;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.LogcatLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.objects.filter.FilterSetting;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;

import app.resids.StringResources;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Acts as the sync engines' object listener, so every create, update, delete or state change in a
 * registered repository recomputes the unsynced-ids map. Registration happens only in the second
 * background init step.
 */
public class RepositoryManager implements SyncEngine.ObjectListener {

    /**
     * Local broadcast actions sent at the very end of reset(false) and reset(true) respectively,
     * after every repository has been reset and the unsynced map has been emptied.
     */
    public static final String ACTION_SYNC_MANAGER_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_RESET";
    public static final String ACTION_SYNC_MANAGER_SAFE_RESET = "com.zendelix.sdk.api.sync.ACTION_SYNC_MANAGER_SAFE_RESET";

    private static final String KEY_TEMPLATE_LAST_COMPLETE_SYNC_TIMESTAMP = "last_complete_sync_timestamp_%s";
    private static final String KEY_TEMPLATE_LAST_PERIODIC_SYNC_TIMESTAMP = "last_periodic_sync_timestamp_%s";
    /**
     * Name of the private SharedPreferences file holding every value read and written by the get
     * and set overloads.
     */
    private static final String PREFERENCES_NAME = "sync_manager_preferences";

    /**
     * Created lazily under sInstanceLock by instance(). It is assigned only after the constructor
     * returns, so a constructor that throws leaves it null and the next call tries again.
     */
    private static RepositoryManager unique;

    private static final Object sInstanceLock = new Object();

    private final OAX mOA;

    private final Logger mSyncLogger;

    private final SyncManager mSyncManager;

    private final QueueManager mQueueManager;

    private final SharedPreferences mPreferences;

    /**
     * Latest map from repository type to the local ids that are added or updated but not yet
     * synced. It is posted from background threads and replaced by an empty map on reset.
     */
    private final MutableLiveData<Map<Repository.Type, List<String>>> mUnsyncedObjectsLiveData;

    private final UserProfileRepository mUserProfile;

    private final BasketsRepository mBaskets;

    private final ForeignBasketsRepository mForeignBaskets;

    private final ChallengesRepository mChallenges;

    private final CommentsRepository mComments;

    private final ConditionsRepository mConditions;

    private final ForeignConditionsRepository mForeignConditions;

    private final PoisRepository mPois;

    private final ForeignPoisRepository mForeignPois;

    private final GastronomiesRepository mGastronomies;

    private final ForeignGastronomiesRepository mForeignGastronomies;

    private final PurchasesRepository mPurchases;

    private final RoutesRepository mRoutes;

    private final ForeignRoutesRepository mForeignRoutes;

    private final PlansRepository mPlans;

    private final ForeignPlansRepository mForeignPlans;

    private final TracksRepository mTracks;

    private final ForeignTracksRepository mForeignTracks;

    private final FacilitiesRepository mFacilities;

    private final ForeignFacilitiesRepository mForeignFacilities;

    private final TasksRepository mTasks;

    private final ForeignTasksRepository mForeignTasks;

    private final OfflineRepository mOffline;

    private final OfflineMapsRepository mOfflineMaps;

    private final StarredBasketsRepository mStarredBaskets;

    private final MyMapRepository mMyMap;

    private final ImagesRepository mImages;

    private final ForeignImagesRepository mForeignImages;

    private final DocumentsRepository mDocuments;

    private final PelvaNixRepository mPelvaNix;

    private final SocialBlockingRepository mSocialBlockingRepository;

    private final SocialBlockersRepository mSocialBlockersRepository;

    private final SocialFollowersRepository mSocialFollowers;

    private final SocialFollowingRepository mSocialFollowing;

    private final SocialGroupsRepository mSocialGroups;

    private final TeamActivitiesRepository mTeamActivities;

    /**
     * Setting parameters
     */
    public enum BoolSyncSetting {
        /**
         * The enum constant supplies the default used when the key was never written. Images
         * therefore sync over mobile data until the user turns this off.
         */
        SYNC_IMAGES_WITH_MOBILE_DATA(StringResources.sync_images_with_mobile_data, true),
        /**
         * Defaults to false. The logcat and file loggers both read this through lambdas at log
         * time, and requestSync logs device statistics only when logging is enabled.
         */
        WRITE_SYNC_LOG_TO_FILE(StringResources.write_sync_log_to_file, false);

        /**
         * String resource id whose resolved text is the SharedPreferences key. It is resolved
         * through the context on every get and set call, not cached.
         */
        public final int mResourceKey;

        public final boolean mDefaultValue;

        BoolSyncSetting(int key, boolean defaultValue) {
            mResourceKey = key;
            mDefaultValue = defaultValue;
        }
    }

    public enum StringSyncSetting {
        /**
         * A null default means get(StringSyncSetting) returns null until a value has been stored.
         */
        CMS_ACTIVE_LOGON_ORGANIZATION(StringResources.cms_active_logon_organization, null);

        public final int mResourceKey;

        public final String mDefaultValue;

        StringSyncSetting(int key, String defaultValue) {
            mResourceKey = key;
            mDefaultValue = defaultValue;
        }
    }

    public enum StringSetSyncSetting {
        /**
         * Each constant holds one HashSet default for the whole process. get(StringSetSyncSetting)
         * hands SharedPreferences a fresh copy, so a caller that mutates the returned default
         * cannot alter the enum's value.
         */
        FOREIGN_ROUTES_ID_CACHE(StringResources.foreign_routes_id_cache, new HashSet<>()),
        FOREIGN_PLANS_ID_CACHE(StringResources.foreign_plans_id_cache, new HashSet<>()),
        FOREIGN_TRACKS_ID_CACHE(StringResources.foreign_tracks_id_cache, new HashSet<>()),
        FOREIGN_BASKETS_ID_CACHE(StringResources.foreign_baskets_id_cache, new HashSet<>()),
        FOREIGN_CONDITIONS_ID_CACHE(StringResources.foreign_conditions_id_cache, new HashSet<>()),
        FOREIGN_POIS_ID_CACHE(StringResources.foreign_pois_id_cache, new HashSet<>()),
        FOREIGN_GASTROS_ID_CACHE(StringResources.foreign_gastros_id_cache, new HashSet<>()),
        FOREIGN_FACILITIES_ID_CACHE(StringResources.foreign_facilities_id_cache, new HashSet<>()),
        FOREIGN_TASKS_ID_CACHE(StringResources.foreign_tasks_id_cache, new HashSet<>()),
        FOREIGN_IMAGES_ID_CACHE(StringResources.foreign_images_id_cache, new HashSet<>());

        /**
         * Shared default set. It must not be mutated directly, because every read of an unset key
         * is copied from it.
         */
        public final Set<String> mDefaultValue;

        public final int mResourceKey;

        StringSetSyncSetting(int key, Set<String> defaultValue) {
            mResourceKey = key;
            mDefaultValue = defaultValue;
        }
    }

    /**
     * Fully synchronized lazy singleton. Only the context passed on the first successful call is
     * used for construction; contexts passed on later calls are ignored.
     */
    public static RepositoryManager instance(@NonNull Context context) {
        synchronized (sInstanceLock) {
            if (unique == null) {
                unique = new RepositoryManager(context);
            }
            return unique;
        }
    }

    private RepositoryManager(@NonNull Context context) {
        // The configuration is read from the manifest. A missing configuration aborts construction
        // before any repository or background work is created.
        final Configuration configuration = ManifestReader.getConfiguration(context);
        if (configuration == null) {
            throw new IllegalStateException("Configuration must not be null");
        }

        // Every repository is handed this one client, so the 45000 ms write, read and connect
        // timeouts apply to all of their network calls.
        mOA = new OAX(
                context,
                configuration
                        .newBuilder()
                        .writeTimeout(45000L)
                        .readTimeout(45000L)
                        .connectTimeout(45000L)
                        .build());

        // Any exception thrown while building loggers, managers or repositories is logged and
        // rethrown as a RuntimeException, so instance() never returns a partly built manager.
        try {
            final LogcatLogger logcatLogger = new LogcatLogger();
            // Passing a lambda instead of a fixed flag means toggling WRITE_SYNC_LOG_TO_FILE takes
            // effect on the next log call, without rebuilding the loggers.
            logcatLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));
            final FileLogger fileLogger = new FileLogger(context, "syncLogger");
            fileLogger.setLogEnabled(() -> get(BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE));
            mSyncLogger = new StackedLogger(Arrays.asList(logcatLogger, fileLogger));

            // The sync manager and queue manager are shared instances from their companions.
            // setup() is called on them only after every repository has been lazily initialized.
            mSyncManager = SyncManager.Companion.getInstance(context);
            mQueueManager = QueueManager.Companion.getInstance(context);

            mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            mUnsyncedObjectsLiveData = new MutableLiveData<>();

            // Each repository is constructed once for the manager's lifetime and receives the same
            // client and logger. Heavier setup is deferred to lazyInit in the background step
            // below.
            mUserProfile = new UserProfileRepository(mOA, mSyncLogger);

            mBaskets = new BasketsRepository(mOA, mSyncLogger);
            mForeignBaskets = new ForeignBasketsRepository(mOA, mSyncLogger);
            mChallenges = new ChallengesRepository(mOA, mSyncLogger);
            mComments = new CommentsRepository(mOA, mSyncLogger);
            mConditions = new ConditionsRepository(mOA, mSyncLogger);
            mForeignConditions = new ForeignConditionsRepository(mOA, mSyncLogger);
            mPois = new PoisRepository(mOA, mSyncLogger);
            mForeignPois = new ForeignPoisRepository(mOA, mSyncLogger);
            mGastronomies = new GastronomiesRepository(mOA, mSyncLogger);
            mForeignGastronomies = new ForeignGastronomiesRepository(mOA, mSyncLogger);
            mPurchases = new PurchasesRepository(mOA, mSyncLogger);

            mRoutes = new RoutesRepository(mOA, mSyncLogger);
            mForeignRoutes = new ForeignRoutesRepository(mOA, mSyncLogger);
            mPlans = new PlansRepository(mOA, mSyncLogger);
            mForeignPlans = new ForeignPlansRepository(mOA, mSyncLogger);
            mTracks = new TracksRepository(mOA, mSyncLogger);
            mForeignTracks = new ForeignTracksRepository(mOA, mSyncLogger);
            mFacilities = new FacilitiesRepository(mOA, mSyncLogger);
            mForeignFacilities = new ForeignFacilitiesRepository(mOA, mSyncLogger);
            mTasks = new TasksRepository(mOA, mSyncLogger);
            mForeignTasks = new ForeignTasksRepository(mOA, mSyncLogger);

            mOffline = new OfflineRepository(mOA, mSyncLogger);
            mOfflineMaps = new OfflineMapsRepository(mOA, mSyncLogger);

            mStarredBaskets = new StarredBasketsRepository(mOA, mSyncLogger);

            mMyMap = new MyMapRepository(mOA, mSyncLogger);

            mImages = new ImagesRepository(mOA, mSyncLogger);
            mForeignImages = new ForeignImagesRepository(mOA, mSyncLogger);

            mDocuments = new DocumentsRepository(mOA, mSyncLogger);

            mPelvaNix = new PelvaNixRepository(mOA, mSyncLogger);

            mSocialBlockingRepository = new SocialBlockingRepository(mOA, mSyncLogger);
            mSocialBlockersRepository = new SocialBlockersRepository(mOA, mSyncLogger);
            mSocialFollowers = new SocialFollowersRepository(mOA, mSyncLogger);
            mSocialFollowing = new SocialFollowingRepository(mOA, mSyncLogger);
            mSocialGroups = new SocialGroupsRepository(mOA, mSyncLogger);

            mTeamActivities = new TeamActivitiesRepository(mOA, mSyncLogger);

            // Count of one. It opens only when the first background step succeeds, and loadJsons
            // and both waitFullyInitialized overloads block on it.
            mFullyInitializedLatch = new CountDownLatch(1);

            final long startTime = System.currentTimeMillis();
            // The first step initializes repositories in default sync order. An exception from any
            // repository is logged and rethrown, ending the loop, so later repositories and the
            // two managers are not set up.
            JavaResult.from(mOA.util().block(() -> {
                // Lazy init repositories
                for (Repository<?> repository : getRepositoriesByType(SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
                    try {
                        repository.lazyInit();
                    } catch (Exception e) {
                        e.printStackTrace();

                        getSyncLogger().e(getClass().getSimpleName(), "Fatal: Failed to initialize repositories", e);

                        throw new RuntimeException("Fatal: Failed to initialize repositories", e);
                    }
                }

                // The sync manager and then the queue manager are set up only after all
                // repositories have finished lazyInit, so they never see an uninitialized
                // repository.
                mSyncManager.setup();
                mQueueManager.setup();

            })).async(result -> {
                // A failed first step is rethrown here. countDown is never reached, so the latch
                // stays closed and every waiter times out after 20 seconds with false.
                if (result.isFailure()) {
                    throw new RuntimeException(result.exceptionOrNull());
                }

                // Opening the latch before the second and third steps lets readers proceed while
                // unsynced ids are still loading and listeners are not yet attached.
                mFullyInitializedLatch.countDown();

                // Each of the three timing logs measures from the constructor's start time, so the
                // durations are cumulative, not per step.
                getSyncLogger().d(getClass().getSimpleName(), "Asynchronous initialization (first step) took " +
                        (System.currentTimeMillis() - startTime));

                // The second step fills the unsynced-ids LiveData once, before any listener
                // exists, so observers get an initial value.
                mOA.util().block(() -> {
                    reloadUnsyncedObjectIds();
                }).async(second -> {

                    // Add object listener
                    for (Repository.Type type : SyncManager.getDefaultSyncRepositoryTypesOrdered()) {
                        final Repository<?> repository = getRepositoryByType(type);
                        if (repository != null) {
                            repository.getSyncEngine().setObjectListener(RepositoryManager.this);
                        }
                    }

                    getSyncLogger().d(getClass().getSimpleName(), "Asynchronous initialization (second step) took " +
                            (System.currentTimeMillis() - startTime));

                    // The third step refreshes id caches only for repositories that opt in through
                    // shouldCacheIdsInMemory. Others answer id lookups without this warm-up.
                    mOA.util().block(() -> {
                        for (Repository<?> repository : getRepositoriesByType(SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
                            if (repository.shouldCacheIdsInMemory()) {
                                repository.refreshCachedIds();
                            }
                        }
                    }).async(third -> {

                        getSyncLogger().d(getClass().getSimpleName(), "Asynchronous initialization (third step) took " +
                                (System.currentTimeMillis() - startTime));
                    });
                });
            });
        } catch (Exception e) {
            e.printStackTrace();

            getSyncLogger().e(getClass().getSimpleName(), "Fatal: Failed to initialize repositories", e);

            throw new RuntimeException("Fatal: Failed to initialize repositories", e);
        }
    }

    @NonNull
    private static List<ObjectNode> extractJson(@NonNull List<SyncDatabaseObject> objects) {
        final List<ObjectNode> jsons = new ArrayList<>();
        for (SyncDatabaseObject object : objects) {
            jsons.add(object.getJson());
        }
        return jsons;
    }

    @NonNull
    private List<Repository<?>> getRepositoriesSupportingImages() {
        final List<Repository<?>> repositories = new ArrayList<>();
        for (Repository.Type type : SyncManager.getDefaultSyncRepositoryTypesOrdered()) {
            final Repository<?> repository = getRepositoryByType(type);
            if (repository != null && repository.supportsImages()) {
                repositories.add(repository);
            }
        }
        return repositories;
    }

    /**
     * For a backend id, the repositories are collected from the types of every local id it maps
     * to. Each one's sync engine is then asked about the original id, and the first true answer
     * wins. For example, backend id "42" mapped to local ids of two types asks both engines about
     * "42". A local id checks only the repository of its own type.
     */
    public boolean doesObjectExist(@NonNull String objectId) {
        if (objectId == null) {
            return false;
        }

        // A LinkedHashSet keeps one entry per repository even when several local ids share a type,
        // and it preserves discovery order.
        final Set<Repository<?>> repositories = new LinkedHashSet<>();

        if (!SyncUtils.isLocalId(objectId)) {
            final Map<String, Set<String>> mapList = mapBackendIdsToLocalIds(CollectionUtils.wrap(objectId));
            if (mapList.size() < 1) {
                return false;
            }

            // mapBackendIdsToLocalIds keeps every input key, so an empty set here means no
            // repository knew the backend id.
            final Set<String> localIds = mapList.get(objectId);
            if (localIds == null || localIds.size() < 1) {
                return false;
            }

            for (String localId : localIds) {
                final Repository.Type type = Repository.Type.fromId(localId);
                if (type == null) {
                    continue;
                }

                final Repository<?> repository = getRepositoryByType(type);
                if (repository == null) {
                    continue;
                }

                repositories.add(repository);
            }
        } else {
            final Repository.Type type = Repository.Type.fromId(objectId);
            if (type == null) {
                return false;
            }
            final Repository<?> repository = getRepositoryByType(type);
            if (repository == null) {
                return false;
            }
            repositories.add(repository);
        }

        for (Repository<?> repository : repositories) {
            if (repository.getSyncEngine().doesObjectExist(objectId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the enum default when the key has never been written. The key text comes from the
     * string resource, so changing that resource orphans previously stored values.
     */
    public boolean get(@NonNull BoolSyncSetting preference) {
        return mPreferences.getBoolean(mOA.getContext().getString(preference.mResourceKey), preference.mDefaultValue);
    }

    @NonNull
    public BasketsRepository getBaskets() {
        return mBaskets;
    }

    @NonNull
    public PelvaNixRepository getPelvaNix() {
        return mPelvaNix;
    }

    @NonNull
    public ChallengesRepository getChallenges() {
        return mChallenges;
    }

    @NonNull
    public CommentsRepository getComments() {
        return mComments;
    }

    @NonNull
    public ConditionsRepository getConditions() {
        return mConditions;
    }

    @NonNull
    public ContentReachReportQueue getContentReach() {
        return (ContentReachReportQueue) mQueueManager.getQueueByType(Queue.Type.CONTENT_REACH_REPORT);
    }

    @NonNull
    private ContentsModule contents(@Nullable RepositoryQuery query) {
        ContentsModule contentsModule = mOA.contents();
        if (query != null && query.mSyncStates != null && query.mSyncStates.contains(SyncObject.State.DELETED)) {
            if (mOA.getConfiguration().getContentsDataSource() != null
                    && mOA.getConfiguration().getContentsDataSource() instanceof LocalContentsDataSource) {
                LocalContentsDataSource localContentsDataSource = new LocalContentsDataSource(true);
                localContentsDataSource.setOA(mOA);
                contentsModule.setConfiguration(mOA.getConfiguration().newBuilder()
                        .contentsDataSource(localContentsDataSource)
                        .build());
            }
        }

        return contentsModule;
    }

    @NonNull
    public DocumentsRepository getDocuments() {
        return mDocuments;
    }

    @NonNull
    public FacilitiesRepository getFacilities() {
        return mFacilities;
    }

    @NonNull
    public ForeignBasketsRepository getForeignBaskets() {
        return mForeignBaskets;
    }

    @NonNull
    public ForeignConditionsRepository getForeignConditions() {
        return mForeignConditions;
    }

    @NonNull
    public ForeignFacilitiesRepository getForeignFacilities() {
        return mForeignFacilities;
    }

    @NonNull
    public ForeignGastronomiesRepository getForeignGastronomies() {
        return mForeignGastronomies;
    }

    @NonNull
    public ForeignImagesRepository getForeignImages() {
        return mForeignImages;
    }

    @NonNull
    public ForeignPlansRepository getForeignPlans() {
        return mForeignPlans;
    }

    @NonNull
    public ForeignPoisRepository getForeignPois() {
        return mForeignPois;
    }

    @NonNull
    public ForeignRoutesRepository getForeignRoutes() {
        return mForeignRoutes;
    }

    @NonNull
    public ForeignTasksRepository getForeignTasks() {
        return mForeignTasks;
    }

    @NonNull
    public ForeignTracksRepository getForeignTracks() {
        return mForeignTracks;
    }

    @NonNull
    public GastronomiesRepository getGastronomies() {
        return mGastronomies;
    }

    @NonNull
    public ImagesRepository getImages() {
        return mImages;
    }

    @NonNull
    public MyMapRepository getMyMap() {
        return mMyMap;
    }

    @NonNull
    public OfflineRepository getOffline() {
        return mOffline;
    }

    @NonNull
    public OfflineMapsRepository getOfflineMaps() {
        return mOfflineMaps;
    }

    @NonNull
    public PlansRepository getPlans() {
        return mPlans;
    }

    @NonNull
    public PoisRepository getPois() {
        return mPois;
    }

    @NonNull
    public PurchasesRepository getPurchases() {
        return mPurchases;
    }

    @NonNull
    public QueueManager getQueueManager() {
        return mQueueManager;
    }

    @NonNull
    public List<Repository<?>> getRepositoriesByType(@NonNull List<Repository.Type> typeList) {
        final List<Repository<?>> repositories = new ArrayList<>();
        for (Repository.Type type : typeList) {
            repositories.add(getRepositoryByType(type));
        }
        CollectionUtils.safe(repositories);
        return repositories;
    }

    @Nullable
    public Repository<?> getRepositoryByType(@NonNull Repository.Type type) {
        switch (type) {
            case USER_PROFILE:
                return mUserProfile;
            case BASKETS:
                return mBaskets;
            case FOREIGN_BASKETS:
                return mForeignBaskets;
            case CONDITIONS:
                return mConditions;
            case FOREIGN_CONDITIONS:
                return mForeignConditions;
            case POIS:
                return mPois;
            case FOREIGN_POIS:
                return mForeignPois;
            case CHALLENGES:
                return mChallenges;
            case COMMENTS:
                return mComments;
            case GASTRONOMIES:
                return mGastronomies;
            case FOREIGN_GASTRONOMIES:
                return mForeignGastronomies;
            case PURCHASES:
                return mPurchases;
            case ROUTES:
                return mRoutes;
            case FOREIGN_ROUTES:
                return mForeignRoutes;
            case PLANS:
                return mPlans;
            case FOREIGN_PLANS:
                return mForeignPlans;
            case TRACKS:
                return mTracks;
            case FOREIGN_TRACKS:
                return mForeignTracks;
            case FACILITIES:
                return mFacilities;
            case FOREIGN_FACILITIES:
                return mForeignFacilities;
            case TASKS:
                return mTasks;
            case FOREIGN_TASKS:
                return mForeignTasks;
            case OFFLINE:
                return mOffline;
            case OFFLINE_MAPS:
                return mOfflineMaps;
            case STARRED_BASKETS:
                return mStarredBaskets;
            case MY_MAP:
                return mMyMap;
            case IMAGES:
                return mImages;
            case FOREIGN_IMAGES:
                return mForeignImages;
            case DOCUMENTS:
                return mDocuments;
            case BUDDY_BEACON:
                return mPelvaNix;
            case SOCIAL_BLOCKING:
                return mSocialBlockingRepository;
            case SOCIAL_BLOCKERS:
                return mSocialBlockersRepository;
            case SOCIAL_FOLLOWERS:
                return mSocialFollowers;
            case SOCIAL_FOLLOWING:
                return mSocialFollowing;
            case SOCIAL_GROUPS:
                return mSocialGroups;
            case TEAM_ACTIVITIES:
                return mTeamActivities;
            default:
                return null;
        }
    }

    @NonNull
    public RoutesRepository getRoutes() {
        return mRoutes;
    }

    @NonNull
    public SocialBlockersRepository getSocialBlockers() {
        return mSocialBlockersRepository;
    }

    @NonNull
    public SocialBlockingRepository getSocialBlocking() {
        return mSocialBlockingRepository;
    }

    @NonNull
    public SocialFollowersRepository getSocialFollowers() {
        return mSocialFollowers;
    }

    @NonNull
    public SocialFollowingRepository getSocialFollowing() {
        return mSocialFollowing;
    }

    @NonNull
    public SocialGroupsRepository getSocialGroups() {
        return mSocialGroups;
    }

    @NonNull
    public StarredBasketsRepository getStarredBaskets() {
        return mStarredBaskets;
    }

    @NonNull
    public Logger getSyncLogger() {
        return mSyncLogger;
    }

    @NonNull
    public SyncManager getSyncManager() {
        return mSyncManager;
    }

    @NonNull
    public TasksRepository getTasks() {
        return mTasks;
    }

    @NonNull
    public TeamActivitiesRepository getTeamActivities() {
        return mTeamActivities;
    }

    @NonNull
    public TracksRepository getTracks() {
        return mTracks;
    }

    @NonNull
    public LiveData<Map<Repository.Type, List<String>>> getUnsyncedObjectsLiveData() {
        return mUnsyncedObjectsLiveData;
    }

    @NonNull
    public UserProfileRepository getUserProfile() {
        return mUserProfile;
    }

    @NonNull
    public BaseRequest<List<String>> loadAudioUrls(@NonNull List<String> localIds) {
        return mOA.util().block(() -> {
            // Before trying to load the audio URLs, we need to refresh the cached IDs of the offline repository
            mOffline.refreshCachedIds();

            final List<String> audioUrls = new ArrayList<>();

            for (String localId : localIds) {
                final boolean isOfflineAudio = mOffline.hasOfflineAudioId(localId);
                final String audioUrl;
                if (isOfflineAudio) {
                    SyncBlob audioBlob = mOffline.getSyncEngine().getBlob(localId, "audio_data");
                    audioUrl = audioBlob != null ? audioBlob.getDataUri() : null;

                } else {
                    audioUrl = null;
                }

                audioUrls.add(audioUrl);
            }

            return audioUrls;
        });
    }

    @NonNull
    public BaseRequest<InputStream> loadDocument(@NonNull String documentId) {
        return mOA.util().block(() -> {
            final String documentUri;
            final Repository.Type type = Repository.Type.fromId(documentId);
            if (type == Repository.Type.DOCUMENTS) {

                final SyncBlob documentBlob = mDocuments.getSyncEngine().getBlob(documentId, "document_data");
                if (documentBlob != null) {
                    documentUri = documentBlob.getDataUri();
                } else {
                    documentUri = mDocuments.getCachedUriForId(documentId);
                }

                if (documentUri == null) {
                    return null;
                }

                try {
                    // A FileNotFoundException is only printed, and execution falls through to the
                    // final return null.
                    return mOA.getContext().getContentResolver().openInputStream(Uri.parse(documentUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            } else {

                final boolean isOfflineDocument = mOffline.hasOfflineDocumentId(documentId);
                if (isOfflineDocument) {
                    final SyncBlob documentBlob = mOffline.getSyncEngine().getBlob(documentId, "document_data");
                    if (documentBlob != null) {
                        documentUri = documentBlob.getDataUri();
                    } else {
                        documentUri = null;
                    }

                    if (documentUri == null) {
                        return null;
                    }

                    try {
                        return mOA.getContext().getContentResolver().openInputStream(Uri.parse(documentUri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

            }

            return null;
        });
    }

    @NonNull
    public BaseRequest<List<FilterSetting>> loadFilterSettings(@NonNull RepositoryQuery newQuery) {

        // The filter settings are built synchronously at call time and wrapped in an
        // already-completed request. The query is never routed to a repository.
        return new ResultRequest<>(FilterSettingGenerator.createFilterSettings(mOA.getContext(), newQuery));
    }

    @NonNull
    public BaseRequest<IdListResponse> loadIds(@NonNull RepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        final Repository<?> repository = getRepositoryByType(query.getType());
        if (repository != null) {
            return repository.loadIds(query, cachingOptions);
        } else {
            final IdListResponse idListResponse = IdListResponse.Simple.create(new ArrayList<>());
            return new ResultRequest<>(idListResponse);
        }
    }

    @NonNull
    public BaseRequest<Bitmap> loadImage(String imageId, int width, int height) {
        return mOA.util().block(() -> {
            final String documentUri;
            final Repository.Type type = Repository.Type.fromId(imageId);
            if (type == Repository.Type.IMAGES) {

                final SyncBlob imageBlob = mImages.getSyncEngine().getBlob(imageId, "image_data");
                if (imageBlob != null) {
                    documentUri = imageBlob.getDataUri();
                } else {
                    documentUri = mImages.getCachedUriForId(imageId);
                }

                if (documentUri == null) {
                    return null;
                }

                try {
                    return OAGlide.with(mOA.getContext())
                            .asBitmap()
                            .load(Uri.parse(documentUri))
                            .submit(width, height)
                            .get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }

            } else {

                final boolean isOfflineImage = mOffline.hasOfflineImageId(imageId);
                if (isOfflineImage) {
                    final SyncBlob imageBlob = mOffline.getSyncEngine().getBlob(imageId, "image_data");
                    if (imageBlob != null) {
                        documentUri = imageBlob.getDataUri();
                    } else {
                        documentUri = null;
                    }

                    if (documentUri == null) {
                        return null;
                    }

                    try {
                        return OAGlide.with(mOA.getContext())
                                .asBitmap()
                                .load(Uri.parse(documentUri))
                                .submit(width, height)
                                .get();
                    } catch (InterruptedException | ExecutionException e) {
                        e.printStackTrace();
                    }

                }

            }

            return null;
        });
    }

    /**
     * Waits up to 20 seconds for the first init step, then returns an empty list if it has not
     * finished. Typed local ids are grouped under their type identifier. Any other id goes to the
     * first repository in the probe chain whose hasId accepts it, grouped under a "_backend" key.
     * Ids no repository accepts are dropped silently. Results are grouped per key in HashMap
     * iteration order, so they do not follow the order of objectIds.
     */
    @NonNull
    public List<ObjectNode> loadJsons(@NonNull List<String> objectIds,
                                      @NonNull DisplayOption option,
                                      @Nullable CachingOptions cachingOptions,
                                      boolean includeInflated) {
        if (!waitFullyInitialized()) {
            return new ArrayList<>();
        }

        final Set<Repository<?>> repositories = new LinkedHashSet<>();
        final List<ObjectNode> jsons = new ArrayList<>();
        final Map<String, List<String>> repoIdsMap = new HashMap<>();

        for (String objectId : objectIds) {
            String repositoryId = null;

            final Repository.Type type = Repository.Type.fromId(objectId);
            // Repository.Type.fromId recognising the id is what separates local ids from backend
            // ids. For such ids, hasId is never consulted.
            if (type != null) {
                repositoryId = type.getIdentifier();
                repositories.add(getRepositoryByType(type));
            } else if (mPurchases.hasId(objectId)) {
                repositories.add(mPurchases);
                repositoryId = "purchases_backend";
            } else if (mChallenges.hasId(objectId)) {
                repositories.add(mChallenges);
                repositoryId = "challenges_backend";
            } else if (mBaskets.hasId(objectId)) {
                repositories.add(mBaskets);
                repositoryId = "baskets_backend";
            } else if (mForeignBaskets.hasId(objectId)) {
                repositories.add(mForeignBaskets);
                repositoryId = "foreign_baskets_backend";
            } else if (mConditions.hasId(objectId)) {
                repositories.add(mConditions);
                repositoryId = "conditions_backend";
            } else if (mForeignConditions.hasId(objectId)) {
                repositories.add(mForeignConditions);
                repositoryId = "foreign_conditions_backend";
            } else if (mComments.hasId(objectId)) {
                repositories.add(mComments);
                repositoryId = "comments_backend";
            } else if (mTasks.hasId(objectId)) {
                repositories.add(mTasks);
                repositoryId = "tasks_backend";
            } else if (mForeignTasks.hasId(objectId)) {
                repositories.add(mForeignTasks);
                repositoryId = "foreign_tasks_backend";
            } else if (mRoutes.hasId(objectId)) {
                repositories.add(mRoutes);
                repositoryId = "routes_backend";
            } else if (mForeignRoutes.hasId(objectId)) {
                repositories.add(mForeignRoutes);
                repositoryId = "foreign_routes_backend";
            } else if (mPlans.hasId(objectId)) {
                repositories.add(mPlans);
                repositoryId = "plans_backend";
            } else if (mForeignPlans.hasId(objectId)) {
                repositories.add(mForeignPlans);
                repositoryId = "foreign_plans_backend";
            } else if (mTracks.hasId(objectId)) {
                repositories.add(mTracks);
                repositoryId = "tracks_backend";
            } else if (mForeignTracks.hasId(objectId)) {
                repositories.add(mForeignTracks);
                repositoryId = "foreign_tracks_backend";
            } else if (mPois.hasId(objectId)) {
                repositories.add(mPois);
                repositoryId = "pois_backend";
            } else if (mForeignPois.hasId(objectId)) {
                repositories.add(mForeignPois);
                repositoryId = "foreign_pois_backend";
            } else if (mGastronomies.hasId(objectId)) {
                repositories.add(mGastronomies);
                repositoryId = "gastros_backend";
            } else if (mForeignGastronomies.hasId(objectId)) {
                repositories.add(mForeignGastronomies);
                repositoryId = "foreign_gastros_backend";
            } else if (mImages.hasId(objectId)) {
                repositories.add(mImages);
                repositoryId = "images_backend";
            } else if (mForeignImages.hasId(objectId)) {
                repositories.add(mForeignImages);
                repositoryId = "foreign_images_backend";
            } else if (mFacilities.hasId(objectId)) {
                repositories.add(mFacilities);
                repositoryId = "facilities_backend";
            } else if (mForeignFacilities.hasId(objectId)) {
                repositories.add(mForeignFacilities);
                repositoryId = "foreign_facilities_backend";
            } else if (mMyMap.hasId(objectId)) {
                repositories.add(mMyMap);
                repositoryId = "my_map_backend";
            } else if (mSocialGroups.hasId(objectId)) {
                repositories.add(mSocialGroups);
                repositoryId = "social_groups_backend";
            } else if (mTeamActivities.hasId(objectId)) {
                repositories.add(mTeamActivities);
                repositoryId = "team_activities_backend";
            } else if (mOffline.hasId(objectId)) {
                repositories.add(mOffline);
                repositoryId = "offline_backend";
            }

            // Grouping example: ids "7" and "9" both accepted by mRoutes end up as
            // {"routes_backend": ["7", "9"]}, loaded in one call.
            if (repositoryId != null) {
                List<String> ids = repoIdsMap.get(repositoryId);
                if (ids == null) {
                    ids = new ArrayList<>();
                    ids.add(objectId);
                    repoIdsMap.put(repositoryId, ids);
                } else {
                    ids.add(objectId);
                }
            }
        }

        // Removes the null that getRepositoryByType returns for a recognised type without a
        // repository, so the caching sync below never receives one.
        CollectionUtils.removeNulls(repositories);

        // The caching-driven sync runs only for a single-id VERBOSE read. It happens before the
        // local load below, so a sync that completes first can be reflected in the returned JSON.
        boolean isVerboseDisplayWithSingleId = objectIds.size() == 1 && option == DisplayOption.VERBOSE;

        // If only one object is read and cachingOptions is valid, perform a backend sync
        if (cachingOptions != null && !repositories.isEmpty() && isVerboseDisplayWithSingleId) {
            SyncUtils.evaluateCachingOptionsAndSync(mOA.getContext(), repositories, cachingOptions);
        }

        for (Map.Entry<String, List<String>> entry : repoIdsMap.entrySet()) {
            // Keys that fromIdentifier resolves are loaded by local ids. Any other key is matched
            // by name in the string switch below and loaded by backend ids.
            final Repository.Type type = Repository.Type.fromIdentifier(entry.getKey());
            if (type != null) {
                final Repository<?> repository = getRepositoryByType(type);
                if (repository == null) {
                    continue;
                }

                switch (option) {
                    case SNIPPET:
                        jsons.addAll(extractJson(repository.getSyncEngine().loadSnippetsJsonsByLocalIds(entry.getValue(), includeInflated)));
                        break;
                    case VERBOSE:
                        jsons.addAll(extractJson(repository.getSyncEngine().loadJsonsByLocalIds(entry.getValue(), includeInflated)));
                        break;
                    default:
                }
            } else {
                Repository<?> repository = null;

                // This switch must list every key assigned in the probe chain above. A key missing
                // here drops those ids without an error.
                switch (entry.getKey()) {
                    case "purchases_backend":
                        repository = mPurchases;
                        break;

                    case "challenges_backend":
                        repository = mChallenges;
                        break;

                    case "baskets_backend":
                        repository = mBaskets;
                        break;

                    case "foreign_baskets_backend":
                        repository = mForeignBaskets;
                        break;

                    case "conditions_backend":
                        repository = mConditions;
                        break;

                    case "foreign_conditions_backend":
                        repository = mForeignConditions;
                        break;

                    case "comments_backend":
                        repository = mComments;
                        break;


                    case "tasks_backend":
                        repository = mTasks;
                        break;

                    case "foreign_tasks_backend":
                        repository = mForeignTasks;
                        break;

                    case "routes_backend":
                        repository = mRoutes;
                        break;

                    case "foreign_routes_backend":
                        repository = mForeignRoutes;
                        break;

                    case "plans_backend":
                        repository = mPlans;
                        break;

                    case "foreign_plans_backend":
                        repository = mForeignPlans;
                        break;

                    case "tracks_backend":
                        repository = mTracks;
                        break;

                    case "foreign_tracks_backend":
                        repository = mForeignTracks;
                        break;

                    case "pois_backend":
                        repository = mPois;
                        break;

                    case "foreign_pois_backend":
                        repository = mForeignPois;
                        break;

                    case "gastros_backend":
                        repository = mGastronomies;
                        break;

                    case "foreign_gastros_backend":
                        repository = mForeignGastronomies;
                        break;

                    case "images_backend":
                        repository = mImages;
                        break;

                    case "foreign_images_backend":
                        repository = mForeignImages;
                        break;

                    case "facilities_backend":
                        repository = mFacilities;
                        break;

                    case "foreign_facilities_backend":
                        repository = mForeignFacilities;
                        break;

                    case "my_map_backend":
                        repository = mMyMap;
                        break;

                    case "social_groups_backend":
                        repository = mSocialGroups;
                        break;

                    case "team_activities_backend":
                        repository = mTeamActivities;
                        break;

                    case "offline_backend":
                        repository = mOffline;
                        break;

                    default:
                        break;
                }

                if (repository == null) {
                    continue;
                }

                List<ObjectNode> repositoryJsons = null;
                switch (option) {
                    case SNIPPET:
                        repositoryJsons = extractJson(repository.getSyncEngine().loadSnippetsJsonsByBackendIds(entry.getValue(), includeInflated));
                        break;
                    case VERBOSE:
                        repositoryJsons = extractJson(repository.getSyncEngine().loadJsonsByBackendIds(entry.getValue(), includeInflated));
                        break;
                }

                // Objects requested by backend id are returned without a localId field. Only the
                // local-id branch above keeps that field in its output.
                for (ObjectNode json : repositoryJsons) {
                    json.remove("localId");
                }

                jsons.addAll(repositoryJsons);
            }
        }

        return jsons;
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull RepositoryQuery query) {
        return loadOoiSnippets(query, null);
    }

    @NonNull
    public PageableRequest<OoiSnippet> loadOoiSnippets(@NonNull RepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                blockOptions -> contents(query).loadOoiSnippets(blockOptions),
                (pagingOptions, blockOptions) -> loadIds(query.newBlockQuery(pagingOptions, blockOptions), cachingOptions));
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull RepositoryQuery query) {
        return loadOois(query, null);
    }

    @NonNull
    public PageableRequest<OoiDetailed> loadOois(@NonNull RepositoryQuery query, @Nullable CachingOptions cachingOptions) {
        return RequestFactory.createChainedPagerRequest(
                query.mCount,
                blockOptions -> contents(query).loadOois(blockOptions, cachingOptions),
                (pagingOptions, blockOptions) -> loadIds(query.newBlockQuery(pagingOptions, blockOptions), cachingOptions));
    }

    @NonNull
    public BaseRequest<Unit> logoutUser() {
        getSyncLogger().d(getClass().getSimpleName(), "Logging out user");

        // A safe reset runs before the logout request, so it cannot end a sync of a user signed in while the request runs.
        return mOA.util().after(mOA.util().before(mOA.community().user().logout(), this::safeReset), unit -> {
            getSyncLogger().d(getClass().getSimpleName(), "Logout result: " + unit);

            return unit;
        });
    }

    @NonNull
    public Map<String, Set<String>> mapBackendIdsToLocalIds(@NonNull Collection<String> backendIdList) {
        final Map<String, Set<String>> map = new LinkedHashMap<>();
        for (String backendId : backendIdList) {
            map.put(backendId, new HashSet<>());
        }

        final List<String> mapListHandle = new ArrayList<>(backendIdList);
        for (Repository<?> repository : getRepositoriesByType(SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
            final Map<String, String> idMap = repository.getSyncEngine().mapBackendIdsToLocalIds(mapListHandle);
            for (Map.Entry<String, String> entry : idMap.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }

                if (!SyncUtils.isLocalId(entry.getValue())) {
                    continue;
                }

                final Set<String> localIds = map.get(entry.getKey());
                if (localIds == null) {
                    continue;
                }

                localIds.add(entry.getValue());
            }
        }

        return map;
    }

    @NonNull
    public Map<String, String> mapLocalIdsToBackendIds(@NonNull Collection<String> mapList) {
        final Map<Repository.Type, List<String>> typeMap = new LinkedHashMap<>();
        final Map<String, String> backendIds = new LinkedHashMap<>();

        for (String localId : mapList) {
            final Repository.Type type = Repository.Type.fromId(localId);
            if (type != null) {
                List<String> mapListHandle = typeMap.get(type);
                if (mapListHandle == null) {
                    mapListHandle = new ArrayList<>();
                    typeMap.put(type, mapListHandle);
                }
                mapListHandle.add(localId);
                backendIds.put(localId, null);
            } else if (localId.matches("[0-9]+")) {
                // Backend ID
                backendIds.put(localId, localId);
            }
        }

        for (Map.Entry<Repository.Type, List<String>> entry : typeMap.entrySet()) {
            final Repository<?> repository = getRepositoryByType(entry.getKey());
            if (repository == null) {
                continue;
            }

            final Map<String, String> idMap = repository.getSyncEngine().mapLocalIdsToBackendIds(entry.getValue());
            for (Map.Entry<String, String> idEntry : idMap.entrySet()) {
                if (idEntry.getValue() == null) {
                    continue;
                }

                // A mapping that still yields a local id means the object has no backend id yet,
                // so the entry stays null.
                if (SyncUtils.isLocalId(idEntry.getValue())) {
                    continue;
                }

                backendIds.put(idEntry.getKey(), idEntry.getValue());
            }
        }

        return backendIds;
    }

    /**
     * Returns null if not every id could be mapped to a backend id.
     */
    @Nullable
    public List<String> mapLocalIdsToBackendIdsOrFail(@NonNull List<String> mapList) {
        final Map<String, String> backend = mapLocalIdsToBackendIds(mapList);
        final Collection<String> nullValues = Collections.singleton(null);
        backend.values().removeAll(nullValues);

        return (backend.size() == mapList.size()) ? new ArrayList<>(backend.values()) : null;
    }

    /**
     * Every image-supporting repository is notified, and the types that report a change are
     * collected. A reload, plus an optional sync, happens once if at least one value in idMap is
     * not a local id. If every value is local, nothing is reloaded. If no repository changed,
     * requestSync returns early on the empty list.
     */
    public void notifyDeletedImages(@NonNull final Map<String, String> idMap,
                                    boolean forceSync) {
        final List<Repository.Type> updatedRepositoryTypes = new ArrayList<>();

        // Loop all repositories supporting images to check if the sync engine must run
        final List<Repository<?>> repositories = getRepositoriesSupportingImages();

        for (Repository<?> repository : repositories) {
            final boolean changed = repository.notifyDeletedImages(idMap);
            if (changed) {
                updatedRepositoryTypes.add(repository.getType());
            }
        }

        for (String id : idMap.values()) {
            if (SyncUtils.isLocalId(id)) {
                continue;
            }

            reloadUnsyncedObjectIds();

            if (forceSync) {
                requestSync(updatedRepositoryTypes);
            }

            break;
        }
    }

    /**
     * Call this method to notify repositories about updated images.
     */
    public void notifyUpdatedImages(@NonNull List<Image> images,
                                    boolean forceSync) {
        final List<Image> updatedImages = new ArrayList<>();
        boolean localOnly = true;
        for (Image image : images) {
            if (!SyncUtils.isLocalId(image.getId())) {
                // Make sure to only accept local images
                getSyncLogger().e(getClass().getSimpleName(), "Error: passed non-local image to notifyUpdatedImages()");
                continue;
            }

            if (!SyncUtils.isLocalId(SyncExtensionsKt.getBackendId(image))) {
                // Don't do local-only update for images with backend ids even if the image itself has a local id
                localOnly = false;
            }

            // Remove image relations
            updatedImages.add(image.newBuilder()
                    .relations(new HashSet<>())
                    .build());
        }

        final List<Repository.Type> updatedRepositoryTypes = new ArrayList<>();

        // Loop all repositories supporting images to check if the sync engine must run
        final List<Repository<?>> repositories = getRepositoriesSupportingImages();

        for (Repository<?> repository : repositories) {
            final boolean changed = repository.notifyUpdatedImages(updatedImages);
            if (changed) {
                updatedRepositoryTypes.add(repository.getType());
            }
        }

        if (localOnly) {
            return;
        }

        reloadUnsyncedObjectIds();

        if (forceSync) {
            requestSync(updatedRepositoryTypes);
        }
    }

    /**
     * Each change callback recomputes the whole unsynced map across all default repositories, so
     * its cost grows with the total object count, not with the single change.
     */
    @Override
    public void onCreateObject(@NonNull Repository.Type type, @NonNull ObjectNode json) {
        reloadUnsyncedObjectIds();
    }

    @Override
    public void onObjectsDeleted(@NonNull Repository.Type type, @NonNull List<String> localIds) {
        reloadUnsyncedObjectIds();
    }

    /**
     * The unsynced map is refreshed before the queue manager syncs its queues, so queue work
     * starts only after repository sync has finished.
     */
    public void onSyncDidFinish() {
        reloadUnsyncedObjectIds();
        mQueueManager.syncAfterRepositories();
    }

    @Override
    public void onUpdateObject(@NonNull Repository.Type type, @NonNull ObjectNode json) {
        reloadUnsyncedObjectIds();
    }

    @Override
    public void onUpdateObjectState(@NonNull Repository.Type type, @NonNull SyncObject.State state) {
        reloadUnsyncedObjectIds();
    }

    /**
     * Covers every default sync type, so the user profile is already present and only the
     * BASKETS-before-MY_MAP rule can change the list.
     */
    public void requestCommunitySync(final @NonNull SyncTrigger syncTrigger) {
        getSyncLogger().d(getClass().getSimpleName(), "Requesting community sync with trigger " + syncTrigger);

        requestSync(syncTrigger, SyncManager.getDefaultSyncRepositoryTypesOrdered());
    }

    public void requestCommunitySync() {
        getSyncLogger().d(getClass().getSimpleName(), "Requesting community sync without trigger");

        requestCommunitySync(SyncTrigger.AUTOMATIC);
    }

    /**
     * A null varargs array becomes an empty list, which requestSync ignores without syncing.
     */
    public void requestSync(@Nullable Repository.Type... typesToSync) {
        requestSync(SyncTrigger.AUTOMATIC, typesToSync);
    }

    public void requestSync(final @NonNull SyncTrigger syncTrigger,
                            @Nullable Repository.Type... typesToSync) {
        requestSync(syncTrigger, typesToSync != null ? new ArrayList<>(Arrays.asList(typesToSync)) : new ArrayList<>());
    }

    public void requestSync(@NonNull List<Repository.Type> typesToSync) {
        requestSync(SyncTrigger.AUTOMATIC, typesToSync);
    }

    /**
     * For each default type with a repository, stores the union of added and updated ids as a new
     * list. Deleted objects are not included. postValue makes this callable from any thread, and
     * only the last of several quick posts may reach observers.
     */
    private void reloadUnsyncedObjectIds() {
        final Map<Repository.Type, List<String>> unsyncedObjectIds = new LinkedHashMap<>();

        for (Repository.Type repositoryType : SyncManager.getDefaultSyncRepositoryTypesOrdered()) {
            final Repository<?> repository = getRepositoryByType(repositoryType);
            if (repository == null) {
                continue;
            }

            final SyncEngine.UnsyncedObjectIds result = repository.unsyncedObjectIds();
            unsyncedObjectIds.put(
                    repository.getType(),
                    new ArrayList<>(CollectionUtils.union(result.getAdded(), result.getUpdated())));
        }

        mUnsyncedObjectsLiveData.postValue(unsyncedObjectIds);
    }

    /**
     * An empty list is a no-op. USER_PROFILE is appended at the end, and BASKETS is inserted
     * directly before MY_MAP when it is missing. For example, [MY_MAP] becomes [MY_MAP,
     * USER_PROFILE] and then [BASKETS, MY_MAP, USER_PROFILE]. Duplicates in typesToSync are passed
     * on as they are.
     */
    public void requestSync(final @NonNull SyncTrigger syncTrigger,
                            final @NonNull List<Repository.Type> typesToSync) {
        getSyncLogger().d(getClass().getSimpleName(), "Requesting sync in RepositoryManager. Sync is not yet triggered by the system. " +
                "Trigger = " + syncTrigger +
                ", Repo-types to sync = " + Arrays.toString(typesToSync.toArray()));

        if (typesToSync.isEmpty()) {
            return;
        }

        final List<Repository.Type> newTypes = new ArrayList<>(typesToSync);

        // Always sync the user profile, unless only the buddy beacon is requested
        if (!(typesToSync.contains(Repository.Type.USER_PROFILE) || (typesToSync.size() == 1 && typesToSync.contains(Repository.Type.BUDDY_BEACON)))) {
            newTypes.add(Repository.Type.USER_PROFILE);
        }

        // Sync baskets right before MY_MAP
        final int myMapIndex = newTypes.indexOf(Repository.Type.MY_MAP);
        if (myMapIndex != -1 && !newTypes.contains(Repository.Type.BASKETS)) {
            newTypes.add(myMapIndex, Repository.Type.BASKETS);
        }

        // Statistics are gathered only when sync logging is enabled. Any failure is swallowed, so
        // collecting them can never stop the sync request.
        if (getSyncLogger().isLogEnabled().invoke()) {
            try {
                // Log device statistics
                Map<DeviceStatistic, String> statistics = DeviceStatistic.getAllStatistics(mOA.getContext());
                for (Map.Entry<DeviceStatistic, String> statisticEntry : statistics.entrySet()) {
                    getSyncLogger().d(getClass().getSimpleName(), statisticEntry.getKey().getDescription() + ": " + statisticEntry.getValue());
                }
            } catch (Exception e) {
                // never die
            }
        }

        // Scheduling, ordering and execution of the repositories are left to the sync manager.
        // This method only prepares the type list.
        mSyncManager.sync(syncTrigger, newTypes);
    }

    public void safeReset() {
        reset(true);
    }

    public void reset() {
        reset(false);
    }

    public void set(@NonNull BoolSyncSetting preference, boolean enabled) {
        getSyncLogger().d(getClass().getSimpleName(), "Set SyncSetting. Key: " + preference.name() + ", value: " + enabled);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following get sees the new value.
        mPreferences.edit().putBoolean(mOA.getContext().getString(preference.mResourceKey), enabled).apply();
    }

    public void set(@NonNull StringSyncSetting preference, @Nullable String value) {
        getSyncLogger().d(getClass().getSimpleName(), "Set SyncSetting. Key: " + preference.name() + ", value: " + value);
        mPreferences.edit().putString(mOA.getContext().getString(preference.mResourceKey), value).apply();
    }

    public void set(@NonNull StringSetSyncSetting preference, @NonNull Set<String> value) {
        getSyncLogger().d(getClass().getSimpleName(), "Set SyncSetting. Key: " + preference.name() + ", value: " + Arrays.toString(value.toArray()));
        mPreferences.edit().putStringSet(mOA.getContext().getString(preference.mResourceKey), value).apply();
    }

    @Nullable
    public String get(@NonNull StringSyncSetting preference) {
        return mPreferences.getString(mOA.getContext().getString(preference.mResourceKey), preference.mDefaultValue);
    }

    @Nullable
    public Set<String> get(@NonNull StringSetSyncSetting preference) {
        // A fresh copy of the default is passed, so the shared enum set is never handed to callers
        // directly.
        return mPreferences.getStringSet(mOA.getContext().getString(preference.mResourceKey), preference.mDefaultValue == null ? null : new HashSet<>(preference.mDefaultValue));
    }

    @NonNull
    public Utils utils() {
        return new Utils(mOA);
    }

    /**
     * After the sync manager stops, each repository cancels its sync and then performs a safe or
     * full reset, in default order. Observers then get an empty unsynced map, and finally the
     * matching local broadcast is sent.
     */
    private void reset(boolean safeReset) {
        getSyncLogger().d(getClass().getSimpleName(), "Resetting sync. Safe-Reset: " + safeReset);

        // The running sync work is stopped first, so it starts no repository sync (which clears that repository's cancel) on a reset store.
        mSyncManager.reset();

        // Reset repositories
        for (Repository<?> repository : getRepositoriesByType(SyncManager.getDefaultSyncRepositoryTypesOrdered())) {
            getSyncLogger().d(getClass().getSimpleName(), "Resetting repository " + repository.getType().getIdentifier());
            repository.cancelSync();
            if (safeReset) {
                repository.safeReset();
            } else {
                repository.reset();
            }
        }

        // An empty map is posted instead of being recomputed, because every repository has just
        // been reset.
        mUnsyncedObjectsLiveData.postValue(new HashMap<>());

        // Broadcast sync manager reset
        final Intent resetIntent = safeReset ? new Intent(ACTION_SYNC_MANAGER_SAFE_RESET) : new Intent(ACTION_SYNC_MANAGER_RESET);
        LocalBroadcastManager.getInstance(mOA.getContext()).sendBroadcast(resetIntent);
    }

    /**
     * Opened once by the first background init step and never reset, so after that every wait
     * returns immediately.
     */
    private final CountDownLatch mFullyInitializedLatch;

    /**
     * If the latch is already open, the listener is called synchronously on the caller's thread.
     * Otherwise the blocking overload runs in a background block and its result, false after 20
     * seconds, is delivered asynchronously.
     */
    public void waitFullyInitialized(@NonNull final ResultListener<Boolean> resultListener) {
        if (mFullyInitializedLatch.getCount() == 0) {
            resultListener.onResult(true);
            return;
        }
        mOA.util().block((Block<Boolean>) this::waitFullyInitialized).async(resultListener);
    }

    /**
     * Blocks for up to 20 seconds. It returns true once the first init step has finished, and
     * false on timeout or interruption.
     */
    public boolean waitFullyInitialized() {
        try {
            return mFullyInitializedLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            getSyncLogger().e(getClass().getSimpleName(), "waitFullyInitialized: reached timeout", e);
        }
        return false;
    }
}
