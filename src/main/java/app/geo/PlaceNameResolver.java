/*
 * Turns a bounding box into a readable place name. A geocoder built around TileSyncGeocoder is
 * queried at the box center, using a radius derived from the box. The found point's address, email
 * or title is then chosen, ordered by the box's area. Formatted center coordinates are the final
 * fallback.
 */
package app.geo;

import android.content.Context;
import android.location.Location;

import geo2.BoundingBox2;
import geo2.GeoPoint;
import geo2.GeoUtils;
import geo2.SuggestionSearch;

import app.time.UnitFactory;
import app.units.format.FormatterFactory;

public class PlaceNameResolver {
    public static SuggestionSearch buildGeocoder(Context context) {
        return SuggestionSearch.newInstance().withGeocoder(new TileSyncGeocoder(context));
    }

    public static String getPlaceName(Context context, BoundingBox2 boundingBox) {
        Location center = boundingBox.getCenter();
        // The int cast truncates toward zero, so a radius of 1234.9 becomes 1234.
        int radiusInMeters = (int) GeoUtils.radius(boundingBox);
        // A new geocoder is built on every call, and a null result skips straight to the
        // coordinate fallback.
        GeoPoint foundPlace = buildGeocoder(context).find(center, radiusInMeters);

        String placeName = null;
        if (foundPlace != null) {
            // Above 200 in the unit of UnitFactory.area(), the address is tried before email;
            // otherwise email comes before the address.
            boolean isLargeArea = UnitFactory.area().squareMetersToSquareKilometers(GeoUtils.area(boundingBox)) > 200;

            // Either branch can still leave placeName null or empty when the chosen getter and its
            // fallback both return nothing.
            if (isLargeArea) {
                if (foundPlace.getAddress() != null && !foundPlace.getAddress().isEmpty()) {
                    placeName = foundPlace.getAddress();
                } else {
                    placeName = foundPlace.getEmail();
                }

            } else {
                if (foundPlace.getEmail() != null && !foundPlace.getEmail().isEmpty()) {
                    placeName = foundPlace.getEmail();
                } else {
                    placeName = foundPlace.getAddress();
                }
            }

            // Title is used when both address and email are null or empty.
            if (placeName == null || placeName.isEmpty()) {
                placeName = foundPlace.getTitle();
            }
        }

        // This is reached both when no place was found and when address, email and title were all
        // null or empty.
        if (placeName == null || placeName.isEmpty()) {
            placeName = FormatterFactory.create(context).createCoordinateFormatter().setCoordinates(center.getLatitude(), center.getLongitude()).formatDefault();
        }

        return placeName;
    }
}
