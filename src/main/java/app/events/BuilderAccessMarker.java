package app.events;

/**
 * Marker type for listener and style signatures; carries no state.
 */
public final class BuilderAccessMarker {
}
