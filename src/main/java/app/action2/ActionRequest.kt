/*
 * Shows one knowledge page and turns its buttons into calls on a KnowledgePageListener, found in
 * the parent fragment or the activity. KnowledgePageFactory packs a Config and the next button's
 * visibility into the arguments. onCreateView reads them back and binds a snippet from the config
 * directly, or else loads the page by its target key through KnowledgePageViewModel and binds the
 * result. Config is written to and read from a Parcel in the same field order, with the snippet
 * carried by a wrapper.
 */
package app.action2

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.menu.Navigator
import app.viewmodel.KnowledgePageViewModel
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.utils.parcelable.stubs.KnowledgePageSnippetWrapper
import com.zendelix.showcase.framework.BaseFragment

/**
 * One knowledge page: the teaser of the page named by [Config.target] (or the snippet handed in
 * the config) with buttons that report to the parent [KnowledgePageListener].
 */
class ActionRequest : BaseFragment() {

    /**
     * Read on first use; a fragment whose arguments lack the config throws here, so it should be
     * created through KnowledgePageFactory.
     */
    val config: Config by lazy { requireArguments().getParcelable<Config>(ARG_CONFIG)!! }

    /**
     * Looked up on every click, so it is whichever parent is attached at that moment; a parent
     * that does not implement the interface makes the clicks do nothing.
     */
    private val listener: KnowledgePageListener?
        get() = (parentFragment ?: activity) as? KnowledgePageListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_knowledge_page, container, false)
        view.findViewById<View>(R.id.knowledge_page_close).setOnClickListener { listener?.onDismissRequested(this) }
        view.findViewById<View>(R.id.knowledge_page_next).apply {
            // The caller passes a View visibility constant; without one, the next button is
            // hidden.
            visibility = requireArguments().getInt(ARG_NEXT_VISIBILITY, View.GONE)
            setOnClickListener { listener?.showNextPage(this@ActionRequest) }
        }
        view.findViewById<TextView>(R.id.knowledge_page_action).apply {
            val action = config.action
            // The button is hidden for CLOSE and for a missing action; every other action shows
            // it.
            visibility = if (action != null && action != Action.CLOSE) View.VISIBLE else View.GONE
            // Without a title of its own the button says what its action does.
            text = config.title ?: getString(
                when (action) {
                    Action.BECOME_PRO -> R.string.payments_upgradePro
                    Action.LOGIN, Action.LOGIN_WITH_REDIRECT -> R.string.mypage_signup_or_login
                    Action.DISMISS -> R.string.close
                    else -> R.string.lets_go
                }
            )
            // With a null action, the click does nothing.
            setOnClickListener { action?.let { listener?.handleAction(this@ActionRequest, it) } }
        }
        val snippet = config.snippet
        if (snippet != null) {
            bind(view, snippet)
        } else {
            // The view model is scoped to this fragment, and the observer binds only when the
            // first element of the loaded result is non-null.
            ViewModelProvider(this)[KnowledgePageViewModel::class.java].loadPageWithUser(config.target)
                .observe(viewLifecycleOwner) { page -> page.first?.let { bind(view, it) } }
        }
        return view
    }

    private fun bind(view: View, snippet: KnowledgePageSnippet) {
        view.findViewById<TextView>(R.id.knowledge_page_title).text = snippet.teaserTitle ?: snippet.title
        view.findViewById<TextView>(R.id.knowledge_page_text).text = snippet.teaserText
        val image = view.findViewById<ImageView>(R.id.knowledge_page_image)
        // requestLayout triggers a layout pass, so the newly added listener is called with the
        // image's bounds.
        image.addOnLayoutChangeListener(TeaserLayoutListener(image, snippet, this))
        image.requestLayout()
        view.findViewById<View>(R.id.knowledge_page_more).apply {
            val id = snippet.id
            // The more button is shown only for a snippet with a non-empty id.
            visibility = if (id.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener { id?.let { listener?.openKnowledgePage(this@ActionRequest, it) } }
        }
    }

    enum class Action {
        BECOME_PRO, CLOSE, DISMISS, LOGIN, LOGIN_WITH_REDIRECT, MAP_LOCK, OPEN_FEATURE, OPEN_HUAWEI_SETTINGS,
        OPEN_LINK, OPEN_LIST, OPEN_OOI, OPEN_PLANS, OPEN_SURVEY, OPEN_TOUR_PLANNER
    }

    /**
     * What to show (a knowledge page key, or a snippet) and what the page's action button does.
     */
    class Config @JvmOverloads constructor(
        val target: String,
        val action: Action? = null,
        val title: String? = null,
        val extras: Bundle? = null,
        val snippet: KnowledgePageSnippet? = null,
    ) : Parcelable {

        /**
         * Secondary form taking a navigation target; only its key is kept.
         */
        @JvmOverloads
        constructor(
            target: Navigator.NavigationTarget,
            action: Action? = null,
            title: String? = null,
            extras: Bundle? = null,
            snippet: KnowledgePageSnippet? = null,
        ) : this(target.key, action, title, extras, snippet)

        override fun describeContents() = 0

        /**
         * Fields are written in this order and createFromParcel must read them in the same order;
         * the action travels by name, so a null action becomes a null string.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(target)
            dest.writeString(action?.name)
            dest.writeString(title)
            dest.writeBundle(extras)
            dest.writeParcelable(snippet?.let { KnowledgePageSnippetWrapper(it) }, flags)
        }

        companion object CREATOR : Parcelable.Creator<Config> {
            /**
             * The target is read as non-null because it was written from a non-null field; an
             * action name this enum does not know makes valueOf throw.
             */
            override fun createFromParcel(source: Parcel) = Config(
                source.readString()!!,
                source.readString()?.let { Action.valueOf(it) },
                source.readString(),
                source.readBundle(Config::class.java.classLoader),
                source.readParcelable<KnowledgePageSnippetWrapper>(KnowledgePageSnippetWrapper::class.java.classLoader)?.value(),
            )

            override fun newArray(size: Int): Array<Config?> = arrayOfNulls(size)
        }
    }

    interface KnowledgePageListener {
        fun openKnowledgePage(fragment: ActionRequest, ooiId: String)
        fun showNextPage(fragment: ActionRequest)
        fun onDismissRequested(fragment: ActionRequest)
        fun handleAction(fragment: ActionRequest, action: Action)
    }

    object KnowledgePageFactory {
        @JvmStatic
        fun create(config: Config, nextVisibility: Int): Fragment = ActionRequest().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_CONFIG, config)
                putInt(ARG_NEXT_VISIBILITY, nextVisibility)
            }
        }
    }

    private companion object {
        const val ARG_CONFIG = "config"
        const val ARG_NEXT_VISIBILITY = "next_visibility"
    }
}
