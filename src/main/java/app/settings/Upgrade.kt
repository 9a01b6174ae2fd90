package app.settings

/** First start after an update from [previousVersion] to [currentVersion]. */
data class Upgrade(val previousVersion: Int, val currentVersion: Int) : VersionState() {
    /** The version now stored. */
    val versionCode: Int get() = currentVersion
}
