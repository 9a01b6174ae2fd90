package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

import static java.lang.Math.abs;
import static java.lang.Math.atan;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

/**
 * Represents an object with a geographic location which is made up by a longitude
 * and a latitude, and an optional altitude.
 */
public class ApiLocation
        implements Validatable {

    private final double mLatitude;

    private final double mLongitude;

    private final double mAltitude;

    /**
     * Static accessors let the nested Builder read the fields of another instance when it copies
     * one.
     */
    private static double getLatitude(ApiLocation apiLocation) {
        return apiLocation.mLatitude;
    }

    private static double getLongitude(ApiLocation apiLocation) {
	    return apiLocation.mLongitude;
	}

    private static double getAltitude(ApiLocation apiLocation) {
	    return apiLocation.mAltitude;
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        // NaN in either coordinate makes the location invalid; the bounds are inclusive, so
        // exactly ±90 and ±180 pass. Altitude is not checked.
        return !(Double.isNaN(mLatitude) || Double.isNaN(mLongitude)
                 || mLatitude < -90 || mLatitude > 90 || mLongitude < -180 || mLongitude > 180);
    }

    /**
     * Returns true if this location has a known altitude.
     *
     * @return true if the altitude is not NaN
     */
    public boolean hasAltitude() {
        return !Double.isNaN(mAltitude);
    }

    /**
     * Returns the latitude of this location, as double value. Valid values are in the range of
     * [-90 .. 90]
     *
     * @return the latitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Returns the longitude of this location, as double value. Valid values are in the range of
     * [-180 .. 180]
     *
     * @return the longitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Returns the altitude of this location, as double value.
     *
     * @return the altitude, or NaN if the altitude is unknown
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * Returns meters as a float. Only latitude and longitude take part; altitude is ignored.
     */
    private static float computeDistance(double lat1, double lon1, 
            double lat2, double lon2) { 
        // Vincenty's inverse formula on the WGS84 ellipsoid
        double degToRad = 0.017453292519943295;
        double b = 6356752.3142, f = 0.0033528106718309896;
        // The tangent of each latitude is scaled by the same constant on both points, giving the
        // reduced latitudes the formula iterates on.
        double U1 = atan(tan(lat1 * degToRad) * 0.996647189328169);
        double U2 = atan(0.996647189328169 * tan(lat2 * degToRad));
        double cosU1 = cos(U1), cosU2 = cos(U2);
        double sinU1 = sin(U1), sinU2 = sin(U2);
        double cosU1cosU2 = cosU1 * cosU2;
        double sinU1sinU2 = sinU1 * sinU2;
        // L is the longitude difference in radians. It is not wrapped, so a change in sign of
        // either longitude feeds straight into lambda.
        double L = degToRad * lon2 - lon1 * degToRad;

        double A = 0.0, sigma = 0.0, deltaSigma = 0.0;
        double lambda = L;
        // At most 20 iterations. If the change never falls below the tolerance, the values from
        // the last pass are used as they stand.
        for (int iter = 0; iter < 20; iter++) {
            double cosLambda = cos(lambda);
            double sinLambda = sin(lambda);
            double t1 = cosU2 * sinLambda;
            double t2 = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
            double sinSigma = sqrt(t1 * t1 + t2 * t2);
            double cosSigma = cosLambda * cosU1cosU2 + sinU1sinU2;
            sigma = atan2(sinSigma, cosSigma);
            // Coincident points give sinSigma == 0. The guard keeps the division from producing
            // NaN, and the result then evaluates to a distance of 0.
            double sinAlpha = sinSigma == 0.0 ? 0.0 : sinLambda * cosU1cosU2 / sinSigma;
            double cosSqAlpha = 1.0 - sinAlpha * sinAlpha;
            // cosSqAlpha is 0 for points on the equator, where cos2SigmaM is defined as 0 instead
            // of dividing by zero.
            double cos2SigmaM = cosSqAlpha == 0.0 ? 0.0 : cosSigma - sinU1sinU2 * 2.0 / cosSqAlpha;
            double uSquared = 0.006739496756586903 * cosSqAlpha;
            A = uSquared / 16384.0 * (((320.0 - 175.0 * uSquared) * uSquared + -768.0) * uSquared + 4096.0) + 1.0;
            double B = uSquared / 1024.0 * (uSquared * ((74.0 - 47.0 * uSquared) * uSquared + -128.0) + 256.0);
            double C = 0.00020955066698943685 * cosSqAlpha * ((4.0 - cosSqAlpha * 3.0) * f + 4.0);
            double cos2SigmaMSq = cos2SigmaM * cos2SigmaM;
            deltaSigma = B * sinSigma * (cos2SigmaM + B / 4.0
                    * ((cos2SigmaMSq * 2.0 + -1.0) * cosSigma
                    - B / 6.0 * cos2SigmaM * (sinSigma * 4.0 * sinSigma + -3.0) * (cos2SigmaMSq * 4.0 + -3.0)));
            double lambdaNext = L + (1.0 - C) * f * sinAlpha
                    * (sigma + sinSigma * C * (cos2SigmaM + C * cosSigma * (2.0 * cos2SigmaM * cos2SigmaM + -1.0)));
            // The change is relative to lambdaNext. If lambdaNext is 0, the quotient is NaN or
            // infinite and the test fails, so the loop keeps iterating up to the cap.
            if (abs((lambdaNext - lambda) / lambdaNext) < 1e-12) {
                break;
            }
            lambda = lambdaNext;
        }

        // The product of the minor semi-axis b, A and the corrected sigma gives the geodesic
        // length in meters.
        return (float) (b * A * (sigma - deltaSigma));
    }

    /**
     * Creates a new ApiLocation from the given array, following the GeoJSON notation.
     *
     * @param locationArray longitude and latitude as double array
     * @return a location object, or <i>null</i> if the array has a non-matching length
     */
    @JsonCreator
    public static ApiLocation create(double[] locationArray) {
        // A null array or one with fewer than two entries yields null. That lets JSON
        // deserialization map malformed input to a null location.
        if (locationArray == null || locationArray.length < 2) {
            return null;
        }

        // Only a third entry supplies an altitude. Without it, altitude stays NaN so hasAltitude()
        // reports false; any entries past index 2 are ignored.
        double altitude = Double.NaN;
        if (locationArray.length > 2) {
            altitude = locationArray[2];
        }

        // GeoJSON order is [longitude, latitude], so the indices are swapped for the constructor,
        // which takes latitude first.
        return new ApiLocation(locationArray[1], locationArray[0], altitude);
    }

    /**
     * Returns this location as double array, following the GeoJSON notation.
     *
     * @return longitude and latitude as double array
     */
    @JsonValue
    public double[] asArray() {
        // An invalid location serializes as null rather than as an out-of-range array. The array
        // has two or three entries depending on whether the altitude is known.
        if (isValid()) {
            return hasAltitude()
                    ? new double[]{mLongitude, mLatitude, mAltitude}
                    : new double[]{mLongitude, mLatitude};
        }
        return null;
    }

    /**
     * Creates a new ApiLocation object.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     */
    public ApiLocation(double latitude, double longitude) {
        // NaN marks the altitude as unknown.
        this(latitude, longitude, Double.NaN);
    }

    /**
     * Creates a new ApiLocation object.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @param altitude  the altitude (optional)
     */
    public ApiLocation(double latitude, double longitude, double altitude) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
    }

    private ApiLocation(Builder builder) {
        mLatitude = Builder.getLatitude(builder);
        mLongitude = Builder.getLongitude(builder);
        mAltitude = Builder.getAltitude(builder);
    }

    /**
     * Returns a new Builder with which a new instance can be built.
     *
     * @return a new instance of ApiLocation.Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new Builder with which a new instance can be built. The
     * Builder is configured with the current values of this object.
     *
     * @return a new instance of ApiLocation.Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Returns the distance to the given location, in meters.
     *
     * @param location the destination
     *
     * @return the distance in meters
     */
    public float distanceTo(ApiLocation location) {
	    // Both locations must be non-null. Their altitude does not affect the result.
	    return ApiLocation.computeDistance(getLatitude(), getLongitude(),
	                                       location.getLatitude(), location.getLongitude());
    }

    /**
     * Returns the coordinates of a new location, computed out of distance, bearing, and the current location.
     *
     * @param distanceMeters desired distance in meters
     * @param bearingDegrees desired bearing angle in degree
     *
     * @return the new location
     */
    public ApiLocation destinationPoint(Double distanceMeters, Double bearingDegrees) {
        // Uses a fixed spherical radius in meters, not the ellipsoid used by distanceTo, so the
        // two methods are not exact inverses.
        return destinationPoint(distanceMeters, bearingDegrees, 6378140d);
    }

    /**
     * Returns the coordinates of a new location, computed out of distance, bearing, earth radius, and the current location.
     *
     * @param distanceMeters desired distance in meters
     * @param bearingDegrees desired bearing angle in degree
     * @param earthRadius    radius of the earth
     *
     * @return the new location
     */
    public ApiLocation destinationPoint(Double distanceMeters, Double bearingDegrees, Double earthRadius) {

        // Angular distance in radians: for example, 6378140 m on the default radius gives a ratio
        // of 1.0 radian. The boxed arguments must be non-null or unboxing throws.
        double earthRadiusDistanceRatio = distanceMeters / earthRadius;
        double bearingRadians = Math.toRadians(bearingDegrees);
        double fromLatitudeRadians = Math.toRadians(getLatitude());
        double fromLongitudeRadians = Math.toRadians(getLongitude());

        double toLatitudeRadians = Math.asin(sin(fromLatitudeRadians) * cos(earthRadiusDistanceRatio)
                + cos(fromLatitudeRadians) * sin(earthRadiusDistanceRatio) * cos(bearingRadians));
        // The atan2 offset is added to the starting longitude without wrapping, so the resulting
        // longitude can lie outside [-180, 180].
        double toLongitudeRadians = fromLongitudeRadians + Math.atan2(sin(bearingRadians)
                * sin(earthRadiusDistanceRatio) * cos(fromLatitudeRadians),
                                                                      cos(earthRadiusDistanceRatio)
                                                                              - sin(fromLatitudeRadians)
                                                                              * sin(toLatitudeRadians));

        double toLatitude = Math.toDegrees(toLatitudeRadians);
        double toLongitude = Math.toDegrees(toLongitudeRadians);

        // The builder starts with all fields at 0.0, so the returned location has altitude 0.0,
        // not NaN, and hasAltitude() is true for it.
        return ApiLocation.builder()
                .latitude(toLatitude)
                .longitude(toLongitude).build();
    }

    /**
     * Returns a normalized location. The longitude will be in the range [-180; 180].
     *
     * @return the normalized location
     */
    public ApiLocation normalized() {
        // Latitude and altitude are carried over unchanged through newBuilder(). Exactly -180 and
        // 180 are left as they are; for example, 190 becomes -170.
        double normalizedLongitude = mLongitude;
        while (normalizedLongitude < -180.0)
            normalizedLongitude += 360.0;
        while (normalizedLongitude > 180.0)
            normalizedLongitude -= 360.0;

        return newBuilder().longitude(normalizedLongitude).build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ApiLocation that = (ApiLocation) o;
        // Double.compare makes NaN equal to NaN, so two locations without altitude compare equal.
        // It also treats 0.0 and -0.0 as different, which stays consistent with hashCode.
        return Double.compare(that.mLatitude, mLatitude) == 0 && Double.compare(that.mLongitude, mLongitude) == 0
                && Double.compare(that.mAltitude, mAltitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLatitude, mLongitude, mAltitude);
    }

    /**
     * Builder that creates a new instance of ApiLocation.
     */
    public static final class Builder {

        private double mLatitude;

        private double mLongitude;

        private double mAltitude;

        private static double getLatitude(Builder builder) {
            return builder.mLatitude;
        }

        private static double getLongitude(Builder builder) {
            return builder.mLongitude;
        }

        private static double getAltitude(Builder builder) {
            return builder.mAltitude;
        }

        public Builder() {}

        public Builder(ApiLocation apiLocation) {
            mLatitude = ApiLocation.getLatitude(apiLocation);
            mLongitude = ApiLocation.getLongitude(apiLocation);
            mAltitude = ApiLocation.getAltitude(apiLocation);
        }

        /**
         * Sets the latitude of the new ApiLocation.
         *
         * @param latitude the new latitude for the ApiLocation
         * @return this updated Builder
         */
        public Builder latitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        /**
         * Sets the longitude of the new ApiLocation.
         *
         * @param longitude the new longitude for the ApiLocation
         * @return this updated Builder
         */
        public Builder longitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        /**
         * Sets the altitude of the new ApiLocation.
         *
         * @param altitude the new altitude for the ApiLocation
         * @return this updated Builder
         */
        public Builder altitude(double altitude) {
            mAltitude = altitude;
            return this;
        }

        /**
         * Creates a new instance of ApiLocation with the properties specified
         * in this Builder.
         *
         * @return the new ApiLocation
         */
        public ApiLocation build() {
            return new ApiLocation(this);
        }
    }
}
