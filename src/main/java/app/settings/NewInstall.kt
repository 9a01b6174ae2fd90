package app.settings

/** First start of the app: no version was stored before; [versionCode] is this build's. */
data class NewInstall(val versionCode: Int) : VersionState()
