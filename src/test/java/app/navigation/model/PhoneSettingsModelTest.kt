package app.navigation.model

import android.app.Application
import com.zendelix.wearcommunication.DataPackage
import com.zendelix.wearcommunication.RequestHandler
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload
import com.zendelix.wearcommunication.requests.TTSConfigRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneSettingsModelTest {

    @Test
    fun theWatchSwitchesVoiceAnnouncementsAndTheNewSettingsGoBackToIt() {
        val context = RuntimeEnvironment.getApplication()
        val model = PhoneSettingsModel()
        val answers = mutableListOf<Pair<Int, String>>()
        val watch = object : RequestHandler {
            override fun sendResponse(requestPackage: DataPackage, payload: IWearPayload?) {
                answers += requestPackage.requestId to StringPayload(payload!!.getByteArray()).string
            }
        }
        val changed = mutableListOf<WearModel>()
        model.onModelChanged = { changed += it }
        fun fromWatch(id: Int, text: String) =
            DataPackage.fromBytes("watch-1", TTSConfigRequest.TTS_CONFIG_REQUEST, DataPackage("watch-1", TTSConfigRequest.TTS_CONFIG_REQUEST, id, text.toByteArray()).toBytes())
        model.buildPayload(context)

        model.handleSettingsRequest(fromWatch(7, "1"), context, watch)
        val settings = JSONObject(String(model.buildPayload(context)!!))
        assertEquals("phone_settings", settings.getString("modelId"))
        assertEquals("1", settings.getString("tts"))

        // Anything but "1" mutes the announcements.
        model.handleSettingsRequest(fromWatch(8, "yes"), context, watch)
        assertEquals("0", JSONObject(String(model.buildPayload(context)!!)).getString("tts"))
        assertEquals(listOf(7 to "1", 8 to "0"), answers)
        assertEquals(model, changed.last())
    }
}
