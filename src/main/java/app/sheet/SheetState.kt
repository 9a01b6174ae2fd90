package app.sheet

/** Where the list sheet over the map stands. */
enum class SheetState {
    HIDDEN, COLLAPSED, HALF_EXPANDED, EXPANDED
}
