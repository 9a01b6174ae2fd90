/*
 * A group item that holds no data of its own: it has no location, details or style, reports level
 * 0, and returns a new empty child vector on each call.
 */
package app.geodata;

import android.location.Location;

import java.util.Vector;

import app.events.BuilderAccessMarker;

public class Group extends Item {
    @Override
    public Location getLocation() {
        return null;
    }
    @Override
    public Group getDetails() {
        return null;
    }

    public int getLevel() {
        return 0;
    }

    public Vector<Point2> getChildren() {
        return new Vector<>();
    }

    /**
     * Groups hold no cached state, so there is nothing to reload.
     */
    public void refresh() {
    }

    public BuilderAccessMarker getStyle() {
        return null;
    }
}
