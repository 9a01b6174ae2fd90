package com.zendelix.sdk.objects.project.map;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A royalty a map owes for its tiles, kept as the raw string the server sends. Ordered by that
 * string, so a set of royalties always sorts the same way.
 */
public final class MapRoyalty implements Comparable<MapRoyalty> {

    public final String mRawValue;

    @JsonCreator
    public MapRoyalty(String rawValue) {
        mRawValue = rawValue;
    }

    @JsonValue
    public String getRawValue() {
        return mRawValue;
    }

    @Override
    public int compareTo(MapRoyalty other) {
        return mRawValue.compareTo(other.mRawValue);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapRoyalty && mRawValue.equals(((MapRoyalty) o).mRawValue);
    }

    @Override
    public int hashCode() {
        return mRawValue.hashCode();
    }

    @Override
    public String toString() {
        return mRawValue;
    }
}
