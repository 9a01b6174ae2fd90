package app.fragments

import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.setFragmentResult
import app.auth.LogoutFragment
import app.settings.ProfileDeletedScreen
import com.zendelix.showcase.framework.MapContainerFragment

/**
 * A web view fragment for the profile deletion flow.
 *
 * Once the web view reaches the 'profile-deleted.html' page, the deletion is noted and
 * reported as a fragment result when the fragment stops.
 */
class ProfileDeletedFragment : WebViewFragment2() {

    private var profileDeleted = false

    override fun onPageLoaded() {
        super.onPageLoaded()
        // Clearing history after each load stops back navigation to earlier steps of the deletion
        // flow.
        webView?.clearHistory()
    }

    override fun shouldOverrideUrl(url: String?): Boolean {
        if (url != null) {
            Uri.parse(url)?.lastPathSegment?.let { path ->
                if (path == "profile-deleted.html") {
                    profileDeleted = true

                    delegate.navigate(ProfileDeletedScreen(), null)

                    // The page is not loaded in the WebView; navigation switches to the
                    // deleted-profile screen.
                    return true
                }
            }
        }

        return false
    }

    override fun onStop() {
        // Sent on every stop, so the listener also gets false when the user leaves before the
        // deletion page is reached.
        setFragmentResult(
            "profile_deletion_module_fragment_profile_deleted",
            Bundle().apply {
                putBoolean("profile_deleted", profileDeleted)
            }
        )

        // The result is set before super.onStop, while the fragment is still attached to its
        // manager.
        super.onStop()
    }

    companion object {
        /**
         * Opens the deletion flow for [url] from [origin]. Once the flow reports the profile deleted, the app's own
         * logout follows (after the exit interview page has taken the session's token).
         */
        @JvmStatic
        fun open(origin: MapContainerFragment, url: String, title: String?) {
            val activity = origin.requireActivity()
            val fragments = activity.supportFragmentManager
            fragments.setFragmentResultListener("profile_deletion_module_fragment_profile_deleted", activity) { _, result ->
                if (result.getBoolean("profile_deleted") && fragments.findFragmentByTag("logout_fragment") == null) {
                    fragments.beginTransaction().add(LogoutFragment.newInstance(), "logout_fragment").commitAllowingStateLoss()
                }
            }
            origin.delegate?.openFragmentWithTransitions(newInstance(url, title), null)
        }

        @JvmStatic
        fun newInstance(
            url: String,
            title: String?
        ): ProfileDeletedFragment {
            return ProfileDeletedFragment()
                .apply {
                    val args = Bundle()
                    args.putString("url", url)
                    args.putString("module_title", title)

                    arguments = args
                }
        }
    }
}
