package app.settings

import android.os.Bundle
import app.fragments.WebViewFragment2
import com.zendelix.sdk.OAX

/** Shown once the profile is deleted: the exit interview page for the session that was deleted. */
class ProfileDeletedScreen : WebViewFragment2() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val oax = OAX(requireContext())
            oax.communityX().user().activeSession?.token?.let { updateUrl(oax.community().user().getExitInterviewUrl(it)) }
        }
    }
}
