package app.geo;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.OAApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.shell.MapViewport;

public class ProjectRegionChecker {

    /**
     * Adds in-between {@link ApiLocation}s to the given list of locations while it has fewer than maxPoints entries.
     * If the timestamps list does not have the same size as the locations list, it is ignored.
     *
     * @param locations       List of locations.
     * @param timestamps      corresponding list of timestamps, can be {@code null} but then the returned timestamps
     *                        will be {@code null} as well
     * @param maxPoints       max points count
     * @param minSegmentWidth distance in meters above which a segment gets a midpoint, 0 for the default of 10
     * @return A pair containing the modified list of locations (as list 1) and list of timestamps (as list 2),
     * with indices of added locations filled with calculated midpoints.
     */
    public static Pair<List<ApiLocation>, List<Long>> addMidpoints(List<ApiLocation> locations,
                                                                  List<Long> timestamps,
                                                                  int maxPoints,
                                                                  int minSegmentWidth) {
        // 0 selects 10 meters; any other value is used as given.
        int midpointSegmentWidth = minSegmentWidth;

        if (midpointSegmentWidth == 0) {
            midpointSegmentWidth = 10;
        }

        // Timestamps are used only when they match locations one to one.
        boolean hasTimestamps = timestamps != null && timestamps.size() == locations.size();
        if (!hasTimestamps) {
            // Zero timestamps keep the indices aligned with locations; they are not returned,
            // since the result then holds null.
            timestamps = CollectionUtils.safeCopy(Collections.nCopies(locations.size(), 0L));
        }

        // Zero or one location is returned unchanged; otherwise locations itself is modified and
        // must support insertion.
        if (locations.size() > 1) {
            float[] distance = new float[1];

            // Each pass scans every segment at the current width, then the width halves; passes
            // stop once it drops below 5 or locations reaches maxPoints. The default of 10 gives
            // passes at 10 and 5; 40 gives passes at 40, 20, 10 and 5.
            nextCheck:
            while (locations.size() < maxPoints) {
                int i = 0;
                boolean done = false;
                ApiLocation midpoint = null;
                Long midpointTimestamp = null;

                // keeps scanning from the current index after an insertion until the last segment was checked
                // or locations reaches maxPoints
                while (locations.size() < maxPoints) {
                    if (i < locations.size()) {
                        if (i == 0) {
                            i++;
                            continue;
                        }

                        ApiLocation location = locations.get(i);
                        ApiLocation previousLocation = locations.get(i - 1);
                        Long timestamp = timestamps.get(i);
                        Long previousTimestamp = timestamps.get(i - 1);
                        Location.distanceBetween(
                                previousLocation.getLatitude(),
                                previousLocation.getLongitude(),
                                location.getLatitude(),
                                location.getLongitude(),
                                distance);

                        // Written as a negated comparison so a NaN distance counts as short and is
                        // not split.
                        if (!(distance[0] > midpointSegmentWidth)) {
                            // set when checked in the last iteration
                            if (i == locations.size() - 1) {
                                done = true;
                            }

                            midpoint = null;
                            midpointTimestamp = null;
                            i++;
                            continue;
                        }

                        // insert midpoint between previousLocation and location
                        midpoint = midpointLocation(location, previousLocation);
                        // Integer mean, truncated: 1000 and 1003 give 1001.
                        midpointTimestamp = (timestamp + previousTimestamp) / 2;
                    }

                    // midpoint is non-null only when just computed. Inserting at i without
                    // advancing i rechecks the new, shorter segment from i-1, so one long segment
                    // is halved until it is short enough.
                    if (midpoint != null && midpointTimestamp != null) {
                        locations.add(i, midpoint);
                        timestamps.add(i, midpointTimestamp);
                    }

                    if (done) {
                        // lower segment width for next loop
                        midpointSegmentWidth /= 2;
                        if (midpointSegmentWidth < 5) {
                            break nextCheck;
                        }
                        break;
                    }
                }
            }
        }
        return Pair.create(locations, hasTimestamps ? timestamps : null);
    }

    /**
     * Creates the simplified track containing min and max altitude. Each may be NaN if no or no valid
     * altitude data were given. In that case, the corresponding indices lists are empty.
     * The indices are within the waypoints list if waypoints are given, otherwise within the locations list.
     * The distances list contains the distance along the track at each waypoint.
     */
    public static SimplifiedTrack getElevationStats(List<ApiLocation> locations, List<ApiLocation> waypoints) {
        float[] distance = new float[1];
        List<Integer> maxIndices = new ArrayList<>();
        List<Integer> minIndices = new ArrayList<>();

        List<Double> distances = waypoints != null ? new ArrayList<>() : null;
        double lastDistance = Double.NaN;
        double maxAltitude = Double.NaN;
        double minAltitude = Double.NaN;

        if (locations != null) {
            int nextWaypoint = 0;

            for (int i = 0; i < locations.size(); i++) {
                ApiLocation location = locations.get(i);

                if (location == null) {
                    continue;
                }

                if (i > 0) {
                    // Distance starts at 0 only once a non-null location after index 0 is reached,
                    // so it stays NaN for empty or single-point input.
                    if (Double.isNaN(lastDistance)) {
                        lastDistance = 0;
                    }

                    ApiLocation previousLocation = locations.get(i - 1);
                    if (previousLocation != null) {
                        Location.distanceBetween(
                                previousLocation.getLatitude(),
                                previousLocation.getLongitude(),
                                location.getLatitude(),
                                location.getLongitude(),
                                distance);

                        lastDistance += distance[0];
                    }
                }

                // Waypoints are matched by identity and in order; a waypoint that never matches
                // keeps every later one from matching.
                if (waypoints != null && nextWaypoint < waypoints.size() && waypoints.get(nextWaypoint) == location) {
                    // A waypoint at the first location gets 0.0.
                    distances.add(Double.isNaN(lastDistance) ? 0.0 : lastDistance);
                    nextWaypoint++;
                }

                if (location.hasAltitude()) {
                    // With waypoints, this is the index of the last waypoint reached so far, -1
                    // before the first one, so several points can share an index.
                    int currentWaypointIndex = waypoints != null ? nextWaypoint - 1 : i;
                    double currentAltitude = location.getAltitude();

                    // Strict comparisons keep the first extreme; equal altitudes add their index
                    // to the list.
                    if (Double.isNaN(minAltitude) || currentAltitude < minAltitude) {
                        minAltitude = currentAltitude;

                        minIndices.clear();
                        minIndices.add(currentWaypointIndex);
                    } else if (currentAltitude == minAltitude) {
                        minIndices.add(currentWaypointIndex);
                    }

                    if (Double.isNaN(maxAltitude) || currentAltitude > maxAltitude) {
                        maxAltitude = currentAltitude;

                        maxIndices.clear();
                        maxIndices.add(currentWaypointIndex);
                    } else if (currentAltitude == maxAltitude) {
                        maxIndices.add(currentWaypointIndex);
                    }
                }
            }
        }

        return SimplifiedTrack.create(minAltitude, maxAltitude, minIndices, maxIndices, lastDistance, distances);
    }

    /**
     * Checks if the given {@code location} is outside of the region returned by
     * {@link MapViewport#getCurrentRegionBoundingBox()}. If the {@code location} or the current region
     * is {@code null}, {@code false} is returned.
     *
     * @param context  Needed for the current mapregions.
     * @param location {@link ApiLocation} to find out if it is in the current region.
     * @return {@code true} if the {@link ApiLocation} is outside of the current region,
     * {@code false} otherwise.
     */
    public static boolean isOutsideRegion(Context context, ApiLocation location) {
        BoundingBox currentRegionBoundingBox = null;
        MapViewport mapViewport = OAApplication.getAppState(context);
        if (mapViewport != null) {
            currentRegionBoundingBox = mapViewport.getCurrentRegionBoundingBox();
        }

        // An unknown location or region counts as inside.
        return location != null && currentRegionBoundingBox != null && !currentRegionBoundingBox.contains(location);
    }

    /**
     * Checks if the given {@code boundingBox} does not intersect the region returned by
     * {@link MapViewport#getCurrentRegionBoundingBox()}. If the {@code boundingBox} or the current region
     * is {@code null}, {@code false} is returned.
     *
     * @param context     Needed for the current mapregions.
     * @param boundingBox {@link BoundingBox} to find out if it is in the current region.
     * @return {@code true} if the {@link BoundingBox} is outside of the current region,
     * {@code false} otherwise.
     */
    public static boolean isBoxOutsideRegion(Context context, BoundingBox boundingBox) {
        BoundingBox currentRegionBoundingBox = null;
        MapViewport mapViewport = OAApplication.getAppState(context);
        if (mapViewport != null) {
            currentRegionBoundingBox = mapViewport.getCurrentRegionBoundingBox();
        }

        // A box that intersects the region, even partly, is not outside; unknown values also count
        // as inside.
        return boundingBox != null && currentRegionBoundingBox != null && !currentRegionBoundingBox.intersects(boundingBox);
    }

    public static ApiLocation midpointLocation(ApiLocation location, ApiLocation otherLocation) {
        // Altitude is the mean when both points have one, e.g. 100 and 140 give 120; the single
        // known value when only one has it; NaN when neither has.
        double altitude = Double.NaN;
        if (location.hasAltitude()) {
            altitude = location.getAltitude();
        }
        if (location.hasAltitude() && otherLocation.hasAltitude()) {
            altitude = altitude + ((otherLocation.getAltitude() - location.getAltitude()) / 2);
        } else if (location.hasAltitude() || otherLocation.hasAltitude()) {
            altitude = location.hasAltitude() ? location.getAltitude() : otherLocation.getAltitude();
        }

        // Latitude and longitude come from the bounds built over both points.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(location.getLatitude(), location.getLongitude()))
                .include(new LatLng(otherLocation.getLatitude(), otherLocation.getLongitude()))
                .build();

        LatLng center = bounds.getCenter();

        return new ApiLocation(center.getLatitude(), center.getLongitude(), altitude);
    }

    /**
     * Stores the elevation data of a track.
     */
    public static class SimplifiedTrack {

        /**
         * Null when no waypoints were given.
         */
        public final List<Double> distances;
        public double minAltitude = Double.NaN;
        public double maxAltitude = Double.NaN;
        public List<Integer> minIndices = Collections.emptyList();
        public double distance;
        public List<Integer> maxIndices;

        public SimplifiedTrack(double minAltitude,
                               double maxAltitude,
                               List<Integer> minIndices,
                               List<Integer> maxIndices,
                               double distance,
                               List<Double> distances) {
            this.minAltitude = minAltitude;
            this.maxAltitude = maxAltitude;
            this.distance = distance;
            this.distances = distances;
            this.minIndices = minIndices;
            this.maxIndices = maxIndices;
        }

        public static SimplifiedTrack create(double minAltitude,
                                             double maxAltitude,
                                             List<Integer> minIndices,
                                             List<Integer> maxIndices,
                                             double distance,
                                             List<Double> distances) {
            return new SimplifiedTrack(minAltitude, maxAltitude, minIndices, maxIndices, distance, distances);
        }

        public List<Double> getDistances() {
            return distances;
        }

        public double getMaxAltitude() {
            return maxAltitude;
        }

        public List<Integer> getMinIndices() {
            return minIndices;
        }

        public List<Integer> getMaxIndices() {
            return maxIndices;
        }

        public double getDistance() {
            return distance;
        }

        public double getMinAltitude() {
            return minAltitude;
        }

        public boolean hasMaxAltitude() {
            return !Double.isNaN(maxAltitude);
        }

        /**
         * distance is NaN when no non-null location after index 0 was measured.
         */
        public boolean hasDistance() {
            return !Double.isNaN(distance);
        }

        public boolean hasMinAltitude() {
            return !Double.isNaN(minAltitude);
        }
    }
}
