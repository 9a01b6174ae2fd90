/*
 * Loads a web page for one object id. onCreate requires the "ooi_id" argument and obtains the view
 * model, which must be set before onActivityCreated observes the URL it produces for that id. Each
 * URL that arrives is loaded after the WebView cache is cleared.
 */
package app.fragments

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.viewmodel.Flight3DViewModel

class OoiWebFragment : WebViewFragment2() {

    private lateinit var viewModel: Flight3DViewModel

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String, title: String): OoiWebFragment {
            return OoiWebFragment().apply {
                val args = Bundle()
                args.putString("ooi_id", ooiId)
                args.putString("module_title", title)

                arguments = args
            }
        }
    }

    /**
     * Reports true only for a non-null URL matching this pattern: http or https, one of two
     * subdomains, a word path segment, "/r/", then digits. Any other URL returns false.
     */
    override fun shouldOverrideUrl(url: String?): Boolean {
        if (url == null) {
            return false
        }

        val testRegex = Regex("https?://(www|mobile).trailportal.example/(\\w+)/r/(\\d+)", RegexOption.IGNORE_CASE)

        return when {
            testRegex.containsMatchIn(url) -> true
            else -> false
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.getString("ooi_id")?.let { ooiId ->
            viewModel.loadFlight3DUrl(ooiId, false).observe(viewLifecycleOwner, FunctionObserver(::reloadPage))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(Flight3DViewModel::class.java)

        if (arguments?.containsKey("ooi_id") != true) {
            throw IllegalArgumentException("Must not be started without id argument")
        }
    }

    private fun reloadPage(url: String?) {
        // Disk files are cleared as well, so a newly delivered URL is loaded without earlier
        // cached content.
        webView?.clearCache(/*includeDiskFiles*/true)
        updateUrl(url)
    }
}
