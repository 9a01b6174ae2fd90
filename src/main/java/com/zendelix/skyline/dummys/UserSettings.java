package com.zendelix.skyline.dummys;

import android.graphics.Color;
import android.os.Bundle;

import com.zendelix.skyline.SkylineLaunchConfig;

/**
 * The host app's settings for the skyline screens, read from the launch config bundle
 * ({@link SkylineLaunchConfig#toBundle}).
 */
public final class UserSettings {
    /** Length units for distance texts. */
    public static final int LENGTH_METRIC = 0;
    public static final int LENGTH_IMPERIAL = 1;

    private static final UserSettings INSTANCE = new UserSettings();

    private Bundle config = new Bundle();

    private UserSettings() {
    }

    public static UserSettings getInstance() {
        return INSTANCE;
    }

    public void readConfigBundle(Bundle bundle) {
        config = bundle != null ? bundle : new Bundle();
    }

    public boolean isDebugOptionEnabled() {
        return config.getBoolean(SkylineLaunchConfig.KEY_DEBUG_OPTION_ENABLED, false);
    }

    public boolean isFirebaseAnalyticsEnabled() {
        return config.getBoolean(SkylineLaunchConfig.KEY_FIREBASE_ANALYTICS_ENABLED, false);
    }

    public int getFabColor() {
        return config.getInt(SkylineLaunchConfig.KEY_FAB_COLOR, Color.WHITE);
    }

    public int getTextColor() {
        return config.getInt(SkylineLaunchConfig.KEY_TEXT_COLOR, Color.BLACK);
    }

    public int getIconOnWhiteColor() {
        return config.getInt(SkylineLaunchConfig.KEY_ICON_ON_WHITE_COLOR, Color.BLACK);
    }

    public int getLengthType() {
        return config.getBoolean(SkylineLaunchConfig.KEY_IMPERIAL_UNITS, false) ? LENGTH_IMPERIAL : LENGTH_METRIC;
    }

    /** Continuous autofocus keeps the far labels sharp; it is used whenever the camera offers it. */
    public boolean isSkylineFocusModeEnabled() {
        return true;
    }

    /** Distance in meters at which reaching the navigation target is announced. */
    public int getArrivalAlarmDistance() {
        return 30;
    }
}
