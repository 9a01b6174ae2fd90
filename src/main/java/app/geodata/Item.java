package app.geodata;

import android.location.Location;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base for map items. The defaults are type -1, label "dummy", an empty subtitle and priority 0.
 */
abstract public class Item {
    @JsonProperty("name") public String name = null;
    @JsonProperty("id") public String id = null;
    /** The route this item is a waypoint of, null for a free item. */
    public Group route = null;

    public String getId() {
        return id;
    }
    public Group getRoute() {
        return route;
    }
    /** This item as a waypoint, null if it is none. */
    public Point2 getWaypoint() {
        return this instanceof Point2 ? (Point2) this : null;
    }

    public int getType() {
        return -1;
    }
    public String getLabel() {
        return "dummy";
    }
    public String getSubtitle() {
        return "";
    }
    public int getPriority() {
        return 0;
    }

    public abstract Location getLocation();
    public abstract Group getDetails();

    public String getName() {
        return name;
    }
    public boolean isHidden() {
        return false;
    }
    public void setName(String name) {
        this.name = name;
    }
}
