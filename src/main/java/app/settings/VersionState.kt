package app.settings

/**
 * Holds the version state since the last time the state was updated.
 */
sealed class VersionState
