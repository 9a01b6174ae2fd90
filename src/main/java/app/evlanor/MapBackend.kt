package app.evlanor

import android.content.Context
import androidx.preference.PreferenceManager
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.map.MapTile
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The base class providing information about the target backend for map data.
 */
sealed class MapBackend {

    abstract val scheme: String

    /**
     * The port number of the map server.
     */
    abstract val port: Int

    /**
     * The map server host to use.
     */
    abstract fun getHost(
            mapTile: MapTile?,
            isOfflineDownload: Boolean
    ): String

    companion object {

        @JvmStatic
        fun forContext(context: Context): MapBackend = fromPreferences(context)

        /**
         * Returns a [MapBackend] based on the application's preferences.
         * May return a configuration for debugging targets.
         */
        @JvmStatic
        fun fromPreferences(context: Context): MapBackend {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val string = preferences.getString(
                    context.getString(R.string.preference_key_app_developer_map_server),
                    null
            )

            // Matching ignores case. A missing preference yields null, which matches neither
            // branch and falls through to the default backend.
            when {
                string.equals("other", true) -> {
                    // This reads the same key again, so the value passed to the parser is the one
                    // that just compared equal to "other".
                    val mapServerValue = preferences.getString(
                            context.getString(R.string.preference_key_app_developer_map_server),
                            null
                    )
                    // A null preference gives a null URL, which is passed on to CustomMapBackend
                    // as is.
                    val httpUrl = mapServerValue?.toHttpUrlOrNull()
                    return CustomMapBackend(httpUrl)
                }
                string.equals("development", true) -> {
                    return DevelopmentMapBackend
                }
                else -> {
                    DefaultMapBackend.context = context.applicationContext
                    return DefaultMapBackend
                }
            }
        }
    }
}
