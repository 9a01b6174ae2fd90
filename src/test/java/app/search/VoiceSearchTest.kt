/*
 * Opens a region picker restricted to API tour suggestions and taps its additional button to start
 * speech recognition. It then feeds a spoken result back into the activity. The spoken text
 * becomes the suggest query, and the test waits for the suggest fragment's view model to list the
 * matching tour.
 */
package app.search

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import app.fragments.RegionPickerFragment
import app.viewmodel.SuggestViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.idleUntil
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.MainActivity
import com.zendelix.showcase.StandInServerApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = StandInServerApplication::class)
class VoiceSearchTest {

    @After
    fun stopServer() = (RuntimeEnvironment.getApplication() as StandInServerApplication).server.stop()

    @Test
    fun aSpokenQueryAsksTheSpeechRecogniserAndListsTheMatchingSuggestions() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.openFragmentWithTransitions(RegionPickerFragment.newInstance(listOf(SuggestViewModel.SuggestSource.API),
            SuggestQuery.builder().type(Suggestion.Type.TOUR).build(), "Where to?"), null)
        // Idling the main looper commits the fragment transaction, so the container lookup below
        // finds the picker.
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as RegionPickerFragment

        picker.searchFragment.onAdditionalClicked()
        // Robolectric records the started intent instead of launching a recogniser, and that same
        // intent is answered below.
        val voice = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.action)
        // Exactly one recognition result is requested; 0 would come back only if the extra were
        // missing.
        assertEquals(1, voice.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0))

        // Answering with RESULT_OK and the single candidate "lake" delivers the result the way a
        // recogniser would.
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("lake")))
        val suggest = picker.childFragmentManager.findFragmentByTag("suggest_fragment") as SuggestFragment
        // Polls, with 50 as the first argument, until the view model publishes a non-empty
        // suggestion list.
        idleUntil(50) { !suggest.viewModel.getResult().value?.suggestions.isNullOrEmpty() }

        // The query "lake" yields exactly one suggestion, titled "Lake Loop".
        assertEquals(listOf("Lake Loop"), suggest.viewModel.getResult().value!!.suggestions.map { it.title })
    }
}
