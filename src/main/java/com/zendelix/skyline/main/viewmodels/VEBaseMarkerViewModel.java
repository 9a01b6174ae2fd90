/*
 * Holds what one skyline label needs for one geodata item. The constructor measures the label once
 * with a placeholder distance to fix the bitmap size. create picks the waypoint subclass for the
 * current navigation target. updateUserPos refreshes distance, subtitle and scene direction for
 * each new user position. dirty is raised whenever the subtitle text changes, and nothing here
 * clears it.
 */
package com.zendelix.skyline.main.viewmodels;

import android.content.Context;
import android.location.Location;

import com.zendelix.skyline.dummys.INavigator;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.VELabelView;
import com.zendelix.skyline.main.VESphericalMaths;

import org.rajawali3d.math.vector.Vector3;

import java.util.Locale;

import app.geodata.Item;

/**
 * What a skyline label shows for one item: its texts, bitmap size, distance and its direction
 * from the user as a spherical coordinate in scene space.
 */
public class VEBaseMarkerViewModel {
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_EDGE = 2;

    public final Item object;
    public String titleString;
    public String subTitleString;
    public boolean dirty = true;
    public int viewWidth;
    public int viewBitmapWidth;
    public int viewBitmapHeight;
    /**
     * NaN until the first successful updateUserPos, so that first update always reports a change.
     */
    public double distance = Double.NaN;
    public double mapAltitude;
    public Vector3 SphericalCoord = new Vector3();

    protected VEBaseMarkerViewModel(Context context, Item object) {
        this.object = object;
        Location location = object.getLocation();
        // NaN marks an item without its own altitude; updateUserPos then places it at the user's
        // height.
        mapAltitude = location != null && location.hasAltitude() ? location.getAltitude() : Double.NaN;
        titleString = object.getLabel() != null ? object.getLabel() : object.getName();
        subTitleString = "";
        VELabelView view = new VELabelView(context);
        // Measured with the text for 100 km, e.g. "100.0 km", instead of the real subtitle, so the
        // size is fixed before any position is known.
        view.setName(titleString, formatDistance(100000));
        viewWidth = view.getLabelWidth();
        // Rounds the width up to a power of two, at least 2: 300 gives 299, highest bit 256,
        // shifted to 512; 256 gives 255, then 128, then 256.
        viewBitmapWidth = Integer.highestOneBit(Math.max(1, viewWidth - 1)) << 1;
        viewBitmapHeight = view.getLabelHeight();
    }

    public static VEBaseMarkerViewModel create(Context context, Item object) {
        NavigatorController nc = NavigatorController.getInstance();
        INavigator navigator = nc.getCurrentNavigator();
        // Items are compared by identity, so only the very objects held by the controller or
        // navigator count; outside navigation every item gets the base model.
        boolean target = nc.isNavigating() && (object == nc.getCurrentNaviObject()
            || navigator != null && object == navigator.getNextInterestingTarget());
        return target ? new VERouteWaypointMarkerViewModel(context, object) : new VEBaseMarkerViewModel(context, object);
    }

    /**
     * Recomputes distance and direction for a new user position.
     * @return true when the label changed visibly
     */
    public boolean updateUserPos(Location userPos, Vector3 userEcef, double userHeight) {
        Location location = object.getLocation();
        if (userPos == null || location == null)
            return false;
        double newDistance = userPos.distanceTo(location);
        double altitude = Double.isNaN(mapAltitude) ? userHeight : mapAltitude;
        SphericalCoord = VESphericalMaths.getSpherical(userPos, userEcef,
            VESphericalMaths.latLonToEcef(location.getLatitude(), location.getLongitude(), altitude));
        String subtitle = formatDistance(newDistance);
        // Changed on the first update, after a move of at least one metre, or when the text
        // changes: 1000.4 m to 1001.6 m reports a change, but both read "1.0 km", so dirty stays
        // as it was.
        boolean changed = Double.isNaN(distance) || Math.abs(newDistance - distance) >= 1 || !subtitle.equals(subTitleString);
        distance = newDistance;
        if (!subtitle.equals(subTitleString)) {
            subTitleString = subtitle;
            dirty = true;
        }
        return changed;
    }

    /** Rotation of the label in degrees around the view axis. */
    public double getRotation() {
        return 0;
    }

    public int getHorizontalAlignment() {
        return ALIGN_CENTER;
    }

    /** Labels stand on the point they name. */
    public int getVerticalAlignment() {
        return ALIGN_EDGE;
    }

    static String formatDistance(double meters) {
        if (UserSettings.getInstance().getLengthType() == UserSettings.LENGTH_IMPERIAL) {
            // Below a tenth of a mile it shows feet: 100 m is 0.062 mi, shown as "328 ft"; 500 m
            // shows "0.3 mi".
            double miles = meters / 1609.344;
            return miles < 0.1 ? String.format(Locale.getDefault(), "%.0f ft", meters / 0.3048)
                : String.format(Locale.getDefault(), "%.1f mi", miles);
        }
        // Switches to kilometres at 1000 m, but 999.6 m rounds to "1000 m"; the default locale
        // picks the decimal separator.
        return meters < 1000 ? String.format(Locale.getDefault(), "%.0f m", meters)
            : String.format(Locale.getDefault(), "%.1f km", meters / 1000);
    }
}
