/*
 * Gathers resource ids as int constants: three raw numeric ids, four plurals ids for day, hour,
 * minute and second durations, and four boolean resource ids used as feature flags.
 */
package app.resids;

import com.zendelix.gozo.R;

public final class ResourceIds {
    /**
     * These three are literal numbers rather than R references, so they do not follow R when it is
     * regenerated.
     */
    public static final int resourceIdFirst =2131034120;
    public static final int resourceIdSecond =2131034124;
    public static final int resourceIdThird=2131034131;
    public static final int PLURALS_DURATION_DAYS = R.plurals.duration_days;
    public static final int PLURALS_DURATION_HOURS = R.plurals.duration_hours;
    public static final int PLURALS_DURATION_MINUTES = R.plurals.duration_minutes;
    public static final int PLURALS_DURATION_SECONDS = R.plurals.duration_seconds;
    public static final int cmsLogonOrganizationEnabled = R.bool.cms_logon_organization__enabled;
    public static final int facilitySyncEnabled = R.bool.facility_sync__enabled;
    public static final int foreignContentSyncEnabled = R.bool.foreign_content_sync__enabled;
    public static final int poiPublishingEnabled = R.bool.poi_publishing__enabled;
}
