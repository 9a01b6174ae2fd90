/*
 * A waypoint held as public latitude and longitude fields that Jackson maps by name. getLocation
 * builds a new Location with an empty provider on each call, so changing the returned object
 * leaves the point unchanged.
 */
package app.geodata;

import android.location.Location;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Point2 extends Item implements Serializable {
    @JsonProperty("latitude") public double latitude;
    @JsonProperty("longitude") public double longitude;

    public static int parseCode(String code) {
        return -1;
    }

    @Override
    public Location getLocation() {
        Location location = new Location("");

        location.setLatitude(latitude);
        location.setLongitude(longitude);

        return location;
    }

    @Override
    public Group getDetails() {
        return null;
    }
}
