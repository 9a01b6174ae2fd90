package app.fragments

import android.net.Uri
import android.os.Bundle
import app.viewmodel.UserViewModel2

class AuthenticatedWebFragment : WebViewFragment2() {
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// When we're still looking at the page when the active user changes sync the
		// token to the query parameters.
		UserViewModel2.getUserFromFragment(this)
			.observe(lifecycleOwner) { syncTokenToUrl() }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		syncTokenToUrl()
	}

	private fun syncTokenToUrl() {
		// Get the current URL as a Uri
		val urlString = getUrl() ?: return
		val user = oa.communityX().user().activeSession
		val token = user?.token
		val uri = Uri.parse(urlString)
		if (token != null && uri.getQueryParameter("token") != token) {
			delegate.clearBackStack()

			// Reload the page with an authenticated URL
			delegate.openFragmentWithTransitions(newInstance(appendToken(stripToken(uri), token).toString(), title), null)
		} else if (token == null && !uri.getQueryParameter("token").isNullOrEmpty()) {
			delegate.clearBackStack()

			// Reload the page with a non-authenticated URL
			delegate.openFragmentWithTransitions(newInstance(stripToken(uri).toString(), title), null)
		}
	}

	private fun appendToken(uri: Uri, token: String): Uri {
		return uri.buildUpon()
			.appendQueryParameter("token", token)
			.build()
	}

	private fun stripToken(uri: Uri): Uri {
		val queryParameterNames = uri.queryParameterNames
		val builder = uri.buildUpon().clearQuery()
		for (name in queryParameterNames) {
			if (name != "token") {
				builder.appendQueryParameter(name, uri.getQueryParameter(name))
			}
		}
		return builder.build()
	}

	companion object {
		@JvmStatic
		@JvmOverloads
		fun newInstance(url: String?, title: String? = null, triggerSyncOnClose: Boolean = false): AuthenticatedWebFragment {
			val fragment = AuthenticatedWebFragment()
			val args = Bundle()
			args.putString("url", url)
			args.putString("module_title", title)
			args.putBoolean(WebViewFragment2.TRIGGER_SYNC_KEY, triggerSyncOnClose)
			fragment.arguments = args
			return fragment
		}
	}
}
