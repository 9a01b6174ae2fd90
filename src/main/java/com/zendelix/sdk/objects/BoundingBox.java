package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Objects;

/**
 * Represents a two dimensional bounding box, given by SW and NE corner.
 */
public class BoundingBox
        implements Validatable {

    /**
     * Either corner may be null when built through the public constructor; isValid() checks for
     * that.
     */
    private final ApiLocation mSouthWest;

    private final ApiLocation mNorthEast;

    /**
     * Static accessors let the nested Builder copy the corners of an existing box.
     */
    private static ApiLocation getSouthWest(BoundingBox boundingBox) {
        return boundingBox.mSouthWest;
    }

    private static ApiLocation getNorthEast(BoundingBox boundingBox) {
        return boundingBox.mNorthEast;
    }

    /**
     * Creates a new BoundingBox from the given array, following the GeoJSON notation.
     *
     * @param boundingBoxArray two corner points (SW, NE) as double array
     * @return a boundingBox object, or <i>null</i> if the array has a non-matching length
     */
    @JsonCreator
    public static BoundingBox create(double[][] boundingBoxArray) {
        // Yields null for a null array, for anything other than exactly two corners, or for a
        // corner that ApiLocation.create rejects. Each corner is in GeoJSON [longitude, latitude]
        // order.
        if (boundingBoxArray == null) {
            return null;
        }
        if (boundingBoxArray.length != 2) {
            return null;
        }
        ApiLocation southWest = ApiLocation.create(boundingBoxArray[0]);
        ApiLocation northEast = ApiLocation.create(boundingBoxArray[1]);

        if (southWest == null || northEast == null) {
            return null;
        }
        return new BoundingBox(southWest, northEast);
    }

    /**
     * Creates a new BoundingBox from the given array, following the GeoJSON notation.
     *
     * @param boundingBoxArray the two corner points as flat double array
     * @return a boundingBox object, or <i>null</i> if the array has a non-matching length
     */
    public static BoundingBox create(double[] boundingBoxArray) {
        if (boundingBoxArray == null) {
            return null;
        }
        if (boundingBoxArray.length != 4) {
            return null;
        }

        // The flat form is [west, south, east, north]. Each pair is passed on in [longitude,
        // latitude] order, and no altitude is read.
        ApiLocation southWest = ApiLocation.create(new double[]{boundingBoxArray[0], boundingBoxArray[1]});
        ApiLocation northEast = ApiLocation.create(new double[]{boundingBoxArray[2], boundingBoxArray[3]});

        if (southWest == null || northEast == null) {
            return null;
        }
        return new BoundingBox(southWest, northEast);
    }

    /**
     * Returns this boundingBox as double array, following the GeoJSON notation.
     *
     * @return two corner points (SW, NE) as double array
     */
    @JsonValue
    public double[][] asArray() {
        if (isValid()) {
            // Each corner keeps its altitude in the output if it has one, so the inner arrays can
            // hold two or three entries.
            return new double[][]{mSouthWest.asArray(), mNorthEast.asArray()};
        }
        return null;
    }

    /**
     * Returns this boundingBox as flat double array, following the GeoJSON notation.
     *
     * @return two corner points as flat double array
     */
    @JsonIgnore
    public double[] asFlatArray() {
        if (isValid()) {
            // Altitudes are dropped, so the result always has exactly four entries.
            return new double[]{mSouthWest.getLongitude(), mSouthWest.getLatitude(),
                                mNorthEast.getLongitude(), mNorthEast.getLatitude()};
        }
        return null;
    }

    /**
     * Creates a new BoundingBox object
     *
     * @param southWest the south west corner
     * @param northEast the north east corner
     */
    public BoundingBox(ApiLocation southWest, ApiLocation northEast) {
        mSouthWest = southWest;
        mNorthEast = northEast;
    }

    /**
     * Creates a new BoundingBox from the coordinates of its corners.
     */
    public BoundingBox(double southWestLatitude, double southWestLongitude,
            double northEastLatitude, double northEastLongitude) {
        // Corners made this way have NaN altitude.
        mSouthWest = new ApiLocation(southWestLatitude, southWestLongitude);
        mNorthEast = new ApiLocation(northEastLatitude, northEastLongitude);
    }

    private BoundingBox(Builder builder) {
        mSouthWest = Builder.getSouthWest(builder);
        mNorthEast = Builder.getNorthEast(builder);
    }

    /**
     * Returns a new Builder with which a new instance can be built.
     *
     * @return a new instance of BoundingBox.Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new Builder with which a new instance can be built. The
     * Builder is configured with the current values of this object.
     *
     * @return a new instance of BoundingBox.Builder
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid() {
        // Corner order is not checked: a SW longitude greater than the NE longitude is accepted
        // and read as a box crossing the 180 meridian.
        return mSouthWest != null && mSouthWest.isValid() &&
               mNorthEast != null && mNorthEast.isValid();
    }

    /**
     * Returns the south west corner of the bounding box.
     *
     * @return south west corner of the bounding box
     */
    public ApiLocation getSouthWest() {
        return mSouthWest;
    }

    /**
     * Returns the north east corner of the bounding box.
     *
     * @return north east corner of the bounding box
     */
    public ApiLocation getNorthEast() {
        return mNorthEast;
    }

    /**
     * Checks if an other bounding box is fully contained by this bounding box.
     *
     * @param other the bounding box to check for containment
     * @return true if this bounding boxs contains the other bounding box
     */
    public boolean contains(BoundingBox other) {
        // other must be non-null with both corners set. Because both corners are tested through
        // contains(ApiLocation), wrap-around at 180 is respected.
        BoundingBox normalizedThis = normalized();
        BoundingBox normalizedOther = other.normalized();
        if (normalizedThis != null && normalizedOther != null
                && normalizedOther.mSouthWest.getLongitude() > normalizedOther.mNorthEast.getLongitude()) {
            double thisSpan = normalizedThis.mNorthEast.getLongitude() - normalizedThis.mSouthWest.getLongitude();
            if (thisSpan >= 0 && thisSpan < 360.0) {
                return false;
            }
        }
        return contains(other.mSouthWest) && contains(other.mNorthEast);
    }

    /**
     * Checks if an other bounding box intersects with this bounding box.
     *
     * @param other the bounding box to check for intersection
     * @return true if this bounding boxs intersects with the other bounding box
     */
    public boolean intersects(BoundingBox other) {
        // Invalid or null input never intersects anything.
        if (!isValid() || other == null || !other.isValid())
            return false;

        // Normalizing first lets the comparison SW longitude > NE longitude detect a box that
        // crosses 180.
        BoundingBox normalizedThis = normalized();
        BoundingBox normalizedOther = other.normalized();

        // The 'this' bounding box is crossing the 180 meridian, split it there:
        // a first box from the SW corner up to longitude 180.
        if (normalizedThis.mSouthWest.getLongitude() > normalizedThis.mNorthEast.getLongitude()) {
            // Builder.build() returns null for an invalid box, which is why both halves are
            // null-checked before use.
            BoundingBox thisBox1 = BoundingBox.builder()
                    .southWest(normalizedThis.mSouthWest)
                    .northEast(ApiLocation.builder()
                            .latitude(normalizedThis.mNorthEast.getLatitude())
                            .longitude(180.0).build())
                    .build();

            // A second box from longitude -180 up to the NE corner.
            BoundingBox thisBox2 = BoundingBox.builder()
                    .southWest(ApiLocation.builder()
                            .latitude(normalizedThis.mSouthWest.getLatitude())
                            .longitude(-180.0).build())
                    .northEast(normalizedThis.mNorthEast)
                    .build();

            // The recursion ends because each half has SW longitude <= NE longitude.
            // Builder.build() normalizes corners and leaves exactly ±180 unchanged, so the halves
            // do not cross again.
            return thisBox1 != null && thisBox1.intersects(normalizedOther)
                   || thisBox2 != null && thisBox2.intersects(normalizedOther);
        }

        // The 'other' bounding box is crossing the 180 meridian, split it there:
        // a first box from the SW corner up to longitude 180.
        else if (normalizedOther.mSouthWest.getLongitude() > normalizedOther.mNorthEast.getLongitude()) {

            BoundingBox otherBox1 = BoundingBox.builder()
                    .southWest(normalizedOther.mSouthWest)
                    .northEast(ApiLocation.builder()
                            .latitude(normalizedOther.mNorthEast.getLatitude())
                            .longitude(180.0).build())
                    .build();

            // A second box from longitude -180 up to the NE corner.
            BoundingBox otherBox2 = BoundingBox.builder()
                    .southWest(ApiLocation.builder()
                            .latitude(normalizedOther.mSouthWest.getLatitude())
                            .longitude(-180.0).build())
                    .northEast(normalizedOther.mNorthEast)
                    .build();

            // Only this box is handled here. A case where both boxes cross 180 is caught by the
            // first branch.
            return intersects(otherBox1) || intersects(otherBox2);
        }

        // Closed intervals: boxes that only touch along an edge or corner count as intersecting.
        return normalizedThis.mSouthWest.getLongitude() <= normalizedOther.mNorthEast.getLongitude()
                && normalizedThis.mNorthEast.getLongitude() >= normalizedOther.mSouthWest.getLongitude()
                && normalizedThis.mSouthWest.getLatitude() <= normalizedOther.mNorthEast.getLatitude()
                && normalizedThis.mNorthEast.getLatitude() >= normalizedOther.mSouthWest.getLatitude();
    }

    /**
     * Returns the intersection of this bounding box with the given one.
     *
     * @param other the other bounding box to intersect with this bounding box
     * @return the intersected bounding box, or <i>null</i> if the boxes do not overlap
     */
    public BoundingBox intersect(BoundingBox other) {
        // Unlike intersects(), an invalid input here is not an empty result: if only one box is
        // valid, that normalized box is returned.
        BoundingBox normalizedThis = normalized();
        BoundingBox normalizedOther = other != null
                ? other.normalized()
                : null;

        if (normalizedThis != null && normalizedThis.isValid()) {
            if (normalizedOther != null && normalizedOther.isValid()) {
                // The 'this' bounding box is crossing the 180 meridian.
                if (normalizedThis.mSouthWest.getLongitude() > normalizedThis.mNorthEast.getLongitude()) {

                    // Split it into a box from the SW corner up to longitude 180
                    // and a box from longitude -180 up to the NE corner.
                    BoundingBox thisBox1 = BoundingBox.builder()
                            .southWest(normalizedThis.mSouthWest)
                            .northEast(ApiLocation.builder()
                                    .latitude(normalizedThis.mNorthEast.getLatitude())
                                    .longitude(180.0).build())
                            .build();

                    BoundingBox thisBox2 = BoundingBox.builder()
                            .southWest(ApiLocation.builder()
                                    .latitude(normalizedThis.mSouthWest.getLatitude())
                                    .longitude(-180.0).build())
                            .northEast(normalizedThis.mNorthEast)
                            .build();

                    BoundingBox intersection1 = thisBox1 != null
                            ? thisBox1.intersect(normalizedOther)
                            : null;
                    BoundingBox intersection2 = thisBox2 != null
                            ? thisBox2.intersect(normalizedOther)
                            : null;

                    // When both halves overlap the other box, the result runs from the SW of the
                    // eastern part to the NE of the western part, so it crosses 180 again.
                    if (intersection1 != null && intersection2 != null) {
                        return BoundingBox.builder()
                                .southWest(intersection1.mSouthWest)
                                .northEast(intersection2.mNorthEast)
                                .build();
                    } else if (intersection1 != null) {
                        return intersection1;
                    } else {
                        return intersection2;
                    }
                }
                // The 'other' bounding box is crossing the 180 meridian.
                else if (normalizedOther.mSouthWest.getLongitude() > normalizedOther.mNorthEast.getLongitude()) {

                    // Split it into a box from the SW corner up to longitude 180
                    // and a box from longitude -180 up to the NE corner.
                    BoundingBox otherBox1 = BoundingBox.builder()
                            .southWest(normalizedOther.mSouthWest)
                            .northEast(ApiLocation.builder()
                                    .latitude(normalizedOther.mNorthEast.getLatitude())
                                    .longitude(180.0).build())
                            .build();

                    BoundingBox otherBox2 = BoundingBox.builder()
                            .southWest(ApiLocation.builder()
                                    .latitude(normalizedOther.mSouthWest.getLatitude())
                                    .longitude(-180.0).build())
                            .northEast(normalizedOther.mNorthEast)
                            .build();

                    // Compute 2 intersections, with -180 / +180 meridian produces 2 boxes
                    BoundingBox intersection1 = normalizedThis.intersect(otherBox1);
                    BoundingBox intersection2 = normalizedThis.intersect(otherBox2);

                    if (intersection1 != null && intersection2 != null) {
                        return BoundingBox.builder()
                                .southWest(intersection1.mSouthWest)
                                .northEast(intersection2.mNorthEast)
                                .build();
                    } else if (intersection1 != null) {
                        return intersection1;
                    } else {
                        return intersection2;
                    }
                }

                // The same closed-interval overlap test as in intersects(), so touching boxes give
                // a zero-span intersection rather than null.
                if (normalizedThis.mSouthWest.getLongitude() <= normalizedOther.mNorthEast.getLongitude()
                        && normalizedThis.mNorthEast.getLongitude() >= normalizedOther.mSouthWest.getLongitude()
                        && normalizedThis.mSouthWest.getLatitude() <= normalizedOther.mNorthEast.getLatitude()
                        && normalizedThis.mNorthEast.getLatitude() >= normalizedOther.mSouthWest.getLatitude()) {
                    // There's an overlap!
                    return BoundingBox.builder()
                            .southWest(ApiLocation.builder()
                                    .latitude(Math.max(normalizedThis.mSouthWest.getLatitude(), normalizedOther.mSouthWest.getLatitude()))
                                    .longitude(Math.max(normalizedThis.mSouthWest.getLongitude(), normalizedOther.mSouthWest.getLongitude()))
                                    .build())
                            .northEast(ApiLocation.builder()
                                    .latitude(Math.min(normalizedThis.mNorthEast.getLatitude(), normalizedOther.mNorthEast.getLatitude()))
                                    .longitude(Math.min(normalizedThis.mNorthEast.getLongitude(), normalizedOther.mNorthEast.getLongitude()))
                                    .build())
                            .build();
                }

                return null;
            } else {
                return normalizedThis;
            }
        } else {
            return normalizedOther;
        }
    }

    /**
     * Checks if the boundingBox contains the point.
     *
     * @param position the position
     * @return true if inside the boundingBox
     */
    public boolean contains(ApiLocation position) {
        // Both this box and position must be non-null with their corners set; normalized()
        // dereferences the corners.
        BoundingBox normalizedThis = normalized();
        ApiLocation normalizedPosition = position.normalized();

        if (normalizedThis.mSouthWest.getLongitude() > normalizedThis.mNorthEast.getLongitude()) {

            BoundingBox thisBox1 = BoundingBox.builder()
                    .southWest(normalizedThis.mSouthWest)
                    .northEast(ApiLocation.builder()
                            .latitude(normalizedThis.mNorthEast.getLatitude())
                            .longitude(180.0).build())
                    .build();

            BoundingBox thisBox2 = BoundingBox.builder()
                    .southWest(ApiLocation.builder()
                            .latitude(normalizedThis.mSouthWest.getLatitude())
                            .longitude(-180.0).build())
                    .northEast(normalizedThis.mNorthEast)
                    .build();

            return thisBox1 != null && thisBox1.contains(normalizedPosition)
                   || thisBox2 != null && thisBox2.contains(normalizedPosition);
        } else {
            // The bounds are inclusive, so points on an edge are inside.
            return normalizedPosition.getLatitude() >= normalizedThis.mSouthWest.getLatitude()
                    && normalizedPosition.getLatitude() <= normalizedThis.mNorthEast.getLatitude()
                    && normalizedPosition.getLongitude() >= normalizedThis.mSouthWest.getLongitude()
                    && normalizedPosition.getLongitude() <= normalizedThis.mNorthEast.getLongitude();
        }
    }

    /**
     * Returns the center of the boundingbox
     *
     * @return a normalized location
     */
    public ApiLocation getCenter() {
        BoundingBox normalizedThis = normalized();

        double start = normalizedThis.getSouthWest()
                .getLongitude();
        double end = normalizedThis.getNorthEast()
                .getLongitude();

        // center might be > 180.0 for boxes that are crossing 180.0 (e.g. east = 190.0)
        while (end < start) {
            end += 360.0;
        }

        // The latitude midpoint is a plain average of the south and north edges.
        double centerLatitude = normalizedThis.getSouthWest()
                .getLatitude()
                + (normalizedThis.getNorthEast()
                .getLatitude()
                - normalizedThis.getSouthWest()
                        .getLatitude()) / 2.0;
        double centerLongitude = start + (end - start) / 2.0;

        return ApiLocation.builder()
                .latitude(centerLatitude)
                .longitude(centerLongitude).build().normalized();
    }

    /**
     * Returns a normalized bounding box.
     * <p>
     * A bounding box spanning 360 degrees of longitude or more is turned into a box covering
     * the full longitude range [-180; 180]; otherwise both corners are normalized.
     *
     * @return the normalized bounding box
     */
    public BoundingBox normalized() {
        // A span of 360 or more is tested on the raw corners before wrapping. Wrapping would fold
        // it into a smaller or even reversed range.
        if (mNorthEast.getLongitude() - mSouthWest.getLongitude() >= 360.0) {
            return BoundingBox.builder()
                    .southWest(ApiLocation.builder()
                            .latitude(mSouthWest.getLatitude())
                            .longitude(-180.0).build())
                    .northEast(ApiLocation.builder()
                            .latitude(mNorthEast.getLatitude())
                            .longitude(+180.0).build())
                    .build();
        }

        return BoundingBox.builder()
                .southWest(mSouthWest.normalized())
                .northEast(mNorthEast.normalized())
                .build();
    }

    /**
     * Returns the latitude range of this BoundingBox
     *
     * @return the latitude range as degree value
     */
    public double getLatitudeSpan() {
        // This is a plain difference of the stored corners, so a box that crosses 180 reports the
        // gap between its longitudes rather than its width across the meridian.
        return isValid()
                ? Math.abs(mNorthEast.getLatitude() - mSouthWest.getLatitude())
                : 0;
    }

    /**
     * Returns the longitude range of this BoundingBox
     *
     * @return the longitude range as degree value
     */
    public double getLongitudeSpan() {
        return isValid()
                ? Math.abs(mNorthEast.getLongitude() - mSouthWest.getLongitude())
                : 0;
    }

    /**
     * Bounding boxes that are exactly on a line of longitude or latitude are considered "empty".
     *
     * @return <code>true</code> if the bounding box spans only a single line of longitude or latitude
     */
    public boolean isEmptySpan() {
        // An invalid box has span 0 and therefore counts as empty.
        return getLongitudeSpan() == 0.0 || getLatitudeSpan() == 0.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BoundingBox that = (BoundingBox)o;
        return Objects.equals(mSouthWest, that.mSouthWest) && Objects.equals(mNorthEast, that.mNorthEast);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSouthWest, mNorthEast);
    }

    /**
     * Builder that creates a new instance of BoundingBox.
     */
    public static final class Builder {

        private ApiLocation mSouthWest;

        private ApiLocation mNorthEast;

        /**
         * Stored in the order West, North, East, South. It is only applied in build() when it has
         * exactly four entries.
         */
        private long[] mPadding;

        private static ApiLocation getSouthWest(Builder builder) {
            return builder.mSouthWest;
        }

        private static ApiLocation getNorthEast(Builder builder) {
            return builder.mNorthEast;
        }

        public Builder() {}

        public Builder(BoundingBox boundingBox) {
            mSouthWest = BoundingBox.getSouthWest(boundingBox);
            mNorthEast = BoundingBox.getNorthEast(boundingBox);
        }

        /**
         * Sets the south west corner of the new BoundingBox.
         *
         * @param southWest the new south west corner for the BoundingBox
         * @return this updated Builder
         */
        public Builder southWest(ApiLocation southWest) {
            mSouthWest = southWest;
            return this;
        }

        /**
         * Sets the north east corner of the new BoundingBox.
         *
         * @param northEast the new north east corner for the BoundingBox
         * @return this updated Builder
         */
        public Builder northEast(ApiLocation northEast) {
            mNorthEast = northEast;
            return this;
        }

        /**
         * Adds padding (in meters) to all sides of the rectangle in one call.
         *
         * @param padding the padding in meters
         * @return this updated Builder
         */
        public Builder padding(long padding) {
            return padding(new long[]{padding, padding, padding, padding});
        }

        /**
         * Sets the padding (in meters) for each side of the rectangle.
         *
         * @param padding the padding in meters. Expected order is <code>West, North, East, South</code>.
         * @return this updated Builder
         */
        public Builder padding(long[] padding) {
            mPadding = padding;
            return this;
        }

        /**
         * Adds a list of points to the rectangle. Works with normalized as well as non-normalized input.
         *
         * @param points a list of points for the rectangle
         * @return this updated Builder
         */
        public Builder points(List<ApiLocation> points) {

            // With no usable points, the existing corners are left untouched.
            boolean hasPoints = false;

            // The limits start inverted so that the first accepted point sets both the minimum and
            // the maximum.
            double minLatitude = 90;
            double maxLatitude = -90;

            double minLongitudePos = 180;
            double maxLongitudePos = -180;

            // Longitudes are tracked separately for the eastern (>= 0) and western (< 0)
            // hemispheres so that a box crossing 180 can be chosen later.
            double minLongitudeNeg = 180;
            double maxLongitudeNeg = -180;

            for (ApiLocation point : points) {

                if (point == null) {
                    continue;
                }

                if (!point.isValid()) {
                    continue;
                }

                // A point at exactly (0, 0) is skipped as well as null and invalid ones.
                if (point.getLatitude() == 0.0
                        && point.getLongitude() == 0.0) {
                    continue;
                }

                hasPoints = true;

                double longitude = point.getLongitude();
                double latitude = point.getLatitude();

                if (longitude >= 0) {
                    minLongitudePos = Math.min(longitude, minLongitudePos);
                    maxLongitudePos = Math.max(longitude, maxLongitudePos);
                } else {
                    minLongitudeNeg = Math.min(longitude, minLongitudeNeg);
                    maxLongitudeNeg = Math.max(longitude, maxLongitudeNeg);
                }
                minLatitude = Math.min(latitude, minLatitude);
                maxLatitude = Math.max(latitude, maxLatitude);
            }

            double minLongitude;
            double maxLongitude;

            // only negative or only positive
            if (minLongitudePos == 180) {
                minLongitude = minLongitudeNeg;
                maxLongitude = maxLongitudeNeg;
            } else if (minLongitudeNeg == 180) {
                minLongitude = minLongitudePos;
                maxLongitude = maxLongitudePos;
            } else {
                // bbStraight is the gap across the 0 meridian and bb180Cross the gap across 180.
                // The box spans whichever gap is the smaller. For example, with points at 170 and
                // -170: bbStraight = 340 and bb180Cross = 20, so the box runs from SW 170 to NE
                // -170 across 180, 20 degrees wide.
                double bbStraight = minLongitudePos - maxLongitudeNeg;
                double bb180Cross = (minLongitudeNeg - maxLongitudePos) + 360.0;

                if (bbStraight >= bb180Cross) {
                    minLongitude = minLongitudePos;
                    maxLongitude = maxLongitudeNeg;
                } else {
                    minLongitude = minLongitudeNeg;
                    maxLongitude = maxLongitudePos;
                }
            }

            if (hasPoints) {
                mSouthWest = ApiLocation.builder()
                        .latitude(minLatitude)
                        .longitude(minLongitude)
                        .build();

                mNorthEast = ApiLocation.builder()
                        .latitude(maxLatitude)
                        .longitude(maxLongitude)
                        .build();
            }

            return this;
        }

        /**
         * Creates a new instance of BoundingBox with the properties specified
         * in this Builder.
         *
         * @return the new BoundingBox, or <i>null</i> if it is not valid
         */
        public BoundingBox build() {

            // Corners are normalized first so that padding and validity are measured on longitudes
            // within [-180, 180].
            if (mSouthWest != null) {
                mSouthWest = mSouthWest.normalized();
            }
            if (mNorthEast != null) {
                mNorthEast = mNorthEast.normalized();
            }

            if (mPadding != null && mPadding.length == 4 && mSouthWest != null && mSouthWest.isValid() && mNorthEast != null && mNorthEast.isValid()) {

                ApiLocation newLocation;
                // Computed once from the SW latitude and reused for the east side. For example, at
                // latitude 60 it gives 0.5 * 111 = 55.5 km per degree, so 1000 m of padding moves
                // the edge by about 0.018 degrees.
                double kilometersPerDegree = Math.cos(mSouthWest.getLatitude() * Math.PI / 180) * 111.0;

                if (mPadding[0] > 0) {
                    newLocation = mSouthWest.newBuilder()
                            .longitude(mSouthWest.getLongitude() - (mPadding[0] / 1000.0) / kilometersPerDegree)
                            .build();
                    // A padded corner that would leave the valid range is discarded, and that side
                    // stays unpadded. The same rule applies to every side.
                    mSouthWest = newLocation.isValid()
                            ? newLocation
                            : mSouthWest;
                }

                // South padding runs after west padding. The west step has already used the
                // unpadded SW latitude through kilometersPerDegree.
                if (mPadding[3] > 0) {
                    newLocation = mSouthWest.newBuilder()
                            .latitude(mSouthWest.getLatitude() - (mPadding[3] / 1000.0) / 111.000)
                            .build();
                    mSouthWest = newLocation.isValid()
                            ? newLocation
                            : mSouthWest;
                }

                if (mPadding[2] > 0) {
                    newLocation = mNorthEast.newBuilder()
                            .longitude(mNorthEast.getLongitude() + (mPadding[2] / 1000.0) / kilometersPerDegree)
                            .build();
                    mNorthEast = newLocation.isValid()
                            ? newLocation
                            : mNorthEast;
                }

                if (mPadding[1] > 0) {
                    newLocation = mNorthEast.newBuilder()
                            .latitude(mNorthEast.getLatitude() + (mPadding[1] / 1000.0) / 111.000)
                            .build();
                    mNorthEast = newLocation.isValid()
                            ? newLocation
                            : mNorthEast;
                }
            }

            // Padded corners are not normalized again. Any invalid result, including a missing
            // corner, makes build() return null.
            BoundingBox updatedBox = new BoundingBox(mSouthWest, mNorthEast);

            return updatedBox.isValid()
                    ? updatedBox
                    : null;
        }
    }
}
