/*
 * Declares an empty, final class that has no fields or methods.
 */
package com.zendelix.sdk.objects.geojson.edit;

@SuppressWarnings("unused")
public final class EmptyEditMarkerC {

}
