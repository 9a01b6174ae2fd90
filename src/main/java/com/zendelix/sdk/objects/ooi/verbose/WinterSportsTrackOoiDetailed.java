package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.ooi.snippet.WinterSportsTrackOoiSnippet;

/**
 * A winter sports track with its full details.
 */
public interface WinterSportsTrackOoiDetailed extends OoiDetailed, WinterSportsTrackOoiSnippet {

    GeoJson getGeoJson();
}
