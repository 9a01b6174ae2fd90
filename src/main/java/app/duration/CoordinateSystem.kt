package app.duration

/** Coordinate notation for display. */
enum class CoordinateSystem {
    DECIMAL,
    GEOGRAPHIC,
    UTM,
    BRITISH_GRID,
    IRISH_GRID,
    SWISS_LV95
}
