package com.zendelix.sdk.objects.ooi;

/**
 * Marker type for constructor signatures; carries no state.
 */
public final class ProtectedAreaInfoAccessMarker {
}
