/*
 * Hosts a WebView screen whose URL comes from arguments or saved state and which opens further
 * pages as stacked child screens. initViews sets up the WebView, attaches a chrome client for
 * progress, titles and windows, and adds a navigation client. For each link the navigation client
 * treats it as mail, dismissal or deep link, loads it in place, or pushes a new instance. A
 * transparent overlay view and the page-finished flag together gate that push, so only links
 * followed after a touch on a loaded page open new screens. Protected open hooks let subclasses
 * react to page loads, windows and URL handling.
 */
package app.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import ui.BaseActivity2
import app.binding.LayoutHolder
import app.shell.DeepLinkHandler
import app.ui.fragments.Logger2
import com.zendelix.gozo.R
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.modules.ProjectModuleX.PortalPage
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.framework.MapContainerFragment
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlin.jvm.JvmStatic

open class WebViewFragment2 : MapContainerFragment() {

    private var progressBar: ProgressBar? = null

    protected var webView: WebView? = null
        private set

    private var url: String? = null

    protected fun getUrl(): String? {
        return url
    }

    /**
     * Subclass hook checked before the base back handling; returning true keeps the base from
     * seeing the press.
     */
    open fun onBackPressed(): Boolean = false

    override fun consumeBackPress(): Boolean = onBackPressed() || super.consumeBackPress()

    fun close() = handleNavigationBack()

    protected open fun onWebViewReady(webView: WebView) {
    }

    /**
     * Walks the back stack from the top and counts consecutive entries whose name carries the
     * web-view prefix, stopping at the first other entry, then navigates back count + 1 times. For
     * example, with two prefixed entries on top, three back steps run.
     */
    protected fun popWebViewStack() {
        var count = 0
        for (i in parentFragmentManager.backStackEntryCount downTo 1) {
            val name = parentFragmentManager.getBackStackEntryAt(i - 1).name
            if (name != null && name.startsWith(WEB_VIEW_TRANSITION_PREFIX)) {
                count++
            } else {
                break
            }
        }
        for (i in 0..count) {
            handleNavigationBack()
        }
    }

    /**
     * Overridable so subclasses can push their own type; the child gets no title and no
     * sync-on-close.
     */
    protected open fun createChildWebView(url: String?, showCloseMenu: Boolean): WebViewFragment2 {
        return buildInstance(url = url, showCloseMenu = showCloseMenu)
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected open fun initViews(layout: LayoutHolder, savedInstanceState: Bundle?) {
        toolbar = layout.findView(R.id.toolbar)
        setupToolbar(toolbar)

        toolbar?.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.close) {
                popWebViewStack()
            }
            // Returning false leaves the click unconsumed for other handlers.
            false
        }

        progressBar = layout.findView(R.id.progress)

        webView = layout.findView(R.id.web_view)
        webView?.settings?.javaScriptEnabled = true
        // Cached resources are used whenever present, even if expired, and the network only when
        // nothing is cached.
        webView?.settings?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView?.settings?.domStorageEnabled = true

        webView?.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)

                onWindowClosed(window)
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)

                // The result comes from the subclass hook, which returns false by default, so no
                // new window is created.
                return onCreateWindowRequested(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                progressBar?.progress = newProgress
                // Progress 0 and 100 both leave remainder zero and hide the bar; 45 shows it.
                progressBar?.visibility = if (newProgress % 100 == 0) View.GONE else View.VISIBLE
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)

                // Don't use a title if it's an url
                try {
                    URL(title)
                } catch (ignored: MalformedURLException) {
                    // applyTitle drops page titles once the toolbar already has one.
                    applyTitle(title)
                }
            }
        }

        // A saved title is applied before any page reports its own, so it takes precedence after
        // recreation.
        savedInstanceState?.getString(STATE_TITLE)?.also { applyTitle(it) }

        val webClient = WebNavigationClient()
        webView?.webViewClient = webClient

        (layout.view as? ViewGroup)?.addView(object : View(requireContext()) {
            // The full-size overlay added last sits above the WebView. Each touch copies
            // pageFinished into readyForNavigation, and a plain View does not consume the event,
            // so it still reaches the page.
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                webClient.syncReadyState()
                return super.dispatchTouchEvent(event)
            }
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        webView?.let { onWebViewReady(it) }

        // Loads without extra headers; nothing happens when no URL was given.
        loadUrl()
    }

    private fun loadUrl(additionalHttpHeaders: Map<String, String>? = null) {
        url?.let { url ->
            Logger2.log(WebViewFragment2::class.java.name, "Loading url: $url")
            // Headers are sent only when a map is supplied; after onDestroyView the null webView
            // turns both calls into no-ops.
            additionalHttpHeaders?.let { headers -> webView?.loadUrl(url, headers) }
                ?: webView?.loadUrl(url)
        }
    }

    protected open fun onWindowClosed(window: WebView?) {
    }

    protected open fun onCreateWindowRequested(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        return false
    }

    protected open fun onPageLoaded() {
    }

    protected fun applyTitle(title: String?) {
        // Only fills a blank toolbar, so the first non-blank title wins and later ones are
        // dropped.
        if (toolbar?.title.isNullOrBlank() && !title.isNullOrBlank()) {
            toolbar?.title = title.orEmpty()
        }
    }

    private inner class WebNavigationClient : WebViewClient() {
        /**
         * Set on the first finished page and never reset, so later navigations are still gated by
         * readyForNavigation.
         */
        private var pageFinished = false
        private var readyForNavigation = false

        fun syncReadyState() {
            readyForNavigation = pageFinished
        }

        /**
         * Returns true when the current WebView must not load the URL itself. Links that come
         * before any finished page or before a touch fall through with false and load in place,
         * which lets the first page's redirects proceed.
         */
        fun handleUrl(url: String?): Boolean {
            if (shouldOverrideUrl(url)) {
                return true
            }

            // Open a new web view only after the page has finished loading and was touched since
            if (pageFinished && readyForNavigation) {
                // Holds the menu resource id; it is compared with the close menu so
                // child web views inherit the close button.
                val toolbarMenuId = arguments?.getInt("module_toolbar_menu_id")

                // The child inherits the close-menu choice but not the title or the sync flag.
                val webViewFragment = createChildWebView(
                    url,
                    toolbarMenuId == R.menu.webview_close_menu
                )

                // Show a transition prefix on the next view so the back navigation exits a chain
                // of opened web views correctly
                val transitionName = "$WEB_VIEW_TRANSITION_PREFIX${webViewFragment.javaClass.name}"
                delegate?.startActivityWithTransition(webViewFragment, transitionName, null, null)

                return true
            }

            return false
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            pageFinished = true

            onPageLoaded()
        }

        override fun onReceivedHttpAuthRequest(
            view: WebView,
            handler: HttpAuthHandler,
            host: String,
            realm: String
        ) {
            // Only approval and development servers receive credentials; on any other server the
            // request is cancelled.
            if (oa.configuration.apiServer.isApproval || oa.configuration.apiServer.isDevelopment) {
                // Fixed credentials from the code are offered to the challenge.
                handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD")
            } else {
                handler.cancel()
            }
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url
            // Null or opaque URIs such as mailto links carry no query parameters, so they get the
            // default handling.
            if (url == null || !url.isHierarchical) {
                return super.shouldInterceptRequest(view, request)
            }

            // Short-circuit for in-app pages
            if (url.getQueryParameter("apiCacheKey") != null) {
                val path = url.lastPathSegment
                if (path != null) {
                    // Matches by last path segment against each portal page's configured URL, and
                    // the first page whose URL ends the same way wins. For example, a request
                    // ending in /b?apiCacheKey=1 matches a page whose URL ends in /b.
                    val page = PortalPage.values().firstOrNull { portalPage ->
                        oa.projectX().portalPageUrl(portalPage)?.let { Uri.parse(it).lastPathSegment } == path
                    }
                    // Do not show pros cached data
                    if (page != null && page !== PortalPage.PRO && page !== PortalPage.PRO_BENEFITS) {
                        // The page HTML is fetched synchronously and served as UTF-8 text/html; a
                        // null result returns null, which lets the WebView fetch the request
                        // itself.
                        return oa.projectX().portalPage(page)
                            .sync()?.let { response ->
                                WebResourceResponse(
                                    "text/html",
                                    StandardCharsets.UTF_8.name(),
                                    response
                                )
                            }
                    }
                }
            }

            return super.shouldInterceptRequest(view, request)
        }

        override fun shouldOverrideUrlLoading(webView: WebView, url: String?): Boolean {
            return handleUrl(url)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
            // Both overloads route to handleUrl; a request without a URL is passed on as null.
            val uri = request.url ?: return handleUrl(null)
            return handleUrl(uri.toString())
        }
    }

    protected open fun shouldOverrideUrl(url: String?): Boolean {
        val uri = Uri.parse(url) ?: return false

        // Mail links open a send intent instead of loading.
        if ("mailto" == uri.scheme) {
            startActivity(Intent(Intent.ACTION_SENDTO, uri))
            return true
        }

        // Any URL containing the dismiss marker closes this screen instead of loading.
        if (url?.contains("dismiss://webview") == true) {
            handleNavigationBack()
            return true
        }

        // Anything that is neither mail nor dismissal counts as handled only if the deep-link
        // check accepts it.
        return handleDeepLink(this, url)
    }

    /**
     * Replaces the stored URL, which onSaveInstanceState persists, and reloads. The headers are
     * not stored, so a reload after recreation goes without them.
     */
    protected fun updateUrl(url: String?, headers: Map<String, String>? = null) {
        this.url = url
        loadUrl(headers)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved URL wins over the argument, so pages set through updateUrl survive recreation.
        url = if (savedInstanceState?.getString("url", null) != null) {
            savedInstanceState.getString("url", null)
        } else {
            arguments?.getString("url", null)
        }

        val appConfig = OAApplication.getAppConfig(context)
        // The flag is process-wide, so it affects every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(appConfig != null && appConfig.isDebuggable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_webview_module, inflater, container)
        initViews(layout, savedInstanceState)

        markInsetsDirty(layout.view)

        return layout.view
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Destroying and clearing the reference turns later loadUrl calls into no-ops.
        webView?.destroy()
        webView = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_TITLE, toolbar?.title?.toString())
        outState.putString("url", url)

        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        // isRemoving separates a real close from a plain stop such as going to the background. The
        // profile sync therefore runs once per close, and only when the arguments requested it.
        if (isRemoving) {
            if (arguments?.getBoolean(TRIGGER_SYNC_KEY, false) == true) {
                activity?.let {
                    RepositoryManager.instance(it.application)
                        .requestSync(Repository.Type.USER_PROFILE)
                }
            }
        }
        super.onStop()
    }

    companion object {

        private const val WEB_VIEW_TRANSITION_PREFIX = "web_view_prefix"

        private const val STATE_TITLE = "state_title"

        @JvmStatic
        val TRIGGER_SYNC_KEY: String = "trigger_sync_on_close"

        @JvmStatic
        fun handleDeepLink(fragment: MapContainerFragment, url: String?): Boolean {
            val uri = Uri.parse(url) ?: return false

            // Case-insensitive scheme match against either app scheme, or any host containing the
            // store domain.
            if (fragment.getString(R.string.app_uri_scheme_generic).equals(uri.scheme, ignoreCase = true) ||
                fragment.getString(R.string.app__url_scheme).equals(uri.scheme, ignoreCase = true) ||
                uri.host?.contains("play.google.com") == true
            ) {
                // The link goes to DeepLinkHandler only when the activity is a BaseActivity2 and a
                // map controller exists. A missing controller returns false from this method, and
                // any other activity falls through to false.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    data = uri
                }

                (fragment.activity as? BaseActivity2)?.also { activity ->
                    return DeepLinkHandler(fragment.delegate, fragment.mapController ?: return false)
                        .handleIntent(activity, intent, null)
                }
            }

            return false
        }

        @JvmStatic
        fun createInstance(url: String?): WebViewFragment2 {
            return buildInstance(url)
        }

        @JvmStatic
        fun createInstanceWithTitle(url: String?, title: String?): WebViewFragment2 {
            return buildInstance(url, title)
        }

        @JvmStatic
        fun buildInstance(
            url: String?,
            title: String? = null,
            triggerSyncOnClose: Boolean = false,
            showCloseMenu: Boolean = false
        ): WebViewFragment2 {
            val arguments = Bundle().apply {
                putString("url", url)
                putString("module_title", title)
                putBoolean(TRIGGER_SYNC_KEY, triggerSyncOnClose)
                // The menu id is stored only for close menus; handleUrl reads the absent key as 0,
                // which never equals the menu id.
                if (showCloseMenu) {
                    putInt("module_toolbar_menu_id", R.menu.webview_close_menu)
                }
            }

            return WebViewFragment2().apply { this.arguments = arguments }
        }
    }
}
