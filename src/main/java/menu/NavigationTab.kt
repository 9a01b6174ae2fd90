package menu

/** Tabs of the bottom navigation bar that can be switched to from content. */
enum class NavigationTab {
    TRACK_RECORDER,
}
