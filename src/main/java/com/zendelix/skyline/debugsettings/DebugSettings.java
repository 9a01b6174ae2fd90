/*
 * Reads debug switches from the default shared preferences through one lazily created instance.
 * The preference-backed getters first check UserSettings.isDebugOptionEnabled and return false or
 * null when debug options are off, so callers of getDebugPOI and getOrientationProvider must
 * handle null. The remaining getters return fixed values without reading preferences.
 */
package com.zendelix.skyline.debugsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zendelix.skyline.dummys.UserSettings;

import app.geodata.Point2;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

import com.google.gson.reflect.TypeToken;

public class DebugSettings {

    /**
     * Created on the first getInstance call; the class keeps no other state.
     */
    private static DebugSettings sInstance;

    public static DebugSettings getInstance() {
        if (sInstance == null) {
            sInstance = new DebugSettings();
        }

        return sInstance;
    }

    public boolean getVEShowCompass(Context context) {
        if (!UserSettings.getInstance().isDebugOptionEnabled()) return false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("debugsetting_skyline_show_compass", false);
    }

    public boolean getVEShowCrossHair(Context context) {
        if (!UserSettings.getInstance().isDebugOptionEnabled()) return false;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("debugsetting_skyline_show_crosshair", false);
    }

    public boolean getVEShowLabelPos()
    {
        return false;
    }

    public List<Point2> getDebugPOI(Context context) {
        if (!UserSettings.getInstance().isDebugOptionEnabled()) return null;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored value the default JSON holding two named points is parsed; Gson turns it
        // into a list of Point2.
        String json = sharedPrefs.getString("debugsetting_skyline_poi_json", "[{'name':'debugPOI','latitude':52.24546,'longitude':0.14988}, {'name':'debugPOI2','latitude':50.9044,'longitude':6.985}]");
        try {
            Type listType = new TypeToken<List<Point2>>() {
            }.getType();
            return new Gson().fromJson(json, listType);
        } catch (Exception e) {
            return null;
        }
    }

    public boolean getVEFPSCounter() {
        return false;
    }

    public String getOrientationProvider(Context context) {
        if (!UserSettings.getInstance().isDebugOptionEnabled()) return null;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the preference has never been set.
        return sharedPrefs.getString("debugsetting_skyline_orientation_provider", null);
    }

    public int getVEOcclusionValue() {
        return 5;
    }

    public boolean getVEShowArrowInScreenshot() {
        return false;
    }
}
