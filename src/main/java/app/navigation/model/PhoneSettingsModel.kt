/*
 * Serializes a few phone settings into a UTF-8 JSON payload for the wearable, and applies TTS
 * changes that the wearable requests. The preferences object is created lazily by getSettings. On
 * that first call it also registers this instance as a shared-preference listener, so later
 * preference changes reach notifyModelChanged. handleSettingsRequest writes the new mode through
 * the same cached preferences object and replies with the resulting value.
 */
package app.navigation.model

import android.content.Context
import android.content.SharedPreferences
import app.navigation.AnnouncementLevel
import units.UnitSystem
import app.units.format.FormatterFactory
import com.zendelix.showcase.trackrecorder.TrackRecorderPreferences
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.StringPayload
import org.json.JSONException
import org.json.JSONObject

/**
 * A model that sends the current settings to the wearable
 */
class PhoneSettingsModel : WearModel("phone_settings"), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until the first getSettings call, then reused for the rest of this instance's life.
     */
    private var settings: TrackRecorderPreferences? = null

    /**
     * Build a `JSONObject` to be sent to the wearable.
     */
    override fun buildPayload(context: Context): ByteArray? {
        val local = getSettings(context)
        try {
            val json = JSONObject()

            json.put("modelId", modelId)
            json.put("imperial_units", FormatterFactory.create(context).resolvedDistanceUnits() == UnitSystem.IMPERIAL)
            // Sent as the string "1" or "0", the same format handleSettingsRequest parses and
            // sends back.
            json.put("tts", if (local.navigationTtsMode.isEnabled) "1" else "0")

            return json.toString().toByteArray(charset = Charsets.UTF_8)
        } catch (exception: JSONException) {
            exception.printStackTrace()
        }

        // Reached only after a JSONException, so callers get null instead of a payload.
        return null
    }

    fun getSettings(context: Context): TrackRecorderPreferences {
        return settings ?: TrackRecorderPreferences(context).also {
            settings = it

            // Runs only when the cache is empty, so the listener is registered once per instance.
            TrackRecorderPreferences.registerPreferenceListener(context, this)
        }
    }

    /**
     * When the wearable sends just "1"/"0", update the Tts mode and send the new state.
     */
    fun handleSettingsRequest(
        requestPackage: DataPackage,
        context: Context,
        requestHandler: RequestHandler
    ) {
        // Handle the setting change
        val ttsEnabled = StringPayload(requestPackage.payload).string == "1"
        // Only the exact string "1" enables TTS; any other payload, such as "0" or "true", maps to
        // NONE.
        val ttsSetting = if (ttsEnabled) AnnouncementLevel.MORE else AnnouncementLevel.NONE
        getSettings(context).setNavigationTtsMode(ttsSetting)

        // Respond with the new value
        val responsePayload = StringPayload(if (ttsEnabled) "1" else "0")
        // The reply is derived from the request value and is not read back from preferences.
        requestHandler.sendResponse(requestPackage, responsePayload)
    }


    /**
     * Fires for every preference key, not just those in the payload, so any change triggers a
     * resend.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        notifyModelChanged()
    }


    companion object
}
