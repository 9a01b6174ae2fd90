package com.zendelix.skyline.misc;

import android.location.Location;
import android.os.SystemClock;

public class CoordinateUtil {

    /**
     * Distance from B along the line segment BC to the point nearest to A.
     * Returns 0 if that point lies behind B and the length of BC if it lies beyond C.
     */
    public static double distanceAlongLineSegment(final Location A, final Location B, final Location C) {

        //A is the point
        //B and C is the path
        final double earthR = 6371000; //m
        final double distanceBC = B.distanceTo(C);
        //angular distance from B to A
        final double gc13 = B.distanceTo(A)/earthR;

        final double tet12 = Math.toRadians(B.bearingTo(C)); //radians
        final double tet13 = Math.toRadians(B.bearingTo(A)); //radians

        //only points between 0 and 90 degrees of the segment direction are in front of B
        double theta = tet13-tet12;
        double absTheta = Math.abs(theta);
        // The bearing difference is folded into 0..pi so that, e.g., 350 and 10 degrees count as
        // 20 degrees apart.
        if (absTheta > Math.PI) absTheta = Math.PI * 2 - absTheta;

        if (absTheta > Math.PI/2) {
            // angle > 90
            return 0; //nearest point location is behind B
        }

        //Earth radius * asin( sin(δ13) * sin(θ13−θ12) )
        double distXt = earthR * Math.asin(Math.sin(gc13) * Math.sin(theta));

        //Earth radius * acos( cos(δ13) / cos(δxt) )
        double distAlongTrack = earthR * (Math.acos( Math.cos(gc13)/Math.cos(distXt / earthR)));

        // The result is clamped to the segment length, so a point beyond C gives the distance to
        // C.
        if (distAlongTrack>distanceBC) {
            return distanceBC;
        }

        return distAlongTrack;
    }

    /**
     * Return a point in between the two locations.
     * @param percent 0 = a returned; 1 = b returned; 0.5 = middle of ab
     * @return new virtual eye location
     */
    public static Location getPointBetween(final Location a, final Location b, final double percent) {
        // Linear interpolation of degrees; this is close to the great-circle point only for short
        // spans, and it does not handle crossing the 180 degree meridian.
        double lat = a.getLatitude() * (1-percent) + b.getLatitude()*percent;
        double lng = a.getLongitude() * (1-percent) + b.getLongitude()*percent;

        Location c = new Location("virtualeye");
        c.setLatitude(lat);
        c.setLongitude(lng);

        return c;
    }

    /**
     * Return a location in the direction of b in given distance.
     * @param distance in m
     * @return new virtual eye location
     */
    public static Location getPointInDirection(final Location a, final Location b, final double distance) {
        final double distTarget = a.bearingTo(b);

        return getPointInDirectionRadians(a, Math.toRadians(distTarget), distance);
    }

    public static Location getPointInDirectionRadians(final Location a, final double bearingRad, final double distanceM) {
        double r = 6371000d;
        double phi1 = Math.toRadians(a.getLatitude());
        double lambda1 = Math.toRadians(a.getLongitude());

        double sinPhi1 = Math.sin(phi1);
        double cosPhi1 = Math.cos(phi1);

        double sinTheta = Math.sin(bearingRad);
        double cosTheta = Math.cos(bearingRad);

        // sinφ2 = sinφ1⋅cosδ + cosφ1⋅sinδ⋅cosθ
        double sinPhi2 = sinPhi1 * Math.cos(distanceM/r) + cosPhi1 * Math.sin(distanceM/r) * cosTheta;

        double phi2 = Math.asin(sinPhi2);

        // y = sinθ ⋅ sinδ ⋅ cosφ1
        double y = sinTheta * Math.sin(distanceM/r) * cosPhi1;
        // x = cosδ − sinφ1 ⋅ sinφ2
        double x = Math.cos(distanceM/r) - sinPhi1 * sinPhi2;
        // λ2 = λ1 + atan2(y, x)

        double lambda2 = lambda1 + Math.atan2(y, x);

        Location b = new Location("virtualeye");
        b.setLatitude(Math.toDegrees(phi2));
        // lambda2 is not wrapped, so a result near the date line can fall outside -180..180.
        b.setLongitude(Math.toDegrees(lambda2));
        return b;
    }

    /**
     * Checks if location is in time interval [0, 90] or [0, 30] seconds of now depending on accuracy requirement and accuracy < 200 m
     * @return is in time and accuracy gate
     */
    public static boolean isAccurateForVirtualEye(final Location location, final boolean useGPS) {
        final long accurateTime = ((useGPS) ? 90000 : 30000); //The use of long is needed.
        final float maxWeakAccuracy = 200.0f;
        // The age comes from the elapsed-realtime clock, which is unaffected by wall-clock
        // changes; milliseconds are converted to nanoseconds with a long multiply.
        final boolean isInTime = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) < (accurateTime * 1000000L);
        final boolean hasAccuracy = location.getAccuracy() < maxWeakAccuracy;
        return isInTime && hasAccuracy;
    }

    public static boolean isValid(final Location a) {
        // Only the ranges are checked; NaN passes because every comparison with NaN is false.
        return !(a.getLongitude() < -180) && !(a.getLongitude() > 180) && !(a.getLatitude() < -90) && !(a.getLatitude() > 90);
    }

}
