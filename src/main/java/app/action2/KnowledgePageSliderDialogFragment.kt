/*
 * Shows a full-screen, frameless dialog that pages through the knowledge-page configs passed in
 * its arguments, with one child fragment per config and dot tabs when there is more than one. Each
 * child page calls back through the listener methods to open a page, move to the next page,
 * dismiss, or run a configured action. handleAction turns each action into navigation, a settings
 * change or a listener call, and then closes the dialog, except for the two login actions. Those
 * record a request state in the view model, and the dialog closes later, once the observed user
 * becomes non-null and the fragment is resumed. The selected page index is saved and restored when
 * the fragment is recreated.
 */
package app.action2

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.viewpager.widget.ViewPager
import app.access.UserAccessGate
import app.fragments.OoiDetailsFragment
import app.menu.ActionModel
import app.menu.Navigator
import app.settings.DialogSettings
import app.ui.fragments.AppLaunchIntents
import app.viewmodel.KnowledgePageViewModel
import bf.MyPageAction
import com.google.android.material.tabs.TabLayout
import com.zendelix.gozo.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.Analytics2
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import dialog.BaseDialogFragment
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

class KnowledgePageSliderDialogFragment : BaseDialogFragment(), ActionRequest.KnowledgePageListener {

    private var pager: ViewPager? = null
    private var dotsTabs: TabLayout? = null
    private var pagerAdapter: KnowledgePagePagerAdapter? = null

    /**
     * Index of the selected page. The page-change listener keeps it current, and it is saved under
     * "current_page" so a recreated dialog reopens on the same page.
     */
    private var currentPage = 0

    lateinit var viewModel: KnowledgePageViewModel
    /**
     * Filled in onCreate from the arguments. It falls back to an empty list, which leaves the
     * pager with no pages and the dots hidden.
     */
    lateinit var knowledgePageConfigs: List<ActionRequest.Config>

    /**
     * May be null, in which case open and close requests are skipped silently.
     */
    @BaseFragment.Delegation
    private var listener: SliderListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_FullscreenTransparent)

        viewModel = ViewModelProvider(this).get(KnowledgePageViewModel::class.java)
        knowledgePageConfigs = arguments?.getParcelableArrayList<ActionRequest.Config>(KNOWLEDGE_PAGE_CONFIGS)?.toList() ?: listOf()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onUserLoaded acts only after a login was requested here. Updates that arrive at other
        // times are ignored.
        viewModel.user.observe(this) {
            onUserLoaded(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Analytics2.trackScreen(null, this)

        val root = inflater.inflate(R.layout.fragment_knowledge_page_slider, container, false)

        pager = root.findViewById(R.id.knowledge_page_view_pager)
        pagerAdapter = KnowledgePagePagerAdapter(childFragmentManager, knowledgePageConfigs)

        dotsTabs = root.findViewById(R.id.knowledge_page_view_pager_dots)
        // A single page would show one lone dot, so the dots are wired to the pager only when
        // there are at least two configs.
        if (knowledgePageConfigs.size > 1) {
            dotsTabs?.setupWithViewPager(pager, true)
            dotsTabs?.visibility = View.VISIBLE
        } else {
            dotsTabs?.visibility = View.GONE
        }

        pager?.adapter = pagerAdapter
        // Keeps up to ten pages on each side of the current one alive. With five configs, every
        // page stays instantiated while the user swipes.
        pager?.offscreenPageLimit = 10

        // The page is restored before the change listener is attached, so this jump does not call
        // onPageSelected. currentPage already holds the restored value.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("current_page", 0)
            pager?.setCurrentItem(currentPage)
        }

        pager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                currentPage = position
            }

        })

        return root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("current_page", currentPage)
    }

    override fun openKnowledgePage(fragment: ActionRequest, ooiId: String) {
        baseActivity?.openFragmentWithTransitions(OoiDetailsFragment.newInstanceForId(ooiId, OoiType.KNOWLEDGE_PAGE), null)
    }

    /**
     * ViewPager clamps the index to the last page, so calling this on the last page leaves the
     * selection unchanged.
     */
    override fun showNextPage(fragment: ActionRequest) {
        pager?.let {
            it.setCurrentItem(it.currentItem + 1)
        }
    }

    override fun onDismissRequested(fragment: ActionRequest) {
        // dismiss() commits a fragment transaction, which throws after the state is saved, so the
        // call is skipped in that case.
        if (isDetached || isStateSaved) {
            return
        }

        listener?.onCloseRequested(this)

        // Fall back to the action of the first configured page
        val action = fragment.config.action ?: knowledgePageConfigs.firstOrNull()?.action

        // Excluding DISMISS keeps handleAction's DISMISS branch from calling back into this
        // method. The dialog is dismissed before the action runs, and handleAction may dismiss
        // again.
        if (action != null && action != ActionRequest.Action.DISMISS) {
            dismiss()
            handleAction(fragment, action)
        } else {
            dismiss()
        }
    }

    /**
     * Most branches finish with the shared dismiss at the end. An early return for a missing extra
     * skips that dismiss as well.
     */
    override fun handleAction(fragment: ActionRequest, action: ActionRequest.Action) {
        when (action) {
            ActionRequest.Action.OPEN_LINK,
            ActionRequest.Action.OPEN_SURVEY -> {
                if (action == ActionRequest.Action.OPEN_SURVEY) {
                    // The survey dialog key is suppressed before the url is checked, so this
                    // happens even when the url extra is missing.
                    DialogSettings(requireContext()).suppressDialog("survey_dialog")
                }

                val url = fragment.config.extras?.getString("url") ?: return
                startActivity(IntentFactory.createIfResolvableFromUrl(requireContext(), url))
            }

            ActionRequest.Action.OPEN_OOI -> {
                val ooiId = fragment.config.extras?.getString("ooi_id") ?: return
                // A safe cast, so a missing or mistyped "ooi_type" extra is passed on as null.
                val ooiType = fragment.config.extras?.getSerializable("ooi_type") as? OoiType
                baseActivity?.openFragmentWithTransitions(OoiDetailsFragment.newInstanceForId(ooiId, ooiType), null)
            }

            ActionRequest.Action.OPEN_TOUR_PLANNER -> {
                Navigator.openTourPlanner(fragment)
            }

            ActionRequest.Action.LOGIN -> {
                // The callback reports whether a user is already present. The result handlers
                // either close the dialog or start the login flow.
                UserAccessGate.whenUserPresentOther(this) {
                    onLoginResult(it)
                }
            }

            ActionRequest.Action.LOGIN_WITH_REDIRECT -> {
                UserAccessGate.whenUserPresentOther(this) {
                    onLoginWithRedirectResult(it)
                }
            }

            ActionRequest.Action.OPEN_PLANS -> {
                baseActivity?.let { MyPageAction.openPlans(it, requireContext()) }
            }

            ActionRequest.Action.OPEN_HUAWEI_SETTINGS -> {
                // A null intent does nothing. A SecurityException from launching it is turned into
                // a short error toast rather than a crash.
                AppLaunchIntents.getHuaweiStartupIntent(requireContext())?.let {
                    try {
                        startActivity(it)
                    } catch (securityException: SecurityException) {
                        Toast.makeText(requireContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            ActionRequest.Action.OPEN_FEATURE -> {
                listener?.onOpenRequested(this)
            }

            ActionRequest.Action.BECOME_PRO -> {
                Navigator.becomePro(this)
            }

            ActionRequest.Action.OPEN_LIST -> {
                listener?.onOpenRequested(this)
            }

            ActionRequest.Action.MAP_LOCK -> {
                // Stores true under the map-lock preference key in the default shared preferences.
                PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean(this@KnowledgePageSliderDialogFragment.requireContext().getString(R.string.preference_key_app_general_map_lock), true)
                    .apply()
            }

            ActionRequest.Action.DISMISS -> {
                onDismissRequested(fragment)
            }

            ActionRequest.Action.CLOSE -> {
                dismiss()
            }
        }

        // The login actions keep the dialog open while the login flow runs. dismissDialog closes
        // it once a user arrives.
        if (action != ActionRequest.Action.LOGIN && action != ActionRequest.Action.LOGIN_WITH_REDIRECT) {
            dismiss()
        }
    }

    /**
     * Runs for every user update. It dismisses only when a login was requested and the user is now
     * non-null, and it waits for the resumed state, such as the return from the login screen,
     * before dismissing.
     */
    private fun onUserLoaded(user: User?) {
        val requestState = viewModel.requestState
        if (requestState != KnowledgePageViewModel.LoginRequestState.NONE) {
            if (user != null) {
                lifecycleScope.launch {
                    lifecycle.whenResumed {
                        dismissDialog(requestState == KnowledgePageViewModel.LoginRequestState.REQUESTED_WITH_REDIRECT)
                    }
                }
            }
        }
    }

    /**
     * Uses dismissAllowingStateLoss behind the detached and state-saved guard. It switches to the
     * community feature first when a redirect was requested.
     */
    private fun dismissDialog(redirectToMyPage: Boolean) {
        if (!isDetached && !isStateSaved) {
            if (redirectToMyPage) {
                baseActivity?.handleFeatureNow(ActionModel.COMMUNITY)
            }

            dismissAllowingStateLoss()
        }
    }

    /**
     * If the user is already logged in, the dialog closes at once. Otherwise REQUESTED is recorded
     * so that onUserLoaded closes the dialog after a later login.
     */
    private fun onLoginResult(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            dismissDialog(false)
        } else {
            viewModel.requestState = KnowledgePageViewModel.LoginRequestState.REQUESTED
            Navigator.openLogin(this, true, null)
        }
    }

    /**
     * Works like onLoginResult, but records REQUESTED_WITH_REDIRECT so that a later login also
     * redirects. It also passes false instead of true to openLogin.
     */
    private fun onLoginWithRedirectResult(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            dismissDialog(true)
        } else {
            viewModel.requestState = KnowledgePageViewModel.LoginRequestState.REQUESTED_WITH_REDIRECT
            Navigator.openLogin(this, false, null)
        }
    }

    interface SliderListener {
        fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment)

        fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment)
    }

    companion object {

        private const val KNOWLEDGE_PAGE_CONFIGS = "knowledge_page_configs"

        @JvmStatic
        fun createWithConfigs(knowledgePageConfigs: List<ActionRequest.Config>): KnowledgePageSliderDialogFragment {
            val args = Bundle()
            // putParcelableArrayList takes an ArrayList, so the list is copied into one.
            args.putParcelableArrayList(KNOWLEDGE_PAGE_CONFIGS, ArrayList(knowledgePageConfigs))

            return KnowledgePageSliderDialogFragment().apply {
                arguments = args
            }
        }

    }

    /**
     * Only the visible page is resumed. Pages are rebuilt from the configs when the state adapter
     * recreates them.
     */
    class KnowledgePagePagerAdapter(fragmentManager: FragmentManager, val knowledgePages: List<ActionRequest.Config>)
        : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Every page except the last gets VISIBLE, and the last gets GONE. With three configs,
         * positions 0 and 1 get VISIBLE and position 2 gets GONE.
         */
        override fun getItem(position: Int): Fragment =
                ActionRequest.KnowledgePageFactory.create(knowledgePages[position], if (position < knowledgePages.size - 1) {
                    View.VISIBLE
                } else {
                    View.GONE
                })

        /**
         * One page per config, so an empty config list yields an empty pager.
         */
        override fun getCount(): Int = knowledgePages.size

    }

}
