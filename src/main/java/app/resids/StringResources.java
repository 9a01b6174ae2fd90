/*
 * Gathers the app's string resource ids into one class of int constants, each equal to the
 * R.string id of the same name, so callers can refer to them through a single class. Nothing is
 * computed or stored at run time beyond these ids, and the class can't be instantiated.
 */
package app.resids;

import com.zendelix.gozo.R;

/** String resources (texts and preference keys) the SDK reads, by the app's resource ids. */
public final class StringResources {
    /**
     * Each constant copies the R.string field of the same name, so renaming or removing one of
     * these string resources stops this class from compiling.
     */
    public static final int BASKET_DEFAULT = R.string.BASKET_DEFAULT;
    public static final int BASKET_DONE = R.string.BASKET_DONE;
    public static final int BASKET_MY_MAP = R.string.BASKET_MY_MAP;
    public static final int BASKET_PLANNED = R.string.BASKET_PLANNED;
    public static final int BASKET_RECENTLY_VIEWED = R.string.BASKET_RECENTLY_VIEWED;
    /**
     * Names keep the spelling of their resources, mixing upper case, camel case and underscores,
     * so a constant is found by the resource name exactly as written.
     */
    public static final int cms_active_logon_organization = R.string.cms_active_logon_organization;
    public static final int debugParametersEnabledKey = R.string.debugParametersEnabledKey;
    public static final int debugParametersKey = R.string.debugParametersKey;
    public static final int distanceUnitsKey = R.string.distanceUnitsKey;
    public static final int filterGroupProperties = R.string.filterGroupProperties;
    public static final int filterOpenTasks = R.string.filterOpenTasks;
    /**
     * The ten foreign_*_id_cache constants differ only in the middle word of their names, and each
     * points at its own resource.
     */
    public static final int foreign_baskets_id_cache = R.string.foreign_baskets_id_cache;
    public static final int foreign_conditions_id_cache = R.string.foreign_conditions_id_cache;
    public static final int foreign_facilities_id_cache = R.string.foreign_facilities_id_cache;
    public static final int foreign_gastros_id_cache = R.string.foreign_gastros_id_cache;
    public static final int foreign_images_id_cache = R.string.foreign_images_id_cache;
    public static final int foreign_plans_id_cache = R.string.foreign_plans_id_cache;
    public static final int foreign_pois_id_cache = R.string.foreign_pois_id_cache;
    public static final int foreign_routes_id_cache = R.string.foreign_routes_id_cache;
    public static final int foreign_tasks_id_cache = R.string.foreign_tasks_id_cache;
    public static final int foreign_tracks_id_cache = R.string.foreign_tracks_id_cache;
    public static final int loginRequired = R.string.loginRequired;
    public static final int loopTourTitle = R.string.loopTourTitle;
    public static final int networkError = R.string.networkError;
    public static final int noNetwork = R.string.noNetwork;
    public static final int oneWayTourTitle = R.string.oneWayTourTitle;
    /**
     * The sort constants mostly come in Asc and Desc pairs, but sortBboxCenterAsc and
     * sortNearbyAsc have no Desc counterpart here.
     */
    public static final int sortAscentAsc = R.string.sortAscentAsc;
    public static final int sortAscentDesc = R.string.sortAscentDesc;
    public static final int sortBboxCenterAsc = R.string.sortBboxCenterAsc;
    public static final int sortCreatedAtAsc = R.string.sortCreatedAtAsc;
    public static final int sortCreatedAtDesc = R.string.sortCreatedAtDesc;
    public static final int sortFirstPublishedAtAsc = R.string.sortFirstPublishedAtAsc;
    public static final int sortFirstPublishedAtDesc = R.string.sortFirstPublishedAtDesc;
    public static final int sortLastModifiedAtAsc = R.string.sortLastModifiedAtAsc;
    public static final int sortLastModifiedAtDesc = R.string.sortLastModifiedAtDesc;
    public static final int sortLengthAsc = R.string.sortLengthAsc;
    public static final int sortLengthDesc = R.string.sortLengthDesc;
    public static final int sortNearbyAsc = R.string.sortNearbyAsc;
    public static final int sortRankingAsc = R.string.sortRankingAsc;
    public static final int sortRankingDesc = R.string.sortRankingDesc;
    public static final int sortRatingAsc = R.string.sortRatingAsc;
    public static final int sortRatingDesc = R.string.sortRatingDesc;
    public static final int sortTitleAsc = R.string.sortTitleAsc;
    public static final int sortTitleDesc = R.string.sortTitleDesc;
    public static final int sortedByGroup = R.string.sortedByGroup;
    public static final int syncCancelled = R.string.syncCancelled;
    /**
     * syncNotificationChannelId and sync_notification_channel_id, like the two notification title
     * constants, name separate resources and so hold separate ids.
     */
    public static final int syncNotificationChannelId = R.string.syncNotificationChannelId;
    public static final int syncNotificationTitle = R.string.syncNotificationTitle;
    public static final int sync_images_with_mobile_data = R.string.sync_images_with_mobile_data;
    public static final int sync_notification_channel_id = R.string.sync_notification_channel_id;
    public static final int sync_notification_title = R.string.sync_notification_title;
    public static final int temperatureUnitsKey = R.string.temperatureUnitsKey;
    public static final int unknownError = R.string.unknownError;
    public static final int workflowGroup = R.string.workflowGroup;
    public static final int workflowStateAll = R.string.workflowStateAll;
    public static final int workflowStatePublished = R.string.workflowStatePublished;
    public static final int workflowStateUnpublished = R.string.workflowStateUnpublished;
    public static final int write_sync_log_to_file = R.string.write_sync_log_to_file;

    /**
     * The private constructor leaves only the static ids, and no instance can be made.
     */
    private StringResources() {
    }
}
