package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.OpenState;

/**
 * A winter sports track: ski run, cross-country ski run, sledging, snowshoeing or winter hiking
 * track.
 */
public interface WinterSportsTrackOoiSnippet extends OoiSnippet {

    OpenState getOpenState();

    int getLength();

    String getNumber();

    BoundingBox getBbox();
}
